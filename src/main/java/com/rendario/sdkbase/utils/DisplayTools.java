package com.rendario.sdkbase.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayTools {
    /**
     * Width of the whole display in pixels, system bars included.
     */
    public static int getRealWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        return point.x;
    }
}
