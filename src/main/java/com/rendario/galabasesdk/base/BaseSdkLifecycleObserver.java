/*
 * Routes two host activity callbacks into SDK code: every permission result goes on to the shared
 * GalaPermissionManager, and the result of the media file picker becomes a cached file and an
 * event to the game. Activity results with any other request code are ignored here.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.lifecycle.AbstractActivityLifecycleObserver;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;

import java.io.File;

/**
 * The SDK's duties in the host activity's lifecycle: permission results go to
 * GalaPermissionManager, and the file picked for gala_base_get_media_files goes to the game.
 */
public class BaseSdkLifecycleObserver extends AbstractActivityLifecycleObserver {
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        // Runs after the base observer's handling and forwards each result whatever its request
        // code.
        GalaPermissionManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (requestCode != MediaFileChooser.CHOOSE_MEDIA_FILE_REQUEST_CODE) {
            return;
        }
        // A missing intent and a non-OK result code both give a null uri, so both take the failure
        // path below.
        Uri uri = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        File file = uri == null ? null : MediaFileChooser.copyToCache(activity, uri);
        // A null file here means either no uri or nothing from copyToCache. Both cases mark the
        // choose type failed and send the fail event with no data, while a file sends its absolute
        // path.
        if (file == null) {
            MediaFileChooser.markCurrentChooseTypeFailed(activity);
            GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_fail");
        } else {
            MediaFileChooser.markCurrentChooseTypeSuccess(activity);
            GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_success", file.getAbsolutePath());
        }
    }
}
