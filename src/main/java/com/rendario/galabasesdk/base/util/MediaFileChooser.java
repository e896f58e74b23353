package com.rendario.galabasesdk.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system's file chooser. Devices differ in which chooser intent works, so the one in use
 * (the "choose type": GET_CONTENT, OPEN_DOCUMENT, PICK) is stored and moved on to the next after a
 * failure, until one has brought a file: that one is kept from then on.
 */
public class MediaFileChooser {
    /**
     * Request code of the chooser opened for gala_base_get_media_files.
     */
    public static final int CHOOSE_MEDIA_FILE_REQUEST_CODE = 10001;

    private static final String KEY_CHOOSE_TYPE = "GalaMediaFileChooseType";
    private static final String KEY_CHOOSE_TYPE_WORKS = "GalaMediaFileChooseTypeWorks";
    private static final String[] CHOOSE_ACTIONS = {
            Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK};

    /**
     * gala_base_get_media_files: functionInfo may name the type as {"mimeType":…}; media is
     * images and videos by default.
     */
    public static void chooseFile(Activity activity, String functionInfo) {
        String mimeType = "";
        try {
            mimeType = new JSONObject(functionInfo).optString("mimeType");
        } catch (Exception e) {
            GalaLogManager.LogD("MediaFileChooser: no mimeType in " + functionInfo);
        }
        Intent intent = chooserIntent(activity, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        if (TextUtils.isEmpty(mimeType)) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        start(activity, intent, CHOOSE_MEDIA_FILE_REQUEST_CODE);
    }

    /**
     * Opens the chooser for one type (empty or null: any file); the result comes to the activity's
     * onActivityResult under requestCode.
     */
    public static void chooseFileWithMimeType(Activity activity, String mimeType, int requestCode) {
        start(activity, chooserIntent(activity, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType), requestCode);
    }

    /**
     * The current choose type gave no file: the next one is used from now on, unless the current
     * one has brought a file before (then it was only cancelled).
     */
    public static void markCurrentChooseTypeFailed(Activity activity) {
        if (!SharedPreferenceManager.getBoolean(KEY_CHOOSE_TYPE_WORKS, false, activity)) {
            int next = (getChooseType(activity) + 1) % CHOOSE_ACTIONS.length;
            SharedPreferenceManager.putString(KEY_CHOOSE_TYPE, String.valueOf(next), activity);
        }
    }

    /**
     * The current choose type gave a file: it stays in use.
     */
    public static void markCurrentChooseTypeSuccess(Activity activity) {
        SharedPreferenceManager.putBoolean(KEY_CHOOSE_TYPE_WORKS, true, activity);
    }

    /**
     * A web page's choice (GALAJS_SET_FILE_CHOOSE_TYPE): type 1 is the first choose type. It is
     * used from the next chooser on, and moves on after a failure until it has brought a file.
     */
    public static void setChooseType(Context context, int type) {
        SharedPreferenceManager.putString(KEY_CHOOSE_TYPE, String.valueOf(Math.floorMod(type - 1, CHOOSE_ACTIONS.length)), context);
        SharedPreferenceManager.putBoolean(KEY_CHOOSE_TYPE_WORKS, false, context);
    }

    /**
     * Copies the picked file's content into the app's cache, under its display name, so that the
     * game can open it by path; null when it can't be read.
     */
    public static File copyToCache(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            GalaLogManager.LogD("MediaFileChooser: no display name for " + uri);
        }
        File dir = new File(context.getCacheDir(), "gala_media");
        File file = new File(dir, new File(TextUtils.isEmpty(name) ? "media" : name).getName());
        dir.mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (Exception e) {
            GalaLogManager.e(e);
            file.delete();
            return null;
        }
    }

    private static Intent chooserIntent(Context context, String mimeType) {
        String action = CHOOSE_ACTIONS[getChooseType(context)];
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        if (!Intent.ACTION_PICK.equals(action)) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        return intent;
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        GalaLogManager.LogD("MediaFileChooser: " + intent.getAction() + " " + intent.getType());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            GalaLogManager.e(e);
            markCurrentChooseTypeFailed(activity);
        }
    }

    private static int getChooseType(Context context) {
        return Integer.parseInt(SharedPreferenceManager.getString(KEY_CHOOSE_TYPE, "0", context)) % CHOOSE_ACTIONS.length;
    }
}
