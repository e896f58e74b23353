/*
 * Lets the game pick media files, first making sure storage read access is in place where it is
 * still needed. When both the app's target SDK and the device are at Android 13 or later, the
 * chooser opens at once. Otherwise READ_EXTERNAL_STORAGE is checked and, if missing, requested,
 * and the chooser opens only after a grant. call returns an empty string at once on every path, so
 * a denial reaches listeners only through the failure event and never through the return value.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.permission.GalaPermissionListener;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.permissionx.guolindev.PermissionX;

public class GetMediaFilesFunction implements GalaSdkIFunction {


    @Override
    public Object call(String functionInfo, Activity activity) {
        //适配安卓13逻辑
        if (ApplicationInfoUtil.getTargetSdkVersion(activity) >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            chooseFile(activity,functionInfo);
        }else {
            if(!PermissionX.isGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)){
                GalaPermissionManager.getInstance().requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, new GalaPermissionListener() {
                    @Override
                    public void onResult(int result) {
                        // Only GRANTED opens the chooser. Any other value sends the failure
                        // event to all listeners.
                        if(result == GalaPermissionListener.GRANTED){
                            chooseFile(activity,functionInfo);
                        }else {
                            GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_get_media_files_fail");
                        }
                    }
                });
            }else {
                GalaLogManager.LogE("GetMediaFilesFunction:permission success");
                chooseFile(activity,functionInfo);
            }
        }
        return "";
    }

    private void chooseFile(Activity mActivity,String functionInfo) {
        MediaFileChooser.chooseFile(mActivity,functionInfo);
    }
}
