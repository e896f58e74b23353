package com.rendario.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.totalfootball.global.GameEntry;
import com.rendario.totalfootball.global.InitActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as Android does (InitActivity, then the GameEntry it starts)
 * and talks to it as the game does.
 */
public final class GameApp {
    public final ActivityController<GameEntry> controller;

    private GameApp(ActivityController<GameEntry> controller) {
        this.controller = controller;
    }

    public static GameApp start() {
        UnityPlayer.getMessages().clear();
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class).setup();
        Intent intent = shadowOf(init.get()).getNextStartedActivity();
        return new GameApp(Robolectric.buildActivity(GameEntry.class, intent).setup());
    }

    public GameEntry activity() {
        return controller.get();
    }

    /**
     * The game's call to the SDK.
     */
    public static String call(String name, String data) {
        return GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(name, data);
    }

    /**
     * Lets the main looper run through the given time.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The data of each event of that name the game received, oldest first.
     */
    public static List<String> events(String event) {
        List<String> result = new ArrayList<>();
        for (String message : UnityPlayer.getMessages()) {
            try {
                JSONObject json = new JSONObject(message.substring(message.indexOf(' ') + 1));
                if (event.equals(json.optString("event"))) {
                    result.add(json.optString("data"));
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Waits (real time, the main looper running) until the game received that event.
     */
    public static List<String> awaitEvent(String event, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (events(event).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events(event);
    }

    /**
     * Pauses, stops and destroys GameEntry, so the SDK's singletons let go of it.
     */
    public void finish() {
        controller.pause().stop().destroy();
    }
}
