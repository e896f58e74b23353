/*
 * Singleton that is itself a LifecycleObserver and forwards each callback to every registered
 * observer in registration order. dispatchKeyEvent is the exception: it runs newest first and
 * stops at the first observer that consumes the event. Adding or removing an observer happens on
 * the main thread; calls from other threads are posted to the main looper. onDestroy notifies the
 * observers and then empties the list, so observers must register again for the next activity.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 生命周期管理者
 */

public class LifecycleManager implements LifecycleObserver{

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final LifecycleManager instance = new LifecycleManager();
    /**
     * List order is registration order, and it sets the dispatch order of every callback. The list
     * is changed only on the main thread, through the add and remove methods.
     */
    private final List<LifecycleObserver> mObservers = new ArrayList<>();
    /**
     * Bound to the main looper, so posted add and remove tasks run on the same thread that reads
     * the list.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LifecycleManager(){
    }

    public static LifecycleManager getInstance() {
        return instance;
    }

    /**
     * When called off the main thread, the add is deferred until the posted task runs. The
     * observer misses any callbacks dispatched before then. ArrayList does not remove duplicates,
     * so adding the same observer twice means it is called twice per event.
     */
    public void addLifecycleObserver(final LifecycleObserver observer){
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            mObservers.add(observer);
        }else{
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObservers.add(observer);
                }
            });
        }
    }

    /**
     * ArrayList.remove takes out only the first matching entry, so an observer added twice needs
     * two removals.
     */
    public void removeLifecycleObserver(final LifecycleObserver observer){
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            mObservers.remove(observer);
        }else{
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObservers.remove(observer);
                }
            });
        }
    }

    @Override
    public void attachBaseContext(Context context) {
        // Each loop uses the list's iterator, so an observer must not add or remove observers on
        // the main thread from inside a callback. The iterator would throw
        // ConcurrentModificationException.
        for(LifecycleObserver observer : mObservers){
            observer.attachBaseContext(context);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for(LifecycleObserver observer : mObservers){
            observer.onCreate(activity,savedInstanceState);
        }
    }

    @Override
    public void onStart(Activity activity) {
        for(LifecycleObserver observer : mObservers){
            observer.onStart(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        for(LifecycleObserver observer : mObservers){
            observer.onRestart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        for(LifecycleObserver observer : mObservers){
            observer.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        for(LifecycleObserver observer : mObservers){
            observer.onPause(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        for(LifecycleObserver observer : mObservers){
            observer.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        for(LifecycleObserver observer : mObservers){
            observer.onDestroy(activity);
        }
        // Runs after every observer has seen onDestroy. Observers added for one activity are
        // therefore not kept for the next.
        mObservers.clear();
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        for(LifecycleObserver observer : mObservers){
            observer.onNewIntent(activity,intent);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for(LifecycleObserver observer : mObservers){
            observer.onActivityResult(activity,requestCode,resultCode,data);
        }
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        for(LifecycleObserver observer : mObservers){
            observer.onWindowFocusChanged(activity,hasFocus);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for(LifecycleObserver observer : mObservers){
            observer.onConfigurationChanged(activity,newConfig);
        }
    }

    @Override
    public void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode) {
        for(LifecycleObserver observer : mObservers){
            observer.onMultiWindowModeChanged(activity,isInMultiWindowMode);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for(LifecycleObserver observer : mObservers){
            observer.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        // Walks from newest to oldest. For observers A, B, C, if C returns true, then A and B
        // never see the event and the method returns true.
        for(int i =mObservers.size()-1;i>=0;i--){
            if(mObservers.get(i).dispatchKeyEvent(activity , event))
                return true;
        }
        return false;
    }
}
