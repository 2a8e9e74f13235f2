/*
 * Records uncaught exceptions as text reports in app-private files. init installs the shared
 * instance as the default uncaught exception handler and remembers the previous handler and the
 * context used for package lookup and file output, so it has to run before any crash is to be
 * reported. When a thread dies, uncaughtException gathers app and device details, any custom
 * key/value pairs, the stack trace and each cause's trace. It writes that text to a randomly named
 * file, then passes the exception on to the previous handler.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

public class ErrorReporter implements Thread.UncaughtExceptionHandler 
{

	private String _versionName;
	private String _packageName;
	private String _phoneModel;
	private String _androidVersion;
	private String _board;
	private String _brand;
	private String _device;
	private String _display;
	private String _fingerPrint;
	private String _host;
	private String _ID;
	private String _model;
	private String _product;
	private String _tags;
	private long _time;
	private String _type;
	private String _user;
	/**
	 * Extra key/value pairs added to each report. A repeated key replaces its value, and the
	 * section is left out while the map is empty.
	 */
	private final HashMap<String, String> _customParameters = new HashMap<String, String>();
	/**
	 * Handler that was the default before init; every report ends by calling it.
	 */
	private Thread.UncaughtExceptionHandler _previousHandler;
	/**
	 * Set by init; file writing and package lookup both need it.
	 */
	private Context _curContext;
	private static ErrorReporter _instance;

	private String createCustomInfoString() 
	{
		StringBuilder customInfo = new StringBuilder();
		for (String currentKey : _customParameters.keySet()) 
		{
			String currentVal = _customParameters.get(currentKey);
			customInfo.append(currentKey).append(" = ").append(currentVal).append("\n");
		}

		return customInfo.toString();
	}

	/**
	 * Refreshes the fields from the package manager and Build on every call. It then writes one
	 * labelled line per value, followed by internal storage sizes in bytes. If the size lookup
	 * throws, the total label stays without a value.
	 */
	private String createInformationString() 
	{
		gatherInformation(_curContext);

		StringBuilder returnVal = new StringBuilder();
		returnVal.append("Version: ").append(_versionName).append("\n");
		returnVal.append("Package: ").append(_packageName).append("\n");
		returnVal.append("Phone Model").append(_phoneModel).append("\n");
		returnVal.append("Android Version: ").append(_androidVersion).append("\n");
		returnVal.append("Board: ").append(_board).append("\n");
		returnVal.append("Brand: ").append(_brand).append("\n");
		returnVal.append("Device: ").append(_device).append("\n");
		returnVal.append("Display: ").append(_display).append("\n");
		returnVal.append("Finger Print: ").append(_fingerPrint).append("\n");
		returnVal.append("Host: ").append(_host).append("\n");
		returnVal.append("ID: ").append(_ID).append("\n");
		returnVal.append("Model: ").append(_model).append("\n");
		returnVal.append("Product: ").append(_product).append("\n");
		returnVal.append("Tags: ").append(_tags).append("\n");
		returnVal.append("Time: ").append(_time).append("\n");
		returnVal.append("Type: ").append(_type).append("\n");
		returnVal.append("User: ").append(_user).append("\n");
		returnVal.append("Total Internal memory: ");
		try {
			returnVal.append(getTotalInternalMemorySize()).append("\n");
			returnVal.append("Available Internal memory: ");
			returnVal.append(getAvailableInternalMemorySize()); 
		} catch (Throwable throwable2) {
			throwable2.printStackTrace();
		}
		return returnVal.append("\n").toString();
	}

	/**
	 * If the package lookup throws, none of the assignments below it run, so every field keeps its
	 * previous value, which is null on the first report.
	 */
	private void gatherInformation(Context c)
	{
		try
		{
			PackageManager manager = c.getPackageManager();
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
			_versionName = info.versionName;
			_packageName = info.packageName;
			_phoneModel = android.os.Build.MODEL;
			_androidVersion = android.os.Build.VERSION.RELEASE;
			_board = android.os.Build.BOARD;
			_brand = android.os.Build.BRAND;
			_device = android.os.Build.DEVICE;
			_display = android.os.Build.DISPLAY;
			_fingerPrint = android.os.Build.FINGERPRINT;
			_host = android.os.Build.HOST;
			_ID = android.os.Build.ID;
			_model = android.os.Build.MODEL;
			_product = android.os.Build.PRODUCT;
			_tags = android.os.Build.TAGS;
			_time = android.os.Build.TIME;
			_type = android.os.Build.TYPE;
			_user = android.os.Build.USER;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private long getAvailableInternalMemorySize() 
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes free are blocks times block size; for example, 1000 blocks of 4096 bytes give
		// 4096000. The total below is computed the same way from the block count.
		return availableBlocks * blockSize;
	}

	/**
	 * Creates the one shared instance lazily on the first call and returns it afterwards.
	 */
	public static ErrorReporter getInstance() 
	{
		if (_instance == null) 
		{
			_instance = new ErrorReporter();
		}
		return _instance;
	}

	@SuppressWarnings("deprecation")
	private long getTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		@SuppressWarnings("deprecation")
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	private void saveErrorToFile(String errorContent) 
	{
		try 
		{
			// A random number under 99999 names the file; a name already in use is drawn again so
			// an earlier report is not overwritten.
			String fileName;
			do
			{
				fileName = "stack-" + new SecureRandom().nextInt(99999) + ".stacktrace";
			}
			while (_curContext.getFileStreamPath(fileName).exists());
			FileOutputStream trace = _curContext.openFileOutput(fileName,Context.MODE_PRIVATE);
			
			// getBytes encodes with the platform default charset.
			trace.write(errorContent.getBytes());
			trace.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void addCustomTraceData(String key, String value) 
	{
		_customParameters.put(key, value);
	}
	
	/**
	 * Must run once with a usable context before any uncaught exception, since both the file
	 * writing and the previous-handler call depend on what it stores.
	 */
	public void init(Context context) 
	{
		_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		_curContext = context;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		StringBuilder reportBuilder = new StringBuilder();
		Date curDate = new Date();
		
		reportBuilder.append("Error Report collected on : ").append(curDate.toString()).append("\n\n");
		reportBuilder.append("Information:").append("\n");
		reportBuilder.append("==============").append("\n");
		reportBuilder.append(createInformationString());
		
		if (_customParameters.size() > 0) 
		{
			reportBuilder.append("\n\n").append("Custom Information:").append("\n");
			reportBuilder.append("=====================").append("\n");
			reportBuilder.append(createCustomInfoString());
		}
		
		reportBuilder.append("\n\n").append("Stack:").append("\n");
		reportBuilder.append("=======").append(" \n");
		
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// The trace goes into result, which keeps growing; the cause loop below relies on that to
		// cut out only the new text.
		e.printStackTrace(printWriter);
		reportBuilder.append(result.toString());
		
		reportBuilder.append("\n").append("Cause:").append("\n");
		reportBuilder.append("=======").append(" \n");
		
		Throwable cause = e.getCause();
		while (cause != null) 
		{
			int written = result.toString().length();
			cause.printStackTrace(printWriter);
			// The writer keeps everything written so far, so only the text added for this cause
			// is appended.
			reportBuilder.append(result.toString().substring(written));
			cause = cause.getCause();
		}
		
		printWriter.close();
		reportBuilder.append("****  End of current Report ***").append("\n");
		saveErrorToFile(reportBuilder.toString());

		// Called last, after the file is written, so the earlier handler still runs its own
		// handling.
		_previousHandler.uncaughtException(t, e);
	}
}
