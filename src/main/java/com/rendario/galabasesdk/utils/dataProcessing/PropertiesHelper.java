/*
 * Loads the game's and the SDK's properties files from the app's assets and wraps each one in a
 * PropertiesReader.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.Context;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The two config files in the app's assets: the game's and the SDK's.
 */
public class PropertiesHelper {
    public static final String GAME_CONFIG = "game_config.properties";
    public static final String SDK_CONFIG = "gala_sdk_config.properties";

    public static PropertiesReader getGameConfig(Context context) {
        return new PropertiesReader(load(context, GAME_CONFIG));
    }

    public static PropertiesReader getSdkConfig(Context context) {
        return new PropertiesReader(load(context, SDK_CONFIG));
    }

    /**
     * The asset is read again on every call, with no caching. If the file is missing or cannot be
     * read, the error is logged and an empty Properties is returned, so every key then reads as
     * missing.
     */
    private static Properties load(Context context, String fileName) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            // Reads through a UTF-8 reader instead of Properties.load(InputStream), which assumes
            // ISO-8859-1. This way non-Latin values load intact.
            properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (Exception e) {
            GalaLogManager.e("PropertiesHelper", "读取配置失败：" + fileName, e);
        } finally {
            IoUtil.closeQuietly(inputStream);
        }
        return properties;
    }
}
