package com.rendario.galabasesdk.base.interfaces;

/**
 * Answers the game's calls to names the SDK has no function for.
 */
public interface CustomFunctionListener {
    String onEvent(String key, String data);
}
