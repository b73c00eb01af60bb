/*
 * Lists the customer service providers; web, implemented by ShareCustomerServiceWeb, is the only
 * constant.
 */
package com.weltara.sdk.customerservice;

/**
 * Each provider lives in com.weltara.sdk.customerservice.<getName()>.<getClazzName()>.
 */
public enum CustomerServiceType
{
    web("ShareCustomerServiceWeb");

    private final String mClazzName;

    CustomerServiceType(String clazzName)
    {
        mClazzName = clazzName;
    }

    public String getName()
    {
        return name();
    }

    public String getClazzName()
    {
        return mClazzName;
    }
}
