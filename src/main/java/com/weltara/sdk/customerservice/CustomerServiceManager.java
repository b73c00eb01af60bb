/*
 * Keeps one process-wide registry of customer-service integrations, keyed by feature name, and
 * routes show calls to them. Each integration is loaded by reflection and given the debug flag,
 * then its init is called with the stored activity and a parameter map. The string overloads turn
 * the type name into a CustomerServiceType and the JSON text into a HashMap, then call the typed
 * overloads. A missing type or missing parameters fall back to the CustomerService_Config section
 * of the app_config.json asset, which is read through the activity, so setActivity must come
 * first. Failures are caught and returned as false, and they are logged only in debug mode.
 */
package com.weltara.sdk.customerservice;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomerServiceManager
{
    private final String TAG = "CustomerServiceManager";

    private static CustomerServiceManager mInstance = null;

    private boolean mDebug = false;

    private Activity mActivity = null;

    /**
     * Holds an entry only after its reflective setDebug, init and cast have all completed without
     * throwing.
     */
    private Map<String, CustomerServiceBase> mSDKs = null;

    /**
     * Set after a local-config pass walks the whole CustomerService_Config section without
     * stopping early. Later local-config calls then answer from the registry and do not read the
     * asset again.
     */
    private boolean mIsLocalAllInited = false;

    private CustomerServiceManager()
    {
        if (null == mSDKs)
        {
            mSDKs = new HashMap<String, CustomerServiceBase>();
        }
    }

    public static CustomerServiceManager getInstance()
    {
        if (null == mInstance)
        {
            mInstance = new CustomerServiceManager();
        }
        return mInstance;
    }

    public void setDebug(boolean isDebug)
    {
        mDebug = isDebug;
    }

    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * If either credential is missing, every type listed in the asset config is initialised
     * instead. Otherwise the result is true only when nativeInit returns 0. A failure to load the
     * library is caught as a Throwable and gives false.
     */
    public boolean initWith(final String appId, final String appKey)
    {
        if (null == appId || appId.isEmpty() ||
            null == appKey || appKey.isEmpty())
        {
            return initWithLocalConfig("");
        }

        boolean ret = false;
        try
        {
            System.loadLibrary("MufCustomerService");
            int nRet = nativeInit(appId, appKey);
            if (0 == nRet)
            {
                ret = true;
            }
        } catch (Throwable t)
        {
            if (mDebug)
                Log.e(TAG, "initWith, Throwable: " + t.toString());
        }
        return ret;
    }

    /*
     *  init SDK for special type
     * */
    public boolean init(String sdkType, String theArgParamsInJson)
    {
        if (null == sdkType || sdkType.isEmpty())
        {
            if (mDebug)
                Log.d(TAG, "init, sdk type is null or empty, try to init with local config");

            return initWithLocalConfig("");
        }
        // With a type but no parameters, the asset config is read up to and including that type's
        // entry.
        if (null == theArgParamsInJson || theArgParamsInJson.isEmpty())
        {
            if (mDebug)
                Log.d(TAG, "init, parameters is null or empty, try to init with local config");

            return initWithLocalConfig(sdkType);
        }
        boolean ret = false;
        try
        {
            // Enum.valueOf needs an exact constant name, so the lowercased string must equal one.
            // An unknown name throws, and the method returns false.
            CustomerServiceType theType = Enum.valueOf(CustomerServiceType.class, sdkType.toLowerCase());
            JSONObject pJsonObj = new JSONObject(theArgParamsInJson);
            if (pJsonObj != null)
            {
                HashMap<String, Object> pArgs = JsonUtil.jsonToHashMap(pJsonObj);
                ret = init(theType, pArgs);
            }
        }
        catch (Throwable t)
        {
            if (mDebug)
                Log.w(TAG, "init, Throwable: " + t.toString());
        }
        return ret;
    }

    /**
     * Returns true at once if this feature name is already registered. Otherwise the class
     * com.weltara.sdk.customerservice.<name>.<clazzName> is loaded by reflection. getDeclaredMethod
     * throws when getInstance is absent, so the no-arg constructor is used only when getInstance
     * returns null.
     */
    public boolean init(CustomerServiceType theType, HashMap<String, Object> theArgParams)
    {
        if (null == theArgParams)
        {
            if (mDebug)
                Log.e(TAG, "init, parameters is null");

            return false;
        }

        boolean ret = false;
        Object classObj = null;

        String theFeatureName = theType.getName();
        // A repeat call for a feature that is already registered skips init, so any new parameters
        // are not applied.
        if (mSDKs.containsKey(theFeatureName))
        {
            return true;
        }

        String theClazzName = theType.getClazzName();
        try
        {
            // For example, a type whose getName is "foo" and whose getClazzName is "Bar" resolves
            // to com.weltara.sdk.customerservice.foo.Bar.
            final String theClassFullName = "com.weltara.sdk.customerservice" + "." + theFeatureName + "." + theClazzName;
            final Class<?> clazz = Class.forName(theClassFullName);

            Method getInstance_method = clazz.getDeclaredMethod("getInstance");
            if (getInstance_method != null)
            {
                // The Class object is passed as the receiver. Reflection ignores the receiver when
                // getInstance is static.
                classObj = getInstance_method.invoke(clazz);
            }
            if (classObj == null)
            {
                classObj = clazz.newInstance();
            }

            // getMethod also finds an inherited public setDebug, while the getDeclaredMethod
            // lookup for init below needs init to be declared on the class itself. Either lookup
            // failing aborts the registration.
            Method setDebug_method = clazz.getMethod("setDebug", boolean.class);
            if (setDebug_method != null)
            {
                setDebug_method.invoke(classObj, mDebug);
            }

            Method init_method = clazz.getDeclaredMethod("init", Activity.class, HashMap.class);
            init_method.invoke(classObj, mActivity, theArgParams);

            // If the class does not extend CustomerServiceBase, this cast throws after the
            // integration's init has already run. The feature is then left unregistered.
            mSDKs.put(theFeatureName, (CustomerServiceBase)classObj);

            ret = true;
        } catch (Throwable t)
        {
            if (mDebug)
                Log.w(TAG, "init, can not init: " + theFeatureName + ", from " + theClazzName + ", Throwable: " + t.toString());
        }
        return ret;
    }

    /*
     *  whether SDK is available or not
     * */
    public boolean isAvailable(String sdkType)
    {
        if (null == sdkType || sdkType.isEmpty())
            return false;

        return mSDKs.containsKey(sdkType.toLowerCase());
    }

    public boolean isAvailable(CustomerServiceType theType)
    {
        return isAvailable(theType.getName());
    }

    /*
     *  show SDK for special type
     * */
    public boolean show(String sdkType, String theArgParamsInJson)
    {
        return show(mActivity, sdkType, theArgParamsInJson);
    }

    /**
     * This path has no local-config fallback. A null type or JSON string throws inside the try and
     * gives false, and show never initialises anything.
     */
    public boolean show(Activity activity, String sdkType, String theArgParamsInJson)
    {
        boolean ret = false;
        try
        {
            CustomerServiceType theType = Enum.valueOf(CustomerServiceType.class, sdkType.toLowerCase());
            JSONObject pJsonObj = new JSONObject(theArgParamsInJson);
            if (pJsonObj != null)
            {
                HashMap<String, Object> pArgs = JsonUtil.jsonToHashMap(pJsonObj);
                ret = show(activity, theType, pArgs);
            }
        } catch (Throwable t)
        {
            if (mDebug)
                Log.w(TAG, "show, Throwable: " + t.toString());
        }
        return ret;
    }

    public boolean show(CustomerServiceType theType, HashMap<String, Object> theArgParams)
    {
        return show(mActivity, theType, theArgParams);
    }

    /**
     * Returns false for a type that was never registered. True means only that the integration's
     * show returned without throwing.
     */
    public boolean show(Activity activity, CustomerServiceType theType, HashMap<String, Object> theArgParams)
    {
        boolean ret = false;
        try
        {
            String theFeatureName = theType.getName();
            CustomerServiceBase customerServiceBase = mSDKs.get(theFeatureName);
            if (customerServiceBase == null)
            {
                return ret;
            }
            customerServiceBase.show(activity, theArgParams);
            ret = true;
        } catch (Throwable t)
        {
            if (mDebug)
                Log.w(TAG, "show, Throwable: " + t.toString());
        }
        return ret;
    }

    /**
     * An empty sdkType means initialise every entry and then report whether anything at all is
     * registered. A named type returns true at once if it is already registered. Otherwise entries
     * are initialised in key order until that type's entry is reached.
     */
    private boolean initWithLocalConfig(String sdkType)
    {
        String nowSdkType = null == sdkType ? "" : sdkType.toLowerCase();
        if (!nowSdkType.isEmpty() && mSDKs.containsKey(nowSdkType))
        {
            return true;
        }
        if (mIsLocalAllInited)
        {
            return !mSDKs.isEmpty();
        }

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        boolean findInConfig = false;
        try
        {
            // With no activity set this throws. The exception is caught below and the method
            // returns false.
            inputStream = mActivity.getResources().getAssets().open("app_config.json");
            outputStream = new ByteArrayOutputStream();
            int len = -1;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();

            String result = new String(outputStream.toByteArray(), "ISO-8859-1");
            JSONObject json = new JSONObject(result);
            // getJSONObject throws when the section is absent, so the outer catch handles a
            // missing section.
            JSONObject customerServiceConfigJsonObj = json.getJSONObject("CustomerService_Config");
            if (null != customerServiceConfigJsonObj)
            {
                Iterator<String> pItKeys = customerServiceConfigJsonObj.keys();
                while (pItKeys.hasNext())
                {
                    // Each entry has its own try. An unknown type name or a missing Android object
                    // is logged, and the loop goes on with the next key.
                    try
                    {
                        String key = pItKeys.next();
                        if (null == key || key.isEmpty())
                        {
                            continue;
                        }
                        JSONObject item_ValueObj = customerServiceConfigJsonObj.getJSONObject(key);
                        JSONObject pAndroidObj = item_ValueObj.getJSONObject("Android");
                        String configSdkType = key.toLowerCase();
                        if (pAndroidObj != null)
                        {
                            // The result of init is not checked here. Entries before the requested
                            // one are initialised as well. For example, with keys a, b and c and b
                            // requested, a and b are initialised and c is left for a later call.
                            init(Enum.valueOf(CustomerServiceType.class, configSdkType), JsonUtil.jsonToHashMap(pAndroidObj));
                        }
                        // The key is lowercased before comparing. An empty nowSdkType never
                        // matches a non-empty key, so the loop walks the whole section.
                        if (configSdkType.contentEquals(nowSdkType))
                        {
                            findInConfig = true;
                            break;
                        }
                    }
                    catch (Throwable t)
                    {
                        if (mDebug)
                            Log.w(TAG, "initWithLocalConfig, init, Throwable: " + t.toString());
                    }
                }
                // Only a full walk sets the flag. An early break leaves it clear, so a later
                // request for a type further down still reads the asset.
                if (!findInConfig)
                {
                    mIsLocalAllInited = true;
                }
            }
        }
        catch (Throwable t)
        {
            if (mDebug)
                Log.w(TAG, "initWithLocalConfig, Throwable: " + t.toString());
        }
        try
        {
            if (outputStream != null)
                outputStream.close();
        }
        catch (Throwable t)
        {

        }
        try
        {
            if (inputStream != null)
                inputStream.close();
        }
        catch (Throwable t)
        {

        }
        // A matched entry reports that type's own registration. A full walk reports whether any
        // integration is registered. An exception before either outcome gives false.
        if (findInConfig)
        {
            return mSDKs.containsKey(nowSdkType);
        }
        else if (mIsLocalAllInited)
        {
            return !mSDKs.isEmpty();
        }
        return false;
    }

    private static native int nativeInit(final String appId, final String appKey);
}
