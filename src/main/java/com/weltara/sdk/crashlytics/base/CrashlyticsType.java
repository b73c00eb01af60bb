/*
 * Names the crash reporting providers. getName returns the constant's own name, so renaming a
 * constant changes where its class is looked for; the constructor argument gives that class.
 */
package com.weltara.sdk.crashlytics.base;

/**
 * Each provider lives in com.weltara.sdk.crashlytics.<getName()>.<getClazzName()>.
 */
public enum CrashlyticsType {
    firebase("ShareCrashlyticsFirebase"),
    muf("ShareCrashlyticsMuf");

    private final String mClazzName;

    CrashlyticsType(String clazzName) {
        mClazzName = clazzName;
    }

    public String getName() {
        return name();
    }

    public String getClazzName() {
        return mClazzName;
    }
}
