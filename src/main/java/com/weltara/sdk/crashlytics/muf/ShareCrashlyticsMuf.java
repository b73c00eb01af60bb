/*
 * Reports crashes and ANRs (app-not-responding events) to a data-report module that it finds by
 * reflection. `init` stores the context and starts four background uploads of cache files. Unless
 * "Enabled" is "0", it then wires `ExceptionHandler` and `ANRHandler` so that each notification
 * re-runs the matching pair of uploads. Each upload thread waits 500 ms, reads a cache file
 * through `MufCrashlyticsUtil`, and posts `MUFSend` to the UI thread of the stored context cast to
 * `Activity`. `MUFSend` resolves `DataReportManager` by class name, obtains an instance and
 * invokes its `send(String, HashMap)`. Errors are caught throughout and logged only when debug is
 * on.
 */
package com.weltara.sdk.crashlytics.muf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShareCrashlyticsMuf extends CrashlyticsBase
{
	private final String TAG = "ShareCrashlyticsMuf";
	
	/**
	 * volatile is needed for the double-checked locking below, so that a thread reading a non-null
	 * value sees a fully constructed object.
	 */
	private static volatile ShareCrashlyticsMuf mInstance;

	private ShareCrashlyticsMuf() { }
	
	/**
	 * After creation the first null check skips the lock. The second check, inside the lock, stops
	 * two racing threads from each building an instance.
	 */
	public static ShareCrashlyticsMuf getInstance()
	{
		if (mInstance == null)
		{
			synchronized (ShareCrashlyticsMuf.class)
			{
				if (mInstance == null)
				{
					mInstance = new ShareCrashlyticsMuf();
				}
			}
		}

		return mInstance;
	}

	@Override
	public void setDebug(boolean isDebug)
	{
		super.setDebug(isDebug);
	}

	@Override
	public String getSDKVersion()
	{
		// Returns an empty string rather than null.
		return "";
	}

	@Override
	public void init(Context context, HashMap<String, Object> hInitParameters)
	{
		// With null parameters this returns before `setContext`, so no upload runs and no handler
		// is installed.
		if (hInitParameters == null)
		{
			if (isDebug())
			{
				Log.e(TAG, "init, parameters is null");
			}

			return;
		}

		// The context must be stored before the upload calls, because their threads read it
		// through `getContext()` and cast it to `Activity`. Any other `Context` type makes each
		// upload fail inside its own catch.
		setContext(context);

		// These four uploads run before the "Enabled" check, so saved files are sent even when the
		// value is "0".
		sendLocalSavedExceptions("init");
		sendLocalSavedExceptionsLogcat("init");
		
		sendLocalSavedANRs("init");
		sendLocalSavedANRLogcat("init");

		try 
		{
			if (hInitParameters.containsKey("Enabled"))
			{
				// The value is compared through `toString()`, so both the `String` "0" and the
				// `Integer` 0 disable the handlers. A key mapped to null throws
				// `NullPointerException`, which the catch below logs, and neither handler is
				// installed.
				if (hInitParameters.get("Enabled").toString().equals("0"))
				{
					return;
				}
			}

			ExceptionHandler.getInstance().setDebug(isDebug());
			// The exception callback re-sends only the exception file and the exception logcat
			// file, not the ANR files.
			ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() 
			{
				@Override
				public void onNotify() 
				{
					if (isDebug())
					{
						Log.w(TAG, "init, ExceptionHandler, onNotify, try to upload...");
					}
					
					sendLocalSavedExceptions("onNotify");
					sendLocalSavedExceptionsLogcat("onNotify");
				}
			});
			// Both the Java and the native install use the same context. If either throws, the
			// catch skips everything after it, including the ANR setup.
			ExceptionHandler.getInstance().install(context);
			ExceptionHandler.getInstance().installNative(context);

			ANRHandler.getInstance().setDebug(isDebug());
			// The ANR callback re-sends only the two ANR files.
			ANRHandler.getInstance().setCallback(new ANRHandler.HandleCallback()
			{
				@Override
				public void onNotify()
				{
					if (isDebug())
					{
						Log.w(TAG, "init, ANRHandler, onNotify, try to upload...");
					}

					sendLocalSavedANRs( "onNotify");
					sendLocalSavedANRLogcat("onNotify");
				}
			});
			ANRHandler.getInstance().install(context);
		}
		catch (Throwable err)
		{
			if (isDebug())
			{
				Log.e(TAG, "init, Throwable" + err.toString());
			}
		}
	}

	/**
	 * Sends on the caller's thread, unlike the cached uploads. A null thread gives empty strings
	 * for "thread" and "tid". Any failure is swallowed, so the caller learns nothing.
	 */
	@Override
	public void SendUncaughtException(Thread t, Throwable err)
	{
		if (isDebug())
		{
			Log.w(TAG, "SendUncaughtException, Throwable: " + err.toString());
		}

		try 
		{
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("thread", (t == null) ? "" : t.toString());
			map.put("tid", (t == null) ? "" : String.valueOf(t.getId()));
			map.put("stackTrace", MufCrashlyticsUtil.getStackTrace(err));
			// "rank" lists the map's keys as comma-separated names in a fixed order.
			map.put("rank", "thread,tid,stackTrace");

			MUFSend("CrashInfo", map);
		} 
		catch (Throwable ex) 
		{
			if (isDebug())
			{
				Log.e(TAG, "SendUncaughtException, Throwable" + ex.toString());
			}
		}
	}

	/**
	 * Each call starts a new thread and returns at once. `init` and each exception notification
	 * call it, so several of these threads can be alive together.
	 */
	private void sendLocalSavedExceptions(String sourceType)
	{
		try 
		{
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try 
					{
						// A failure to lower the priority is only logged, and the thread still
						// goes on to read and send.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); 
					} 
					catch (Throwable th) 
					{
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedExceptions, setThreadPriority Throwable: " + th.toString());
						}
					}

					try 
					{
						// The 500 ms pause comes before the read. An interrupt here is logged and
						// the read still happens.
						Thread.sleep(500);
					} 
					catch (Throwable e) 
					{
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedExceptions, sleep Throwable: " + e.toString());
						}
					}

					try 
					{
						String fileInfo = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-UncaughtException.temp", true);
						// Null or empty content ends the thread without sending anything.
						if (fileInfo == null || fileInfo.isEmpty())
						{
							return;
						}

						if (isDebug())
						{
							Log.d(TAG, "sendLocalSavedExceptions, sourceType: " + sourceType);
						}

						// The map is final so that the UI-thread runnable can capture it.
						// `MUFSend` then runs on the main thread, not on this worker.
						final HashMap<String, String> eventDescMap = new HashMap<String, String>();
						eventDescMap.put("sourceType", sourceType);
						eventDescMap.put("fileInfo", fileInfo);
						eventDescMap.put("rank", "sourceType,fileInfo");

						((Activity)getContext()).runOnUiThread(new Runnable()
						{
							public void run()
							{
								MUFSend("CrashInfo", eventDescMap);
							}
						});
					} 
					catch (Throwable err) 
					{
						if (isDebug())
						{
							Log.e(TAG, "sendLocalSavedExceptions, run Throwable" + err.toString());
						}
					}
				}
			}).start();
		} 
		catch (Throwable ex) 
		{
			if (isDebug())
			{
				Log.e(TAG, "sendLocalSavedExceptions, Throwable" + ex.toString());
			}
		}
	}

	/**
	 * Follows the same steps as `sendLocalSavedExceptions`, but reads
	 * `ExceptionHandler.EXCEPTION_LOGCAT_FILE_NAME` and sends a "CrashInfoLogcat" event.
	 */
	private void sendLocalSavedExceptionsLogcat(String sourceType)
	{
		try 
		{
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try 
					{
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Throwable th) {
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedExceptionsLogcat, setThreadPriority Throwable: " + th.toString());
						}
					}

					try 
					{
						Thread.sleep(500);
					} catch (Throwable e) {
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedExceptionsLogcat, sleep Throwable: " + e.toString());
						}
					}

					try 
					{
						String fileInfo = MufCrashlyticsUtil.readFromCacheFile(getContext(), ExceptionHandler.EXCEPTION_LOGCAT_FILE_NAME, true);
						if (fileInfo == null || fileInfo.isEmpty()) 
						{
							return;
						}

						if (isDebug())
						{
							Log.d(TAG, "sendLocalSavedExceptionsLogcat, sourceType: " + sourceType);
						}

						final HashMap<String, String> eventDescMap = new HashMap<String, String>();
						eventDescMap.put("sourceType", sourceType);
						eventDescMap.put("fileInfo", fileInfo);
						eventDescMap.put("rank", "sourceType,fileInfo");

						((Activity)getContext()).runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								MUFSend("CrashInfoLogcat", eventDescMap);
							}
						});
					} 
					catch (Throwable err) 
					{
						if (isDebug())
						{
							Log.e(TAG, "sendLocalSavedExceptionsLogcat, run Throwable" + err.toString());
						}
					}
				}
			}).start();
		} 
		catch (Throwable ex) 
		{
			if (isDebug())
			{
				Log.e(TAG, "sendLocalSavedExceptions, Throwable" + ex.toString());
			}
		}
	}

	/**
	 * Follows the same steps as `sendLocalSavedExceptions`, but reads "MUF-ANR.temp" and sends an
	 * "ANRInfo" event.
	 */
	private void sendLocalSavedANRs(String sourceType)
	{
		try
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					}
					catch (Throwable th)
					{
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedANRs, setThreadPriority Throwable: " + th.toString());
						}
					}

					try
					{
						Thread.sleep(500);
					}
					catch (Throwable e)
					{
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedANRs, sleep Throwable: " + e.toString());
						}
					}

					try
					{
						String fileInfo = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-ANR.temp", true);
						if (fileInfo == null || fileInfo.isEmpty())
						{
							return;
						}

						if (isDebug())
						{
							Log.d(TAG, "sendLocalSavedANRs, sourceType: " + sourceType);
						}

						final HashMap<String, String> eventDescMap = new HashMap<String, String>();
						eventDescMap.put("sourceType", sourceType);
						eventDescMap.put("fileInfo", fileInfo);
						eventDescMap.put("rank", "sourceType,fileInfo");

						((Activity)getContext()).runOnUiThread(new Runnable()
						{
							public void run()
							{
								MUFSend("ANRInfo", eventDescMap);
							}
						});
					}
					catch (Throwable err)
					{
						if (isDebug())
						{
							Log.e(TAG, "sendLocalSavedANRs, run Throwable" + err.toString());
						}
					}
				}
			}).start();
		}
		catch (Throwable ex)
		{
			if (isDebug())
			{
				Log.e(TAG, "sendLocalSavedANRs, Throwable" + ex.toString());
			}
		}
	}

	/**
	 * Follows the same steps as `sendLocalSavedExceptions`, but reads
	 * `ANRHandler.ANR_LOGCAT_FILE_NAME` and sends an "ANRInfoLogcat" event.
	 */
	private void sendLocalSavedANRLogcat(String sourceType)
	{
		try
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Throwable th) {
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedANRLogcat, setThreadPriority Throwable: " + th.toString());
						}
					}

					try
					{
						Thread.sleep(500);
					} catch (Throwable e) {
						if (isDebug())
						{
							Log.w(TAG, "sendLocalSavedANRLogcat, sleep Throwable: " + e.toString());
						}
					}

					try
					{
						String fileInfo = MufCrashlyticsUtil.readFromCacheFile(getContext(), ANRHandler.ANR_LOGCAT_FILE_NAME, true);
						if (fileInfo == null || fileInfo.isEmpty())
						{
							return;
						}

						if (isDebug())
						{
							Log.d(TAG, "sendLocalSavedANRLogcat, sourceType: " + sourceType);
						}

						final HashMap<String, String> eventDescMap = new HashMap<String, String>();
						eventDescMap.put("sourceType", sourceType);
						eventDescMap.put("fileInfo", fileInfo);
						eventDescMap.put("rank", "sourceType,fileInfo");

						((Activity)getContext()).runOnUiThread(new Runnable()
						{
							public void run()
							{
								MUFSend("ANRInfoLogcat", eventDescMap);
							}
						});
					}
					catch (Throwable err)
					{
						if (isDebug())
						{
							Log.e(TAG, "sendLocalSavedANRLogcat, run Throwable" + err.toString());
						}
					}
				}
			}).start();
		}
		catch (Throwable ex)
		{
			if (isDebug())
			{
				Log.e(TAG, "sendLocalSavedANRLogcat, Throwable" + ex.toString());
			}
		}
	}

	/**
	 * A null or empty event name drops the event. The class and instance are looked up again on
	 * every call, with nothing cached.
	 */
	private void MUFSend(String eventName, HashMap<String, String> eventDesc)
	{
		if (eventName == null || eventName.isEmpty())
		{
			return;
		}

		if (isDebug())
		{
			try 
			{
				// JSON conversion happens only for this debug log. Its failure is ignored, so
				// logging can never stop the send.
				Log.d(TAG, "MUFSend, eventName: " + eventName + ", eventDesc: " + JsonUtil.MapToJson(eventDesc));
			} 
			catch (Throwable ex) 
			{
				// donothing
			}
		}

		Class<?> cls = null;
		Object oDataReportManager = null;

		try 
		{
			// If `DataReportManager` is not on the classpath, `ClassNotFoundException` lands in
			// the catch below and the event is dropped.
			cls = Class.forName("com.weltara.sdk.datareport.DataReportManager");

			// `getDeclaredMethod` throws `NoSuchMethodException` when `getInstance` is absent,
			// which also drops the event. The `newInstance()` fallback runs only when
			// `getInstance` exists but returns null, and it needs an accessible no-arg
			// constructor.
			Method m = cls.getDeclaredMethod("getInstance");
			if(m != null)
			{
				// `cls` is passed as the receiver. `invoke` ignores the receiver when the method
				// is static.
				oDataReportManager = m.invoke(cls);
			}
			if(oDataReportManager == null)
			{
				oDataReportManager = cls.newInstance();
			}
		} 
		catch (Throwable err) 
		{
			if (isDebug())
			{
				Log.e(TAG, "MUFSend, Throwable" + err.toString());
			}

			return;
		}

		try 
		{
			// send must take exactly (String, HashMap). A failure here is only logged in debug
			// mode, so callers never learn whether delivery happened.
			Method m = cls.getDeclaredMethod("send", new Class[]{ String.class, HashMap.class });
			// An exception thrown inside `send` itself arrives wrapped in
			// `InvocationTargetException` and is handled by the catch below.
			m.invoke(oDataReportManager, eventName, eventDesc);
		} 
		catch (Throwable err) 
		{
			if (isDebug())
			{
				Log.e(TAG, "MUFSend, send Throwable" + err.toString());
			}
		}
	}
}
