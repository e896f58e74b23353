package com.rendario.galabasesdk.lifecycle;

/**
 * library的资源类，方便引用资源
 */

public final class R {
    private R(){

    }
}
