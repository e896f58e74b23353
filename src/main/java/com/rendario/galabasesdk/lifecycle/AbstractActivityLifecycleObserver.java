/*
 * Keeps a weak reference to the activity passed to onCreate, so subclasses can reach it through
 * getActivity without keeping it alive. onDestroy drops the reference. Subclasses that override
 * onCreate or onDestroy must call super, or getActivity stays null or keeps returning the old
 * activity.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * activity生命周期观察者基类
 */
public abstract class AbstractActivityLifecycleObserver extends AbstractLifecycleObserver {
    private WeakReference<Activity> activityWeakReference;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if(activityWeakReference!=null){
            activityWeakReference.clear();
            activityWeakReference = null;
        }
    }

    /**
     * Returns null before onCreate, after onDestroy, or once the activity has been garbage
     * collected, so callers must null-check.
     */
    protected Activity getActivity(){
        if(activityWeakReference==null) return null;
        return activityWeakReference.get();
    }
}
