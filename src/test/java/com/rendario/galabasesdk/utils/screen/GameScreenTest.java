/*
 * Drives the game activity that GameApp starts under Robolectric. It checks how UnityPlayer is
 * laid out in split and full screen, along with the display-size events posted each time. It also
 * checks where GalaVideoView places its video and that it reports finishing once, and
 * RecordManager's flow of consent, recording and stopping when the activity stops. The recording
 * test turns on binding of real services, and tearDown clears that before finishing the app, so
 * later tests start without it.
 */
package com.rendario.galabasesdk.utils.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.rendario.galabasesdk.utils.R;
import com.rendario.galabasesdk.utils.videoplayerv2.GalaVideoView;
import com.rendario.galabasesdk.utils.videoplayerv2.VideoViewOptions;
import com.rendario.galarecord.RecordManager;
import com.rendario.testsupport.GameApp;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen adaptation, video and screen recording, in the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private GameApp game;

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        if (game != null) {
            game.finish();
        }
    }

    @Test
    public void sizeChangesLayOutThePlayerAndTouchesOutsideItAreDropped() throws Exception {
        game = GameApp.start();
        Activity activity = game.activity();
        // The Unity player is found by scanning the content view's children, rather than by ID.
        UnityPlayer player = null;
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof UnityPlayer) {
                player = (UnityPlayer) content.getChildAt(i);
            }
        }

        // Split screen: the height is cut to width * scale (0.7692308).
        RuntimeEnvironment.setQualifiers("w400dp-h600dp");
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true, activity.getResources().getConfiguration());
        // 400 × 0.7692308 = 307.69, and the display height is cut to 307.
        assertSize(400, 600, 307);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        assertEquals(307, params.height);
        assertEquals(Gravity.CENTER, params.gravity);

        // Running the looper lets layout happen, so the measured height and the on-screen position
        // are real.
        GameApp.idle(100);
        assertEquals(307, player.getMeasuredHeight());
        int[] location = new int[2];
        player.getLocationOnScreen(location);
        int top = location[1];
        // A touch at top + 1 falls inside the 307-pixel player. Touches at top - 1 and top + 308
        // fall outside and are refused.
        MotionEvent inside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, top + 1, 0);
        assertTrue(activity.onTouchEvent(inside));
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, top - 1, 0)));
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, top + 308, 0)));
        // Only the touch inside is passed on to the player.
        assertEquals(List.of(inside), player.getInjectedEvents());

        // Still split, now wide: width * scale is more than the height, which stays.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp");
        // The configuration changes without leaving multi-window mode, so the split-screen rule
        // runs again.
        game.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // 800 × 0.7692308 = 615, which is more than the 400 height, so the height stays 400.
        assertSize(800, 400, 400);
        assertEquals(400, player.getLayoutParams().height);

        // Full screen again: the player fills the window.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        shadowOf(activity).setInMultiWindowMode(false);
        activity.onMultiWindowModeChanged(false, activity.getResources().getConfiguration());
        assertSize(320, 470, 470);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
    }

    private static void assertSize(int width, int height, int displayHeight) throws Exception {
        List<String> sizes = GameApp.events("gala_base_display_size_changed");
        // Only the latest size event is checked. In every case here the display width equals the
        // window width.
        JSONObject size = new JSONObject(sizes.get(sizes.size() - 1));
        assertEquals(width, size.getInt("width"));
        assertEquals(height, size.getInt("height"));
        assertEquals(width, size.getInt("displayWidth"));
        assertEquals(displayHeight, size.getInt("displayHeight"));
    }

    @Test
    public void videoOpensAsTheOptionsSayAndSkipBackOrCompletionFinishItOnce() throws Exception {
        game = GameApp.start();
        Activity activity = game.activity();
        File file = new File(activity.getCacheDir(), "intro.mp4");
        // Only eight bytes are written, enough for a file to exist at the path the view opens.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        List<Boolean> finished = new ArrayList<>();
        VideoViewOptions corner = new VideoViewOptions.Builder(file.getPath())
                .setSize(0.5, 0.4).setOffset(0.1, 0.2).setGravity("LeftBottom").build();

        new GalaVideoView(corner, finished::add).open(activity);
        GameApp.idle(0);
        VideoView video = activity.findViewById(R.id.video);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        // On the 320 × 470 screen: width 0.5 × 320 = 160, height 0.4 × 470 = 188, left margin 0.1
        // × 320 = 32, bottom margin 0.2 × 470 = 94.
        assertEquals(160, params.width);
        assertEquals(188, params.height);
        assertEquals(32, params.leftMargin);
        assertEquals(94, params.bottomMargin);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, params.gravity);
        assertEquals(file.getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Skipped within half a second of the game coming back: the video stays finished.
        game.controller.pause().resume();
        View skip = activity.findViewById(R.id.close_button);
        // Two clicks in a row still give a single finish, reported as false for skipped.
        skip.performClick();
        skip.performClick();
        // Waiting 600 ms goes past the half second after the game resumed.
        GameApp.idle(600);
        assertEquals(List.of(false), finished);
        assertNull(activity.findViewById(R.id.video));

        // Default options: full screen, closed by back (down and up: one finish).
        finished.clear();
        new GalaVideoView(new VideoViewOptions.Builder(file.getPath()).build(), finished::add).open(activity);
        GameApp.idle(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.video).getLayoutParams().width);
        // The back key's down event is consumed. The up event that follows does not cause a second
        // finish.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GameApp.idle(0);
        assertEquals(List.of(false), finished);
        assertNull(activity.findViewById(R.id.video));

        finished.clear();
        new GalaVideoView(corner, finished::add).open(activity);
        GameApp.idle(0);
        // Playback reaching its end finishes with true and removes the view.
        shadowOf((VideoView) activity.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        GameApp.idle(0);
        assertEquals(List.of(true), finished);
        assertNull(activity.findViewById(R.id.video));
    }

    @Test
    public void recordingAsksConsentRecordsAndStopsWhenTheActivityStops() throws Exception {
        // Robolectric creates, binds and destroys the manifest's service as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        game = GameApp.start();
        Activity activity = game.activity();

        RecordManager.getInstance().startRecording(activity);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Starting the recording first asks for consent with request code 11.
        assertEquals(11, consent.requestCode);

        // The system's consent answer carries its media projection; here a test projection.
        Bundle answer = new Bundle();
        // The answer's extras carry the projection binder under the platform's media projection
        // extra key.
        answer.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new TestProjection());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(answer));
        GameApp.idle(0);
        // Each of the two start events is posted exactly once, and no failure event is posted.
        assertEquals(1, GameApp.events("gala_base_sdk_recording_permitted").size());
        assertEquals(1, GameApp.events("gala_base_sdk_start_recording").size());
        assertTrue(GameApp.events("gala_base_sdk_recording_fail").isEmpty());

        // GameEntry stops: the onStop broadcast ends the recording and the file is reported.
        game.controller.pause().stop();
        GameApp.idle(0);
        List<String> done = GameApp.events("gala_base_sdk_recording_success");
        assertEquals(1, done.size());
        // The reported file is an mp4.
        assertTrue(done.get(0).endsWith(".mp4"));

        // The grant is kept: the next recording starts at once. A recorder error ends it as a failure, with no file.
        game.controller.start().resume();
        RecordManager.getInstance().startRecording(activity);
        GameApp.idle(0);
        assertEquals(2, GameApp.events("gala_base_sdk_start_recording").size());
        // The MediaRecorder is reached through reflection, through the fields binder, then
        // recorder, then mediaRecorder, so the test can raise an error from it.
        Object binder = ReflectionHelpers.getField(RecordManager.getInstance(), "binder");
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(binder, "recorder"), "mediaRecorder");
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        GameApp.idle(0);
        // The recorder error adds a failure event and no second success event.
        assertEquals(1, GameApp.events("gala_base_sdk_recording_success").size());
        assertFalse(GameApp.events("gala_base_sdk_recording_fail").isEmpty());
        game.controller.pause().stop().destroy();
        // The test has already destroyed the activity, so setting game to null stops tearDown
        // finishing it again.
        game = null;
    }

    /**
     * The projection a device hands out with the user's consent; accepts every call.
     */
    private static class TestProjection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) { }
        public void stop() { }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        /**
         * Display flags are returned unchanged.
         */
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { }
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
