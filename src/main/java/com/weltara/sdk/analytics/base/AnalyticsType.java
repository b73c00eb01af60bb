package com.weltara.sdk.analytics.base;

/**
 * The analytics channels; each callback names the channel it comes from.
 */
public enum AnalyticsType {
    adjust,
    appsflyer
}
