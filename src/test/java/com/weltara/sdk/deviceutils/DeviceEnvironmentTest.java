/*
 * Tests how DeviceEnvironment picks and remembers a persistent data path, and also its alert
 * dialog. Each test first clears the static mPersistentDataPath, then makes a new activity
 * current. The chosen path is stored in the "DeviceSettings" preferences under KEY. A saved
 * directory that exists is reused; otherwise the external files dir is chosen and saved back. The
 * assets path is a "MufSDK/assets" directory beneath the data path and is created on request.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {

    /**
     * The preference key under which the chosen path is stored.
     */
    private static final String KEY = "__x__PersistPath_x__KEY__";

    private Activity activity;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        // Clearing the static field makes the lookup run again rather than keep a result from an
        // earlier test.
        DeviceUtilsManagerTest.set(DeviceEnvironment.class, null, "mPersistentDataPath", "");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        settings = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
    }

    @Test
    public void persistentDataPathIsTheFirstWritablePlaceAndIsSaved() {
        String external = activity.getExternalFilesDir("").getAbsolutePath();
        assertEquals(external, DeviceEnvironment.GetPersistentDataPath(activity));
        // The path that was chosen is written back to the preferences.
        assertEquals(external, settings.getString(KEY, ""));

        File assets = new File(DeviceEnvironment.GetPersistentAssetsDataPath(activity));
        assertEquals(new File(external, "MufSDK/assets"), assets);
        // Asking for the assets path also creates the directory.
        assertTrue(assets.isDirectory());
    }

    @Test
    public void aSavedWritablePathWins() throws Exception {
        String saved = Files.createTempDirectory("persist").toString();
        // commit writes synchronously, so the value is in place before the lookup.
        settings.edit().putString(KEY, saved).commit();
        // The saved directory exists and can be written, so it is returned in place of the
        // external files dir.
        assertEquals(saved, DeviceEnvironment.GetPersistentDataPath(activity));
    }

    @Test
    public void aSavedPathThatIsGoneIsReplaced() {
        // The saved directory does not exist, so the lookup falls through and overwrites the saved
        // value.
        settings.edit().putString(KEY, "/nonexistent/persist").commit();
        String external = activity.getExternalFilesDir("").getAbsolutePath();
        assertEquals(external, DeviceEnvironment.GetPersistentDataPath(activity));
        assertEquals(external, settings.getString(KEY, ""));
    }

    @Test
    public void showAlertDialogShowsTitleMessageAndConfirm() {
        // A static call with no context argument; it shows the dialog on the activity made current
        // in setUp.
        DeviceEnvironment.ShowAlertDialog("Update", "A new version is ready");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
        assertEquals("Update", shadow.getTitle().toString());
        assertEquals("A new version is ready", shadow.getMessage().toString());
        // The dialog's only checked button is the positive one, labelled "Confirm".
        assertEquals("Confirm", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
