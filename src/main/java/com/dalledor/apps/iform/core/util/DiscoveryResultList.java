/*
 * Lists discovered printers that report a friendly name, lets the user pick one with a radio
 * button, and on OK prints a stored label format over Bluetooth, filled with a saved record's
 * field values. Discovery callbacks post to the UI thread and append to three parallel lists
 * (names, discovery settings, addresses), so one list position indexes all three. A row click
 * stores the chosen address. The OK button hands that address to a worker thread, which opens the
 * connection, builds the field map with createListOfItems and then prints, because that call also
 * sets the format path the print uses.
 */
package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DiscoveryResultList extends ListActivity implements DiscoveryHandler 
{
	/**
	 * Display names shown in the list. They are kept the same length and order as mSettings and
	 * mAddress, since getView and the click handler index all three by the same position.
	 */
	private List<String> mItems;
	private CompleteListAdapter mListAdapter;
	private ListView mCompleteListView;
	private ArrayList<Map<String, String>> mSettings;
	private List<String> mAddress;
	/**
	 * Position whose radio button is checked; -1 leaves every row unchecked. The adapter's
	 * setSelectedIndex writes it and getView reads it.
	 */
	private int selectedIndex = -1;
	private Button okButton;
	/**
	 * Address of the clicked printer; it stays null until a row is clicked.
	 */
	private String address;
	/**
	 * Record whose field values fill the label; it is read from the intent extra and is 0 when the
	 * extra is absent.
	 */
	private long printRecordId;
	private String zplFileName;
	/**
	 * Set only inside createListOfItems; the print step later uses this path.
	 */
	private String zplFileAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.discovery_results);
		
		setProgressBarIndeterminateVisibility(true);
		
		initViews();
		
		mItems = new ArrayList<String>();
		mSettings = new ArrayList<Map<String,String>>();
		mAddress = new ArrayList<String>();
		
		mListAdapter = new CompleteListAdapter(this, mItems);
		
		mCompleteListView.setAdapter(mListAdapter);
		
		printRecordId = getIntent().getLongExtra("printRecordId", 0);
	}

	/**
	 * Builds a map from format field number to value. It loads the record, its page and its data
	 * fields, reads the stored format back from the printer, and matches each variable field's
	 * name against the name of each data field's element. Exceptions are printed and the map built
	 * so far is returned, which may be empty.
	 */
	private Map<Integer, String> createListOfItems(ZebraPrinter printer)
	{
		// List of field Params, each pair consists of <fieldname, value>
		List<String> listOfFieldParams = new ArrayList<String>();
		
		// List of field numbers
		List<String> listOfFieldNumbers = new ArrayList<String>();
		
		Map<Integer, String> listOfFieldParamsMapping = new HashMap<Integer, String>();
		
		ZCDataRecord record = new ZCDataRecord(printRecordId);
		record.load();
		
		ZCPage page = record.getPage();
		page.load();
		String str = page.getReferenceId3();
		// Keeps the text after the first '=', so "a=LABEL.ZPL" gives "LABEL.ZPL". With no '=',
		// indexOf gives -1, so the whole string is kept.
		zplFileName = str.substring(str.indexOf("=") + 1);
		
		ZCDataField[] records = ZCDataField.getDataFieldsForRecord(printRecordId);
		HashMap<Long, ZCElement> elementsForPage = ZCElement.getElementsForPage(record.getPageId());

		try {
			// Assigned before the printer call, so the print step sees this path even if the
			// retrieval below throws.
			zplFileAddress = "E:" + zplFileName;
			byte[] formatInPrinter = printer.retrieveFormatFromPrinter(zplFileAddress);
			String stringContaingVirginFormat = new String(formatInPrinter, "utf8");
			
			FieldDescriptionData[] variableFields = printer.getVariableFields(stringContaingVirginFormat);
			
			for (int i = 0; i < variableFields.length; i++) 
			{
				String name = variableFields[i].fieldName;
				int key = variableFields[i].fieldNumber;
			
				
				// Every data field is checked for every variable field. When several match one
				// field number, the last one put wins.
				for (ZCDataField dataField : records) 
				{
					dataField.load();
					ZCElement e = elementsForPage.get(dataField.getElementId());
					e.load();
					
					String fieldName = e.getName();
					String referenceId1 = e.getReferenceId1();
					
					if (fieldName.equals(name))
					{
						String value = dataField.getValue().toString();
						
						listOfFieldParamsMapping.put(key, value);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return listOfFieldParamsMapping;
	}
	
	private void initViews()
	{
		mCompleteListView = (ListView) findViewById(R.id.listview);
		mCompleteListView.setItemsCanFocus(false);
		
		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Sends to whichever address the last row click stored.
				sendZplOverBluetooth(address);
			}
		});
	}
	
	public class CompleteListAdapter extends BaseAdapter
	{
		private Activity mContext;
		private List<String> mList;
		
		public CompleteListAdapter(Activity context, List<String> list)
		{
			mContext = context;
			mList = list;
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given, and caches its TextView in a holder
		 * tag. The radio state is recomputed from selectedIndex on every call because a recycled
		 * row keeps the previous row's check. mSettings is read at the same position, so it must
		 * hold at least as many entries as mList.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			CompleteListViewHolder holder;
			View viewResult;
			
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				viewResult = inflater.inflate(R.layout.printer_item, null);
				
				holder = new CompleteListViewHolder(viewResult, position);
				
				viewResult.setTag(holder);
				
				StringBuilder sb = new StringBuilder();
				for (String key : mSettings.get(position).keySet()) 
				{
					sb.append(key).append(": ");
					sb.append(mSettings.get(position).get(key));
					sb.append("\n");
				}
			}
			else
			{
				viewResult = convertView;
				holder = (CompleteListViewHolder)convertView.getTag();
			}
			
			RadioButton radioButton = (RadioButton)viewResult.findViewById(R.id.radiobutton);
			
			if (selectedIndex == position) 
			{
				radioButton.setChecked(true);
			} 
			else 
			{
				radioButton.setChecked(false);
			}
			
			holder.mTVItem.setText(mList.get(position));
			
			return viewResult;
		}
		
		public void setSelectedIndex(int position)
		{
			selectedIndex = position;
		}
	}

	class CompleteListViewHolder
	{
		public TextView mTVItem;
		
		public CompleteListViewHolder(View viewResult, int position)
		{
			mTVItem = (TextView)viewResult.findViewById(R.id.textview1);
		}
	}

	@Override
	public void discoveryError(String message) 
	{
		new UIHelper(this).showErrorDialogOnGuiThread(message);
	}

	@Override
	public void discoveryFinished() 
	{
		// Posted to the UI thread because the progress indicator is a view.
		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public void foundPrinter(final DiscoveredPrinter printer) 
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Printers without a FRIENDLY_NAME entry are skipped entirely, so they get no row
				// and no address.
				if (printer.getDiscoveryDataMap().get("FRIENDLY_NAME") != null)
				{
					// Keep addresses aligned with the listed items
					mAddress.add(printer.address);
					mItems.add(((String)printer.getDiscoveryDataMap().get("FRIENDLY_NAME")).toString());
					mSettings.add(printer.getDiscoveryDataMap());
				}
				
				// The listener is replaced for each found printer. Each replacement behaves the
				// same way and reads mAddress at the clicked position.
				mCompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
						mListAdapter.setSelectedIndex(position);
						mListAdapter.notifyDataSetChanged();
						
						address = mAddress.get(position);
					}
				});
				
				mListAdapter.notifyDataSetChanged();
			}
		});
	}

	private void sendZplOverBluetooth(final String theBtMacAddress) 
	{
		// Runs on a new thread so the Bluetooth open and the print don't block the UI thread.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					Connection connection = new BluetoothConnectionInsecure(theBtMacAddress);
					
					// Open
					Looper.prepare();
					connection.open();
					try
					{
						// Building the field map must come before printStoredFormat, because that
						// call is what sets zplFileAddress.
						ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);

						// Collect all items in list
						Map<Integer, String> listOfItems = createListOfItems(printer);
						
						/******************************
						 * Print the stored format
						 ******************************/
						printer.printStoredFormat(zplFileAddress, listOfItems);

						// Pause
						Thread.sleep(500);
					}
					finally
					{
						// Closed in finally so the Bluetooth link is released even if building the
						// map or printing throws.
						connection.close();
						
						Looper.myLooper().quit();
					}
					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		).start();
	}
	
}
