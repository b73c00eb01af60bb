/*
 * Reads a file from the app's assets into a string and returns "" if it cannot be read. When the
 * named file cannot be opened, it falls back to "app_config.json"; the context comes from
 * MufCrashlyticsUtil.
 */
package com.weltara.sdk.configs;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AppConfigManager {
    private static final String TAG = "AppConfigManager";

    public static String GetLocalAppConfig(String filename) {
        String content = "";
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            Context _context = MufCrashlyticsUtil.getApplicationContext();

            try {
                inputStream = _context.getResources().getAssets().open(filename);
                Log.d(TAG, "GetLocalAppConfig, fileName: " + filename);
            }
            catch (Throwable e) {
                Log.w(TAG, "GetLocalAppConfig, fileName: " + filename + ", open Throwable: " + e.toString());

                // fall back to the default config file
                filename = "app_config.json";
                // If the fallback file cannot be opened either, the outer catch logs it and
                // content stays "".
                inputStream = _context.getResources().getAssets().open(filename);
                Log.d(TAG, "GetLocalAppConfig, fileName: " + filename);
            }
            outputStream = new ByteArrayOutputStream();

            // Copies in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();
            byte[] bytes = outputStream.toByteArray();
            // ISO-8859-1 maps each byte to one char, so a multi-byte UTF-8 character becomes
            // several chars.
            content = new String(bytes, "ISO-8859-1");
        } catch (Throwable e) {
            Log.e(TAG, "GetLocalAppConfig, Throwable: " + e.toString());
        }

        // Closing after the catch covers both the success and the failure paths; close errors are
        // only logged.
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch(Throwable e) {
                Log.e(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Throwable e) {
                Log.e(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
            }
        }

        return content;
    }
}
