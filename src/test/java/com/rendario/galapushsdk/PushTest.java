/*
 * Robolectric tests that drive the push SDK in three ways: through the game's call entry
 * (GameApp.call), by launching activities with push data, and by calling PushNotification's static
 * helpers directly. The results are read from shadows of NotificationManager and AlarmManager,
 * from the Unity messages GameApp collects, and from a LogServer on port 18080. setUp writes the
 * static PushFunction first-call flag back to true by reflection, so each test starts from a first
 * call. tearDown destroys whichever game activity the test left open. The reporting tests poll in
 * real time because the log server receives events outside the main looper.
 */
package com.rendario.galapushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.rendario.galabasesdk.base.functions.PushFunction;
import com.rendario.galabasesdk.utils.dataProcessing.StringUtil;
import com.rendario.galabasesdk.utils.notification.PushNotification;
import com.rendario.galapushsdk.push.core.GalaPushManager;
import com.rendario.galapushsdk.push.google.GPPushManager;
import com.rendario.testsupport.GameApp;
import com.rendario.totalfootball.global.GameEntry;
import com.rendario.totalfootball.global.InitActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import standin.LogServer;

/**
 * Remote push and local reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The JSON carried in the "ops_receipt_properties" extra; the tests expect each pushCallback
     * event's "ext" field to equal this exact string.
     */
    private static final String RECEIPT = "{\"planId\":\"p7\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test sets at most one of game and entry, and tearDown closes whichever one is non-null.
     */
    private GameApp game;
    private ActivityController<GameEntry> entry;

    @Before
    public void setUp() throws Exception {
        // The first-call flag is cached per process; the preferences behind it are new each test.
        Field first = PushFunction.class.getDeclaredField("isFirstCall");
        // The field is private and static, so access is opened first and setBoolean takes null as
        // the instance.
        first.setAccessible(true);
        // The channel test depends on this reset, because it expects no channel after the first
        // gala_base_init_push call.
        first.setBoolean(null, true);
    }

    @After
    public void tearDown() {
        if (game != null) {
            game.finish();
        }
        if (entry != null) {
            // Runs the same lifecycle steps as GameApp.finish, for a GameEntry that this class
            // built itself.
            entry.pause().stop().destroy();
        }
    }

    @Test
    public void initPushSendsTokenAndMakesTheChannelFromTheSecondCall() throws Exception {
        game = GameApp.start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The first call returns the empty string and leaves the channel, whose id is the package
        // name, uncreated.
        assertEquals("", GameApp.call("gala_base_init_push", ""));
        assertNull(notifications.getNotificationChannel(app.getPackageName()));
        GameApp.call("gala_base_init_push", "");
        // The second call creates the channel under the app's display name.
        assertEquals("Total Football", notifications.getNotificationChannel(app.getPackageName()).getName());

        // idle(0) runs the main-looper tasks already due without moving the clock, which delivers
        // the queued token callbacks.
        GameApp.idle(0);
        List<String> tokens = GameApp.events("gala_base_get_push_token_success");
        // One token event per init call, so two.
        assertEquals(2, tokens.size());
        // The token that was actually issued, read back from the preferences it was stored in, so
        // the event can be compared with it.
        String token = app.getSharedPreferences("firebase_messaging_standin", 0).getString("token", null);
        // The second event, sent after the channel exists, is the one checked field by field.
        JSONObject data = new JSONObject(tokens.get(1));
        assertEquals("google", data.getString("sdkType"));
        assertEquals(token, data.getString("token"));
        // md5 must match StringUtil.md5Decode32 on the same token with the same flag, and the next
        // line pins it at 32 characters.
        assertEquals(StringUtil.md5Decode32(token, false), data.getString("md5"));
        assertEquals(32, data.getString("md5").length());
        assertEquals(app.getPackageName(), data.getString("packageName"));
    }

    @Test
    public void openedPushIsReportedToTaAtStartAndAsNewIntent() throws Exception {
        LogServer server = LogServer.start(18080);
        try {
            // The system opens the launcher with the push's data; InitActivity hands it to GameEntry.
            Intent launch = new Intent().putExtra("ops_receipt_properties", RECEIPT);
            // setup runs create, start and resume, and InitActivity then starts GameEntry with the
            // push data.
            ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class, launch).setup();
            // GameEntry is built from the intent InitActivity started, as Android would deliver
            // it.
            entry = Robolectric.buildActivity(GameEntry.class, shadowOf(init.get()).getNextStartedActivity()).setup();
            // A second tap arrives while GameEntry is running, through onNewIntent.
            entry.newIntent(new Intent().putExtra("ops_receipt_properties", RECEIPT));
            // An intent without the receipt extra must produce no report, and the count of two
            // below checks this.
            entry.newIntent(new Intent().putExtra("other", "x"));

            // Waits at most 10 s of real time for the two reports.
            long end = System.currentTimeMillis() + 10_000;
            while (server.events().size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The extra 300 ms gives a third, unexpected report time to arrive, so the exact count
            // is meaningful.
            Thread.sleep(300);
            assertEquals(2, server.events().size());
            for (JSONObject event : server.events()) {
                assertEquals("pushCallback", event.getString("dotType"));
                assertEquals(RECEIPT, event.getString("ext"));
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void pushTappedWhileTheGameRunsReachesTheRunningGame() throws Exception {
        LogServer server = LogServer.start(18080);
        try {
            game = GameApp.start();
            // The system starts the launcher again on top of the running task, with the push's data.
            ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class,
                    new Intent().putExtra("ops_receipt_properties", RECEIPT));
            // Not being task root makes InitActivity look like it was started on top of the
            // running game. In AppStartTest the same state without push data starts nothing.
            shadowOf(init.get()).setIsTaskRoot(false);
            init.setup();
            Intent started = shadowOf(init.get()).getNextStartedActivity();
            // With the receipt extra, InitActivity still forwards to GameEntry.
            assertEquals(GameEntry.class.getName(), started.getComponent().getClassName());
            // The intent goes to the GameEntry that is already running instead of a second one, as
            // Android does for a task on top.
            game.controller.newIntent(started);

            long end = System.currentTimeMillis() + 10_000;
            while (server.events().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
            // Exactly one report, for the single tap.
            assertEquals(1, server.events().size());
            assertEquals("pushCallback", server.events().get(0).getString("dotType"));
            assertEquals(RECEIPT, server.events().get(0).getString("ext"));
        } finally {
            server.close();
        }
    }

    @Test
    public void storedRemindersSetOneAlarmWhoseBroadcastPostsTheNotification() throws Exception {
        // Captured once so the stored keys and the expected trigger time agree to the millisecond.
        long now = System.currentTimeMillis();
        // Keys are trigger times in milliseconds as strings. Values are "title{#}text{#}url", and
        // the url is optional. One entry is an hour ahead and one an hour past.
        JSONObject data = new JSONObject()
                .put(String.valueOf(now + 3_600_000L), "Match day{#}Your team plays at 8{#}https://example.com/match")
                .put(String.valueOf(now - 3_600_000L), "Old{#}Gone");
        // commit writes synchronously, so the data is stored before setTodayPush reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PushNotification.PUSH_DATA, data.toString()).commit();

        PushNotification.setTodayPush(app, PushNotification.PUSH_SERVICE_ACTION);

        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // The past entry gets no alarm, which leaves the future reminder and the daily reset.
        assertEquals(2, alarms.size());
        ScheduledAlarm reminder = alarm(alarms, PushNotification.PUSH_SERVICE_ACTION);
        ScheduledAlarm reset = alarm(alarms, PushNotification.PUSH_SERVICE_ACTION_RESET);
        // The reminder fires at exactly its stored key, now + 3,600,000 ms.
        assertEquals(now + 3_600_000L, reminder.getTriggerAtMs());
        // The reset is due at 06:00 on the next calendar day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reset.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The reset repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, reset.getIntervalMs());

        // The alarm goes off: its broadcast reaches PushReceiver through the manifest.
        reminder.operation.send();
        // Delivers the broadcast sent by the alarm's PendingIntent.
        GameApp.idle(0);
        // The first scheduled reminder posts under id ALARM_ID_START.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(PushNotification.ALARM_ID_START);
        // The value is split on {#}: the first part becomes the title and the second the text.
        assertEquals("Match day", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your team plays at 8", notification.extras.getString(Notification.EXTRA_TEXT));
        // The third part becomes the data of the intent opened on tap, with the intent limited to
        // this app's package.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://example.com/match", open.getDataString());
        assertEquals(app.getPackageName(), open.getPackage());

        // The reset alarm schedules the stored reminders again, without doubling them.
        reset.operation.send();
        GameApp.idle(0);
        // Still two alarms after the reset: it sets the same alarms again instead of adding more.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    /**
     * Finds the alarm whose PendingIntent carries the given action, and fails the test with that
     * action's name if none does.
     */
    private static ScheduledAlarm alarm(List<ScheduledAlarm> alarms, String action) {
        for (ScheduledAlarm alarm : alarms) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    @Test
    public void notificationWithoutUrlOrTitleOpensTheAppUnderItsName() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With one part, the notification title falls back to the app's name and the whole string
        // becomes the text.
        PushNotification.doNotification(app, 1, "Training ready");
        PushNotification.doNotification(app, 2, "Cup{#}Draw today");
        // A trailing empty part still yields its title, "Quiz".
        PushNotification.doNotification(app, 3, "Quiz{#}");

        Notification plain = shadowOf(manager).getNotification(1);
        assertEquals("Total Football", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Training ready", plain.extras.getString(Notification.EXTRA_TEXT));
        Notification titled = shadowOf(manager).getNotification(2);
        assertEquals("Cup", titled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Quiz", shadowOf(manager).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        // With no url, tapping opens InitActivity with isNotification set to true.
        Intent open = shadowOf(titled.contentIntent).getSavedIntent();
        assertEquals(InitActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isNotification", false));
    }

    @Test
    public void pushManagerFollowsTheSwitches() throws Exception {
        // The factory method is private and static, so it is reached by reflection and invoked
        // with a null receiver.
        Method create = GalaPushManager.class.getDeclaredMethod("createPushManager", android.content.Context.class);
        create.setAccessible(true);
        // google is the first type switched on (the vendor types are off or unsupported).
        assertTrue(create.invoke(null, app) instanceof GPPushManager);
        // Without a readable SDK config every switch reads off.
        ContextWrapper noConfig = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                // A null AssetManager makes the SDK config unreadable.
                return null;
            }
        };
        // With no push type switched on, the factory returns null.
        assertNull(create.invoke(null, noConfig));
    }
}
