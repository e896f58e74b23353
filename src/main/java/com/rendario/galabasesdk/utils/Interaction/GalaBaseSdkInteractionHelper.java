/*
 * Wraps each event name and its data in a JSON message and delivers it to the game's GalaSDK
 * object through Unity.
 */
package com.rendario.galabasesdk.utils.Interaction;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SDK events to the game: UnitySendMessage("GalaSDK", "OnSdkEvent", {"event":…,"data":…}).
 */
public class GalaBaseSdkInteractionHelper {
    private static final String GAME_OBJECT = "GalaSDK";
    private static final String GAME_METHOD = "OnSdkEvent";

    /**
     * Events without a payload still carry a "data" key, set to "".
     */
    public static void dispatchEventToGame(String event) {
        dispatchEventToGame(event, "");
    }

    public static void dispatchEventToGame(String event, String data) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", event);
            // Null data is sent as "", so the game always gets a string in "data".
            message.put("data", data == null ? "" : data);
        } catch (JSONException e) {
            GalaLogManager.e(e);
            // If the message cannot be built, nothing is sent to the game.
            return;
        }
        // Unity receives one string. For example,
        // {"event":"gala_base_get_country_code","data":"US"}.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, message.toString());
    }

    /**
     * The game is the only listener of SDK events in this build.
     */
    public static void dispatchEventToAll(String event) {
        dispatchEventToGame(event);
    }

    public static void dispatchEventToAll(String event, String data) {
        dispatchEventToGame(event, data);
    }
}
