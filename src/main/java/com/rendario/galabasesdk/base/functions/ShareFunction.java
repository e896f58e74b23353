package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

import java.io.File;

/**
 * gala_base_sdk_share: the system share sheet (ACTION_SEND) with the title, the content and link
 * as text, and the local image file given as imageUrl through the app's FileProvider. shareWayType
 * and shareType are not read: the user picks the way in the sheet.
 */
public class ShareFunction implements GalaSdkIFunction {
    /**
     * Authority of the FileProvider in the manifest: the package name plus this.
     */
    public static final String FILE_PROVIDER_SUFFIX = ".gala.fileprovider";

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject json = new JSONObject(data);
            String title = json.optString("title");
            String text = json.optString("content");
            String link = json.optString("link");
            if (!TextUtils.isEmpty(link)) {
                text = TextUtils.isEmpty(text) ? link : text + "\n" + link;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            String imagePath = json.optString("imageUrl");
            if (!TextUtils.isEmpty(imagePath) && new File(imagePath).isFile()) {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_SUFFIX, new File(imagePath));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }
}
