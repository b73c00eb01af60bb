/*
 * Finds a writable directory for persistent app data and caches it in a static field for the rest
 * of the process. The candidates are tried in order: the path saved in SharedPreferences, the
 * activity's external files dir, its internal files dir, then the same two dirs through the
 * Application obtained from ActivityThread by reflection. A path chosen from any later candidate
 * is written back to preferences, as long as step 1 managed to open them. The class also builds an
 * assets subdirectory under that path and shows a one-button alert on the current activity.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;

public class DeviceEnvironment
{
	private static final String TAG = "DeviceEnvironment";

	/**
	 * Empty means the path is not yet resolved. Once it is set, it is returned without checking
	 * writability again.
	 */
	private static String mPersistentDataPath = "";

	private static boolean checkSDCardStatus()
	{
		return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
	}

	/**
	 * Tests writability by creating and then deleting a fixed-name file in the directory. Any
	 * exception, such as a missing directory or a denied permission, gives false.
	 */
	private static boolean IsPathWriteable(String sPath)
	{
		if (null == sPath || sPath.isEmpty())
			return false;

		try
		{
			File testFile = new File(sPath, "____x_y_z____");
			if (testFile.exists())
				testFile.delete();
			testFile.createNewFile();
			testFile.delete();

			return true;

		}
		catch (Throwable t)
		{
			Log.e(TAG, "IsPathWriteable, Throwable: " + t.toString());
		}

		return false;
	}

	/**
	 * Null or empty inputs are ignored, so if the preferences failed to open in step 1, nothing is
	 * saved. commit writes synchronously.
	 */
	private static void SavePersistentDataPathToSharedPreferences(SharedPreferences set, String sKey, String jPersistentDataPath)
	{
		if (null == set || null == sKey || null == jPersistentDataPath || sKey.isEmpty() || jPersistentDataPath.isEmpty())
			return;

		try
		{
			set.edit().putString(sKey, jPersistentDataPath).commit();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + t.toString());
		}
	}

	public static String GetPersistentDataPath(Activity mainActivity)
	{
		SharedPreferences set = null;
		if (mPersistentDataPath != null && !mPersistentDataPath.isEmpty())
			return mPersistentDataPath;

		// 1
		try
		{
			set = mainActivity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
			String val = set.getString("__x__PersistPath_x__KEY__", "");
			// A saved path is reused only if it still passes the write probe. Otherwise the next
			// step runs.
			if (!val.isEmpty() && IsPathWriteable(val))
			{
				mPersistentDataPath = val;
				Log.d(TAG, "GetPersistentDataPath 1: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "GetPersistentDataPath, Throwable 1: " + t.toString());
		}

		// 2
		try
		{
			// getExternalFilesDir returns null when external storage is unavailable. The resulting
			// exception is caught and the next step runs.
			String val = mainActivity.getExternalFilesDir("").getAbsolutePath();
			if (!val.isEmpty() && IsPathWriteable(val))
			{
				mPersistentDataPath = val;
				SavePersistentDataPathToSharedPreferences(set, "__x__PersistPath_x__KEY__", val);
				Log.d(TAG, "GetPersistentDataPath 2: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "GetPersistentDataPath, Throwable 2: " + t.toString());
		}

		// 3
		try
		{
			// Steps 3 to 5 accept any non-empty path without the write probe.
			String val = mainActivity.getFilesDir().getAbsolutePath();
			if (val != null && !val.isEmpty())
			{
				mPersistentDataPath = val;
				SavePersistentDataPathToSharedPreferences(set, "__x__PersistPath_x__KEY__", val);
				Log.d(TAG, "GetPersistentDataPath 3: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + t.toString());
		}

		// 4
		try
		{
			// If getApplication returned null, this line throws and the exception is caught.
			String val = getApplication().getApplicationContext().getExternalFilesDir("").getAbsolutePath();
			if (val != null && !val.isEmpty())
			{
				mPersistentDataPath = val;
				SavePersistentDataPathToSharedPreferences(set, "__x__PersistPath_x__KEY__", val);
				Log.d(TAG, "GetPersistentDataPath 4: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "GetPersistentDataPath, Throwable 4: " + t.toString());
		}

		// 5
		try
		{
			String val = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
			if (val != null && !val.isEmpty())
			{
				mPersistentDataPath = val;
				SavePersistentDataPathToSharedPreferences(set, "__x__PersistPath_x__KEY__", val);
				Log.d(TAG, "GetPersistentDataPath 5: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "GetPersistentDataPath, Throwable 5: " + t.toString());
		}
		// If every step fails, the result is empty, and the next call retries all the steps.
		if (null == mPersistentDataPath || mPersistentDataPath.isEmpty())
		{
			mPersistentDataPath = "";
			Log.e(TAG, "GetPersistentDataPath is null or empty");
		}
		return mPersistentDataPath;
	}

	public static String GetPersistentAssetsDataPath(Activity mainActivity)
	{
		// A failure in mkdirs is neither checked nor logged, and the path is returned anyway. With
		// an empty base path, the result begins at the root "/".
		String assets_path = GetPersistentDataPath(mainActivity) + "/MufSDK/assets";
		try
		{
			File theFile = new File(assets_path);
			if (!theFile.exists())
			{
				theFile.mkdirs();
			}
		} catch (Throwable t)
		{
			Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + t.toString());
		}

		return assets_path;
	}

	@SuppressWarnings("rawtypes")
	public static Application getApplication()
	{
		Application application = null;
		try
		{
			// Calls the static currentActivityThread and then getApplication by reflection. Any
			// failure is logged and null is returned.
			Class atClass = Class.forName("android.app.ActivityThread");
			Object at = atClass.getMethod("currentActivityThread").invoke((Object[]) null);
			application = (Application) atClass.getMethod("getApplication").invoke(at, (Object[]) null);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "getApplication, Throwable: " + t.toString());
		}
		return application;
	}

	public static void ShowAlertDialog(final String sTitle, final String sContent)
	{
		try
		{
			// The dialog is built and shown on the UI thread. Its button adds nothing beyond the
			// normal dismiss on click.
			ActivityUtil.runTaskOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						AlertDialog alertDialog = new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
								.setTitle(sTitle)
								.setMessage(sContent)
								.setPositiveButton("Confirm",
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
											}
										})
								.create();
						alertDialog.show();
					}
					catch (Throwable t1)
					{
						Log.e(TAG, "ShowAlertDialog, Throwable 1: " + t1.toString());
					}
				}
			});
		}
		catch (Throwable t2)
		{
			Log.e(TAG, "ShowAlertDialog, Throwable: " + t2.toString());
		}
	}
}
