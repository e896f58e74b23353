/*
 * Holds a shared custom-function key for the CG-shown-completed event.
 */
package com.rendario.sdkbase;

public class FunctionKeys {
    public static final String ON_SHOW_CG_COMPLETED = "show_cg_completed";
}
