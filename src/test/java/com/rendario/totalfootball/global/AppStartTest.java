package com.rendario.totalfootball.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsGameEntry() {
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GameEntry.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        Robolectric.buildActivity(GameEntry.class, next).setup();
    }
}
