/*
 * Keys for the default shared preferences, stored by their name() strings.
 */
package com.britera.android.core;

public enum PreferenceKey {
    LAST_APP_VERSION_CODE,
    LAST_APP_TIME,
    CLEAR_WEBVIEW_CACHE
}
