/*
 * Launch activity on GalaBaseInitActivity that starts a country code lookup and, when the base
 * calls initGame, opens GameEntry. The empty hooks add no work at those stages.
 */
package com.rendario.totalfootball.global;

import android.os.Bundle;

import com.rendario.galabasesdk.base.GalaBaseInitActivity;
import com.rendario.galabasesdk.google.GalaGoogleManager;

public class InitActivity extends GalaBaseInitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup starts after the base onCreate.
        GalaGoogleManager.getCountryCodeAsync(this);
    }

    @Override
    public void initSplashData() {
    }

    @Override
    public void doWhenActivityDuplicate() {
    }

    @Override
    public void doWhenActivityNormal() {
    }

    @Override
    public void initGame() {
        // The fade animations apply only because overridePendingTransition runs right after the
        // activity start.
        baseStartActivity(GameEntry.class);
        //进入游戏的动画
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
