/*
 * Calls the SDK's named functions through GameApp.call on a GameEntry started as at launch, then
 * checks three kinds of result: Robolectric shadows of the vibrator, the activity and the content
 * resolver; the events the game received, read through GameApp.events; and static SDK fields.
 * Permission requests show up as activities started for result, so answer plays the user's part by
 * granting in the application shadow and delivering the result intent. Each test gets a fresh app
 * from setUp. GameApp.start clears the game's message list, so event counts cover only the current
 * test.
 */
package com.rendario.galabasesdk.base.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.permission.GalaPermissionListener;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.testsupport.GameApp;
import com.rendario.totalfootball.global.GameEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK functions the game calls by name (vibrate, media files, user info), run in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkFunctionsTest {
    /**
     * Made fresh for each test in setUp; tearDown destroys its GameEntry.
     */
    private GameApp app;
    private GameEntry activity;

    @Before
    public void setUp() {
        app = GameApp.start();
        activity = app.activity();
        // Left from the app start (GameEntry), so that only this test's requests are read.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failed test as well, so each test's GameEntry is destroyed
        // before the next one starts.
        app.finish();
    }

    private ShadowVibrator vibrator() {
        // Robolectric's shadow of the activity's vibrator service. It records whether and for how
        // long the vibrator runs, and whether it was cancelled.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** The amplitude of the last one-shot vibration, 0–1, or -1 for the device default. */
    private static float lastAmplitude() {
        // The shadow keeps vibration effect segments in a static list, read here by reflection;
        // the last entry comes from the latest call.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        // The cast expects the latest segment to be a StepSegment, as a one-shot vibration gives;
        // any other kind of segment would fail here.
        return ((StepSegment) segments.get(segments.size() - 1)).getAmplitude();
    }

    @Test
    public void vibrateRunsForTheTimeAndStrengthAndCancelsOnZero() {
        GameApp.call("gala_base_vibrate", "{\"duration\":300,\"intensity\":0.5}");
        assertTrue(vibrator().isVibrating());
        assertEquals(300, vibrator().getMilliseconds());
        // Intensity 0.5 is expected as step 127 on the 0–255 scale, that is half of 255 taken down
        // to a whole step.
        assertEquals(127 / 255f, lastAmplitude(), 1e-4);

        // Duration 0 means stop: the vibrator is cancelled rather than started for no time.
        GameApp.call("gala_base_vibrate", "{\"duration\":0}");
        assertFalse(vibrator().isVibrating());
        assertTrue(vibrator().isCancelled());
    }

    @Test
    public void intensityMissingIsTheDefaultAndAboveOneIsCapped() {
        GameApp.call("gala_base_vibrate", "{\"duration\":80}");
        assertEquals(-1f, lastAmplitude(), 0);
        // Intensity 0 counts as missing, not as silence, and gives the default amplitude again.
        GameApp.call("gala_base_vibrate", "{\"duration\":80,\"intensity\":0}");
        assertEquals(-1f, lastAmplitude(), 0);
        // An intensity above 1 is held at full strength, amplitude 1.
        GameApp.call("gala_base_vibrate", "{\"duration\":80,\"intensity\":3}");
        assertEquals(1f, lastAmplitude(), 0);
    }

    /** The user's answer to the activity's permission request, delivered as Android does. */
    private void answer(int grantResult) {
        // Each call takes the oldest start not yet read, so the permission request must be the
        // next one. The drain in setUp makes that hold in every test.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting in the application shadow makes later permission checks find the permission
        // held, as after the user agrees on a device.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // The result carries a single grant value, so this helper only fits requests for one
        // permission.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
    }

    @Test
    public void mediaFilesAskForThePermissionThenOpenTheChooser() {
        // With target 32 the SDK asks for READ_EXTERNAL_STORAGE before opening the chooser; from
        // 33 it does not.
        activity.getApplicationInfo().targetSdkVersion = 32;
        GameApp.call("gala_base_get_media_files", "{\"mimeType\":\"image/*\"}");
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The grant lets the SDK go on and open the chooser with the mime type the game asked for.
        answer(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        assertEquals(MediaFileChooser.CHOOSE_MEDIA_FILE_REQUEST_CODE, chooser.requestCode);
        assertTrue(GameApp.events("gala_base_get_media_files_fail").isEmpty());

        // Held now: the chooser opens without asking; media means images and videos by default.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        GameApp.call("gala_base_get_media_files", "");
        // The last permission request is unchanged, so nothing was asked the second time.
        assertEquals(request, shadow.getLastRequestedPermission());
        chooser = shadow.getNextStartedActivityForResult();
        assertEquals("*/*", chooser.intent.getType());
        assertEquals(List.of("image/*", "video/*"), List.of(chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    }

    @Test
    public void mediaFilesRefusedSendsTheFailureAndAndroid13NeedsNoPermission() {
        activity.getApplicationInfo().targetSdkVersion = 32;
        GameApp.call("gala_base_get_media_files", "{}");
        // A refusal sends the failure event once and opens no chooser.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(1, GameApp.events("gala_base_get_media_files_fail").size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // From target 33 on, the SDK skips the storage permission and opens the chooser at once.
        activity.getApplicationInfo().targetSdkVersion = 33;
        GameApp.call("gala_base_get_media_files", "{}");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Exactly one start: no permission request came before or after the chooser.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedMediaFileReachesTheGameAsACopyAndACancelAsTheFailure() throws Exception {
        GameApp.call("gala_base_get_media_files", "{}");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the chooser sends the failure event and no success event.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, GameApp.events("gala_base_get_media_files_fail").size());
        assertTrue(GameApp.events("gala_base_get_media_files_success").isEmpty());

        // The next chooser tries the next choose type; it brings a file.
        GameApp.call("gala_base_get_media_files", "{}");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        // Arbitrary bytes served for the picked uri; the copy must match them byte for byte.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Uri picked = Uri.parse("content://media/external/video/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(clip));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        List<String> paths = GameApp.events("gala_base_get_media_files_success");
        assertEquals(1, paths.size());
        // The success event carries a file path the test can read directly, holding a copy of the
        // picked content rather than the content uri.
        assertArrayEquals(clip, Files.readAllBytes(Paths.get(paths.get(0))));
        // The failure count is still the one left by the cancel.
        assertEquals(1, GameApp.events("gala_base_get_media_files_fail").size());
    }

    @Test
    public void permissionAnswersGrantedDeniedOrDeniedForever() {
        List<Integer> results = new ArrayList<>();
        GalaPermissionManager manager = GalaPermissionManager.getInstance();
        String camera = Manifest.permission.CAMERA;

        // With the rationale to be shown, a denial is reported as plain DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        manager.requestPermission(activity, camera, results::add);
        // A request code the manager did not give is not its business.
        activity.onRequestPermissionsResult(1, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        // No answer yet: the foreign request code was ignored and the manager's own request is
        // still open.
        assertTrue(results.isEmpty());
        // The real answer to the manager's request, which yields the first DENIED.
        answer(PackageManager.PERMISSION_DENIED);

        // Without the rationale, the same denial is reported as DENIED_FOREVER.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        manager.requestPermission(activity, camera, results::add);
        answer(PackageManager.PERMISSION_DENIED);

        manager.requestPermission(activity, camera, results::add);
        // The shadow now grants camera, so later checks find it held.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(GalaPermissionListener.DENIED, GalaPermissionListener.DENIED_FOREVER,
                GalaPermissionListener.GRANTED), results);

        // Held: answered at once, nothing asked.
        manager.requestPermission(activity, camera, results::add);
        // The listener is called at once with GRANTED, with no request shown to the user.
        assertEquals(GalaPermissionListener.GRANTED, (int) results.get(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void updateUserInfoKeepsTheRoleId() {
        GameApp.call("gala_base_update_user_info",
                "{\"roleId\":\"r-1024\",\"roleName\":\"Keeper\",\"zoneId\":\"9\",\"zoneName\":\"Lisbon\"}");
        // The role id is kept in a static field of BaseUpdateUserInfoFunction, which the test
        // reads directly.
        assertEquals("r-1024", BaseUpdateUserInfoFunction.roleId);
    }
}
