/*
 * Registers crash-reporting providers by reflection and passes user info and exceptions on to each
 * of them. The string init parses a JSON config and resolves a CrashlyticsType. The typed init
 * then loads that type's provider class, obtains an instance, copies the debug flag into it, calls
 * its init with the shared context and parameters, and stores it in a map keyed by type name.
 * setUserInfo, isAvailable and sendUncaughtException work only on providers already in that map,
 * so init must run first. Two static helpers throw on purpose to exercise crash capture.
 */
package com.weltara.sdk.crashlytics;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashlyticsManager {
	private static CrashlyticsManager mInstance = null;
	private final String TAG = "CrashlyticsManager";
	/**
	 * Gates every log call here and is copied into each provider during init, so providers
	 * initialised before setDebug keep the earlier value.
	 */
	private boolean mDebug = false;
	
	private Context mContext = null;
	/**
	 * A key is present only when a provider's init returned without throwing; that blocks a second
	 * init of the same type and is what isAvailable tests.
	 */
	private Map<String, CrashlyticsBase> mCrashlytics = null;
	private Map<String, String> mConfigs = null;
	
	public interface ReportCallback {
		public void onCallback(String eventName, HashMap<String, String> eventParameters);
	}
	
	//singleton
	public static CrashlyticsManager getInstance() {
		if (mInstance == null) {
			mInstance = new CrashlyticsManager();
		}
		
		return mInstance;
	}
	
	/**
	 * Constructor
	 */
	private CrashlyticsManager() {
        //Load libray
        try {
            // Attempted once, when the singleton is built; a failure is only logged, so
            // construction still succeeds.
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
		
		if (mCrashlytics == null) {
			mCrashlytics = new HashMap<String, CrashlyticsBase>();
		}
		if (mContext == null) {
			// The current activity may still be null here; the typed init tries again before
			// starting a provider.
			mContext = ActivityUtil.getInstance().getCurrentActivity();
		}
	}

	/**
	 * set debug mode
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		mDebug = debug;
		// The shared utility gets its own copy of the flag, separate from the per-provider
		// setDebug call made in init.
		MufCrashlyticsUtil.setDebug(debug);
	}
	
	//**********************************************************
	// catalog - init
	//**********************************************************	
	/**
	 * @param crashlyticsName
	 * @param parametersJsonStr
	 */
	public void init(final String crashlyticsName, final String parametersJsonStr) {
		if (crashlyticsName == null || crashlyticsName.isEmpty()) {
			if (mDebug) {
				Log.e(TAG, "init, crashlyticsType is null or empty");
			}
			return;
		}
		
		if (parametersJsonStr == null || parametersJsonStr.isEmpty()) {
			if (mDebug) {
				Log.e(TAG, "init, parametersJsonStr is null or empty");
			}
			return;
		}
		
		try {
			JSONObject parametersJson = new JSONObject(parametersJsonStr);
			HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(parametersJson);
			// Lowercasing means the lookup succeeds only for lowercase constant names, so
			// "Firebase" and "FIREBASE" resolve alike; an unknown name throws
			// IllegalArgumentException and is logged by the catch below.
			CrashlyticsType crashlyticsType = Enum.valueOf(CrashlyticsType.class, crashlyticsName.toLowerCase());
			init(crashlyticsType, parameters);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "init, Throwable: " + e.toString());
			}
		}
	}
	
	/**
	 * @param crashlyticsType
	 * @param parameters
	 */
	public void init(CrashlyticsType crashlyticsType, HashMap<String, Object> parameters) {		
		if (crashlyticsType == null) {
			if (mDebug) {
				Log.e(TAG, "init, crashlyticsType is null");
			}
			return;
		}
		
		if (parameters == null || parameters.isEmpty()) {
			if (mDebug) {
				Log.e(TAG, "init, parameters is null or empty");
			}
			return;
		}
		
		try {
			//context
			if (mContext == null) {
				mContext = ActivityUtil.getInstance().getCurrentActivity();
			}
			
			//Get and check type
			String typeName = crashlyticsType.getName();
			// A repeated init returns here, so it never replaces a registered provider or applies
			// new parameters to it.
			if (mCrashlytics.containsKey(typeName)) {
				if (mDebug) {
					Log.w(TAG, "init, type: " + typeName + " is inited");
				}
				return;
			}
			
			//Get clazz and new instance
			String clazzName = crashlyticsType.getClazzName();
			Object crashlyticsBase = null;
			Class<?> clazz = null;
			try {
				// Class name is built as the crashlytics package, then the type name as
				// subpackage, then the enum's class name; typeName firebase with clazzName
				// ShareCrashlyticsFirebase gives
				// com.weltara.sdk.crashlytics.firebase.ShareCrashlyticsFirebase.
				clazz = Class.forName("com.weltara.sdk.crashlytics." + typeName + "." + clazzName);
				Method getInstance = clazz.getDeclaredMethod("getInstance");
				if (getInstance != null) {
					// A provider's getInstance result is preferred, with the no-argument
					// constructor tried only when that result is null.
					crashlyticsBase = getInstance.invoke(clazz);
				}
				if (crashlyticsBase == null) {
					crashlyticsBase = clazz.newInstance();
				}
				
				//set debug
				try {
					Method method_setDebug = clazz.getMethod("setDebug", new Class[] {boolean.class});
					if (method_setDebug != null) {
						method_setDebug.invoke(crashlyticsBase, mDebug);
					}
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "init, setDebug, Throwable: " + e.toString());
					}
				}
				
				//init
				Method init = clazz.getDeclaredMethod("init", new Class[] {Context.class, HashMap.class});
				init.invoke(crashlyticsBase, mContext, parameters);
				
				//put to map
				mCrashlytics.put(typeName, (CrashlyticsBase) crashlyticsBase);
				if (mDebug) {
					Log.d(TAG, "init, type: " + typeName + ", count: " + mCrashlytics.size());
				}
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "init, can not init: " + typeName + ", from: " + clazzName + ", Throwable: " + e.toString());
				}
			}
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "init, Throwable: " + e.toString());
			}
		}		
	}
	
	//**********************************************************
	// catalog - set uer info
	//**********************************************************	
	public void setUserInfo(final String userInfoJsonStr) {
		if (userInfoJsonStr == null || userInfoJsonStr.isEmpty()) {
			if (mDebug) {
				Log.e(TAG, "setUserinfo, parameters is null or empty");
			}
			return;
		}
		
		if (mCrashlytics == null) {
			return;
		}
		
		try {
			JSONObject userInfoJson = new JSONObject(userInfoJsonStr);
			HashMap<String, Object> userInfo = JsonUtil.jsonToHashMap(userInfoJson);
			
			for (CrashlyticsBase crashlytics : mCrashlytics.values()) {
				if (crashlytics != null) {
					try {
						// Failures are swallowed per provider, so one throwing provider does not
						// stop the rest from receiving the user info.
						crashlytics.setUserInfo(userInfo);
					} catch (Throwable e) {}
				}
			}
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "setUserinfo, Throwable: " + e.toString());
			}
		}
	}
	
	//**********************************************************
	// catalog - is available
	//**********************************************************	
	/**
	 * @param crashlyticsName
	 */
	public boolean isAvailable(final String crashlyticsName) {
		boolean result = false;

		if (crashlyticsName == null || crashlyticsName.isEmpty()) {
			return result;
		}
		
		try {
			String crashlyticsName_lower = crashlyticsName.toLowerCase();
			// True only for a type whose init completed and whose stored name equals the
			// lowercased argument.
			if (mCrashlytics.containsKey(crashlyticsName_lower)) {
				result = true;
			}
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "isAvailable, Throwable: " + e.toString());
			}
		}
		
		return result;
	}
	//**********************************************************
	// catalog - report
	//**********************************************************	
	/**
	 * @param thread
	 * @param ex
	 */
	public void sendUncaughtException(Thread thread, Throwable ex) {
		if (thread == null) {
			thread = Thread.currentThread(); 
		}
		
		//send
		if (mCrashlytics != null && mCrashlytics.size() > 0) {
			for (CrashlyticsBase crashlytics : mCrashlytics.values()) {
				try {
					// Each provider is tried in turn; one that throws is logged and the loop moves
					// on.
					crashlytics.SendUncaughtException(thread, ex);
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "sendUncaughtException, Throwable: " + e.toString());
					}  
				}
			}
		}
	}  
	
	//**********************************************************
	// catalog - throwable
	//**********************************************************	
	public static void MainThreadThrowable() {
        // Sleeps 500 ms on the UI thread, then throws there, so the exception escapes on the main
        // thread to whatever uncaught-exception handling the app has.
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                    //Nothing to do
                }  
                long timestamp = System.currentTimeMillis();
                Date date = new Date(timestamp);
                throw new RuntimeException("Test MainThread Exception, " + date.toGMTString());
            }
        });
	}
	
	public static void threadThrowable() {
        // Same test on a new background thread; the exception ends only that thread and goes to
        // its uncaught-exception handler.
        Thread thread = new Thread(new Runnable() {
        	@Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                    //Nothing to do
                }  
                long timestamp = System.currentTimeMillis();
                Date date = new Date(timestamp);
				throw new RuntimeException("Test Thread Exception, " + date.toGMTString());
			}
		});
		thread.start();
	}
}
