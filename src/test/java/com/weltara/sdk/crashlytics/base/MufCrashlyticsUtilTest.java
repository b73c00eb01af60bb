/*
 * Checks the static helpers in MufCrashlyticsUtil against concrete inputs. Truncation limits are
 * counted in UTF-8 bytes and never split a character. Hashes come out as upper-case hex. Cache
 * files go into the "MUF-Logcats" cache directory, where they are saved verbatim, read back line
 * by line and optionally deleted. Application-name and Play-services-code lookups fall back to
 * plain values when they cannot name something.
 */
package com.weltara.sdk.crashlytics.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MufCrashlyticsUtilTest {

    @Test
    public void largeDataIsCutAtACharacterBoundary() {
        // "abcé" is 5 UTF-8 bytes because é takes 2, so a limit of 4 drops the whole é rather than
        // keeping half of it.
        assertEquals("abc", MufCrashlyticsUtil.dealWithLargeData("abcé", 4));
        assertEquals("abcé", MufCrashlyticsUtil.dealWithLargeData("abcé", 5));
        // Each of these characters takes 3 bytes: a limit of 5 fits the first (3) but not the
        // second (6).
        assertEquals("日", MufCrashlyticsUtil.dealWithLargeData("日本", 5));
    }

    @Test
    public void md5IsUpperCaseHex() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MufCrashlyticsUtil.MD5("abc"));
        // Each byte becomes exactly two digits, so 0x0A keeps its leading zero as "0A".
        assertEquals("0AAB", MufCrashlyticsUtil.toHexString(new byte[] {0x0A, (byte) 0xAB}));
        assertNull(MufCrashlyticsUtil.MD5(null));
    }

    @Test
    public void cacheFilesAreSavedReadAndDeleted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(MufCrashlyticsUtil.GetCacheDir(activity, "MUF-Logcats"), "report.temp");
        MufCrashlyticsUtil.saveToCacheFile(activity, "line 1\nline 2", "report.temp");
        assertEquals("line 1\nline 2", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Reading rebuilds the text line by line with a newline after each, so the last line gains
        // a trailing "\n"; false leaves the file in place.
        assertEquals("line 1\nline 2\n", MufCrashlyticsUtil.readFromCacheFile(activity, "report.temp", false));
        assertTrue(file.exists());
        // Passing true deletes the file after it has been read.
        assertEquals("line 1\nline 2\n", MufCrashlyticsUtil.readFromCacheFile(activity, "report.temp", true));
        assertFalse(file.exists());
        // A file that is no longer there reads as an empty string, not an error.
        assertEquals("", MufCrashlyticsUtil.readFromCacheFile(activity, "report.temp", true));

        // A null context must not throw.
        MufCrashlyticsUtil.saveToCacheFile(null, "from the application", "report.temp");
        MufCrashlyticsUtil.DeleteFile(file);
        assertFalse(file.exists());
        // DeleteFile accepts null without failing.
        MufCrashlyticsUtil.DeleteFile(null);
    }

    @Test
    public void applicationNameNeedsAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Given an activity, the name is the class name of its Application.
        assertEquals(activity.getApplication().getClass().getName(), MufCrashlyticsUtil.getApplicationName(activity));
        // A plain application context yields an empty string.
        assertEquals("", MufCrashlyticsUtil.getApplicationName(activity.getApplicationContext()));
    }

    @Test
    public void googleApiAvailabilityNamesItsCodes() {
        assertEquals("SUCCESS", MufCrashlyticsUtil.getGoogleApiAvailability(0));
        assertEquals("SERVICE_INVALID", MufCrashlyticsUtil.getGoogleApiAvailability(9));
        // A code with no name is returned as its decimal text.
        assertEquals("12", MufCrashlyticsUtil.getGoogleApiAvailability(12));
        assertEquals("SERVICE_MISSING_PERMISSION", MufCrashlyticsUtil.getGoogleApiAvailability(19));
    }
}
