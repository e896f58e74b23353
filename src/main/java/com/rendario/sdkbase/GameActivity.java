/*
 * Game activity that gives the base activity a CommonGameLifecycleObserver, creating a new one on
 * each call.
 */
package com.rendario.sdkbase;

import com.rendario.galabasesdk.base.BaseUnityGameActivity;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;

public class GameActivity extends BaseUnityGameActivity {

    @Override
    protected GameActivityLifecycleObserver getGameActivityLifecycleObserver() {
        return new CommonGameLifecycleObserver();
    }
}
