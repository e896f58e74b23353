/*
 * Runs library-facing helpers on real input under Robolectric. It covers GalaFirebaseManager's
 * events reaching FirebaseAnalytics, and a ZipHelper round trip plus its refusal of entries that
 * leave the target. It also covers PackageUtil's lookup of installed packages and
 * FullScreenVideoView's measured size on three screen shapes. All tests share the Robolectric
 * application. await turns ZipHelper's callback into a boolean with a 10 s limit.
 */
package com.rendario.galabasesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendario.galabasesdk.firebase.GalaFirebaseManager;
import com.rendario.galabasesdk.utils.zip.ZipHelper;
import com.rendario.sdkbase.CustomView.FullScreenVideoView;
import com.rendario.sdkbase.utils.PackageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The library calls on real input.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firebaseEventsReachAnalyticsWithTheirParameters() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // Cleared so that only this test's events and parameters are counted.
        analytics.getEventNames().clear();
        analytics.getEventParams().clear();
        GalaFirebaseManager firebase = new GalaFirebaseManager();

        firebase.onLogin("{\"roleId\":\"r42\",\"roleName\":\"Neo\",\"zoneId\":\"3\"}");
        firebase.onEvent("{\"eventId\":\"match_end\",\"goals\":3,\"rate\":3.5,\"win\":true}");
        firebase.onSetLevel("{\"level\":\"high\"}");
        // An event without an eventId is not logged, and neither is the register call with invalid
        // JSON. That leaves three events.
        firebase.onEvent("{\"goals\":1}");
        firebase.onRegister("not json");

        assertEquals(List.of("onLogin", "match_end", "OnSetLevel"), analytics.getEventNames());
        assertEquals("r42", analytics.getUserId());
        Bundle login = analytics.getEventParams().get(0);
        assertEquals("Neo", login.getString("roleName"));
        // A zoneName missing from the login JSON arrives as an empty string.
        assertEquals("", login.getString("zoneName"));
        Bundle matchEnd = analytics.getEventParams().get(1);
        // Integers keep their type, while the double and the boolean arrive as strings. The
        // eventId itself is not passed on as a parameter.
        assertEquals(3, matchEnd.get("goals"));
        assertEquals("3.5", matchEnd.get("rate"));
        assertEquals("true", matchEnd.get("win"));
        assertFalse(matchEnd.containsKey("eventId"));
        // The non-numeric level "high" is stored as 0. The -1 default would only appear if the key
        // were missing.
        assertEquals(0, analytics.getEventParams().get(2).getInt("level", -1));
    }

    @Test
    public void zipHelperZipsAFolderAndUnzipsItBackButRefusesEntriesLeavingTheTarget() throws Exception {
        File root = new File(app.getCacheDir(), "zip");
        File save = new File(root, "save");
        new File(save, "sub").mkdirs();
        Files.write(new File(save, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(save, "sub/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        // The out folder does not exist yet, so the success asserted next requires compressFile to
        // create it.
        File zip = new File(root, "out/save.zip");

        assertTrue(await(cb -> ZipHelper.compressFile(save.getPath(), zip.getPath(), cb)));
        File target = new File(root, "unzipped");
        // The target path ends in a slash, and the folder name is kept, so files land under save/.
        assertTrue(await(cb -> ZipHelper.upZipFile(zip, target.getPath() + "/", cb)));
        assertEquals("alpha", read(new File(target, "save/a.txt")));
        assertEquals("beta", read(new File(target, "save/sub/b.txt")));

        // Out of the target, also into a sibling whose name starts with the target's.
        for (String name : new String[]{"../escape.txt", "../unzipped-x/escape.txt"}) {
            File bad = new File(root, "bad.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
            assertFalse(await(cb -> ZipHelper.upZipFile(bad, target.getPath() + "/", cb)));
            // The refused archive wrote nothing, in the sibling folder as well as outside.
            assertFalse(new File(target.getPath() + "/" + name).exists());
        }
    }

    private static boolean await(Consumer<ZipHelper.CallBack> job) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean();
        job.accept(new ZipHelper.CallBack() {
            @Override
            public void onSuccess() {
                success.set(true);
                done.countDown();
            }

            @Override
            public void onFailed() {
                done.countDown();
            }
        });
        // A callback that never fires fails the test after 10 s instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return success.get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void packageUtilNamesTheInstalledPackagesAsked() {
        for (String name : new String[]{"com.example.chat", "com.example.video"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Plain names that are installed are joined by commas, and missing ones are dropped.
        assertEquals("com.example.chat,com.example.video", PackageUtil.findInterestedPackages(app,
                new String[]{"com.example.chat", "com.example.none", "com.example.video"}));
        // Entries of the form alias=package are joined by {*}. An entry with an empty package,
        // such as "bad=", is skipped.
        assertEquals("chat=com.example.chat{*}video=com.example.video", PackageUtil.findInterestedPackages(app,
                new String[]{"chat=com.example.chat", "none=com.example.none", "bad=", "video=com.example.video"}));
        // When nothing asked for is installed, the result is NIL.
        assertEquals("NIL", PackageUtil.findInterestedPackages(app, new String[]{"com.example.none"}));
    }

    @Test
    public void fullScreenVideoViewCoversTheScreenAt16To9() {
        // Taller screen than 16:9 (320x470): full height, wider than the screen.
        assertEquals(List.of(835, 470), measure());
        // A 16:9 screen keeps the measure spec's answer: 1000 wide, 16:9 high.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        assertEquals(List.of(1000, 562), measure());
        // Wider screen: full width, higher than the screen.
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp");
        assertEquals(List.of(2400, 1350), measure());
    }

    private List<Integer> measure() {
        FullScreenVideoView view = new FullScreenVideoView(app);
        // Both dimensions are offered exactly 1000 pixels, so the view's own rule decides what the
        // screen shape changes.
        int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        return List.of(view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
