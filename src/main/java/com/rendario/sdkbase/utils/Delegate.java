/*
 * Callback interface whose excute method takes no arguments and returns nothing.
 */
package com.rendario.sdkbase.utils;

public interface Delegate {
	void excute();
}
