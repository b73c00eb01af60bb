/*
 * Opens a customer service web page. init must run before show: it stores the required "Url"
 * parameter and throws when that parameter is missing or empty, and show builds on the stored
 * address. A single lazily created instance serves every caller.
 */
package com.weltara.sdk.customerservice.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.weltara.sdk.customerservice.base.CustomerServiceBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Customer service as a web page: init keeps the page address "Url", show opens it in the browser
 * with the show parameters added as its query.
 */
public class ShareCustomerServiceWeb extends CustomerServiceBase
{
    private static final String TAG = "ShareCustomerServiceWeb";

    private static ShareCustomerServiceWeb mInstance = null;

    private String mUrl = null;

    private ShareCustomerServiceWeb() { }

    public static ShareCustomerServiceWeb getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ShareCustomerServiceWeb();
        }
        return mInstance;
    }

    @Override
    public void init(Activity activity, HashMap<String, Object> parameters) throws Exception
    {
        Object url = parameters.get("Url");
        // Any object is accepted, and toString supplies the address text.
        if (url == null || url.toString().isEmpty())
        {
            throw new IllegalArgumentException("init, Url is missing");
        }
        mUrl = url.toString();
        if (isDebug())
            Log.d(TAG, "init, Url: " + mUrl);
    }

    @Override
    public void show(Activity activity, HashMap<String, Object> parameters) throws Exception
    {
        // buildUpon keeps any query already in the address and appends to it. For a Url U and the
        // parameters {lang=en}, the page opened is U?lang=en; values are encoded, and a null value
        // is sent as "null".
        Uri.Builder builder = Uri.parse(mUrl).buildUpon();
        if (parameters != null)
        {
            for (Map.Entry<String, Object> entry : parameters.entrySet())
            {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }
}
