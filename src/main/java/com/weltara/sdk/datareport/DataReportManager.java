/*
 * Sends named report events over HTTP. send serializes the map on the calling thread; a new thread
 * then builds the address from getReportUrl, posts the JSON and logs the response code. The
 * address is cached in mReportUrl once the config read succeeds, and getInstance is synchronized
 * so all callers share one manager.
 */
package com.weltara.sdk.datareport;

import android.util.Log;

import com.weltara.sdk.configs.AppConfigManager;
import com.weltara.sdk.tools.JsonUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Posts report events to the address under DataReport_Config.Url in assets/app_config.json, each
 * on its own background thread: the event name as the "event" query parameter, the map as
 * JsonUtil.MapToJson gives it as the body. A failed post is only logged.
 */
public class DataReportManager
{
    private static final String TAG = "DataReportManager";

    private static DataReportManager mInstance = null;

    /**
     * Stays null until a config read succeeds, so a failed read is tried again on the next send.
     */
    private String mReportUrl = null;

    public static synchronized DataReportManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new DataReportManager();
        }
        return mInstance;
    }

    private String getReportUrl()
    {
        if (mReportUrl == null)
        {
            try
            {
                // Runs on the sending thread, so the first send reads the config away from the
                // caller's thread.
                JSONObject config = new JSONObject(AppConfigManager.GetLocalAppConfig("app_config.json"));
                mReportUrl = config.getJSONObject("DataReport_Config").getString("Url");
            }
            catch (Throwable e)
            {
                Log.e(TAG, "getReportUrl, Throwable: " + e.toString());
            }
        }
        return mReportUrl;
    }

    public void send(final String eventName, final HashMap<String, String> eventDesc)
    {
        // Serialized before the thread starts, so changes the caller later makes to eventDesc do
        // not reach the body.
        final String body = JsonUtil.MapToJson(eventDesc);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection connection = null;
                try
                {
                    // The name is URL-encoded, so "level up" is sent as ?event=level+up. When the
                    // address is null, the text becomes "null?event=...", which has no protocol;
                    // the URL constructor throws and the failure is logged.
                    URL url = new URL(getReportUrl() + "?event=" + URLEncoder.encode(eventName, "UTF-8"));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = connection.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    // Reading the response code waits for the server's reply, so the log shows the
                    // result.
                    Log.d(TAG, "send, event: " + eventName + ", response: " + connection.getResponseCode());
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "send, event: " + eventName + ", Throwable: " + e.toString());
                }
                // Runs after both success and failure, because the catch above takes every
                // Throwable.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }, "DataReportManager-send").start();
    }
}
