package com.rendario.galabasesdk.galalog.netdiagnose;

import android.net.Uri;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The steps of LogManager.diagnose: DNS, TCP connect (LDNetSocket), ping (GalaNetPing),
 * traceroute (GalaNetMtrTraceRoute) and an optional download, each reported to a ProgressCallback.
 */
public class NetDiagnosis {

    /**
     * The game event carrying progress: {"step","state":"start"} or {"step","state":"end","code","message"}.
     */
    public static final String PROGRESS_EVENT = "net_diagnose_progress";

    /**
     * How long a ping or traceroute run is awaited. GalaNetPing and GalaNetMtrTraceRoute ignore a
     * start while they run, so a call never answered must not hold the diagnosis forever.
     */
    private static final long STEP_WAIT_SECONDS = 180;

    /**
     * Runs every step on the calling thread and returns their text. The host is socketHost when
     * given, else checkUrl's host (checkUrl itself when it is a bare host name). Ping and
     * traceroute go to serverList, or to the host when the list is empty; pingCount is the number
     * of pings per traceroute hop. progress may be null; the last step, "diagnose", ends with the
     * whole text as its message.
     */
    public static String run(String checkUrl, String socketHost, int socketPort, int pingCount, List<String> serverList,
                             String downloadTestUrl, ProgressCallback progress) {
        final StringBuilder result = new StringBuilder();
        ExecutionCallback<String> appender = new ExecutionCallback<String>() {
            @Override
            public void onUpdate(String line) {
                result.append(line).append('\n');
            }
        };
        if (progress != null) {
            progress.onStepStart("diagnose");
        }
        String host = socketHost;
        if (TextUtils.isEmpty(host)) {
            host = checkUrl == null ? "" : Uri.parse(checkUrl).getHost();
            if (host == null) {
                host = checkUrl;
            }
        }

        stepStart(progress, "dns");
        InetAddress[] addresses = null;
        try {
            addresses = InetAddress.getAllByName(host);
            StringBuilder ips = new StringBuilder();
            for (InetAddress address : addresses) {
                ips.append(ips.length() > 0 ? ", " : "").append(address.getHostAddress());
            }
            appender.onUpdate("DNS: " + host + " -> " + ips);
        } catch (Exception e) {
            appender.onUpdate("DNS: " + host + " -> " + e);
        }
        stepEnd(progress, "dns", addresses == null ? -1 : 0, "");

        appender.onUpdate("\nTCP:");
        new LDNetSocket(addresses, socketPort, appender, progress).connect();

        List<String> hosts = serverList == null || serverList.isEmpty() ? Collections.singletonList(host) : serverList;
        stepStart(progress, "ping");
        String pingResult = awaitUpdate(callback -> GalaNetPing.getInstance().start(hosts, callback));
        appender.onUpdate("\nPing:\n" + (pingResult != null ? pingResult : "timeout"));
        stepEnd(progress, "ping", pingResult != null ? 0 : -1, "");

        stepStart(progress, "traceroute");
        GalaNetMtrTraceRoute.Options options = new GalaNetMtrTraceRoute.Options();
        options.pingCount = pingCount;
        options.timeoutSecondsForPingTask = 1;
        String traceResult = awaitUpdate(callback -> GalaNetMtrTraceRoute.getInstance().start(hosts, options, callback));
        appender.onUpdate("\nTraceroute:\n" + (traceResult != null ? traceResult : "timeout"));
        stepEnd(progress, "traceroute", traceResult != null ? 0 : -1, "");

        if (!TextUtils.isEmpty(downloadTestUrl)) {
            stepStart(progress, "download");
            String download = download(downloadTestUrl);
            appender.onUpdate("\nDownload: " + downloadTestUrl + "\n" + download);
            stepEnd(progress, "download", download.startsWith("size=") ? 0 : -1, "");
        }
        String text = result.toString();
        if (progress != null) {
            progress.onStepEnd("diagnose", 0, text);
        }
        return text;
    }

    /**
     * Sends each step's start and end to the game as PROGRESS_EVENT.
     */
    public static ProgressCallback gameProgress() {
        return new ProgressCallback() {
            @Override
            public void onStepStart(String step) {
                send(step, "start", 0, null);
            }

            @Override
            public void onStepEnd(String step, int code, String message) {
                send(step, "end", code, message);
            }

            private void send(String step, String state, int code, String message) {
                try {
                    JSONObject data = new JSONObject().put("step", step).put("state", state);
                    if (message != null) {
                        data.put("code", code).put("message", message);
                    }
                    GalaBaseSdkInteractionHelper.dispatchEventToGame(PROGRESS_EVENT, data.toString());
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
            }
        };
    }

    private static void stepStart(ProgressCallback progress, String step) {
        if (progress != null) {
            progress.onStepStart(step);
        }
    }

    private static void stepEnd(ProgressCallback progress, String step, int code, String message) {
        if (progress != null) {
            progress.onStepEnd(step, code, message);
        }
    }

    /**
     * Starts a run that answers once through its callback and waits for that answer; null when
     * none comes within STEP_WAIT_SECONDS.
     */
    private static String awaitUpdate(Consumer<ExecutionCallback<String>> start) {
        final CountDownLatch done = new CountDownLatch(1);
        final StringBuilder result = new StringBuilder();
        start.accept(update -> {
            result.append(update);
            done.countDown();
        });
        try {
            return done.await(STEP_WAIT_SECONDS, TimeUnit.SECONDS) ? result.toString() : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Reads the whole body and gives "size=…B time=…ms speed=…KB/s", or the failure.
     */
    private static String download(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            long begin = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code;
            }
            in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            long size = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                size += n;
            }
            long cost = System.currentTimeMillis() - begin;
            return String.format(Locale.US, "size=%dB time=%dms speed=%.1fKB/s", size, cost,
                    size / 1024.0 / (Math.max(cost, 1) / 1000.0));
        } catch (Exception e) {
            GalaLogManager.e(e);
            return e.toString();
        } finally {
            IoUtil.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
