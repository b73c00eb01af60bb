package com.weltara.sdk.crashlytics.muf;

/**
 * Thrown on the main thread by ExceptionHandler.uninstall to end the loop that install started.
 */
public class UninstallException extends RuntimeException {
    public UninstallException(String message) {
        super(message);
    }
}
