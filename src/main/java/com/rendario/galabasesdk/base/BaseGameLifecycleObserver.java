package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.os.Bundle;

import com.rendario.galabasesdk.base.splash.SplashScreenConfig;
import com.rendario.galabasesdk.base.splash.SplashScreenNode;
import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.SimpleChain;
import com.rendario.galabasesdk.chain.impl.RunnableNode;
import com.rendario.galabasesdk.lifecycle.AbstractActivityLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;

/**
 * The game's side of the host activity: on create it sets the SDK up, then runs the start chain,
 * whose last node shows the game view.
 */
public abstract class BaseGameLifecycleObserver extends AbstractActivityLifecycleObserver implements GameActivityLifecycleObserver {
    private GameViewController gameViewController;

    @Override
    public void setGameViewController(GameViewController gameViewController) {
        this.gameViewController = gameViewController;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        initSdk(activity);
        Chain chain = initChain(activity);
        chain.addNode(new RunnableNode(new Runnable() {
            @Override
            public void run() {
                GameViewController controller = gameViewController;
                if (controller != null) {
                    controller.showGameView();
                }
            }
        }));
        chain.getController().next();
    }

    protected abstract void initSdk(Activity activity);

    /**
     * The nodes run before the game view shows: by default the configured splashes.
     */
    protected Chain initChain(Activity activity) {
        Chain chain = new SimpleChain();
        chain.addNode(new SplashScreenNode(activity, getSplashScreenConfig()));
        return chain;
    }

    protected SplashScreenConfig getSplashScreenConfig() {
        return new SplashScreenConfig();
    }
}
