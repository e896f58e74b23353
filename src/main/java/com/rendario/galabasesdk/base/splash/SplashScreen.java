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

    public void setValues(float alpha1, float alpha2, float alpha3, float alpha4, float alpha5, float alpha6, float alpha7) {
        values = new float[]{alpha1, alpha2, alpha3, alpha4, alpha5, alpha6, alpha7};
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public float[] getValues() {
        return values.clone();
    }
}
