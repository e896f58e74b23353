package com.rendario.galabasesdk.base.splash;

import java.util.ArrayList;
import java.util.List;

/**
 * The splashes shown at start, one per layout, in the order given.
 */
public class SplashScreenConfig {
    private final List<SplashScreen> splashList = new ArrayList<>();

    public SplashScreenConfig(int... layoutResIds) {
        for (int layoutResId : layoutResIds) {
            splashList.add(new SplashScreen(layoutResId));
        }
    }

    public List<SplashScreen> getSplashList() {
        return splashList;
    }
}
