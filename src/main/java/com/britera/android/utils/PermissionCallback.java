/*
 * Receives the outcome of a permission request: granted or denied.
 */
package com.britera.android.utils;

public interface PermissionCallback {
    void onGranted();
    void onDenied();
}
