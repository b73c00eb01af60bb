/*
 * Reads a device value as a string by calling a no-argument method, looked up by name, on
 * ShareDeviceUtils through reflection. The target object is made once and cached. A current
 * activity from ActivityUtil is required. If there is none, or any lookup or call fails, the
 * result is an empty string rather than null.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.lang.reflect.Method;

public class DeviceUtilsManager
{
    private static final String TAG = "DeviceUtilsManager";
    private static boolean mDebug = false;
    /**
     * Created once on the first GetValue that has an activity, from getInstance or the no-arg
     * constructor, and then shared by all later calls.
     */
    private static Object ShareDeviceUtilsObj = null;

    public static void setDebug(boolean isDebug)
    {
        mDebug = isDebug;
        ShareDeviceUtils.setDebug(isDebug);
    }
    
    public static void Init()
    {
    }

    public static String GetValue(String funcName)
    {
        String result = "";

        Activity mActivity = null;
        try
        {
            mActivity = ActivityUtil.getInstance().getCurrentActivity();
        }
        catch(Throwable t)
        {
            Log.e(TAG, "GetValue, activity, Throwable: " + t.toString());
        }
        if (mActivity == null)
        {
            return result;
        }

        try
        {
            final String theClassFullName = "com.weltara.sdk.deviceutils" + "." + "ShareDeviceUtils";
            final Class<?> clazz = Class.forName(theClassFullName);
            if (ShareDeviceUtilsObj == null)
            {
                Method getInstance_method = clazz.getDeclaredMethod("getInstance");
                if (getInstance_method != null)
                {
                    ShareDeviceUtilsObj = getInstance_method.invoke(clazz);
                }
                if (ShareDeviceUtilsObj == null)
                {
                    ShareDeviceUtilsObj = clazz.newInstance();
                }
            }
            if (null == ShareDeviceUtilsObj)
            {
                return result;
            }

            // getDeclaredMethod finds only parameterless methods declared on ShareDeviceUtils
            // itself. An unknown name throws, and the result stays empty. Any non-null return is
            // converted with toString, so an Integer 3 becomes "3".
            Method method = clazz.getDeclaredMethod(funcName);
            if (method != null)
            {
                Object obj = method.invoke(ShareDeviceUtilsObj);
                if (obj != null)
                {
                    result = obj.toString();
                }
            }
        } catch(Throwable t)
        {
            if (mDebug)
                Log.e(TAG, "GetValue, funcName: " + funcName + ", Throwable: " + t.toString());
        }
        if (result == null)
        {
            result = "";
            if (mDebug)
                Log.w(TAG, "GetValue, funcName: " + funcName + ", value is null");
        }
        return result;
    }
}
