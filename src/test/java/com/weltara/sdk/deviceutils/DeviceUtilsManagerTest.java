/*
 * Checks that DeviceUtilsManager.GetValue turns each query name into the matching app, device,
 * memory, disk, identifier or attribution value under Robolectric. It also checks that
 * ShareDeviceUtils builds, saves and reloads its identifiers. setUp clears the static singletons
 * by reflection so no test sees values cached by an earlier one. It then makes a fresh activity
 * current, which GetValue reads through, and fixes ANDROID_ID in secure settings. Tests that wait
 * on background work poll with short sleeps instead of blocking on a signal.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.weltara.sdk.analytics.RecordingListener;
import com.weltara.sdk.analytics.adjust.ShareAdjust;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsManagerTest {

    /**
     * Written into secure settings in setUp and expected back from both GetAndroidId and
     * GetDeviceId, and as the middle part of the unique identifier.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";

    private Activity activity;

    /**
     * Writes a declared field of owner by reflection, bypassing private access; pass null as
     * target for a static field. Only fields declared on owner itself are found, not inherited
     * ones. DroidDialogTest reuses it.
     */
    static void set(Class<?> owner, Object target, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        // A new game start: nothing cached from an earlier test.
        set(DeviceUtilsManager.class, null, "ShareDeviceUtilsObj", null);
        set(ShareDeviceUtils.class, null, "mInstance", null);
        set(DeviceEnvironment.class, null, "mPersistentDataPath", "");
        // The activity must exist before it is registered as current, and the Android id is
        // written through its content resolver so the manager reads the same value back.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @Test
    public void getValueCallsEachGetter() throws Exception {
        // 4096 MiB total and 1024 MiB available are expected back as "4096.0" and "1024.0", so
        // memory is reported in MiB as a floating value.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Registers 262144 total, 131072 free and 65536 available blocks; with Robolectric's
        // 4096-byte blocks that is 1024 MiB total and 256 MiB available, the values asserted
        // below, so available disk comes from the available count and not the free one (512 MiB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 131072, 65536);
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

        assertEquals("MufSDK", DeviceUtilsManager.GetValue("GetAppName"));
        assertEquals("1.0", DeviceUtilsManager.GetValue("GetVersionCode"));
        // Install time is given in whole seconds: the package's first-install milliseconds divided
        // by 1000.
        assertEquals(String.valueOf(info.firstInstallTime / 1000), DeviceUtilsManager.GetValue("GetInstallTime"));
        assertEquals(ANDROID_ID, DeviceUtilsManager.GetValue("GetAndroidId"));
        assertEquals(ANDROID_ID, DeviceUtilsManager.GetValue("GetDeviceId"));
        // US and en come from Robolectric's default locale.
        assertEquals("US", DeviceUtilsManager.GetValue("GetCountry"));
        assertEquals("en", DeviceUtilsManager.GetValue("GetLanguage"));
        assertEquals(Build.MODEL, DeviceUtilsManager.GetValue("GetDeviceName"));
        assertEquals("phone", DeviceUtilsManager.GetValue("GetDeviceType"));
        assertEquals("2", DeviceUtilsManager.GetValue("GetOsType"));
        assertEquals("android", DeviceUtilsManager.GetValue("GetOsName"));
        assertEquals(Build.VERSION.RELEASE, DeviceUtilsManager.GetValue("GetOsVersion"));
        assertEquals(Build.SUPPORTED_ABIS[0], DeviceUtilsManager.GetValue("GetCpuType"));
        assertEquals("4096.0", DeviceUtilsManager.GetValue("GetSystemMemory"));
        assertEquals("1024.0", DeviceUtilsManager.GetValue("GetAvailableMemory"));
        assertEquals("1024", DeviceUtilsManager.GetValue("GetSystemDisk"));
        assertEquals("256", DeviceUtilsManager.GetValue("GetAvailableDisk"));
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), DeviceUtilsManager.GetValue("GetReadWritePath"));
        assertEquals(MufCrashlyticsUtil.MD5("020000000000"), DeviceUtilsManager.GetValue("GetMacMD5"));
        long now = System.currentTimeMillis() / 1000;
        // Event time is in seconds; allowing a difference of one covers a second boundary falling
        // between the two reads.
        assertTrue(Math.abs(Long.parseLong(DeviceUtilsManager.GetValue("GetEventTime")) - now) <= 1);
        assertEquals(36, DeviceUtilsManager.GetValue("GetUUID").length());
        // Two calls giving different 36-character values show that a fresh UUID is made on each
        // call rather than cached.
        assertNotEquals(DeviceUtilsManager.GetValue("GetUUID"), DeviceUtilsManager.GetValue("GetUUID"));
        // The Idfa and Idfv names are accepted but give an empty string here.
        assertEquals("", DeviceUtilsManager.GetValue("GetIdfa"));
        assertEquals("", DeviceUtilsManager.GetValue("GetIdfv"));
    }

    @Test
    public void unknownNamesAndNoActivityGiveEmpty() throws Exception {
        // A name with no getter gives an empty string rather than throwing.
        assertEquals("", DeviceUtilsManager.GetValue("GetBatteryLevel"));
        set(ActivityUtil.class, ActivityUtil.getInstance(), "mCurrentActivityWeakRef", new WeakReference<Activity>(null));
        // With the weak reference emptied there is no current activity, and even a known name then
        // gives an empty string.
        assertEquals("", DeviceUtilsManager.GetValue("GetOsName"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreensAreTablets() {
        // The xlarge screen qualifier makes the device report as a tablet, where the default
        // configuration gave phone.
        assertEquals("tablet", DeviceUtilsManager.GetValue("GetDeviceType"));
    }

    @Test
    public void deviceUniqueIdentifierIsBuiltInTheBackgroundAndKept() throws Exception {
        // READ_PHONE_STATE lets the telephony device id be read; its MD5 forms the first part of
        // the identifier.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        ShareDeviceUtils utils = new ShareDeviceUtils();
        // The identifier is built on a worker once the ad id lookups end, at once without Play services.
        utils.GetDeviceUniqueIdentifier();
        // The first call only starts the work; the one-second wait lets the ad id lookups finish
        // before the loaded flag is checked.
        Thread.sleep(1000);
        assertTrue(utils.mIsPlayAdIdLoaded);
        // Expected layout: MD5 of the telephony id, then the Android id, then the literal none.
        String expected = MufCrashlyticsUtil.MD5("356938035643809") + ANDROID_ID + "none";
        // Polls up to 20 times at 50 ms, about one more second, until the worker has stored a
        // non-empty identifier.
        for (int i = 0; i < 20 && utils.GetDeviceUniqueIdentifier().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, utils.GetDeviceUniqueIdentifier());
        // The identifier is also saved in the activity's private preferences under this key.
        assertEquals(expected, activity.getPreferences(Context.MODE_PRIVATE).getString("Muf_DeviceUniqueIdentifier", ""));
        // A fresh instance returns the saved value straight away, with no wait for a rebuild.
        assertEquals(expected, new ShareDeviceUtils().GetDeviceUniqueIdentifier());
    }

    @Test
    public void gpsAdIdFallsBackToTheSavedOne() throws Exception {
        // commit, unlike apply, writes the saved ad id synchronously, before the instance below
        // reads it.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("GPSAdId", "38400000-8cf0-11bd-b23e-10b96e40000d").commit();
        // Construction alone starts the ad id lookup; no getter call is needed before polling.
        ShareDeviceUtils utils = new ShareDeviceUtils();
        // Waits up to about one second for the lookup to finish.
        for (int i = 0; i < 20 && !utils.mIsPlayAdIdLoaded; i++) {
            Thread.sleep(50);
        }
        // With no ad id from the lookup, the value saved in preferences is returned.
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", utils.GetGPSAdId());
    }

    @Test
    public void attributionNamesComeFromTheAnalyticsChannel() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShareAdjust adjust = ShareAdjust.getInstance();
        adjust.setListener(new RecordingListener());
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("app_id", "abcdefghijkl");
        adjust.init(activity, parameters);
        // The private config holds the attribution listener that ShareAdjust registered during
        // init.
        Field config = ShareAdjust.class.getDeclaredField("mAdjustConfig");
        config.setAccessible(true);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Unity Ads";
        attribution.campaign = "winter";
        attribution.adgroup = "group-2";
        attribution.creative = "video";
        // Plays Adjust's server.
        ((AdjustConfig) config.get(adjust)).onAttributionChangedListener.onAttributionChanged(attribution);
        // Offline mode keeps the initialised Adjust SDK from sending anything for the rest of the
        // test.
        Adjust.setOfflineMode(true);

        // Each attribution field is read back through the manager under its own name, so GetValue
        // takes these from the attribution ShareAdjust last received.
        assertEquals("Unity Ads", DeviceUtilsManager.GetValue("GetNetworkName"));
        assertEquals("winter", DeviceUtilsManager.GetValue("GetCampaignName"));
        assertEquals("group-2", DeviceUtilsManager.GetValue("GetAdGroupName"));
        assertEquals("video", DeviceUtilsManager.GetValue("GetCreativeName"));
    }
}
