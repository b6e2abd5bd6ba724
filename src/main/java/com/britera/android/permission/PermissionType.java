/*
 * Numbers the two such permissions, storage writing and audio recording, as the distinct int
 * constants 1 and 2.
 */
package com.britera.android.permission;

/**
 * The permissions that show the app's own explanation dialog before Android asks for them.
 */
public final class PermissionType {
    public static final int WRITE_EXTERNAL_STORAGE = 1;
    public static final int RECORD_AUDIO = 2;
}
