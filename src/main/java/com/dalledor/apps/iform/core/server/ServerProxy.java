/*
 * Wraps one XML-RPC client bound to an endpoint built from the server name, and exposes one method
 * per remote call. The username, the password (RSA-encrypted unless a resource flag is set), the
 * device id read from shared preferences and the push token are kept as instance state, and most
 * calls send them as leading positional arguments. setServerName must run before the remote calls,
 * because it builds the URL and the client; only login and newXmlRpcClient create a missing
 * client, and the other callers use the field directly. sendRecordToServer turns a stored record's
 * fields into element-id/value maps, using uploaded media URLs where they exist, then inserts or
 * updates the record depending on whether it has a server id. The static downloadAttachment
 * streams a file into the attachment folder after checking that the target path stays inside that
 * folder.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.Base64CoderHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;
import com.dalledor.apps.iform.core.widget.ZCTimer;
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia;

import java.util.TimeZone;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import jcifs.util.Base64;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import timber.log.Timber;

@SuppressWarnings("rawtypes")
public class ServerProxy {

	/**
	 * Set only through setSsoFlag; setPassword decides whether to encrypt from a resource boolean,
	 * not from this field.
	 */
	private boolean ssoFlag ;
	private String _deviceGcmRegistrationId =  "";
	/**
	 * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
	 * build a single instance.
	 */
	private static ServerProxy _instance;
	private XMLRPCClient _xmlrpcClient; // The client
	private String _username = "";
	private String _password = "";
	/**
	 * Holds the password exactly as given, while _password may hold its RSA-encrypted form.
	 */
	private String mUnencryptedPassword;
	private String _deviceId;
	private String _serverName = "";
	/**
	 * Picks the URL scheme in updateXmlrpcURL; nothing shown here changes it.
	 */
	private boolean _isSSL = true;
	/**
	 * Stays empty until setServerName runs, so a client built before then has no usable endpoint.
	 */
	private String _xmlrpcURL = "";

	public static synchronized ServerProxy getInstance() {
		if (_instance == null) {
			_instance = new ServerProxy();
		}
		return _instance;
	}

	/**
	 * Reads the device id from the private preferences under the messaging-token key, defaulting
	 * to "" when the key is absent; initialDeviceIdWithPermission repeats the same read.
	 */
	public ServerProxy() {
		Context context = EMApplication.getInstance().getApplicationContext(); 
		SharedPreferences preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		_deviceId = preferences.getString(context.getResources().getString(R.string.key_messaging_token), "");
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public String getPassword() {
		return _password;
	}

	public String getServerName() {
		return _serverName;
	}

	/**
	 * Changing the server name rebuilds the URL and replaces the client, so later calls go to the
	 * new host.
	 */
	public void setServerName(String serverName) {
		_serverName = serverName;
		updateXmlrpcURL();
	}
	
	public boolean getSsoFlag() {
		return ssoFlag;
	}
	
	public void setSsoFlag(boolean ssoFlag) {
		this.ssoFlag = ssoFlag;
	}

	/**
	 * The local ssoFlag shadows the field. When the resource flag is true the password is stored
	 * as given; otherwise it is replaced by its RSA-encrypted form. The plain text is kept in
	 * mUnencryptedPassword in both cases.
	 */
	public void setPassword(String password) {
		boolean ssoFlag = EMApplication.getInstance().getApplicationContext()
				.getResources().getBoolean(R.bool.prefs_sso_flag);
		mUnencryptedPassword = password;
		if (ssoFlag) {
			_password = password;
		} else {
			_password =  EncryptLoginPassword.rsaEncrypt(password);
		}
	}

	public String getUnencryptedPassword() {
		return mUnencryptedPassword;
	}
	public void setDeviceGcmRegistrationId(String gcm_id) {
		this._deviceGcmRegistrationId = gcm_id;
	}
	
	public String getDeviceGcmRegistrationId() {
		return _deviceGcmRegistrationId;
	}
	
	/**
	 * A missing or empty id triggers a fresh read from preferences, but the result can still be ""
	 * if the token was never stored.
	 */
	public String getDeviceId() {
		if (_deviceId == null || _deviceId.isEmpty()) {
			initialDeviceIdWithPermission();
		}
		return _deviceId;
	} 



	/**
	 * Joins the scheme, "://", the server name and a fixed script path. Clearing the client first
	 * is what makes newXmlRpcClient build a new one; without it the old endpoint would stay in
	 * use.
	 */
	private void updateXmlrpcURL() {
		_xmlrpcURL = (_isSSL ? "https" : "http") + "://" + _serverName
				+ "/exzact/xmlrpc2.php";
		_xmlrpcClient = null;
		newXmlRpcClient();
	}

	/**
	 * Creates a client only when none exists, so on its own it never points an existing client at
	 * a changed URL.
	 */
	public void newXmlRpcClient() {

		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}
	}

	public void initialDeviceIdWithPermission() {
		
		Context context = EMApplication.getInstance().getApplicationContext(); 
		SharedPreferences preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		_deviceId = preferences.getString(context.getResources().getString(R.string.key_messaging_token), "");
	}
	
	/**
	 * Behaves exactly like initialDeviceIdWithPermission; both only reread preferences.
	 */
	public void initialDeviceIdWithoutPermission() {
		initialDeviceIdWithPermission();
	}
	
	
	/**
	 * Returns TRUE whenever the remote call does not throw; the server's reply is not examined, so
	 * a rejected login must show up as an XMLRPCException.
	 */
	public Boolean login() throws XMLRPCException {
		ZLog.i("ServerProxy", "Login");

		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}

		// timeDiff is zero, so the date sent is the device's current time.
		long timeDiff = 0;
		Date now = new Date();
		Date currentDate = new Date(now.getTime() + timeDiff);

		String modelStr = Build.MODEL;
		String os = Build.VERSION.RELEASE;

		Context ctx = EMApplication.getInstance().getApplicationContext();
		String versionName;
		String name;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pInfo.versionName;
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), 0);
            name = (String)ctx.getPackageManager().getApplicationLabel(applicationInfo);
            // A null version name is replaced by a fixed placeholder so the server always receives
            // a string.
            if (versionName == null)
           	 versionName = "9.9.9.999";
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rewrapped so callers only have to handle XMLRPCException.
            throw new XMLRPCException(e.toString());
        }

		// XML-RPC parameters are positional, so this argument order has to match what the server
		// expects.
		_xmlrpcClient.call("dalledor.login35", 
				_username, _password, _deviceId, _deviceGcmRegistrationId,
				currentDate, versionName,
				modelStr, os, name);
				
		return Boolean.TRUE;
	}

	/**
	 * These trial-account calls authenticate with a generated subsystem key instead of user
	 * credentials; that key is null if key generation failed.
	 */
	public Object checkTrialCompanyExists(String companyName) throws XMLRPCException {
		String sk = generateSubsystemKey();
		return _xmlrpcClient.call("dalledor.isClientAdminTrialCompanyExists50",
				sk, companyName);
	}

	public Object checkUserAccountExists(String email) throws XMLRPCException {
		String sk = generateSubsystemKey();
		return _xmlrpcClient.call(
				"dalledor.isClientAdminTrialUserAccountExists50", sk, email);
	}

	public Object signUpUserForFreeTrialAccount(String company, String email,
			String firstName, String lastName, int industryId) throws XMLRPCException {
		String sk = generateSubsystemKey();

		// The two fixed integers and the app-name string are sent in fixed positions between the
		// email and the industry id.
		return _xmlrpcClient.call("dalledor.signupClientAdminTrialAccount55",
				sk, company, email, Integer.valueOf(1), Integer.valueOf(0),
				"iForm", industryId, firstName, lastName);
	}

	/**
	 * Reads the first line of a raw resource as a Base64 X.509 RSA public key, encrypts a fixed
	 * prefix plus the current GMT time with OAEP padding, and Base64-encodes the ciphertext. Any
	 * exception is printed and null is returned, so callers may pass null on to the server.
	 */
	public String generateSubsystemKey() {
		Context context = EMApplication.getInstance().getApplicationContext();
		String out = null;

		try {
			// Get public key from raw resources
			BufferedReader in = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(
							R.raw.exzact_admin_public)));

			// Only the first line is read, so the key has to sit on a single line of the resource.
			String line = in.readLine();
			in.close();
			// Convert key back
			byte[] keyBytes = Base64.decode(line);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey publicKey = kf.generatePublic(spec);

			// Encrypt data
			Cipher chipper = Cipher.getInstance("RSA/NONE/OAEPPADDING");
			chipper.init(Cipher.ENCRYPT_MODE, publicKey);
			Calendar c = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));
			DateFormat fm = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a",
					Locale.US);
			// Binding the GMT calendar makes the formatter use GMT; without it the timestamp would
			// be in the device's zone. For example, 14:05:09 GMT formats its time part as 2:05:09
			// PM.
			fm.setCalendar(c);
			String plainKey = "<SUBSYSTEM_SECRET>-" + fm.format(c.getTime());
			// getBytes uses the platform default charset; the formatted text is ASCII, so the
			// bytes are the same under common charsets.
			byte[] cipherText = chipper.doFinal(plainKey.getBytes());

			// Encode for transfer
			char[] ciphers = Base64CoderHelper.encode(cipherText);
			out = new String(ciphers);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return out;
	}
	
	/**
	 * Follows the same steps as generateSubsystemKey but encrypts with the main public key
	 * resource; getIndustryFieldsFromServer uses this key.
	 */
	public String generateMainSubsystemKey() {
		Context context = EMApplication.getInstance().getApplicationContext();
		String out = null;

		try {
			// Get public key from raw resources
			BufferedReader in = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(
							R.raw.exzact_main_public)));

			String line = in.readLine();
			in.close();
			// Convert key back
			byte[] keyBytes = Base64.decode(line);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey publicKey = kf.generatePublic(spec);

			// Encrypt data
			Cipher chipper = Cipher.getInstance("RSA/NONE/OAEPPADDING");
			chipper.init(Cipher.ENCRYPT_MODE, publicKey);
			Calendar c = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));
			DateFormat fm = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a",
					Locale.US);
			fm.setCalendar(c);
			String plainKey = "<SUBSYSTEM_SECRET>-" + fm.format(c.getTime());
			byte[] cipherText = chipper.doFinal(plainKey.getBytes());

			// Encode for transfer
			char[] ciphers = Base64CoderHelper.encode(cipherText);
			out = new String(ciphers);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return out;
	}

	/**
	 * Like the other array fetchers, returns the reply only when it is an Object[] and null for
	 * any other reply type.
	 */
	public Object[] getIndustryFieldsFromServer() throws XMLRPCException {

		String sk = generateMainSubsystemKey();

		Object retval = _xmlrpcClient.call("dalledor.getIndustryFields55", sk);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	public Object[] getHeaderForUser() throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getHeaderForUser50",
				_username, _password);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	public Object[] getPageGroupFromServer(Object[] groupIds) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getPageGroupArray",
				_username, _password, groupIds);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	/**
	 * Returns null without contacting the server when there are no page ids. Otherwise each row
	 * sent holds the page id, its latest lookup modified date, the record count at that date and
	 * the count of older records.
	 */
	public Object[] getLookupHeaderForUser(ArrayList<Long> lookupPageIdList) throws XMLRPCException {

		if (lookupPageIdList == null || lookupPageIdList.size() == 0)
			return null;
		
		ZLog.d("ServerProxy", "getLookupHeaderForUser lookupPageIdList size = " + lookupPageIdList.size());
		
		Object[][] lookupdata = new Object[lookupPageIdList.size()][4];
		for (int i = 0; i < lookupPageIdList.size(); i++) {
			int pageId = lookupPageIdList.get(i).intValue();
			// The latest modified date is dereferenced below, so it must be non-null for every
			// page id in the list.
			Date modifiedDate = ZCDataRecord.getLatestLookupModifiedDate(pageId);
			int currentRecordCount = ZCDataRecord.getLookupRecordCountLatestModifiedDate(pageId);
			int oldRecordCount = ZCDataRecord.getLookupRecordCountOlderThanLatestModifiedDate(pageId);
			lookupdata[i][0] = pageId;
			lookupdata[i][1] = new Date(modifiedDate.getTime());
			lookupdata[i][2] = currentRecordCount;
			lookupdata[i][3] = oldRecordCount;
		}
		
		Object retval = _xmlrpcClient.call("dalledor.getLookupHeaderForUser45",
				_username, _password, lookupdata);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}
	
	public Object[] getUserPageFromServer(Object[] userPageIds) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getUserPageArray",
				_username, _password, userPageIds);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	public Object[] getUserFromServer(Object[] userIds) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getUserArray75", _username,
				_password, userIds);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	public Object[] getUserGroupFromServer(Object[] userGroupIds) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getUserGroupArray",
				_username, _password, userGroupIds);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	/**
	 * Ids are narrowed to int here, so a long beyond Integer.MAX_VALUE would wrap to a different
	 * value.
	 */
	public Object[] getPageFromServer(long pageId, boolean excludeDependencies) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getPage50", _username,
				_password, this._deviceId, (int) pageId);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	public Object[] getOptionListFromServer(long optionListId) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getOptionList50", _username,
				_password, (int) optionListId);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	public Object[] getPageElementDependencyFromServer(long pageId) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getDependencyMapforPage1020", _username, _password, (int)pageId);
		if (retval instanceof Object[]) {
			Object[] ret = (Object[])retval;
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * The boolean is sent as 1 or 0, and only a map reply is returned.
	 */
	public HashMap<String, Object> getPrivateCloudFilesToken(String customer_aws_region, String custom_s3_innerbucket, boolean isPrivate) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getPrivateCloudFilesToken", _username, _password, 
				customer_aws_region, custom_s3_innerbucket, (isPrivate?1:0)
				);
		if (retval instanceof HashMap) {
			HashMap<String, Object> ret = (HashMap<String, Object>)retval;
			return ret;
		}
		return null;
	}
	
	public  HashMap<String, Object> getMediaConnectorToken(int processorId) throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getMediaConnectorToken", _username, _password, processorId);
		if (retval instanceof HashMap) {
			HashMap<String, Object> ret = (HashMap<String, Object>)retval;
			return ret;
		}
		return null;
	}
	
	/**
	 * Sends no user credentials; returns the reply only when it is a string.
	 */
	public String getAwsCredentials() throws XMLRPCException {
		Object retval = _xmlrpcClient.call("dalledor.getTempAwsStsConnection");

		if (retval instanceof String) {
			return (String) retval;
		}

		return null;
	}

	/**
	 * Positional arguments: credentials, a fixed 0, the device id, the page id, the record id and
	 * another fixed 0.
	 */
	public HashMap<String, Object> getRecordFromServer(long recordId, long pageId) throws XMLRPCException {

		Object retval = _xmlrpcClient.call("dalledor.getRecord55", _username,
				_password, Integer.valueOf(0), this._deviceId, (int) pageId,
				(int) recordId, Integer.valueOf(0));
		if (retval instanceof HashMap) {
			HashMap<String, Object> ret = (HashMap<String, Object>) retval;
			return ret;
		}
		return null;
	}

	public Object[] getRecordsFromServer(Object[] recordFilter) throws XMLRPCException {

		Object retval = _xmlrpcClient.call("dalledor.getRecords45", _username,
				_password, Integer.valueOf(0), this._deviceId, recordFilter,
				Integer.valueOf(0));
		if (retval instanceof Object[]) {
			Object[] ret = (Object[]) retval;
			return ret;
		}
		return null;
	}

	// sending our gcm id to server
	public void sendFcmTokenToServer(String gcmTokenKey) throws XMLRPCException {
		// The token is stored even when no client exists yet, so a later login still sends it; the
		// server update is attempted only when a client exists.
		this._deviceGcmRegistrationId = gcmTokenKey;
		if (_xmlrpcClient != null) {
			_xmlrpcClient.call("dalledor.updateDeviceTokenAsync",
					_username, _password, _deviceId, gcmTokenKey);
		}
	}

	// method to upload a record to server
	public HashMap<String, Object> sendRecordToServer(ZCDataRecord record,
			List<UploadedMedia> uploadedMedia) throws XMLRPCException {

		// Builds one map per data field with ElementId, Value and Ext. Fields are dropped entirely
		// when skip is set, and media fields that are sent have their element ids collected in
		// idsToRename. The list then goes into the positional argument list of either the insert
		// or the update call. timeDiff is zero, so both dates are plain copies.
		long timeDiff = 0;

		Date createdDate = new Date(record.getCreatedDate().getTime()
				+ timeDiff);
		Date modifiedDate = new Date(record.getModifiedDate().getTime()
				+ timeDiff);

		// Get the dataFields sent by the lower layers
		ZCDataField[] dataFields = ZCDataField.getDataFieldsForRecord(record
				.getPrimaryKey());

		// Converting the array of fields to a List
		List<HashMap<String, Object>> dataFieldsAsList = new ArrayList<HashMap<String, Object>>(
				dataFields.length);

		// Get the downloads directory on the device.
		File downloadsDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Checked once before the loop, because only type 49 fields read from the Downloads
		// directory.
		boolean canReadDownloadsDir = downloadsDir != null
				&& downloadsDir.canRead();
		String url=null;
		
		// Returned to the caller under IDS_TO_RENAME; it holds the element ids of bitmap, file,
		// audio and attachment fields whose value was sent.
		List<Long> idsToRename = new ArrayList<>();

		// Converting each dataField
		for (ZCDataField field : dataFields) {

			// The field must be loaded before getValue returns its stored data.
			field.load();
			Object fieldData = field.getValue();

			HashMap<String, Object> fieldAsMap = new HashMap<String, Object>();
			fieldAsMap.put("ElementId", (int) field.getElementId());

			// Getting the element as it is needed to know its datatype
			ZCElement element = new ZCElement(field.getElementId());
			// The element supplies the data type, option list, number format and encryption flag
			// used below.
			element.load();

			String filetype = "";
			String fd = "";
			boolean skip = false;

			// A null value is sent only for data type 24, as an empty string; every other type
			// with null data is left out. Data-type checks come before the instanceof checks, so a
			// typed element takes its branch whatever the Java class of its value.
			if (fieldData == null) {
				// empty values are only sent for data type 24
				if (element.getDataType() == 24) {
					fd = "";
					fieldAsMap.put("Value", fd);
				} else {
					skip = true;
				}
			} else if (element.getDataType() == 9
					|| element.getDataType() == 8
					|| element.getDataType() == 7) {
				// Option list based elements
				if (element.getOptionList() == null
						&& element.getOptionListId() > 0) {
					element.setOptionList(new ZCOptionList(element
							.getOptionListId()));
				}

				fd = "";
				if (element.getOptionList() != null) {
					if (element.getDataType() == 9) {
						fd = element.getMultiSelectDisplayData(fieldData, true);

						// The display text comes back separated by ", " and is rejoined with plain
						// commas, so "Red, Blue" becomes "Red,Blue".
						fd = TextUtils.join(",", fd.split(", "));
					} else {
						fd = element.getOptionListDisplayData(fieldData, true);
					}
				}
				fieldAsMap.put("Value", fd);
			} else if (element.getDataType() == 24) {
				fd = element.getNonOptionListDisplayData(fieldData);
				fieldAsMap.put("Value", fd);
			} else if (element.getDataType() == 15) {
				fd = "";
				fieldAsMap.put("Value", fd);
			} else if (element.getDataType() == 10
					|| element.getDataType() == 46) {
				// Number/Number Decimal

				fd = element.getNumberDecimalFormat(false).format(fieldData);
				fieldAsMap.put("Value", fd);

			} else if (element.getDataType() == 49) {
				// file picked from the downloads directory
				if (canReadDownloadsDir && fieldData != null) {
					String filename = (String) fieldData;
					File file = new File(downloadsDir, filename);

					if (file.canRead()) {
						try {
							fieldAsMap.put("Value", Util.readByteArrayFromFile(file));

							Uri uri = Uri.fromFile(file);
							// The extension is taken from the file URI, so a file named report.pdf
							// gives the Ext "pdf".
							String ext = MimeTypeMap.getFileExtensionFromUrl(uri
									.toString());

							filetype = ext == null ? "" : ext;
						} catch (IOException e) {
							ZLog.e("ServerProxy", "Error reading upload file, "
									+ e.getMessage());
						}

					}
				}
			} else if (element.getDataType() == 41) {
				// Type 41 fields are never sent.
				skip = true;
			} else if (element.getDataType() == 52) {
				// Attachments: each uploaded file is sent as its url
				ArrayList<String> dataList = (ArrayList<String>) fieldData;

				JsonArray array = new JsonArray();
				Timber.e("dataList: " + dataList.size());
				Timber.e("dataList: " + dataList);
				
				for (int i=0; i<dataList.size(); i++) {

					url = findUrl(uploadedMedia, field.getPrimaryKey(), i);
					Timber.e("findUrl: " + url + " @datafield: " + field.getPrimaryKey());
					if (url != null) {
						JsonObject object = new JsonObject();
						object.addProperty("url", url);
						array.add(object);
					}
				}

				Timber.e("array: " + array);
				if (array.size() > 0) {
					fieldAsMap.put("Value", array.toString());
					idsToRename.add(field.getElementId());
				}
			} else if (fieldData instanceof ZCBitmap) {
				ZCBitmap zcBitmap = (ZCBitmap) fieldData;
				String url2 = findUrl(uploadedMedia, field.getPrimaryKey());
				if (url2 != null) {
					fd = url2;
					fieldAsMap.put("Value", fd);
					idsToRename.add(field.getElementId());
				} else {
					if (field.isBelongsToAssignedRecord()) {
						if (!zcBitmap.getPhotoPath().endsWith("_new")) {
							skip = true;
						} else {
							fieldAsMap.put("Value", zcBitmap.toJPEGByteArray());
							idsToRename.add(field.getElementId());
						}
					} else {
						fieldAsMap.put("Value", zcBitmap.toJPEGByteArray());
						idsToRename.add(field.getElementId());
					}

					filetype = "jpg";
				}
			} else if (fieldData instanceof ZCMap) {
				ZCMap zcMap = (ZCMap) fieldData;

				fieldAsMap.put("Value", zcMap.toString());
			} else if (fieldData instanceof Bitmap) {
				Bitmap bmp = (Bitmap) fieldData;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				String url2 = findUrl(uploadedMedia, field.getPrimaryKey());
				if (url2 == null) {// the image file hasn't been uploaded.
					if (field.isBelongsToAssignedRecord()) {
						File attachmentFolder = EMApplication
								.getMediaFolder();
						String fileName = "media_" + field.getPrimaryKey()
								+ "_new";
						File newFile = new File(attachmentFolder, fileName);
						if (!newFile.exists()) {
							skip = true;
						} else {
							bmp.compress(Bitmap.CompressFormat.PNG, 100,
									baos);
							fieldAsMap.put("Value", baos.toByteArray());
							idsToRename.add(field.getElementId());
						}
					} else {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
						fieldAsMap.put("Value", baos.toByteArray());
						idsToRename.add(field.getElementId());
					}

					filetype = "png";
				} else {
					fd = url2;
					fieldAsMap.put("Value", fd);
					idsToRename.add(field.getElementId());
				}

			} else if (fieldData instanceof byte[]) {
				byte[] byteArray = (byte[]) fieldData;

				String url2 = findUrl(uploadedMedia, field.getPrimaryKey());
				if (url2 == null) {// the file hasn't been uploaded.
					if (field.isBelongsToAssignedRecord()) {
						File attachmentFolder = EMApplication
								.getMediaFolder();
						String fileName = "media_" + field.getPrimaryKey()
								+ "_new";
						File newFile = new File(attachmentFolder, fileName);
						if (!newFile.exists()) {
							skip = true;
						} else {
							fieldAsMap.put("Value", byteArray);
							idsToRename.add(field.getElementId());
						}
					} else {
						fieldAsMap.put("Value", byteArray);
						idsToRename.add(field.getElementId());
					}
					filetype = "caf";
				} else {
					fd = url2;
					fieldAsMap.put("Value", fd);
					idsToRename.add(field.getElementId());
				}

			} else if (fieldData instanceof Number) {
				DecimalFormat df = (DecimalFormat) NumberFormat
						.getNumberInstance(java.util.Locale.US);
				df.applyPattern("0.#############");

				fieldAsMap.put("Value", df.format(fieldData));
			} else if (fieldData instanceof Boolean) {
				int booleanTemp = ((Boolean) fieldData) == true ? 1 : 0;
				fieldAsMap.put("Value", booleanTemp);
			} else if (fieldData instanceof Date) {
				Date theDate = (Date) fieldData;
				if (element.getDataType() == 4) {
					fieldAsMap
							.put("Value",
									new SimpleDateFormat("HH:mm", Locale.US)
											.format((Date) fieldData));
				} else if (element.getDataType() == 5) {
					theDate = new Date(
							theDate.getTime() + timeDiff);
					fieldAsMap.put("Value", theDate);
				} else {
					fieldAsMap.put("Value", new SimpleDateFormat(
							"yyyy-MM-dd", Locale.US)
							.format((Date) fieldData));
				}
			} else if (element.getDataType() == 47) {// timer
				fieldAsMap
						.put("Value",
								String.valueOf(((ZCTimer) fieldData)
										.getTimeInSeconds()));
			} else if (element.getDataType() == 50) {
				JsonObject locDataObj = (JsonObject) fieldData;
				GsonBuilder builder = new GsonBuilder();
				builder.serializeNulls();
				Gson gson = builder.create();
				fieldAsMap.put("Value",
						gson.toJson(locDataObj));
			} else if (element.getDataType() == 53) {
				String nameData;
				if (fieldData instanceof JsonObject) {
					JsonObject nameObj = (JsonObject) fieldData;
					GsonBuilder builder = new GsonBuilder();
					builder.serializeNulls();
					Gson gson = builder.create();
					nameData = gson.toJson(nameObj);
				} else if (fieldData instanceof String) {
					nameData = (String)fieldData;
				} else {
					nameData = "";
				}
				fieldAsMap.put("Value", nameData);
			} else {
				fieldAsMap.put("Value", fieldData);
			}
			// Encrypts only when the element is flagged and the company has an RSA key, and only
			// String, Date or Integer values; byte arrays and other types go as they are. Ext is
			// put on every field that is sent, empty for non-file fields.
			if (!skip) {
				//perform encryption for encrypted data
				boolean encrypted = element.isElementEncrypted(); //if it is encrypted or not
				String key = ZCCompanyInfo.getSharedCompanyInfo().getRsaPublicKey(); //get key from company info
				if (encrypted && key != null) { //if key is null then do not encrypt
					Object value = fieldAsMap.get("Value");
					//perform encryption only for string, date and integer data
					if (value instanceof String || value instanceof Date || value instanceof Integer) {
						Object encryptedString = Util.encryptData(key, value); //value contains data is to be encrypted
						fieldAsMap.put("Value", encryptedString); //pass the encrypted string to the server
					}
				}
				
				fieldAsMap.put("Ext", filetype);
				dataFieldsAsList.add(fieldAsMap);
			}
		}
		// The parent record is loaded only to learn its page id; records without a parent send 0.
		long parentPageId = 0;
		long parent_id = record.getParentId();
		if (parent_id > 0) {
			ZCDataRecord parentRecord = new ZCDataRecord(parent_id);
			parentRecord.load();
			parentPageId = parentRecord.getPageId();
		}

		// A server id of zero or less means the server has never seen the record, so the insert
		// call is used. Every add below is a positional argument, and the order must not change.
		if (record.getServerId() <= 0) {//INSERT record
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(this._username);
			params.add(this._password);
			params.add(0);
			params.add((int) record.getPrimaryKey());
			params.add((int) record.getParentId());
			params.add((int) record.getServerId());
			params.add((int) record.getPageId());
			params.add((int) record.getParentServerId());
			params.add((int) parentPageId);
			params.add((int) record.getParentElementId());
			params.add(record.getName() == null ? "" : record.getName());
			params.add(this._deviceId);
			params.add(createdDate);
			// The created and modified locations are dereferenced, so a record must have both set.
			params.add(record.getCreatedLocation().getLocationStr());
			params.add(modifiedDate);
			params.add(record.getModifiedLocation().getLocationStr());
			params.add(dataFieldsAsList);
			params.add(0);
			params.add(0);
			String javaScriptStateValue = "";
			if (record.getJavascriptState() != null) {
				javaScriptStateValue = record.getJavascriptState();
			} else {
				// A null script state is sent as an empty JSON object.
				javaScriptStateValue = "{}";
			}
			params.add(javaScriptStateValue);
			Object retval = this._xmlrpcClient.call("dalledor.newRecord51",
					params.toArray(new Object[params.size()]));
			Timber.e("UploadRecord RPC INSERT call => retval: "
							+ (retval == null ? null : retval.getClass().getName()));

			Timber.e("idsToRename: " + idsToRename);

			// Only a map reply gets IDS_TO_RENAME. Any other reply gives null, which the caller
			// treats as no reply.
			if (retval instanceof HashMap) {
				HashMap<String, Object> ret = (HashMap<String, Object>) retval;
				ret.put("IDS_TO_RENAME", idsToRename);
				return ret;
			} else {
				return null;
			}
		}else { //UPDATE Exiting Record
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(this._username);
			params.add(this._password);
			params.add(Integer.valueOf(0));
			params.add((int) record.getPrimaryKey());
			params.add((int) record.getParentId());

			params.add((int) record.getServerId());
			params.add((int) record.getPageId());
			params.add(this._deviceId);
			params.add(modifiedDate);
			params.add(record.getModifiedLocation().getLocationStr());
			params.add(dataFieldsAsList);
			String javaScriptStateValue = "";
			if (record.getJavascriptState() != null) {
				javaScriptStateValue = record.getJavascriptState();
			} else {
				javaScriptStateValue = "{}";
			}
			params.add(javaScriptStateValue);

			Object retval = this._xmlrpcClient.call("dalledor.updateRecord51",
					params.toArray(new Object[params.size()]));
			Timber.e("UploadRecord RPC UPDATE call => retval: "
							+ (retval == null ? null : retval.getClass().getName()));

			Timber.e("idsToRename: " + idsToRename);

			// As with insert, only a map reply gets IDS_TO_RENAME; any other reply returns null.
			if (retval instanceof HashMap) {
				HashMap<String, Object> ret = (HashMap<String, Object>) retval;
				ret.put("IDS_TO_RENAME", idsToRename);
				return (HashMap<String, Object>) ret;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Returns the URL of the first uploaded entry for the data field, or null when there is none;
	 * the list must be non-null.
	 */
	private String findUrl(List<UploadedMedia> uploadedMedia, long dataFieldId) {
		String url = null;

		for (UploadedMedia um : uploadedMedia) {
			if  (um.getDatafieldId() == dataFieldId) {
				url = um.getUrl();
				break;
			}
		}
		return url;
	}

	/**
	 * Counts only entries for the same data field. For entries with field ids 7, 9, 7 and position
	 * 1, it returns the third entry's URL.
	 */
	private String findUrl(List<UploadedMedia> uploadedMedia, long dataFieldId, int position) {
		String url = null;

		int pos = 0;
		for (UploadedMedia um : uploadedMedia) {
			if (um.getDatafieldId() == dataFieldId) {
				if (pos == position) {
					url = um.getUrl();
					break;
				} else {
					++pos;
				}
			}
		}
		return url;
	}

	// method to download an attachment to local filesystem
	public static String downloadAttachment(String url2Download, Context ctx, String fileName)
			throws ExternalMedia.MediaDownloadException, IOException {
		// Without a given name, the name is taken from the URL. The returned value is the full
		// local path when the download stream opened, and the bare name when it did not.
		ZLog.i("ServerProxy", "Downloading attachment: " + url2Download);

		if (fileName == null) {
			// Take the file name from the last url segment
			Pattern r = Pattern.compile("([^/]+)$");
			Matcher m = r.matcher(url2Download);
			if (m.find()) {
				fileName = m.group(1);
			}

			if (fileName == null || fileName.length() == 0) {
				SecureRandom random = new SecureRandom();
				// A 130-bit random number in base 32 gives a name of at most 26 characters.
				fileName = new BigInteger(130, random).toString(32);
			}

		}

		// A null stream means nothing was downloaded; no file is written and the method falls
		// through to the final return.
		InputStream fis = ExternalMedia.downloadFile(ctx, url2Download);

		if (fis != null) {
			InputStream in = null;
			OutputStream out = null;

			try {
				in = new BufferedInputStream(fis);

				String srcAttachment = EMApplication.getAttachmentFolder().getPath();
				String fileName2 = srcAttachment + "/" + fileName;
				File targetFile = new File(fileName2);
				// The canonical-path check rejects names such as "../x" that would land outside
				// the attachment folder.
				if (!isInsideFolder(new File(srcAttachment + "/"), targetFile)) {
					throw new IOException("Invalid attachment file name: " + fileName);
				}
				fileName = fileName2;

				out = new FileOutputStream(targetFile);

				// Copies in 8000-byte chunks until read returns -1.
				byte data[] = new byte[8000];
				int count;
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				
			} finally {
				// Both streams are closed even when the copy or the path check throws.
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}

			return fileName;
		}

		return fileName;

	}

	/**
	 * The trailing separator keeps a sibling folder such as "attachments2" from passing the prefix
	 * test for "attachments".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Returns the server's reply unchanged, without checking its type.
	 */
	public Object postProcessingRecords(Object[] recordKeys) throws XMLRPCException {
		return _xmlrpcClient.call("dalledor.postProcessingForRecords", _username,
				_password, recordKeys);
	}

	public void postProcessingForRemoteWipe() throws XMLRPCException {
		// A fixed state value is sent with the device id; the reply is ignored.
		Integer tempState = -901;
		_xmlrpcClient.call("dalledor.postProcessingRemoteWipe", _username,
				_password, this._deviceId, tempState);
	}

	public void removeRecordAssignments(List<String> recordkeyAndOperationnNumsList) throws XMLRPCException {
		ZLog.d("ServerProxy", "removeRecordAssignments" );

		// The list is sent as an Object[] after a fixed 0 argument; a null list would throw before
		// any call is made.
		_xmlrpcClient.call("dalledor.removeRecordAssignments45", _username,
				_password, 0, recordkeyAndOperationnNumsList.toArray());
	}

}
