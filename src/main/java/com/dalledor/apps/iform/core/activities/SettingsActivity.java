/*
 * Hosts the settings screen. It puts a preference fragment in the container, receives menu clicks
 * from it as integer ids, and routes each id to a dialog, an activity launch or a local action.
 * All confirmation alerts share the field mAlertConfirmation, which records which prompt is
 * showing so that onAlertDialogOk can either switch the user or just restart the inherited idle
 * timer. A database upload is a password check followed by a background service. The service's
 * progress and result come back through a broadcast receiver that is registered in onCreate and
 * removed in onDestroy.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.ImageSizeAlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.UploadDbDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.FragmentDetachedListener;
import com.dalledor.apps.iform.core.interfaces.FragmentTitleListener;
import com.dalledor.apps.iform.core.interfaces.ImageSizeAlertListener;
import com.dalledor.apps.iform.core.interfaces.UploadDbDialogCallback;
import com.dalledor.apps.iform.core.server.ISyncCallback;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;
import com.dalledor.apps.iform.core.services.DbUploadIntentService;
import com.dalledor.apps.iform.core.util.SettingsMenuClickListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.widget.AdvancedSettingsFragment;
import com.dalledor.apps.iform.core.widget.SettingsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callbacks of its fragments and dialogs; most of them restart mIdleTimeoutTimer
 * once the user has answered.
 */
public class SettingsActivity extends IdleTimeoutActivity implements SettingsMenuClickListener, FragmentDetachedListener, ImageSizeAlertListener, FragmentTitleListener, AlertDialogCallback, ISyncCallback, UploadDbDialogCallback {

	private TransferUtility mTransferUtility;
	/**
	 * Base S3 key prefix. onCreate appends the server name, a seconds timestamp and the username,
	 * so each new instance builds its own folder path.
	 */
	private String AmazonBucketName = "mobile-client-logs-2018/Android-db-files";			//folder in bucket for db files

	private SharedPreferences sharedPrefs;
	
	/**
	 * Code of the alert currently shown. This class sets 100 (logout), 102 (empty failed), 104
	 * (empty succeeded) and 106 (upload report), and onAlertDialogOk branches on it.
	 */
	private int mAlertConfirmation;
	private ProgressDialog mProgressDialog;

	private Toolbar mToolbar;
	
	private void contactDalledor() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// set the type to 'email'
		emailIntent.setType("plain/text");

		// EXTRA_EMAIL takes a String array, so the single recipient from resources is wrapped in a
		// one-element array.
		String recipient[] = {(String) getText(R.string.contact_dalledor_to)};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
		startActivity(Intent.createChooser(emailIntent, getText(R.string.contact_dalledor_chooser)));
	}
	
	/**
	 * Asks to log out; OK on the confirmation (code 100) switches the user.
	 */
	private void logout() {
		AlertDialogFragment alertFragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("alert_fragment_message_key", getString(R.string.menu_logout_confirmation));
		args.putBoolean("show_cancel_button_key", true);
		alertFragment.setArguments(args);
		mAlertConfirmation = 100;
		alertFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
	}

	private void emptyDatabase() {
		// empties database after confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Nothing is deleted until the positive button is pressed; the alert dialog is only the
		// question.
		builder.setCancelable(true).setTitle(R.string.warning).setMessage(
				R.string.clear_database_message).setPositiveButton(
				R.string.empty_database, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						AlertDialogFragment alertFragment = new AlertDialogFragment();
						// The result alert cannot be dismissed by tapping outside, so the user
						// must press OK and onAlertDialogOk runs with the code set below.
						alertFragment.setCancelable(false);
						
						Bundle args = new Bundle();
						args.putBoolean("show_cancel_button_key", false);
						
						// On success the timer restarts at once, and code 104 makes OK restart it
						// again. On failure the timer is not restarted here; code 102 makes OK
						// dismiss the message and restart it.
						if (DatabaseHelper.emptyDatabase()) {
							args.putString("alert_fragment_message_key", getString(R.string.operation_completed));
							mIdleTimeoutTimer.startTimer();
							mAlertConfirmation = 104;
						} else {
							args.putString("alert_fragment_message_key", getString(R.string.foreign_key_constraint_delete_db_post_proc));
							mAlertConfirmation = 102;
						}
						
						alertFragment.setArguments(args);
						alertFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
						
					}
				}).setNegativeButton(R.string.cancel_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Cancelling returns to idle-timeout tracking, just as the OK paths do.
						mIdleTimeoutTimer.startTimer();
					}
				});

		builder.show();
	}
	
	private void openAboutURL() {
		Intent webrequest = new Intent(Intent.ACTION_VIEW);
		webrequest.setData(Uri.parse((String) getText(R.string.about_url)));
		startActivity(webrequest);
	}
	
	/**
	 * Chooses the FAQ source. When online, a valid URL in the company info opens in a browser;
	 * otherwise faqUrl is tried as a local file path. When offline, faqUrl is tried only as a
	 * file, and then faqFilePath. With no faqUrl, both branches fall back to the faq_url resource.
	 * Example: offline, faqUrl names a missing file and faqFilePath is set, so the faqFilePath
	 * file is opened instead.
	 */
	private void openFAQURL() {
		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		// Refreshes the shared company info before its two FAQ fields are read.
		companyInfo.load();
		
		Intent webrequest = new Intent(Intent.ACTION_VIEW);
		String faqUrl = companyInfo.getFaqUrl();
		String faqFilePath = companyInfo.getFaqFilePath();
		
		if (Util.isNetworkAvailable(this)) {
			if (faqUrl != null) {
				if (URLUtil.isValidUrl(faqUrl)) {
					webrequest.setData(Uri.parse(faqUrl));
					startActivity(webrequest);
				} else {
					File f = new File(faqUrl);
					if (f.exists()) {
						// Other apps read the file through a FileProvider content URI, built with
						// the app's provider authority, rather than through a raw file path.
						Uri uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, f);
						webrequest.setData(uri);
						// The intent itself carries no read-grant flag, so read permission is
						// granted to the package of every activity that can handle it.
						List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(webrequest, PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						startActivity(webrequest);
					} else {
						// Reached when faqUrl is neither a valid URL nor an existing file.
						Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				webrequest.setData(Uri.parse(getString(R.string.faq_url)));
				startActivity(webrequest);					
			}
		} else {
			// Offline, faqUrl is not tested as a URL; it can only open as a file at that path.
			if (faqUrl != null) {
				File f = new File(faqUrl);
				if (f.exists()) {
					Uri uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, f);
					webrequest.setData(uri);
					List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(webrequest, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					startActivity(webrequest);
				} else {
					// Second local source, tried only offline and only when faqUrl names no
					// existing file.
					if (faqFilePath != null) {
						f = new File(faqFilePath);
						String authority = Constants.PROVIDER_AUTHORITY;
						Uri uri = FileProvider.getUriForFile(this, authority, f);
						webrequest.setData(uri);
						List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(webrequest, PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						startActivity(webrequest);
					} else {
						Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Same resource fallback as the online branch when no faqUrl is stored.
				webrequest.setData(Uri.parse(getString(R.string.faq_url)));
				startActivity(webrequest);
			}
		}
	}
	
	private void openSupportURL() {
		Intent webrequest = new Intent(Intent.ACTION_VIEW);
		webrequest.setData(Uri.parse((String) getText(R.string.support_url)));
		startActivity(webrequest);
	}
	

	private void startSSO() {
		
		// Builds the login URL from the stored server name; an unset name leaves the host empty.
		// The URL goes to SingleSignOnActivity in the "URL" extra.
		String loginURL = "https://" + sharedPrefs.getString(
			"serverName", "")
			+ "/exzact/ssoLogin.php?login=1";

		Intent intent = new Intent(this, SingleSignOnActivity.class);
		intent.putExtra("URL", loginURL);
		startActivity(intent);
	}

	
	/**
	 * These are the resource ids sent by SettingsFragment. Ids with no case, such as 2, are
	 * silently ignored.
	 */
	@Override
	public void clickMenu(int resourceId) {
		
		// ids of the settings menu entries
		switch (resourceId) {
		case 1:
			startSSO();
			break;
			
		case 12:
			startBlueToothDevicesActivity();
			break;
			
		case 3:
			emptyDatabase();
			break;
		case 4:
			openAboutURL();
			break;
		case 5:
			openFAQURL();
			break;
		case 6:
			openSupportURL();
			break;
		case 7:
			contactDalledor();
			break;
			
		// A null reason means none has been given yet; onPasswordSubmit passes the reason back in
		// after a wrong password.
		case 8:
			uploadDatabase(null);
			break;
			
		case 9:
			// Opens the S3 download picker directly, with no confirmation.
			Intent intent = new Intent(this, S3SelectDownloadActivity.class);
			startActivity(intent);
			
			break;
			
		case 10:
			openAdvancedSettings();
			break;

		case 11:
			logout();
			break;

		}
	}
	
	/**
	 * A cancelled alert only resumes the idle timer and leaves mAlertConfirmation unchanged.
	 */
	@Override
	public void onAlertDialogCancel() {
		mIdleTimeoutTimer.startTimer();
	}

	@Override
	public void onAlertDialogOk() {
		// Dispatches on the code set by whichever method last showed an alert.
		switch (mAlertConfirmation) {
			case 102:
			
				// Finds the failure alert by tag on the support manager and dismisses it if it is
				// still attached, then resumes the timer.
				DialogFragment fragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
				if (fragment != null) {
					fragment.dismiss();
				}
				
				mIdleTimeoutTimer.startTimer();
				
				break;

			case 100:
			case 101:
			case 103:
				// Logout, 101 and 103 end the session through Util.switchUser instead of resuming
				// the timer.
				Util.switchUser(this);
				
				break;
			
			case 104:
			case 105:
			case 106:
				mIdleTimeoutTimer.startTimer();
				
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// super runs first, so back navigation proceeds before any visible progress dialog is
		// dismissed and pending S3 downloads are cancelled.
		super.onBackPressed();
		
		// cancel download when back is pressed
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			if (mTransferUtility != null) {
				mTransferUtility.cancelAllWithType(TransferType.DOWNLOAD);
			}
			mProgressDialog.dismiss();
		}		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		Util.setToolBar(this, mToolbar);
		
		SettingsFragment settingsFragment = new SettingsFragment();
		settingsFragment.setListener(this);
		// Uses the platform fragment manager, while the alert, sync and upload dialogs use the
		// support manager; a lookup by tag only finds fragments in the same manager.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment, "preference").commit();
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		List<String> dirList = new ArrayList<String>();
		// Seconds since the epoch name the folder. For example, time 1234 with user "ann" on
		// server "s" appends "/s/1234-ann".
		long time = System.currentTimeMillis()/1000;
		String dirName = ((Long)time).toString();
		
		AmazonBucketName += "/" + sharedPrefs.getString("serverName", "") + "/" + dirName + "-" + sharedPrefs.getString("username", "");
		String mediaDirName = AmazonBucketName + "/media";
		
		IntentFilter intentFilter = new IntentFilter();
	    // These two actions carry progress text and the final result from DbUploadIntentService to
	    // mReceiver.
	    intentFilter.addAction("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK");
	    intentFilter.addAction("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK");
	    // This receiver is registered here and unregistered in onDestroy. The two calls must stay
	    // paired, or the receiver will leak or the unregister will throw.
	    // Only this app's own services send these.
	    Util.registerAppOnlyReceiver(this, mReceiver, intentFilter);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
	}
	
	
	@Override
	public void onExtraLargeSelected(int scrollPosIndex, int scrollPosTop) {
		// Defaults to "1" when the preference was never set. The dialog receives this value
		// together with the scroll position.
		String currentImageSize = PreferenceManager.getDefaultSharedPreferences(this).getString("imageSize", "1");
		
		Bundle args = new Bundle();
		args.putInt("scroll_position_index_key", scrollPosIndex);
		args.putInt("scroll_position_top_key", scrollPosTop);
		args.putString("current_image_size_value_key", currentImageSize);
		
		ImageSizeAlertDialogFragment alertFragment = new ImageSizeAlertDialogFragment();
		alertFragment.setArguments(args);
		alertFragment.setCancelable(false);
		alertFragment.setIdleTimeoutTimer(mIdleTimeoutTimer);
		// Added through the platform manager, the same one that holds the settings fragments.
		getFragmentManager().beginTransaction().add(alertFragment, "image_size_alert").commit();
	
		mIdleTimeoutTimer.startTimer();
	}
	
	@Override
	public void onSmallMediumLargeSelected() {
		mIdleTimeoutTimer.startTimer();
	}

	@Override
	public void onFragmentDetached() {
		// Once a pushed fragment detaches, the toolbar title returns to the main settings title
		// with the Up arrow shown.
		Util.prepareSupportActionBar(this, getResources().getString(R.string.description_setting), true);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// The toolbar Up button behaves exactly like Back, including the download cancel.
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPasswordSubmit(String reason, String password) {
		mIdleTimeoutTimer.startTimer();
		
		String localPass = "";
		if (EMApplication.isAppEs()) {
            localPass = EMApplication.getInstance().getLastGoodPassword();
        } else {
            localPass = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        }
		
		if (password.equals(localPass)) {
			// The sync dialog is shown before the service starts, so progress broadcasts have a
			// fragment to update.
			SyncDialogFragment syncFragment = new SyncDialogFragment();
			syncFragment.setCancelable(false);
			syncFragment.show(getSupportFragmentManager(), "sync_dialog_fragment");
			
			Intent intent = new Intent(this, DbUploadIntentService.class);
			intent.putExtra("extra_reason", reason);
			startService(intent);
			
		} else {
			Toast toast = Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG);
			// Placed at the top, centred horizontally, 75 pixels down.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 75);
			toast.show();
			
			uploadDatabase(reason);
		} 
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		ZCFont.refresh();
	}

	/**
	 * The title is set first. The main settings fragment is then replaced and the change is added
	 * to the back stack, so Back returns to the main list.
	 */
	public void openAdvancedSettings() {
		Util.prepareSupportActionBar(this, getString(R.string.prefs_advanced_settings), true);
		
		AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
		fragment.setIdleTimeoutTimer(mIdleTimeoutTimer);
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "advanced_settings").addToBackStack(null).commit();
	}

	@Override
	public void refreshFragment(int scrollPosIndex, int scrollPosTop) {
		// Rebuilds the advanced page with the given scroll position. The current page is popped
		// before the new one is pushed, so only one advanced entry stays on the back stack.
		AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
		Bundle args = new Bundle();
		args.putInt("scroll_position_index_key", scrollPosIndex);
		args.putInt("scroll_position_top_key", scrollPosTop);
		fragment.setArguments(args);
		
		getFragmentManager().popBackStack();
		fragment.setIdleTimeoutTimer(mIdleTimeoutTimer);
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "advanced_settings").addToBackStack(null).commit();
	}

	@Override
	public void setFragmentTitle(String title) {
		Util.prepareSupportActionBar(this, title, true);
	}
	
	public void startBlueToothDevicesActivity() {
		Intent intent = new Intent(this, BluetoothDevicesActivity.class);
		startActivity(intent);
	}

	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
	    	// Looked up on every broadcast; when no sync dialog is showing, progress text is
	    	// dropped.
	    	SyncDialogFragment syncFragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
	    	
			if (intent.getAction() != null && intent.getAction().equals("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK")) {
	    		
	    		String syncStatusMessage = intent.getStringExtra("extra_message_from_upload_service");
	    		
	    		if (syncFragment != null) {
	    			syncFragment.setMessage(syncStatusMessage);
	    		}
	    		
	    	} else if (intent.getAction() != null && intent.getAction().equals("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK")) {
	    		
	        	// Whatever message the service returns is shown in an alert titled from
	        	// R.string.report.
	        	String errorMessage = intent.getStringExtra("extra_exception_message_from_upload_service");
	        	
	        	DialogFragment fragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
	        	if (fragment != null) {
	        		// The state-loss variants are used because a broadcast can arrive after the
	        		// activity has saved its state, where a plain dismiss or commit would throw.
	        		fragment.dismissAllowingStateLoss();
	        	}
	        	
	    		AlertDialogFragment alertFragment = new AlertDialogFragment();
	    		Bundle args = new Bundle();
	    		args.putString("alert_fragment_title_key", getString(R.string.report));
	    		args.putString("alert_fragment_message_key", errorMessage);
	    		args.putBoolean("show_cancel_button_key", false);
	    		alertFragment.setArguments(args);
	    		getSupportFragmentManager().beginTransaction().add(alertFragment, "alert_dialog_fragment").commitAllowingStateLoss();
	        	
	    		// With code 106, OK only resumes the idle timer.
	    		mAlertConfirmation = 106;
	    	}
	    	
		}
		
	};

	@Override
	public void updateSyncStatus(String syncStatusMessage) {
		// Same progress path as the MESSAGE_CALLBACK broadcast, for callers that report through
		// ISyncCallback directly.
		SyncDialogFragment syncFragment = (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
		if (syncFragment != null) {
			syncFragment.setMessage(syncStatusMessage);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * The reason is null when opened from the menu and the earlier reason after a failed password;
	 * it travels in the "extra_reason" argument.
	 */
	public void uploadDatabase(String reason) {
		UploadDbDialogFragment fragment = new UploadDbDialogFragment();
		Bundle args = new Bundle();
		args.putString("extra_reason", reason);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), "upload_db_dialog_fragment");
	}
	
}
