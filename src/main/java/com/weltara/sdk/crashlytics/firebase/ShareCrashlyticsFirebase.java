/*
 * Connects the provider interface to Firebase Crashlytics. init stores the context and stops early
 * when parameters are null, when an "Enabled" value is "0", or when Play services report a
 * user-recoverable error. Otherwise it reads the bundled google-services.json asset into the
 * shared parameter map and starts a default FirebaseApp from it, unless an app already exists.
 * SendUncaughtException then records each exception through the Firebase Crashlytics instance. One
 * lazily created, double-checked singleton serves all callers.
 */
package com.weltara.sdk.crashlytics.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.weltara.sdk.crashlytics.base.CrashlyticsBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareCrashlyticsFirebase extends CrashlyticsBase {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ShareCrashlyticsFirebase mInstance = null;
	private final String TAG = "ShareCrashlyticsFirebase";
	/**
	 * Static and shared by all calls; initFirebase fills it and then reads it to build
	 * FirebaseOptions, so a key the asset read failed to reach stays null or keeps the value from
	 * an earlier call.
	 */
	private static HashMap<String, String> mInitParameters = new HashMap<>();
	
	private ShareCrashlyticsFirebase() {
	}
	
	//singleton
	public static ShareCrashlyticsFirebase getInstance() {
		if (mInstance == null) {
			synchronized (ShareCrashlyticsFirebase.class) {
				if (mInstance == null) {
					mInstance = new ShareCrashlyticsFirebase();
				}
			}
		}
		
		return mInstance;
	}

	@Override
	public String getSDKVersion() {
		return CrashlyticsCore.getVersion();
	}
	 
	//**********************************************************
	// catalog - init
	//**********************************************************
	@Override
	public void init(Context context, HashMap<String, Object> parameters) {
		if (parameters == null) {
			if (isDebug()) {
				Log.e(TAG, "init, parameters is null");
			}
			return;
		}
		
		//set
		this.setContext(context);
		
		try {      
			if (parameters.containsKey("Enabled")) {
				// Any value other than the string "0" keeps the provider enabled, so "1" and
				// "false" both proceed; a null value throws here and the catch ends init quietly.
				String enableStr = parameters.get("Enabled").toString();
				boolean enableBln = !(enableStr.equals("0"));
				if (!enableBln) {
					return;
				}
			}
			
			if (!checkGooglePlayServicesAvailable(context)) {
				return;
			}
			
			//init firebase
			initFirebase(context);
		} catch (Exception e) {
			if (isDebug()) {
				Log.e(TAG, "init, Exception" + e.toString());
			}
		}
	}

	private void initFirebase(Context context) {
		//get and set init parameters
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open("google-services.json");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads the whole asset into memory in 1024-byte chunks until the stream reports end
            // of input.
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            String json = new String(os.toByteArray(), "ISO-8859-1");
            JSONObject googleservicesJson = new JSONObject(json);
            JSONObject project_info = googleservicesJson.getJSONObject("project_info");
            JSONArray clientArray = googleservicesJson.getJSONArray("client");
            // Only the first client entry and its first API key are used; any absent field throws
            // JSONException and skips every put after it.
            JSONObject client = clientArray.getJSONObject(0);
            JSONArray api_keyArray = client.getJSONArray("api_key");
            JSONObject api_key = api_keyArray.getJSONObject(0);
            mInitParameters.put("ProjectId", project_info.getString("project_id"));
            mInitParameters.put("ApiKey", api_key.getString("current_key"));
            
            JSONObject client_info = client.getJSONObject("client_info");
            mInitParameters.put("ApplicationId", client_info.getString("mobilesdk_app_id"));
            mInitParameters.put("DatabaseUrl", project_info.getString("firebase_url"));
            mInitParameters.put("GcmSenderId", project_info.getString("project_number"));
            mInitParameters.put("StorageBucket", project_info.getString("storage_bucket"));
            os.close();
            is.close();

            if (isDebug()) {
                // Logs key names only, never the values.
                Log.d(TAG, "initFirebase, parameters: " + mInitParameters.keySet().toString());
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "initFirebase, Throwable 1: " + e.toString());
            }
            // A missing field or a read error skips the close above.
            try {
                if (is != null) is.close();
            } catch (Throwable e2) {
            }
        }
		
		//init firebase
		try {
			List<FirebaseApp> list = FirebaseApp.getApps(context);
			// An existing app is left untouched, so the parsed values are used only when no
			// FirebaseApp has been created yet.
			if (list == null || list.isEmpty()) {
				if (isDebug()) {
					Log.w(TAG, "init, FirebaseApp is not initialized");
				}
				FirebaseOptions.Builder builder = new FirebaseOptions.Builder();           
				builder.setApiKey(mInitParameters.get("ApiKey"));                  
				builder.setApplicationId(mInitParameters.get("ApplicationId"));   
				builder.setDatabaseUrl(mInitParameters.get("DatabaseUrl"));                
				builder.setGcmSenderId(mInitParameters.get("GcmSenderId"));            
				builder.setStorageBucket(mInitParameters.get("StorageBucket"));
				builder.setProjectId(mInitParameters.get("ProjectId"));
				// Registers the default app that FirebaseCrashlytics.getInstance relies on.
				FirebaseApp.initializeApp(context, builder.build());
			} else {
				if (isDebug()) {
					Log.d(TAG, "initFirebase, FirebaseApp is initialized");
				}
			}
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "initFirebase, Throwable 2: " + e.toString());
			}
		}
	}
	
	//**********************************************************
	// catalog - report
	//**********************************************************	
	@Override
	public void SendUncaughtException(Thread thread, Throwable ex) {
		try {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			// Recorded as a non-fatal exception; the thread argument is not used.
			crashlytics.recordException(ex);
		} catch (Exception e) {
			if (isDebug()) {
				Log.e(TAG, "SendUncaughtException, Exception: " + e.toString());
			}
		}
	}
	
	//**********************************************************
	// catalog - analysis check 
	//**********************************************************		
	private	boolean checkGooglePlayServicesAvailable(Context context) {
		boolean result = false;
		
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// True whenever the code is not one the user could resolve, and the success code counts as
		// such.
		if (!GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
			result = true;
		}
		
		return result;
	}
}
