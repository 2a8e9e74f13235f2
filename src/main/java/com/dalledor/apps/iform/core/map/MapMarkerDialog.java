/*
 * A dialog that lists the data records behind one map marker or a marker cluster. Each constructor
 * first inflates the layout through initView, which sets listView. It then builds a
 * MapMarkerListAdapter from its source and stores the record count, and only then calls
 * initRestView, which reads both. The title shows the count, and a debounced item click loads the
 * tapped record and passes its page id, primary key and draft flag to the registered listener. The
 * title bar and zoom icon are tinted with the shared company colours.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.maps.android.clustering.Cluster;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;

public class MapMarkerDialog extends Dialog {

	private Context context;

	public interface OnDialogDataRecordClickListener {
		public void OnDialogDataRecordClickListener(MapMarkerDialog dialog, long pageId, long primaryKey, boolean isDraft);
	}

	/***
	 * Initialize the dialog with the record of a single marker **/
	public MapMarkerDialog(Context context, long pageId, ZCMapMarker mapMarker) {
		super(context);
		this.context = context;

		initView();

		mapMarkerListAdapter = new MapMarkerListAdapter(context, pageId, mapMarker);
		listView.setAdapter(mapMarkerListAdapter);
		recordNumber = 1;
		initRestView();
	}

	/***
	 * Initialize the dialog with the records of a marker cluster **/
	public MapMarkerDialog(Context context, long pageId, Cluster<ZCMapMarker> clusterItem) {
		super(context);
		this.context = context;
		initView();

		mapMarkerListAdapter = new MapMarkerListAdapter(context, pageId, clusterItem);
		listView.setAdapter(mapMarkerListAdapter);
		recordNumber = clusterItem.getSize();
		initRestView();
	}

	private void initRestView() {
		TextView titleText = (TextView) findViewById(R.id.map_callout_title);
		// For example, a count of 1 gives "Found 1 record" and a count of 3 gives "Found 3
		// records".
		titleText.setText(String.format("Found %d record%s", recordNumber, recordNumber > 1 ? "s" : ""));

		ImageView zoomButton = (ImageView) findViewById(R.id.map_callout_zoom_button);
		zoomButton.setClickable(true);
		zoomButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Google Map doesn't need that
			}
		});

		listView.setOnItemClickListener(new OnDebouncedItemClickListener() {
			@Override
			public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long mLastClickTime) {
				onDialogItemClick(position);
			}
		});

		// Theming failures are only printed, so the dialog still shows with its default colours.
		try {
			findViewById(R.id.titlebar).setBackgroundColor(
					ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
  			
  			int topTextColor = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
  			titleText.setTextColor(topTextColor);
  			
  			Drawable icon = context.getResources().getDrawable(R.drawable.action_bar_search);
  			if (icon != null) {
  				// mutate() gives this drawable its own state, so the colour filter does not tint
  				// other uses of the same resource.
  				icon = icon.mutate();
  				icon.setColorFilter(topTextColor, PorterDuff.Mode.MULTIPLY);
  				zoomButton.setImageDrawable(icon);
  			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.map_callout);

		listView = (ListView) findViewById(R.id.map_callout_list);
	}

	private void onDialogItemClick(int position) {
		ZCDataRecord record = (ZCDataRecord) mapMarkerListAdapter.getItem(position);
		// Position 0 is the column header row, which has no record.
		if (record != null && mListener != null) {
			// The record is loaded before its page id, primary key and draft flag are read and
			// passed to the listener.
			record.load();
			mListener.OnDialogDataRecordClickListener(this, record.getPageId(), record.getPrimaryKey(), record.isDraft());
		}
	}

	/**
	 * The listener can be set after construction; item clicks made while it is null are ignored.
	 */
	public void setOnDialogDataRecordClickListener(OnDialogDataRecordClickListener listener) {
		mListener = listener;
	}

	private ListView listView = null;
	private MapMarkerListAdapter mapMarkerListAdapter = null;
	private OnDialogDataRecordClickListener mListener = null;
	/**
	 * Because this field is static, all instances share it; each constructor overwrites it just
	 * before initRestView reads it for the title.
	 */
	private static int recordNumber;
}
