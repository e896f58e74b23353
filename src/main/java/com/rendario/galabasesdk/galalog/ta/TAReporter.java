/*
 * Builds one tracking event with chained setters, then sends it through the shared TAManager when
 * commit is called.
 */
package com.rendario.galabasesdk.galalog.ta;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one TA event from its type, name and extra properties and hands it to TAManager.
 */
public class TAReporter {
    private final JSONObject event = new JSONObject();

    public TAReporter dotType(String dotType) {
        return put("dotType", dotType);
    }

    public TAReporter eventName(String eventName) {
        return put("eventName", eventName);
    }

    public TAReporter ext(String ext) {
        return put("ext", ext);
    }

    /**
     * Does not clear the event. Calling commit again sends the same fields, because TAManager
     * copies the event each time.
     */
    public void commit() {
        TAManager.getInstance().log(event);
    }

    private TAReporter put(String key, String value) {
        try {
            event.put(key, value);
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        return this;
    }
}
