package com.rendario.galabasesdk.galalog.ta;

/**
 * SKELETON (issue 4).
 */
public class TAReporter {
    public TAReporter dotType(String dotType) {
        return this;
    }

    public TAReporter eventName(String eventName) {
        return this;
    }

    public TAReporter ext(String ext) {
        return this;
    }

    public void commit() {
    }
}
