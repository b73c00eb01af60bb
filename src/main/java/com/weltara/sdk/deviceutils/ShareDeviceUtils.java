/*
 * Gathers device, app, locale, storage and attribution details through one lazily created shared
 * instance, and replaces null results with empty strings. Many getters compute a value once, cache
 * it in a field and try again only while the cache is still empty; the time, memory, disk and UUID
 * getters recompute on every call. Construction captures the application context and the current
 * activity, then starts a worker thread. That thread looks up the advertising ID and tracking
 * flag, saves the ID, sets mIsPlayAdIdLoaded and then builds the device unique identifier.
 * GetDeviceUniqueIdentifier and GetDeviceId depend on that flag, so their results can be empty or
 * partial until the worker finishes.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

/**
 * Each instance has its own caches and starts its own advertising ID lookup, so callers that go
 * through getInstance share one set of caches and one lookup.
 */
public class ShareDeviceUtils {

    private static final String TAG = "ShareDeviceUtils";

    /**
     * Gates only the logging of caught throwables and the ID values. Null-activity warnings, the
     * advertising ID line and the preference commit error are always logged.
     */
    public static boolean mDebug = false;

    /**
     * Both are captured once, in the constructor. Preferences and memory queries keep using the
     * activity that was current at construction, even after the foreground activity changes.
     */
    private Context mContext = null;
    private Activity mActivity = null;

    /**
     * The two fields must be set before reloadPlayIds, which reads them. If either is null,
     * reloadPlayIds logs and returns without starting its worker, and mIsPlayAdIdLoaded then stays
     * false for this instance.
     */
    public ShareDeviceUtils() {
        if (mContext == null) {
            mContext = MufCrashlyticsUtil.getApplicationContext();
        }

        if (mActivity == null) {
            mActivity = ActivityUtil.getInstance().getCurrentActivity();
        }

        reloadPlayIds();
    }

    public static void setDebug(boolean isDebug) {
        mDebug = isDebug;
    }

    private static ShareDeviceUtils mInstance = null;

    /**
     * The first call constructs the instance and starts the background lookup; later calls return
     * that same object.
     */
    public static ShareDeviceUtils getInstance() {
        if (mInstance == null) {
            mInstance = new ShareDeviceUtils();
        }

        return mInstance;
    }

    String readWritePath = "";

    /**
     * Asks DeviceEnvironment for the persistent data path of mActivity and caches it once it is
     * non-empty. A null activity returns "" without caching, and a thrown error leaves the cache
     * empty, so the next call tries again.
     */
    public String GetReadWritePath() {
        if (TextUtils.isEmpty(readWritePath)) {
            if (mActivity == null) {
                Log.w(TAG, "GetReadWritePath, activity is null");
                return "";
            }

            try {
                readWritePath = DeviceEnvironment.GetPersistentDataPath(mActivity);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetReadWritePath, Exception: " + e);
                }
            }
        }

        if (readWritePath == null) {
            readWritePath = "";
        }

        return readWritePath;
    }

    String deviceUniqueIdentifier = "";

    /**
     * Returns "" until a value exists, either loaded from preferences or produced by the worker.
     * Example: on a first run with nothing stored, the first call returns "" and starts the
     * worker; a later call, after that worker has run, returns the hash followed by the Android ID
     * and the ad ID.
     */
    public String GetDeviceUniqueIdentifier() {
        // This check only logs and then carries on. The call does not wait for the worker, but it
        // may read SharedPreferences on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //在主线程运行
            Log.w(TAG, "GetDeviceUniqueIdentifier, called from the main thread");
        }

        if (mActivity == null) {
            Log.w(TAG, "GetDeviceUniqueIdentifier, activity is null");
        } else {
            CheckDeviceUniqueIdentifier(mActivity);
        }

        if (deviceUniqueIdentifier == null) {
            deviceUniqueIdentifier = "";
        }
        return deviceUniqueIdentifier;
    }

    /**
     * Assigned when the worker is created and never cleared, so repeated calls from callers and
     * from reloadPlayIds never start a second worker.
     */
    private Thread mThreadCheckDeviceUniqueIdentifier = null;

    /**
     * Synchronized so that the caller's thread and the reloadPlayIds worker do not interleave
     * here. Lookup order: the in-memory value, then the stored preference, then a one-time worker
     * that builds and stores a new value.
     */
    public synchronized void CheckDeviceUniqueIdentifier(Activity activity) {
        if (deviceUniqueIdentifier != null && !deviceUniqueIdentifier.isEmpty()) {
            return;
        }

        if (activity == null) {
            Log.w(TAG, "CheckDeviceUniqueIdentifier, activity is null");
            return;
        }

        try {
            // Activity.getPreferences uses a file named after the activity's class, so a stored ID
            // is found again only through an activity of the same class.
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            String uniqueId = pref.getString("Muf_DeviceUniqueIdentifier", "");
            if (uniqueId != null && !uniqueId.isEmpty()) {
                deviceUniqueIdentifier = uniqueId;
                return;
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "CheckDeviceUniqueIdentifier, Throwable: " + throwable.toString());
        }

        if (mThreadCheckDeviceUniqueIdentifier == null) {
            Log.d(TAG, "CheckDeviceUniqueIdentifier...");
            try {
                mThreadCheckDeviceUniqueIdentifier = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // wait until reloadPlayIds has finished
                        while (!mIsPlayAdIdLoaded) {
                            try {
                                Thread.sleep(100);
                            } catch (Throwable throwable) {
                            }
                        }

                        // The first source is Util.getDeviceId. The network interface file is read
                        // only when that value is null or empty.
                        String macAddress = Util.getDeviceId(activity);
                        if (macAddress == null || macAddress.isEmpty()) {
                            macAddress = null;
                            BufferedReader reader = null;
                            try {
                                StringBuilder sb = new StringBuilder(1000);
                                // Any failure, such as a missing or unreadable file, leaves
                                // macAddress null, and the fallback below then applies.
                                reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"), 1024);
                                char[] buffer = new char[1024];
                                int num = 0;
                                while ((num = reader.read(buffer)) != -1) {
                                    sb.append(String.valueOf(buffer, 0, num));
                                }
                                macAddress = sb.toString();
                                // Colons and the trailing newline are stripped so the hashed text is
                                // the bare hex digits of the address.
                                macAddress = macAddress.replace(":", "").trim();
                            } catch (Throwable throwable) {
                            }

                            // Closing sits in its own try so the reader is released whether or not
                            // reading failed.
                            try {
                                if (reader != null) reader.close();
                            } catch (Throwable throwable) {
                            }

                            // The fixed text ensures the hash always has input, so every device
                            // that lacks both sources contributes the same hash.
                            if (macAddress == null || macAddress.isEmpty()) {
                                macAddress = "00000000000000000000000000000000";
                            }
                        }

                        String md5 = Util.md5(macAddress);
                        if (mDebug) {
                            Log.d(TAG, "CheckDeviceUniqueIdentifier, uniqueId: " + md5);
                        }

                        // This local androidId hides the field of the same name and comes from
                        // AndroidIdUtil, not from the Util call that GetAndroidId uses.
                        String androidId = AndroidIdUtil.getAndroidId(activity);
                        if (androidId == null || androidId.isEmpty()) {
                            androidId = "none";
                        }
                        if (mDebug) {
                            Log.d(TAG, "CheckDeviceUniqueIdentifier, androidId: " + androidId);
                        }

                        // Replaces a null shared ad ID with "" so the log line and the check below
                        // handle one empty form.
                        if (playAdId == null || playAdId.isEmpty()) {
                            playAdId = "";
                        }

                        Log.d(TAG, "CheckDeviceUniqueIdentifier, gpsadid: " + playAdId);

                        // An empty ad ID becomes "none". Example: Android ID "abc123" with no ad
                        // ID gives the hash followed by "abc123none".
                        String gpsadid = playAdId;
                        if (gpsadid == null || gpsadid.isEmpty()) {
                            gpsadid = "none";
                        }

                        deviceUniqueIdentifier = md5 + androidId + gpsadid;

                        // commit writes synchronously on this worker thread, so the next launch
                        // can return early at the preference read above.
                        try {
                            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("Muf_DeviceUniqueIdentifier", deviceUniqueIdentifier);
                            editor.commit();
                        } catch (Throwable throwable) {
                        }
                    }
                });
                mThreadCheckDeviceUniqueIdentifier.start();
            } catch (Throwable throwable) {
                Log.w(TAG, "CheckDeviceUniqueIdentifier, thread Throwable: " + throwable.toString());
            }
        }
    }


    String appName = "";

    /**
     * Resolves the label resource of the application. If the label is not a resource, labelRes is
     * 0, getString throws Resources.NotFoundException, the error is caught and "" is returned,
     * with a retry on the next call.
     */
    public String GetAppName() {
        if (TextUtils.isEmpty(appName)) {
            try {
                int resId = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.labelRes;
                appName = mContext.getResources().getString(resId);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetAppName, Throwable: " + e);
                }
            }
        }

        if (appName == null) {
            appName = "";
        }

        return appName;
    }

    String versionCode = "";

    /**
     * Returns the versionName string, for example "1.2.3", not the numeric version code.
     */
    public String GetVersionCode() {
        if (TextUtils.isEmpty(versionCode)) {
            try {
                versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetVersionCode, Throwable: " + e.toString());
                }
            }
        }

        if (versionCode == null) {
            versionCode = "";
        }

        return versionCode;
    }

    String deviceId = "";

    /**
     * Example: Android ID "a1" and ad ID "g2" give "a1g2". Before the loader finishes and with no
     * saved ad ID, "a1" is returned and the value is rebuilt on the next call.
     */
    public String GetDeviceId() {
        if (TextUtils.isEmpty(deviceId) || !mIsPlayAdIdLoaded) {
            // Android ID followed by ad ID. Until the ad ID loader has finished, or while both are
            // still empty, the result is recomputed on the next call.
            deviceId = GetAndroidId() + GetGPSAdId();
        }

        if (deviceId == null) {
            deviceId = "";
        }

        return deviceId;
    }

    /* Google Play Service AD Identifier */
    // GooglePlayServicesInfo
    String playAdIdSource = "";
    String playAdId = "";
    Boolean isTrackingEnabled = false;
    /**
     * Written only at the end of the reloadPlayIds worker. Because it is volatile, a thread that
     * sees true also sees the playAdId written before it.
     */
    volatile boolean mIsPlayAdIdLoaded = false;

    /**
     * Runs both lookups on a new thread so the constructor does not block. At the end it sets the
     * loaded flag and calls CheckDeviceUniqueIdentifier, so the unique ID gets built even if no
     * caller asked for it.
     */
    void reloadPlayIds() {
        if (mContext == null) {
            Log.e(TAG, "reloadPlayIds, context is null");
            return;
        }

        if (mActivity == null) {
            Log.e(TAG, "reloadPlayIds, activity is null");
            return;
        }

        Log.d(TAG, "reloadPlayIds...");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Up to three rounds, with no pause between them. Each round tries
                    // GooglePlayServicesClient first and Util.getPlayAdId second, and stops at the
                    // first non-empty ID, so there are at most six lookups.
                    for (int x = 0; x < 3; x++) {
                        try {
                            GooglePlayServicesClient.GooglePlayServicesInfo googlePlayServicesInfo = GooglePlayServicesClient.getGooglePlayServicesInfo(mContext);
                            playAdId = googlePlayServicesInfo.getGpsAdid();
                            if (playAdId != null && !playAdId.isEmpty()) {
                                playAdIdSource = "service";
                                break;
                            }
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.e(TAG, "reloadPlayIds, run, getGpsAdid Throwable: " + t.toString());
                            }
                        }

                        // Reached when the client threw or returned an empty ID in this round.
                        playAdId = Util.getPlayAdId(mContext);
                        if (playAdId != null && !playAdId.isEmpty()) {
                            playAdIdSource = "library";
                            break;
                        }
                    }

                    Log.d(TAG, "reloadPlayIds, run, gpsadid: " + playAdId + ", source: " + playAdIdSource);
                    // Saved under "GPSAdId" so GetGPSAdId can return it on a later run before this
                    // worker has produced a new value.
                    if (playAdId != null && !playAdId.isEmpty()) {
                        try {
                            SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("GPSAdId", playAdId);
                            editor.commit();
                        } catch (Throwable t) {
                            Log.e(TAG, "reloadPlayIds, run, commit Throwable: " + t.toString());
                        }
                    }

                    // isTrackingEnabled
                    for (int x = 0; x < 3; x++) {
                        // The tracking flag uses the same three-round pattern and stops at the
                        // first non-null result from either source.
                        try {
                            GooglePlayServicesClient.GooglePlayServicesInfo googlePlayServicesInfo = GooglePlayServicesClient.getGooglePlayServicesInfo(mContext);
                            isTrackingEnabled = googlePlayServicesInfo.isTrackingEnabled();
                            if (isTrackingEnabled != null) {
                                break;
                            }
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.e(TAG, "reloadPlayIds, run, isTrackingEnabled Throwable: " + t.toString());
                            }
                        }

                        isTrackingEnabled = Util.isPlayTrackingEnabled(mContext);
                        if (isTrackingEnabled != null) {
                            break;
                        }
                    }

                    // Set only after both loops, so a unique-ID worker waiting on this flag reads
                    // the final playAdId.
                    mIsPlayAdIdLoaded = true;
                    CheckDeviceUniqueIdentifier(mActivity);
                }
            }).start();
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "reloadPlayIds, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Prefers the value from the worker; otherwise it falls back to the saved "GPSAdId"
     * preference. A null mActivity throws inside the try, the error is swallowed and "" is
     * returned.
     */
    public String GetGPSAdId() {
        if (playAdId != null && !playAdId.isEmpty()) {
            return playAdId;
        }

        try {
            SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
            String gpsAdId = pref.getString("GPSAdId", "");
            if (gpsAdId != null && !gpsAdId.isEmpty()) {
                playAdId = gpsAdId;
            }
        } catch (Throwable t) {
        }

        if (playAdId == null) {
            playAdId = "";
        }

        return playAdId;
    }

    String androidId = "";

    /**
     * Caches the Android ID from Util once it is non-empty; null becomes "" and is fetched again
     * on the next call.
     */
    public String GetAndroidId() {
        if (TextUtils.isEmpty(androidId)) {
            androidId = Util.getAndroidId(mContext);
        }

        if (androidId == null) {
            androidId = "";
        }

        return androidId;
    }

    String macMd5 = "";

    /**
     * Hashes the address with its colons removed. Any throwable, including one from calling
     * replaceAll on a null address, leaves "" so the next call tries again.
     */
    public String GetMacMD5() {
        if (TextUtils.isEmpty(macMd5)) {
            try {
                macMd5 = Util.md5(Util.getMacAddress(mContext).replaceAll(":", ""));
            } catch (Throwable throwable) {
                if (mDebug) {
                    Log.w(TAG, "GetMacMD5, Throwable: " + throwable.toString());
                }
            }
        }

        if (macMd5 == null) {
            macMd5 = "";
        }

        return macMd5;
    }

    String idfa = "";

    /**
     * Nothing in this class assigns idfa or idfv, so this class returns them only as they were
     * initialised or set by other code in the package.
     */
    public String GetIdfa() {
        if (idfa == null) {
            idfa = "";
        }

        return idfa;
    }

    String idfv = "";

    public String GetIdfv() {
        if (idfv == null) {
            idfv = "";
        }

        return idfv;
    }

    String country = "";

    /**
     * Reads the default locale at first use and keeps it, so later locale changes are not
     * reflected. A locale without a region gives "", which is looked up again on each call.
     */
    public String GetCountry() {
        if (TextUtils.isEmpty(country)) {
            try {
                country = Locale.getDefault().getCountry();
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetCountry, Exception: " + e);
                }
            }
        }

        if (country == null) {
            country = "";
        }

        return country;
    }

    String language = "";

    /**
     * Same caching as GetCountry: the first non-empty default language code, for example "en", is
     * kept.
     */
    public String GetLanguage() {
        if (TextUtils.isEmpty(language)) {
            try {
                language = Locale.getDefault().getLanguage();
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetLanguage, Exception: " + e);
                }
            }
        }

        if (language == null) {
            language = "";
        }

        return language;
    }

    String deviceName = "";

    /**
     * Build.MODEL, cached once it is non-empty.
     */
    public String GetDeviceName() {
        if (TextUtils.isEmpty(deviceName)) {
            try {
                deviceName = Build.MODEL;
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetDeviceName, Exception: " + e);
                }
            }
        }

        if (deviceName == null) {
            deviceName = "";
        }

        return deviceName;
    }

    String deviceType = "";

    /**
     * Maps the screen size class to a label. SMALL and NORMAL give "phone", LARGE and XLARGE give
     * "tablet", and any other value, such as undefined, gives the manufacturer name.
     */
    public String GetDeviceType() {
        if (TextUtils.isEmpty(deviceType)) {
            try {
                // Masking keeps only the size bits of screenLayout, so the other layout flags
                // cannot change which case is chosen.
                int screenLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                switch (screenLayout) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        deviceType = "phone";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        deviceType = "tablet";
                        break;
                    default:
                        deviceType = Build.MANUFACTURER;
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "GetDeviceType, Exception: " + e);
                }
            }
        }

        if (deviceType == null) {
            deviceType = "";
        }

        return deviceType;
    }

    String osType = "2";

    public String GetOsType() {
        return osType;
    }

    String osName = "android";

    public String GetOsName() {
        return osName;
    }

    String osVersion = "";

    /**
     * Build.VERSION.RELEASE, the user-visible version string, cached after the first non-empty
     * read.
     */
    public String GetOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }

        if (osVersion == null) {
            osVersion = "";
        }

        return osVersion;
    }

    String cpuType = "";

    /**
     * Takes the first supported ABI, which is the preferred one. Util.getCpuAbi is used only when
     * that list is null or empty.
     */
    public String GetCpuType() {
        if (TextUtils.isEmpty(cpuType)) {
            String[] abis = Util.getSupportedAbis();
            if (abis != null && abis.length != 0) {
                cpuType = abis[0];
            } else {
                cpuType = Util.getCpuAbi();
            }
        }

        if (cpuType == null) {
            cpuType = "";
        }

        return cpuType;
    }

    String eventTime = "";

    /**
     * Not cached; it recomputes whole seconds on each call. Example: 12345678 ms gives "12345".
     */
    public String GetEventTime() {
        eventTime = System.currentTimeMillis() / 1000 + "";
        return eventTime;
    }

    String installTime = "";

    /**
     * Converts firstInstallTime from milliseconds to whole seconds, for example 1500000 gives
     * "1500". A failure keeps "" so the next call tries again.
     */
    public String GetInstallTime() {
        if (TextUtils.isEmpty(installTime)) {
            try {
                installTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime / 1000 + "";
            } catch (Throwable throwable) {
                if (mDebug) {
                    Log.e(TAG, "GetInstallTime, Throwable: " + throwable);
                }
            }
        }

        if (installTime == null) {
            installTime = "";
        }

        return installTime;
    }

    // MB
    private static final float MB = 0.00000095367431640625f; // 9.536743E-7

    float systemMemory = 0;

    /**
     * Recomputed on each call and rounded to whole MB. Example: 4294967296 bytes × MB = 4096. On
     * failure the previous value is returned, which is 0 before any success.
     */
    public float GetSystemMemory() {
        try {
            systemMemory = Math.round(Util.GetMemoryInfo(mActivity).totalMem * MB);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "GetSystemMemory, Exception: " + e);
            }
        }

        return systemMemory;
    }

    String systemDisk = "";

    /**
     * Total size of the data partition in whole MB, recomputed on each call. On failure the last
     * successful value, or "", is returned.
     */
    public String GetSystemDisk() {
        try {
            File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            long totalBlocks;
            // getTotalBytes exists only from API 18; older versions multiply block size by block
            // count instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalBlocks = sf.getTotalBytes();
            } else {
                long blockSize = sf.getBlockSize();
                long blockCount = sf.getBlockCount();
                // Example: 4096-byte blocks × 1000000 blocks = 4096000000 bytes, and × MB =
                // 3906.25, which rounds to "3906".
                totalBlocks = blockSize * blockCount;
            }

            systemDisk = "" + Math.round(totalBlocks * MB);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "GetSystemDisk, Exception: " + e);
            }
        }

        if (systemDisk == null) {
            systemDisk = "";
        }

        return systemDisk;
    }

    float availableMemory = 0;

    /**
     * Free memory, with the same conversion and failure behavior as GetSystemMemory.
     */
    public float GetAvailableMemory() {
        try {
            availableMemory = Math.round(Util.GetMemoryInfo(mActivity).availMem * MB);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "GetAvailableMemory, Exception: " + e);
            }
        }

        return availableMemory;
    }

    String availableDisk = "";

    /**
     * Free bytes on the data partition, converted to whole MB like GetSystemDisk.
     */
    public String GetAvailableDisk() {
        try {
            File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            long availCount = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availCount = sf.getAvailableBytes();
            } else {
                long blockSize = sf.getBlockSize();
                // getAvailableBlocks returns an int, but multiplying by the long blockSize does
                // the arithmetic in long, so large partitions do not overflow an int.
                availCount = sf.getAvailableBlocks() * blockSize;
            }

            availableDisk = Math.round(availCount * MB) + "";
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "GetAvailableDisk, Exception: " + e);
            }
        }

        if (availableDisk == null) {
            availableDisk = "";
        }

        return availableDisk;
    }

    String networkName = "";

    /**
     * Asks the analytics object for its "network" report value. An empty answer is not cached, so
     * each call asks again.
     */
    public String GetNetworkName() {
        if (TextUtils.isEmpty(networkName)) {
            networkName = GetAnalyticsValue("network");
        }

        if (networkName == null) {
            networkName = "";
        }

        return networkName;
    }

    String campaignName = "";

    /**
     * Asks the analytics object for its "campaign" report value, with the same retry-while-empty
     * caching as GetNetworkName.
     */
    public String GetCampaignName() {
        if (TextUtils.isEmpty(campaignName)) {
            campaignName = GetAnalyticsValue("campaign");
        }

        if (campaignName == null) {
            campaignName = "";
        }

        return campaignName;
    }

    String adGroupName = "";

    /**
     * Asks the analytics object for its "adgroup" report value, with the same caching.
     */
    public String GetAdGroupName() {
        if (TextUtils.isEmpty(adGroupName)) {
            adGroupName = GetAnalyticsValue("adgroup");
        }

        if (adGroupName == null) {
            adGroupName = "";
        }

        return adGroupName;
    }

    String creativeName = "";

    /**
     * Asks the analytics object for its "creative" report value, with the same caching.
     */
    public String GetCreativeName() {
        if (TextUtils.isEmpty(creativeName)) {
            creativeName = GetAnalyticsValue("creative");
        }

        if (creativeName == null) {
            creativeName = "";
        }

        return creativeName;
    }

    private static final String ADJUSTCLASS = "com.weltara.sdk.analytics.adjust.ShareAdjust";
    private static final String APPSFLYERCLASS = "com.weltara.sdk.analytics.adjust.ShareAppsflyer";
    private Object analyticsObj = null;
    /**
     * Holds the name of the class whose GetReportData is invoked; GetAnalyticsValue returns ""
     * while it is empty.
     */
    private String analyticsClazz = "";

    /**
     * Tries ADJUSTCLASS first: its getInstance result, or a new instance when that returns null.
     * Any throwable, such as a missing class or method, moves on to APPSFLYERCLASS in the same
     * way. A non-null object is cached; if neither class loads, the lookup repeats on every call.
     */
    private Object GetAnalyticsObj() {
        if (analyticsObj == null) {
            try {
                Class cls = Class.forName(ADJUSTCLASS);
                Method m = cls.getDeclaredMethod("getInstance");
                if (m != null) {
                    analyticsObj = m.invoke(cls);
                }

                if (analyticsObj == null) {
                    analyticsObj = cls.newInstance();
                }
                analyticsClazz = cls.getName();
            } catch (Throwable throwable) {
                try {
                    Class cls = Class.forName(APPSFLYERCLASS);
                    Method m = cls.getDeclaredMethod("getInstance");
                    if (m != null) {
                        analyticsObj = m.invoke(cls);
                    }

                    if (analyticsObj == null) {
                        analyticsObj = cls.newInstance();
                    }
                } catch (Throwable t) {
                }
            }
        }

        return analyticsObj;
    }

    /**
     * Invokes GetReportData(name) by reflection and turns a non-null result into a string by
     * concatenation. A missing object, an empty class name or any throwable gives "".
     */
    private String GetAnalyticsValue(String name) {
        String value = "";

        Object obj = GetAnalyticsObj();
        if (obj == null) return value;

        try {
            if (TextUtils.isEmpty(analyticsClazz)) return value;

            Class cls = Class.forName(analyticsClazz);
            // getMethod finds only public methods, including inherited ones, so GetReportData must
            // be public on that class.
            Method m = cls.getMethod("GetReportData", String.class);

            if (m != null) {
                Object reportData = m.invoke(obj, name);
                if (reportData != null) {
                    value = reportData + "";
                }
            }
        } catch (Throwable throwable) {
            if (mDebug) {
                Log.e(TAG, "GetAnalyticsValue, Exception: " + throwable);
            }
        }

        return value;
    }

    /**
     * 获取UUID
     */
    public String GetUUID() {
        // Returns a new random (version 4) UUID on every call; nothing is cached.
        try {
            return UUID.randomUUID().toString();
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "GetUUID, Exception: " + e);
            }
        }

        return "";
    }
}
