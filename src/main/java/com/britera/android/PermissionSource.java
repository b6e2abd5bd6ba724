/*
 * Supplies the permission name that PermissionDialogs requests when the user taps continue.
 */
package com.britera.android;

public interface PermissionSource {
	public String getPermission();
}
