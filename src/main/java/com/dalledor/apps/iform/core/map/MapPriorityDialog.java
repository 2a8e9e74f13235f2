/*
 * A dialog that lets the user reorder location priorities by dragging and toggle a single "first
 * priority only" checkbox row. The constructor fills an ArrayAdapter from the given list,
 * registers itself as the rearrange listener, pre-checks the checkbox from the list's flag and
 * tints the title bar. Drags arrive through onRearrangeRequested, which moves the item inside the
 * adapter. The confirm button copies the adapter's current order and the checkbox state into a new
 * LocationPriorityList and hands it to the listener.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.map.ZCMapController.LocationPriority;
import com.dalledor.apps.iform.core.map.ZCMapController.LocationPriorityList;
import com.dalledor.apps.iform.core.util.RearrangeableListView;
import com.dalledor.apps.iform.core.util.RearrangeableListView.RearrangeListener;
import com.dalledor.apps.iform.core.util.ZLog;

public class MapPriorityDialog extends Dialog implements RearrangeListener {

	public interface OnConfirmPriorityClickListener {
		public void onConfirmPriorityClick(MapPriorityDialog dialog,
                                           LocationPriorityList priorityList);
	}

	public MapPriorityDialog(Context context,
                             LocationPriorityList priorityList) {

		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setCanceledOnTouchOutside(true);
		setContentView(R.layout.map_favor);

		mListView = (RearrangeableListView) findViewById(R.id.map_favor_list);
		// ArrayAdapter keeps the passed list itself, so the remove and insert calls in
		// onRearrangeRequested change priorityList in place.
		mAdapter = new ArrayAdapter<LocationPriority>(context,
				android.R.layout.simple_list_item_1, priorityList);
		mListView.setAdapter(mAdapter);
		mListView.setRearrangeEnabled(true);
		mListView.setRearrangeListener(this);

		mCheckbox = (ListView) findViewById(R.id.map_favor_checkbox);
		String[] items = { context.getResources().getString(
				R.string.map_favor_top_only) };
		mCheckbox.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_multiple_choice, items));
		// The checkbox list holds exactly one row, so index 0 is that row.
		if (priorityList.isFirstPriorityOnly()) {
			mCheckbox.setItemChecked(0, true);
		}

		ImageView confirmButton = (ImageView) findViewById(R.id.map_dialog_confirm_button);
		confirmButton.setClickable(true);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onConfirmPriorityClick(v);
			}
		});

		// Any theming error is swallowed, so the dialog still opens without the company colours.
		try {
			findViewById(R.id.titlebar).setBackgroundColor(
					ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());

			int topTextColor = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
			TextView textView = (TextView)findViewById(R.id.map_favor_title);
			textView.setTextColor(topTextColor);

			Drawable icon = context.getResources().getDrawable(R.drawable.action_bar_tick);
			icon = icon.mutate();
			icon.setColorFilter(topTextColor, PorterDuff.Mode.MULTIPLY);
			confirmButton.setImageDrawable(icon);
		} catch (Exception ignore) {
		}		
	}

	public void onConfirmPriorityClick(View view) {
		// Without a listener, confirming does nothing.
		if (mListener != null) {
			int num = mAdapter.getCount();
			// A fresh list is built rather than handing out the adapter's backing list; its order
			// follows the current adapter rows.
			LocationPriorityList priorityList = new LocationPriorityList();
			for (int i = 0; i < num; i++)
				priorityList.add(mAdapter.getItem(i));
			// SparseBooleanArray.get returns false for a position that was never checked, so an
			// unticked box yields false.
			priorityList.setFirstPriorityOnly(mCheckbox
					.getCheckedItemPositions().get(0));

			mListener.onConfirmPriorityClick(this, priorityList);
		}
	}

	@Override
	public void onDrop() {
		ZLog.d("priorityDialog", "Item dropped");
	}

	@Override
	public void onGrab(int arg0) {
		ZLog.d("priorityDialog", "Item: " + arg0 + " grabbed");
	}

	@Override
	public boolean onRearrangeRequested(int from, int to) {
		// Only the target index is range-checked. For example, with 4 items a drop at 4 or at -1
		// is refused and returns false. A move from 1 to 3 removes item 1 and reinserts it at
		// index 3, turning a,b,c,d into a,c,d,b.
		if (to >= 0 && to < mAdapter.getCount()) {
			ZLog.d("priorityDialog", "From index: " + from + " to index: "
					+ to);

			LocationPriority item = mAdapter.getItem(from);
			mAdapter.remove(item);
			mAdapter.insert(item, to);
			mAdapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	public void setOnConfirmPriorityClickListener(
			OnConfirmPriorityClickListener listener) {
		mListener = listener;
	}

	private ListView mCheckbox = null;
	private RearrangeableListView mListView = null;
	private ArrayAdapter<LocationPriority> mAdapter = null;
	private OnConfirmPriorityClickListener mListener = null;
}
