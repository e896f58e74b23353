package com.rendario.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.totalfootball.global.InitActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.EchoServer;
import standin.LogServer;

/**
 * Starts the app under Robolectric, its Android host here, as Android would (the launcher
 * InitActivity, then the activity it starts), with the stand-in servers on loopback. Then each
 * line of standard input, "name data", is a call of the game to GalaBaseSdkManager; its return
 * value is printed, and so is every message the game receives ("[game] …", printed by the
 * UnityPlayer stand-in). "wait seconds" lets that much time pass. The main looper runs in real
 * time between lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    public static final int ECHO_PORT = 18081;
    private static final String END = "\u0000end";
    private static final long STEP_MILLIS = 20;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String logServerUrl = PropertiesHelper.getGameConfig(RuntimeEnvironment.getApplication()).getString("logSystemServer");
        LogServer logServer = LogServer.start(URI.create(logServerUrl).getPort());
        EchoServer echoServer = EchoServer.start(ECHO_PORT, ECHO_PORT);
        System.out.println("[host] log server " + logServerUrl + ", echo server 127.0.0.1:" + ECHO_PORT + " (tcp, udp)");

        ActivityController<InitActivity> launcher = Robolectric.buildActivity(InitActivity.class).setup();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        System.out.println("[host] launcher started " + intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> gameClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> game = Robolectric.buildActivity(gameClass, intent).setup();

        BlockingQueue<String> lines = readLines();
        View content = game.get().findViewById(android.R.id.content);
        boolean gameViewShown = false;
        long waitUntil = 0;
        while (true) {
            idle(STEP_MILLIS);
            if (!gameViewShown && gameViewShown(content)) {
                gameViewShown = true;
                System.out.println("[host] game view shown");
            }
            if (System.currentTimeMillis() < waitUntil) {
                continue;
            }
            String line = lines.poll(STEP_MILLIS, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            String[] parts = line.trim().split(" ", 2);
            String data = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("wait")) {
                waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(data) * 1000);
                continue;
            }
            System.out.println(parts[0] + " -> " + GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(parts[0], data));
        }
        game.pause().stop().destroy();
        echoServer.close();
        logServer.close();
    }

    private static boolean gameViewShown(View content) {
        View player = ((ViewGroup) content).getChildAt(0);
        return player instanceof UnityPlayer && player.getVisibility() == View.VISIBLE;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static BlockingQueue<String> readLines() {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add("wait 2");
                lines.add(END);
            }
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
