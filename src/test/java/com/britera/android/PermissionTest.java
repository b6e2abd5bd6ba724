/*
 * Makes bridge calls that need a permission and follows the PermissionHandlerActivity each one
 * starts. The test answers Android's request by hand through onRequestPermissionsResult, or
 * presses a button on the rationale dialog. The waiting action runs only after a grant, and queued
 * download counts and the handler's finishing state show what happened. Each test gets a fresh
 * activity and bridge, because JUnit creates a new instance per test.
 */
package com.britera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.britera.android.javascript.WebBridge;
import com.britera.android.utils.PermissionHandlerActivity;
import com.mes_cameras.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: permissions asked through PermissionHandlerActivity, for the bridge's downloads and push-to-talk. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final BriteraWebViewActivity activity = Robolectric.buildActivity(BriteraWebViewActivity.class).setup().get();
    private final WebBridge britera = (WebBridge) shadowOf(activity.getWebView()).getJavascriptInterface("britera");

    /**
     * Takes the activity's next started intent, checks that it targets PermissionHandlerActivity,
     * and builds that activity with the same intent, so the handler sees what the bridge asked
     * for.
     */
    private PermissionHandlerActivity asking() {
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionHandlerActivity.class.getName(), ask.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionHandlerActivity.class, ask).setup().get();
    }

    /**
     * Counts the requests the shadow DownloadManager has recorded; a download is queued only once
     * storage permission is held.
     */
    private int queuedDownloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount();
    }

    @Test
    public void grantedAndDeniedAnswersReachTheWaitingCallback() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        britera.getUtils().downloadAndSaveMedia("http://localhost:8080/media/1", "photo.jpg");
        PermissionHandlerActivity handler = asking();
        // With no rationale due, the handler asks Android straight away; its request code is
        // echoed back in the answer below.
        ShadowActivity.PermissionsRequest request = shadowOf(handler).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        // A denial queues nothing, and the handler finishes.
        handler.onRequestPermissionsResult(request.requestCode, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, queuedDownloads());
        assertTrue(handler.isFinishing());

        britera.getUtils().downloadAndSaveMedia("http://localhost:8080/media/1", "photo.jpg");
        handler = asking();
        // A grant runs the waiting download, so one request is queued, and the handler finishes
        // here too.
        handler.onRequestPermissionsResult(shadowOf(handler).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, queuedDownloads());
        assertTrue(handler.isFinishing());

        // With the permission already held, the download queues at once without a handler answer,
        // bringing the count to two.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        britera.getUtils().downloadAndSaveMedia("http://localhost:8080/media/2", "photo2.jpg");
        assertEquals(2, queuedDownloads());
    }

    @Test
    public void theAppExplainsFirstWhereAndroidSaysTo() {
        // When Android says a rationale is due, the handler shows the app's dialog first, and
        // nothing is requested until its positive button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        britera.getTalki().startTalki("channel", "token", "127.0.0.1", (short) 1, false);
        PermissionHandlerActivity handler = asking();
        assertNull(shadowOf(handler).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_permission_record_audio), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper after the click lets any work the click posted run before the
        // request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(handler).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        britera.getUtils().downloadAndSaveMedia("http://localhost:8080/media/1", "photo.jpg");
        handler = asking();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_permission_write_external_storage), shadowOf(dialog).getMessage());
        // The negative button finishes the handler without asking Android at all.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.isFinishing());
        assertNull(shadowOf(handler).getLastRequestedPermission());
    }
}
