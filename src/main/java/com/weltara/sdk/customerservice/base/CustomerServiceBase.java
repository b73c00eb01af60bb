package com.weltara.sdk.customerservice.base;

import android.app.Activity;

import java.util.HashMap;

/**
 * A customer service provider. init throws when the provider cannot be used, so that
 * CustomerServiceManager leaves it unregistered.
 */
public abstract class CustomerServiceBase
{
    private boolean mDebug = false;

    public void setDebug(boolean isDebug)
    {
        mDebug = isDebug;
    }

    public boolean isDebug()
    {
        return mDebug;
    }

    public abstract void init(Activity activity, HashMap<String, Object> parameters) throws Exception;

    public abstract void show(Activity activity, HashMap<String, Object> parameters) throws Exception;
}
