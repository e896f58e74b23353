/*
 * Acts as a chain node that shows each SplashScreen of the config in turn. For each one it
 * inflates the layout, lays it over the activity's content and animates its alpha through the
 * splash's values for DURATION_MILLIS. When an animation ends with no listener set, the splash is
 * removed and the next one shown, otherwise the listener's return decides. After the last splash,
 * or at once for an empty config, controller.next() passes control to the following node.
 */
package com.rendario.galabasesdk.base.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rendario.galabasesdk.chain.Chain;

import java.util.List;

/**
 * Shows the config's splashes one after the other over the activity's content. After each one the
 * listener decides: true removes it and goes on, false leaves the splash and the chain to the
 * listener.
 */
public class SplashScreenNode implements Chain.Node {
    public interface OnSplashEndListener {
        /**
         * index is zero-based and totalCount is the config's size. Returning false leaves the
         * splash's removal and the chain's progress to the listener.
         */
        boolean onSplashEnd(Chain.Controller controller, SplashViewController splashViewController, int index, int totalCount);
    }

    /**
     * The view of the splash being shown.
     */
    public static class SplashViewController {
        private final View splashView;

        SplashViewController(View splashView) {
            this.splashView = splashView;
        }

        public View getSplashView() {
            return splashView;
        }

        /**
         * Does nothing when the view has no ViewGroup parent, so a second call is harmless.
         */
        public void removeSplashView() {
            if (splashView.getParent() instanceof ViewGroup) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
            }
        }
    }

    private final Activity activity;
    private final SplashScreenConfig config;
    /**
     * Read when each animation ends rather than when it starts, so a listener set during a splash
     * already decides that splash.
     */
    private OnSplashEndListener onSplashEndListener;

    public SplashScreenNode(Activity activity, SplashScreenConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public void setOnSplashEndListener(OnSplashEndListener onSplashEndListener) {
        this.onSplashEndListener = onSplashEndListener;
    }

    @Override
    public void run(Chain.Controller controller) {
        show(controller, 0);
    }

    private void show(final Chain.Controller controller, final int index) {
        final List<SplashScreen> splashList = config.getSplashList();
        // This is where the sequence ends. For example, with two splashes show(0) and show(1)
        // display them, and show(2) calls next.
        if (index >= splashList.size()) {
            controller.next();
            return;
        }
        SplashScreen splashScreen = splashList.get(index);
        // Inflated without a parent. The full-size params come from addContentView below.
        View view = LayoutInflater.from(activity).inflate(splashScreen.getLayoutResId(), null);
        // addContentView stacks the splash above the content already present, including the still
        // hidden game view.
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final SplashViewController splashViewController = new SplashViewController(view);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", splashScreen.getValues())
                .setDuration(SplashScreen.DURATION_MILLIS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                OnSplashEndListener listener = onSplashEndListener;
                // On false, show is not called again, so the splash stays and the chain does not
                // advance unless the listener acts on the controller.
                if (listener == null || listener.onSplashEnd(controller, splashViewController, index, splashList.size())) {
                    splashViewController.removeSplashView();
                    show(controller, index + 1);
                }
            }
        });
        // The chain continues only from onAnimationEnd, so the next node waits for this animation
        // to finish.
        animator.start();
    }
}
