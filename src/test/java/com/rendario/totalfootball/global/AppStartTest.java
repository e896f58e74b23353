/*
 * Robolectric tests of the app's start and of the game's custom calls. setUp starts the app
 * through GameApp.start (InitActivity, then GameEntry) and tearDown finishes it, so every test
 * runs against a live GameEntry and SDK. The checks cover the launcher's forwarding, the config
 * values read during start, the change from splash to game view, and the answers of GameApp.call.
 * Results are observed through Robolectric shadows, shared preferences, the Unity messages GameApp
 * collects, and the custom keys and logs that FirebaseCrashlytics records.
 */
package com.rendario.totalfootball.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.sdkbase.CommonGameLifecycleObserver;
import com.rendario.sdkbase.SDKData;
import com.rendario.sdkbase.config.AppConfig;
import com.rendario.testsupport.GameApp;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's start, the game activity's start, the splash then the game, and the
 * game's custom calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Created fresh for each test in setUp.
     */
    private GameApp app;

    @Before
    public void setUp() {
        app = GameApp.start();
    }

    @After
    public void tearDown() {
        app.finish();
    }

    @Test
    public void launcherStartsGameEntryWithFadeAndLooksUpTheCountry() throws Exception {
        // A second launcher, separate from the one setUp used, so its started intent and
        // transition can be inspected.
        ActivityController<InitActivity> launcher = Robolectric.buildActivity(InitActivity.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(GameEntry.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.fade_in, shadowOf(launcher.get()).getPendingTransitionEnterAnimationResourceId());
        // The launcher finishes itself after forwarding.
        assertTrue(launcher.get().isFinishing());
        // awaitEvent runs the looper for up to 5 s. If no event arrives, get(0) throws and the
        // test fails. The country code delivered must not be empty.
        assertFalse(GameApp.awaitEvent("gala_base_get_country_code", 5000).get(0).isEmpty());
    }

    @Test
    public void duplicateLaunchFinishesWithoutStartingTheGame() {
        ActivityController<InitActivity> launcher = Robolectric.buildActivity(InitActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Not being task root marks this as a repeated launch into an existing task, so nothing is
        // started.
        shadowOf(launcher.get()).setIsTaskRoot(false);
        launcher.setup();
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void initSdkReadsConfigAndManifest() {
        // These values were read from the SDK config and the manifest while setUp started the app.
        assertEquals("http://127.0.0.1:18080", AppConfig.logSystemServer);
        assertEquals("gp", AppConfig.channelInfo);
        assertEquals("2025-06-18_10_30_00", CommonGameLifecycleObserver.PACKTIME);
        assertEquals(BuildConfig.VERSION_CODE, SDKData.versionCode);
        assertEquals(com.rendario.totalfootball.commonresource.R.string.gala_app_name, SDKData.appNameID);
        // The pack_time call answers with the same PACKTIME string.
        assertEquals(CommonGameLifecycleObserver.PACKTIME, GameApp.call("pack_time", ""));
    }

    @Test
    public void splashWaitsForUnityReadyThenFadesAndTheGameViewShows() {
        ViewGroup content = app.activity().findViewById(android.R.id.content);
        // The UnityPlayer is child 0 of the content view and the splash is child 1.
        View player = content.getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        assertEquals(View.INVISIBLE, player.getVisibility());
        View splash = content.getChildAt(1);
        assertNotNull(splash);

        // Ten seconds of looper time without unity_ready leave the splash in place and fully
        // opaque, with no timeout.
        GameApp.idle(10_000);
        assertEquals(splash, content.getChildAt(1));
        assertEquals(1f, splash.getAlpha(), 0.001f);

        assertEquals(View.INVISIBLE, player.getVisibility());

        // After unity_ready and 1 s, the splash has faded to alpha 0 and been removed, and the
        // player is visible.
        GameApp.call("unity_ready", "");
        GameApp.idle(1000);
        assertNull(splash.getParent());
        assertEquals(0f, splash.getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    @Test
    public void customCallsAnswerFromTheDevice() throws Exception {
        Context context = app.activity();
        // "NIL" is the answer when none of the watched packages is installed.
        assertEquals("NIL", GameApp.call("PackageCatch", ""));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.tencent.tmgp.dfm";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Once a watched package is installed, the answer pairs a display name with the package
        // name, joined by "=".
        assertEquals("三角洲行动=com.tencent.tmgp.dfm", GameApp.call("PackageCatch", ""));

        // "true" stores true. Any other value, such as "no", stores false, and the opposite
        // default passed to the reads proves a write took place.
        GameApp.call("SetBgmMute", "true");
        assertTrue(SharedPreferenceManager.getBoolean("BgmMute", false, context));
        GameApp.call("SetBgmMute", "no");
        assertFalse(SharedPreferenceManager.getBoolean("BgmMute", true, context));

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 6 GiB in bytes; divided by 1024 × 1024 this gives the 6144 MB the call reports.
        memoryInfo.totalMem = 6L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals("6144", GameApp.call("getTotalMem", ""));

        JSONObject cpu = new JSONObject(GameApp.call("getCpu0Parameter", ""));
        assertTrue(cpu.has("maxFreq") && cpu.has("minFreq") && cpu.has("curFreq"));
        // Only checks that the answer parses as a float; parseFloat throws otherwise.
        Float.parseFloat(GameApp.call("get_cpu_temp", ""));
    }

    @Test
    public void crashlyticsCalls() throws Exception {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // "key{#}value" sets a custom key. A string without the separator sets none.
        GameApp.call("firebase_crashlytics_custom_key", "level{#}12");
        GameApp.call("firebase_crashlytics_custom_key", "no separator");
        assertEquals("12", crashlytics.getCustomKeys().get("level"));
        assertFalse(crashlytics.getCustomKeys().containsKey("no separator"));

        // The log entry arrives asynchronously with " | memory: " and a figure appended, so the
        // loop waits up to 5 s and fails once that time is over.
        GameApp.call("firebase_crashlytics_log", "entered match");
        long end = System.currentTimeMillis() + 5000;
        while (crashlytics.getLogs().stream().noneMatch(log -> log.startsWith("entered match | memory: "))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }

        // crash_test posts a RuntimeException with the message "crash test" to the main looper,
        // and it is thrown while idle runs that task.
        GameApp.call("crash_test", "");
        RuntimeException crash = assertThrows(RuntimeException.class, () -> GameApp.idle(10));
        assertEquals("crash test", crash.getMessage());
    }

    @Test
    public void unknownNamesGoToTheCustomListener() {
        List<String> heard = new ArrayList<>();
        // Names the SDK does not handle are passed to this listener, and its return value becomes
        // the call's result.
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().setCustomFunctionListener((key, data) -> {
            heard.add(key);
            return key + "|" + data;
        });
        assertEquals("no_such_call|x", GameApp.call("no_such_call", "x"));
        // A name the SDK handles itself never reaches the listener, so heard holds only
        // "no_such_call".
        GameApp.call("gala_base_update_user_info", "{}");
        assertEquals(Collections.singletonList("no_such_call"), heard);
    }
}
