package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. A launch into a task that already runs the game (this activity is not the task's
 * root) only calls doWhenActivityDuplicate and finishes; a normal launch sets up and starts the
 * game.
 */
public abstract class GalaBaseInitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            doWhenActivityDuplicate();
            finish();
            return;
        }
        doWhenActivityNormal();
        initSplashData();
        initGame();
    }

    public abstract void initSplashData();

    public abstract void doWhenActivityDuplicate();

    public abstract void doWhenActivityNormal();

    public abstract void initGame();

    /**
     * Starts the game's activity in place of this one, handing on the launch extras (an opened
     * push's payload comes in them).
     */
    protected void baseStartActivity(Class<? extends Activity> activityClass) {
        startActivity(new Intent(this, activityClass).putExtras(getIntent()));
        finish();
    }
}
