package com.rendario.galabasesdk.utils.ui;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /**
     * Takes the view out of its parent; nothing for null or a view without one.
     */
    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
