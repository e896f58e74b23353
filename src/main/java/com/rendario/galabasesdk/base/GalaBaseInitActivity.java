package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. A repeated launcher start into a task that already runs the game (this activity is
 * not the task's root) only calls doWhenActivityDuplicate and finishes; any other launch, such as
 * an opened push, sets up and starts the game, which gets the extras.
 */
public abstract class GalaBaseInitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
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
