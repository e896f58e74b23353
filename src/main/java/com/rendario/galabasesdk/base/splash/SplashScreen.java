package com.rendario.galabasesdk.base.splash;

/**
 * One splash: a layout shown for DURATION_MILLIS while its alpha runs through seven evenly spaced
 * values, the first being the alpha it fades in from, the last the one it fades out to.
 */
public class SplashScreen {
    public static final long DURATION_MILLIS = 2000;

    private final int layoutResId;
    private float[] values = {0f, 1f, 1f, 1f, 1f, 1f, 0f};

    public SplashScreen(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setValues(float v1, float v2, float v3, float v4, float v5, float v6, float v7) {
        values = new float[]{v1, v2, v3, v4, v5, v6, v7};
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public float[] getValues() {
        return values.clone();
    }
}
