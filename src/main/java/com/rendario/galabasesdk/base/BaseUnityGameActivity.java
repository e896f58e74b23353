/*
 * Hosts the UnityPlayer view and passes each lifecycle, result and input callback on to the
 * LifecycleManager singleton, which holds the observers. onCreate builds the player hidden, gives
 * it to ScreenAdapterManager for layout, and registers the SDK observer and then the game
 * observer. After that it sends onCreate through the manager, and the game observer later makes
 * the player visible through the controller it was handed. Resume, pause, configuration and
 * multi-window changes also reach ScreenAdapterManager before the manager.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.LifecycleManager;
import com.rendario.galabasesdk.lifecycle.LifecycleObserver;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the game's view. Every lifecycle callback goes to the observers registered with
 * LifecycleManager: the SDK's and the game's. The game view stays hidden until the game observer
 * asks for it.
 */
public abstract class BaseUnityGameActivity extends Activity {
    /**
     * Created in onCreate and null before it. The game view controller below reads it when showing
     * the game.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android calls this before onCreate, so the manager gets the base context before any
        // observer is registered.
        LifecycleManager.getInstance().attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first in onCreate so that SDK code reached from the observers finds this activity.
        // GalaBaseSdkManager.callFunction casts it to Activity for every registered function.
        GalaContext.mainActivityContext = this;

        mUnityPlayer = new UnityPlayer(this);
        // Kept invisible so that whatever the start chain adds, such as splashes, shows first.
        // Only showGameView makes it visible.
        mUnityPlayer.setVisibility(View.INVISIBLE);
        ScreenAdapterManager screenAdapterManager = ScreenAdapterManager.getInstance();
        screenAdapterManager.setUnityPlayerObject(mUnityPlayer);
        // The player becomes the first child of the content view, laid out with the params
        // ScreenAdapterManager computes.
        setContentView(mUnityPlayer, screenAdapterManager.getAdaptationLayoutParams());

        LifecycleObserver sdkLifecycleObserver = getSdkLifecycleObserver();
        GameActivityLifecycleObserver gameActivityLifecycleObserver = getGameActivityLifecycleObserver();
        // The controller must be set before the manager dispatches onCreate below, since the game
        // observer's onCreate may run its start chain and call showGameView at once.
        gameActivityLifecycleObserver.setGameViewController(new GameActivityLifecycleObserver.GameViewController() {
            @Override
            public void showGameView() {
                // runOnUiThread lets showGameView be called from any thread, and on the UI thread
                // it runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUnityPlayer.setVisibility(View.VISIBLE);
                        mUnityPlayer.requestFocus();
                    }
                });
            }
        });
        // Both observers are added before onCreate is dispatched, so both receive that first
        // callback.
        LifecycleManager.getInstance().addLifecycleObserver(sdkLifecycleObserver);
        LifecycleManager.getInstance().addLifecycleObserver(gameActivityLifecycleObserver);
        LifecycleManager.getInstance().onCreate(this, savedInstanceState);
    }

    /**
     * The SDK's observer; subclasses give their own.
     */
    protected LifecycleObserver getSdkLifecycleObserver() {
        return new BaseSdkLifecycleObserver();
    }

    protected abstract GameActivityLifecycleObserver getGameActivityLifecycleObserver();

    @Override
    protected void onRestart() {
        super.onRestart();
        LifecycleManager.getInstance().onRestart(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleManager.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenAdapterManager.getInstance().onResume();
        LifecycleManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenAdapterManager.getInstance().onPause();
        LifecycleManager.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleManager.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Unlike the other callbacks, observers hear of destruction before super.onDestroy, while
        // the activity is still intact.
        LifecycleManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including any an observer makes, return the new
        // intent instead of the launching one.
        setIntent(intent);
        LifecycleManager.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LifecycleManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LifecycleManager.getInstance().onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenAdapterManager.getInstance().onConfigurationChanged(newConfig);
        LifecycleManager.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        ScreenAdapterManager.getInstance().onMultiWindowModeChanged(isInMultiWindowMode);
        LifecycleManager.getInstance().onMultiWindowModeChanged(this, isInMultiWindowMode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LifecycleManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When an observer reports the key as handled, the activity's default key handling is
        // skipped.
        if (LifecycleManager.getInstance().dispatchKeyEvent(this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Touches no view took go to the game view, unless they fall outside it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is never called, so the result is always ScreenAdapterManager's.
        return ScreenAdapterManager.getInstance().onTouchEvent(event);
    }
}
