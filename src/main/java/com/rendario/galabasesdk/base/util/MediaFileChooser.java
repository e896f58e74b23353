package com.rendario.galabasesdk.base.util;

import android.app.Activity;

/**
 * SKELETON (issue 6).
 */
public class MediaFileChooser {
    public static void chooseFile(Activity activity, String functionInfo) {
    }

    public static void chooseFileWithMimeType(Activity activity, String mimeType, int requestCode) {
    }

    public static void markCurrentChooseTypeFailed(Activity activity) {
    }

    public static void markCurrentChooseTypeSuccess(Activity activity) {
    }
}
