package com.unity3d.player;

import android.content.Context;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player view, which this build does not have: a plain coloured
 * view where the game would draw. It keeps and prints the messages the SDK sends to the game and
 * the input events handed to it.
 */
public class UnityPlayer extends FrameLayout {
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<InputEvent> injectedEvents = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF1B5E20);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        messages.add(line);
        System.out.println("[game] " + line);
    }

    /**
     * Every message the game received, as "object.method message", oldest first.
     */
    public static List<String> getMessages() {
        return messages;
    }

    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        System.out.println("[game] input " + event);
        return true;
    }

    public List<InputEvent> getInjectedEvents() {
        return injectedEvents;
    }
}
