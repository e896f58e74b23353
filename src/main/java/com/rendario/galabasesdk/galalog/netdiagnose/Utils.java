package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * SKELETON (issue 5).
 */
public class Utils {
    public static String fastPing(String host, int count) {
        return "";
    }
}
