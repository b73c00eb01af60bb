/*
 * Checks the Firebase provider with and without Play services. Without them, init with Enabled "1"
 * creates no FirebaseApp. With a shadow that reports ConnectionResult.SUCCESS, the same init
 * builds the default app from the project's configuration and reports the Crashlytics SDK version.
 * In that case an exception sent through the manager ends up as an "event" file in Crashlytics'
 * open-sessions directory under the app's files dir.
 */
package com.weltara.sdk.crashlytics.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.weltara.sdk.crashlytics.CrashlyticsManager;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ShareCrashlyticsFirebaseTest {

    /** A device that has Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
    }

    @Test
    public void withoutPlayServicesInitStopsAtTheCheck() {
        CrashlyticsManager.getInstance().init("firebase", "{\"Enabled\":\"1\"}");
        // No FirebaseApp exists, so init returned before creating the app.
        assertTrue(FirebaseApp.getApps(activity).isEmpty());
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void withPlayServicesRecordsTheException() throws Exception {
        CrashlyticsManager.getInstance().setDebug(true);
        CrashlyticsManager.getInstance().init("firebase", "{\"Enabled\":\"1\"}");
        // These options come from the project's Firebase configuration, which shows that init
        // built the default app from it.
        assertEquals("mufsdk-example", FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("1:123456789012:android:0123456789abcdef", FirebaseApp.getInstance().getOptions().getApplicationId());
        // The provider's version is whatever CrashlyticsCore reports, and it must not be empty.
        assertEquals(CrashlyticsCore.getVersion(), ShareCrashlyticsFirebase.getInstance().getSDKVersion());
        assertFalse(ShareCrashlyticsFirebase.getInstance().getSDKVersion().isEmpty());

        CrashlyticsManager.getInstance().sendUncaughtException(null, new RuntimeException("lost level"));
        // Crashlytics keeps its open sessions under the files dir, in a directory named after the
        // package.
        File sessions = new File(activity.getFilesDir(),
                ".com.google.firebase.crashlytics.files.v2:" + activity.getPackageName() + "/open-sessions");
        boolean recorded = false;
        // Writing is asynchronous, so this polls up to 50 times at 100 ms for any file whose name
        // begins with "event".
        for (int i = 0; i < 50 && !recorded; i++) {
            Thread.sleep(100);
            if (sessions.exists()) {
                // Files.walk holds directory handles open, so the stream is closed by
                // try-with-resources.
                try (Stream<Path> files = Files.walk(sessions.toPath())) {
                    recorded = files.anyMatch(path -> path.getFileName().toString().startsWith("event"));
                }
            }
        }
        assertTrue(recorded);
    }
}
