/*
 * Loads "game_config.properties" from the app assets into public static fields that other SDK code
 * reads. initConfig must run with an Activity before any field is read, because until then every
 * field is null. initConfig reads the whole asset as UTF-8 text, and parseConfig turns it into
 * key/value pairs. parseConfig fills these fields and pushes the Google and Twitter credentials
 * into SDKData.
 */
package com.rendario.sdkbase.config;

import android.app.Activity;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.sdkbase.SDKData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppConfig {
	public static String accountServer;
	public static String logSystemServer;
	public static String language;
	public static String[] gemList;
	public static String[] moneyList;
	public static String dataeyeId;
    public static String adjustId;
	public static String adjustPayId;
    public static String talkingDataId;
	
	
	public static String channelInfo;
	public static String appData;
	
	public static String channel;
	public static String channelId;
	
	
	public static String[] productIds;
	
	public static void initConfig(Activity activity) {
		try {
			InputStream inputStream = activity.getAssets().open("game_config.properties");
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			appData = new String(buffer, "utf-8");
			GalaLogManager.LogI("AppConfig initConfig======>" + appData);
			parseConfig();
		}catch (IOException e) {
			GalaLogManager.LogI("所在acticity=" + activity.getLocalClassName());
			e.printStackTrace();
		}
	}
	private static void parseConfig() {
		// Everything from the first "###" onward is ignored, even if it contains valid lines.
		int index = appData.indexOf("###");
		if (index != -1) {
			appData = appData.substring(0, index);
		}
		appData = appData.replace("\r", "");
		String[] items = appData.split("\n");
		Map<String, String> map = new HashMap <String, String> ();
		String string;
		String[] kv;
		for (int i = 0; i < items.length; ++i) {
			string = items[i].trim();
			// Lines are trimmed first, so an indented "#" line also counts as a comment.
			if (string.startsWith("#") || string.length() == 0) {
				continue;
			}
			// Only the text between the first and second "=" is kept, so "a=b=c" stores "b". A
			// line such as "key=" splits to one element and is skipped. A key that appears again
			// replaces the earlier value.
			kv = string.split("=");
			if (kv.length < 2) {
				GalaLogManager.LogW("AppConfig ERROR-> " + string + " " + string.startsWith("#") + " " + string.startsWith("-"));
				continue;
			}
			map.put(kv[0], kv[1]);
		}
		channelInfo = map.get("channelInfo");
			
		channel = map.get("channel");
		channelId = map.get("channelId");
		
		accountServer = map.get("accountServer");
		logSystemServer = map.get("logSystemServer");
		language = map.get("language");
		// The gem and money lists stay null when their key is absent. Otherwise they are
		// comma-split with no trimming, so "1, 2" yields " 2".
		if (map.containsKey("gem")) {
			gemList = map.get("gem").split(",");
		}
		if (map.containsKey("money")) {
			moneyList = map.get("money").split(",");
		}
		
		if (map.containsKey("dataeyeId")) {
			dataeyeId = map.get("dataeyeId");
        } else {
            // The literal placeholder is stored when the key is missing, so this field is never
            // null after a successful parse.
            dataeyeId = "YOUR_DATAEYE_APP_ID";
        }
        if (map.containsKey("adjustId")) {
			adjustId = map.get("adjustId");
			// adjustPayId is read only when adjustId exists, and it is null if adjustPayId itself
			// is missing.
			adjustPayId = map.get("adjustPayId");
		}
        if (map.containsKey("talkingDataId")) {
			talkingDataId = map.get("talkingDataId");
        } else {
            talkingDataId = "YOUR_TALKINGDATA_APP_ID";
        }

		if (map.containsKey("googleClientId")) {
			SDKData.GOOGLE_CLIENT_ID = map.get("googleClientId");
		}
		if (map.containsKey("twitterConsumer")) {
			SDKData.twitterConsumer = map.get("twitterConsumer");
		}
		if (map.containsKey("twitterConsumerSecret")) {
			SDKData.twitterConsumerSecret = map.get("twitterConsumerSecret");
		}
	}
}
