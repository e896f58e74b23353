/*
 * Tests the network diagnosis code under Robolectric against real sockets on the loopback address.
 * The tests cover a full CheckUrl log sent through NewLogManager, LDNetSocket's connect retries,
 * the GalaNetPing and GalaNetMtrTraceRoute singletons, and how NetworkUtil reads the active
 * network. Each server or socket a test opens goes into open, and tearDown closes them after the
 * app is finished. closeAll can also close them in the middle of a run. Lines records what
 * LDNetSocket reports and the code its step ends with. fullServer builds a listener whose queue is
 * full, so a test can force connects to time out.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.rendario.galabasesdk.logmanageradapter.NewLogManager;
import com.rendario.galabasesdk.utils.network.LocalDnsResult;
import com.rendario.galabasesdk.utils.network.NetworkUtil;
import com.rendario.testsupport.GameApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NetDiagnoseTest {
    private GameApp app;
    /**
     * Copy-on-write, so iterating it in tearDown or closeAll never fails even if an entry is added
     * during the loop.
     */
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws IOException {
        if (app != null) {
            app.finish();
        }
        for (Closeable closeable : open) {
            closeable.close();
        }
    }

    @Test
    public void checkUrlLogDiagnosesLoopback() throws Exception {
        app = GameApp.start();
        // Port 0 asks for any free port, and backlog 0 takes the system default. The URLs are then
        // built from the port the server actually got.
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback(), 0), 0);
        http.createContext("/file", exchange -> {
            // A fixed length of 20000 means the body is exactly those bytes, which the download
            // step reports as size=20000B.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        http.start();
        open.add(() -> http.stop(0));
        // This server never calls accept, but its backlog of 50 lets the kernel complete the
        // test_tcp connects.
        ServerSocket target = server(50);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // checkUrl's host gives the DNS line, socketPort the TCP target, pingCount 1 a single
        // ping, and shouldPublishProgress makes each step post a PROGRESS_EVENT.
        JSONObject log = new JSONObject().put("logWayType", "GalaLog").put("logType", "CheckUrl")
                .put("logContent", "check").put("extraInfos", "diag").put("checkUrl", base + "/")
                .put("socketPort", target.getLocalPort()).put("pingCount", 1)
                .put("downloadTestUrl", base + "/file").put("shouldPublishProgress", true);
        // The diagnosis runs asynchronously, so the test then polls the posted events instead of
        // reading a return value.
        new NewLogManager().logFromUnity(app.activity(), log.toString());

        // Polls every 50 ms for up to 30 s. On each pass it rebuilds steps from the full event
        // list, since clear() stops one pass adding to another.
        List<String> steps = new ArrayList<>();
        JSONObject last = null;
        long end = System.currentTimeMillis() + 30000;
        while (last == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            steps.clear();
            for (String data : GameApp.events(NetDiagnosis.PROGRESS_EVENT)) {
                JSONObject step = new JSONObject(data);
                // Each step is recorded as step:state:code. optInt gives 0 when an event carries
                // no code.
                steps.add(step.getString("step") + ":" + step.getString("state") + ":" + step.optInt("code"));
                if (step.getString("step").equals("diagnose") && step.getString("state").equals("end")) {
                    last = step;
                }
            }
        }
        // Every step must start and end with code 0, in this exact order, with diagnose wrapping
        // the rest.
        assertEquals(Arrays.asList("diagnose:start:0", "dns:start:0", "dns:end:0", "test_tcp:start:0", "test_tcp:end:0",
                "ping:start:0", "ping:end:0", "traceroute:start:0", "traceroute:end:0", "download:start:0",
                "download:end:0", "diagnose:end:0"), steps);
        String result = last.getString("message");
        assertTrue(result, result.contains("DNS: 127.0.0.1 -> 127.0.0.1\n"));
        assertTrue(result, result.contains("Connect to host: 127.0.0.1:" + target.getLocalPort() + "...\n1's time="));
        assertTrue(result, result.contains("4's time="));
        assertTrue(result, result.contains("\"host\":\"127.0.0.1\",\"loss\":\"0\""));
        // Loopback is reached at the first hop.
        assertTrue(result, result.contains("traceroute to 127.0.0.1, 30 hops max\n1  127.0.0.1 "));
        assertTrue(result, result.contains("size=20000B"));
    }

    @Test
    public void connectGivesUpAfterTwoTimeoutsAndWaitsLongerEachTime() throws Exception {
        ServerSocket full = fullServer();
        Lines lines = new Lines(null);
        // LDNetSocket gets both the address list and one Lines object, which serves as both its
        // line callback and its step callback.
        LDNetSocket socket = new LDNetSocket(new InetAddress[]{loopback()}, full.getLocalPort(), lines, lines);
        // timeOut is lowered through reflection, so the first wait is 300 ms rather than the
        // class's own value.
        ReflectionHelpers.setField(socket, "timeOut", 300);
        long begin = System.currentTimeMillis();
        assertFalse(socket.connect());
        // 300 ms, then 4300 ms.
        assertTrue(System.currentTimeMillis() - begin >= 4300);
        // Output is the header line, then one line per timed-out attempt. There is no third
        // attempt after two timeouts.
        assertEquals(Arrays.asList("Connect to host: 127.0.0.1:" + full.getLocalPort() + "...", "1's TimeOut", "2's TimeOut"), lines.lines);
        // 99 is Lines' starting value, so -1 proves the step end was reported.
        assertEquals(-1, lines.code);
    }

    @Test
    public void connectGivesUpOnlyOnTheSameFailureTwiceInARow() throws Exception {
        ServerSocket full = fullServer();
        // After the first timeout the port closes: a timeout then IOExceptions, of which two end it.
        Lines lines = new Lines(line -> {
            if (line.equals("1's TimeOut")) {
                // Closing every open socket and the server makes the next connects fail with
                // IOException instead of timing out.
                closeAll();
            }
        });
        LDNetSocket socket = new LDNetSocket(new InetAddress[]{loopback()}, full.getLocalPort(), lines, lines);
        ReflectionHelpers.setField(socket, "timeOut", 300);
        assertFalse(socket.connect());
        // subList(1, 4) skips the "Connect to host" header. A total size of 4 shows the run
        // stopped after the second IOException in a row.
        assertEquals(Arrays.asList("1's TimeOut", "2's IOException", "3's IOException"), lines.lines.subList(1, 4));
        assertEquals(4, lines.lines.size());
        assertEquals(-1, lines.code);

        Lines unresolved = new Lines(null);
        // A null address array gives one message and code -1, with no header and no connect
        // attempt.
        assertFalse(new LDNetSocket(null, 80, unresolved, unresolved).connect());
        assertEquals(Collections.singletonList("DNS解析失败，主机地址不可达"), unresolved.lines);
        assertEquals(-1, unresolved.code);
    }

    @Test
    public void averageCountsOnlyPositiveTimes() throws Exception {
        ServerSocket full = fullServer();
        // After the first timeout the queue drains, so the second connect lands on the SYN retry
        // (about 1 s) and the rest at once.
        Lines lines = new Lines(line -> {
            if (line.equals("1's TimeOut")) {
                // The drain thread waits 300 ms and then accepts and closes forever. It ends only
                // when the server is closed and accept throws.
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                        while (true) {
                            full.accept().close();
                        }
                    } catch (Exception ignored) {
                    }
                }).start();
            }
        });
        LDNetSocket socket = new LDNetSocket(new InetAddress[]{loopback()}, full.getLocalPort(), lines, lines);
        ReflectionHelpers.setField(socket, "timeOut", 300);
        // The connect succeeds once later attempts get through, and the step ends with code 0.
        assertTrue(socket.connect());
        assertEquals(0, lines.code);
        assertEquals("1's TimeOut", lines.lines.get(1));
        long sum = 0;
        int count = 0;
        for (int i = 2; i <= 4; i++) {
            Matcher time = Pattern.compile(i + "'s time=(\\d+)ms").matcher(lines.lines.get(i));
            assertTrue(lines.lines.toString(), time.matches());
            long value = Long.parseLong(time.group(1));
            assertTrue(lines.lines.toString(), i > 2 || value >= 500);
            // Only positive times enter the average. For example, times 1000, 0 and 1 give sum
            // 1001 and count 2, so the average is 500 under integer division.
            if (value > 0) {
                sum += value;
                count++;
            }
        }
        assertEquals("average=" + sum / count + "ms", lines.lines.get(5));
    }

    @Test
    public void pingParsesTheSystemPingSummary() throws Exception {
        // Stopped before its run begins: the run still ends, with no hosts, and the next one goes.
        CompletableFuture<String> stopped = new CompletableFuture<>();
        // Each run hands its callback a JSON array, with one object per host.
        GalaNetPing.getInstance().start(Arrays.asList("127.0.0.1"), stopped::complete);
        GalaNetPing.getInstance().stop();
        // The stopped run still reports, with an empty array.
        assertEquals("[]", stopped.get(10, TimeUnit.SECONDS));
        CompletableFuture<String> result = new CompletableFuture<>();
        GalaNetPing.getInstance().start(Arrays.asList("127.0.0.1", ""), result::complete);
        // Hosts come back in input order: index 0 is the loopback host and index 1 is the empty
        // one.
        JSONArray hosts = new JSONArray(result.get(30, TimeUnit.SECONDS));
        JSONObject reached = hosts.getJSONObject(0);
        // Loss and the times are strings when ping printed a summary.
        assertEquals("0", reached.get("loss"));
        double min = Double.parseDouble(reached.getString("min"));
        double avg = Double.parseDouble(reached.getString("avg"));
        assertTrue(reached.toString(), min <= avg && avg <= Double.parseDouble(reached.getString("max")));
        // This only checks that mdev parses as a number.
        Double.parseDouble(reached.getString("mdev"));
        // ping fails on an empty host: no summary, so loss "100" and -1 times.
        JSONObject failed = hosts.getJSONObject(1);
        assertEquals("100", failed.get("loss"));
        // Without a summary, avg and max are the integer -1 rather than strings.
        assertEquals(-1, failed.get("avg"));
        assertEquals(-1, failed.get("max"));
    }

    @Test
    public void traceRouteStoppedBeforeItBeginsLetsTheNextRunGoEvenOnOneThread() throws Exception {
        GalaNetMtrTraceRoute trace = GalaNetMtrTraceRoute.getInstance();
        GalaNetMtrTraceRoute.Options options = new GalaNetMtrTraceRoute.Options();
        options.pingCount = 1;
        CompletableFuture<String> stopped = new CompletableFuture<>();
        trace.start(Collections.singletonList("127.0.0.1"), options, stopped::complete);
        trace.stop();
        // running is private, so it is read through reflection. The loop waits up to 100 × 100 ms
        // for the stopped run to clear it.
        AtomicBoolean running = ReflectionHelpers.getField(trace, "running");
        for (int i = 0; i < 100 && running.get(); i++) {
            Thread.sleep(100);
        }
        assertFalse(running.get());
        // One host traced at a time: the run's own thread comes on top.
        options.maxThreadCount = 1;
        CompletableFuture<String> result = new CompletableFuture<>();
        trace.start(Collections.singletonList("127.0.0.1"), options, result::complete);
        assertTrue(result.get(30, TimeUnit.SECONDS).contains("traceroute to 127.0.0.1"));
        // Unlike the ping run, the stopped trace never calls its callback.
        assertFalse(stopped.isDone());
    }

    @Test
    public void networkUtilReadsTheActiveNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each mobile subtype is paired by index with the name expected from getNetworkTypeName.
        // HSPA expects the last, fallback name.
        int[][] cases = {{TelephonyManager.NETWORK_TYPE_EDGE}, {TelephonyManager.NETWORK_TYPE_UMTS},
                {TelephonyManager.NETWORK_TYPE_LTE}, {TelephonyManager.NETWORK_TYPE_NR}, {TelephonyManager.NETWORK_TYPE_HSPA}};
        String[] names = {"2G", "3G", "4G", "5G", "未知的网络"};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, cases[i][0]));
            assertEquals(names[i], NetworkUtil.getNetworkTypeName(context));
        }
        // Mobile: the first IPv4 address of the machine's interfaces that is not loopback.
        String ip = NetworkUtil.getIpAddress(context);
        // DEFAULT_IP_ADDRESS is accepted alongside every address on the machine, for hosts that
        // have no non-loopback one.
        List<String> own = new ArrayList<>(Collections.singletonList(NetworkUtil.DEFAULT_IP_ADDRESS));
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                own.add(address.getHostAddress());
            }
        }
        assertTrue(ip, own.contains(ip) && !ip.startsWith("127."));
        LinkProperties links = new LinkProperties();
        links.setDnsServers(Arrays.asList(InetAddress.getByName("192.0.2.53"), InetAddress.getByName("192.0.2.54")));
        // On mobile, the DNS servers come from the active network's link properties, in the order
        // they were set.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), links);
        LocalDnsResult dns = NetworkUtil.getLocalDns(context);
        assertEquals("192.0.2.53", dns.dns1);
        assertEquals("192.0.2.54", dns.dns2);

        // Switching to WiFi makes NetworkUtil read the address from WifiManager's connection info
        // and the DNS servers from DHCP.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x3502000a; // 10.0.2.53, low byte first
        dhcp.dns2 = 0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("WiFi", NetworkUtil.getNetworkTypeName(context));
        Locale locale = Locale.getDefault();
        try {
            // Addresses keep ASCII digits whatever digits the device's language writes.
            Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
            assertEquals("192.168.1.23", NetworkUtil.getIpAddress(context));
            dns = NetworkUtil.getLocalDns(context);
        } finally {
            // Restored in finally, so a failed assertion cannot leave the Arabic-digit locale for
            // later tests.
            Locale.setDefault(locale);
        }
        assertEquals("10.0.2.53", dns.dns1);
        assertEquals(NetworkUtil.DEFAULT_IP_ADDRESS, dns.dns2);

        // With no active network, both the type name and the IP address fall back to their
        // defaults.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("无网络", NetworkUtil.getNetworkTypeName(context));
        assertEquals(NetworkUtil.DEFAULT_IP_ADDRESS, NetworkUtil.getIpAddress(context));
    }

    private interface LineListener {
        void onLine(String line);
    }

    /**
     * Collects LDNetSocket's lines and the code its test_tcp step ended with.
     */
    private static final class Lines implements ExecutionCallback<String>, ProgressCallback {
        final List<String> lines = new ArrayList<>();
        final LineListener listener;
        /**
         * 99 until onStepEnd runs, so an unchanged value means the step never ended.
         */
        int code = 99;

        Lines(LineListener listener) {
            this.listener = listener;
        }

        @Override
        public void onUpdate(String line) {
            lines.add(line);
            // The listener lets a test act at a given line while connect is still running, for
            // example to close the sockets after the first timeout.
            if (listener != null) {
                listener.onLine(line);
            }
        }

        @Override
        public void onStepStart(String step) {
        }

        @Override
        public void onStepEnd(String step, int code, String message) {
            this.code = code;
        }
    }

    private static NetworkInfo network(int type, int subtype) {
        // A connected, available NetworkInfo of the given type and subtype, set as the active
        // network above.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    private ServerSocket server(int backlog) throws IOException {
        // Bound to loopback on a free port and added to open, so tearDown closes it.
        ServerSocket server = new ServerSocket(0, backlog, loopback());
        open.add(server);
        return server;
    }

    /**
     * A listener that accepts nothing and whose queue is full, so further connects time out.
     */
    private ServerSocket fullServer() throws IOException {
        // Backlog 1 and no accept. Each connect below stays open and takes a place in the queue,
        // until one waits 300 ms and times out.
        ServerSocket server = server(1);
        while (true) {
            Socket socket = new Socket();
            // Added before connecting, so even the socket whose connect timed out is closed in
            // tearDown.
            open.add(socket);
            try {
                socket.connect(server.getLocalSocketAddress(), 300);
            } catch (SocketTimeoutException full) {
                return server;
            }
        }
    }

    private void closeAll() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static InetAddress loopback() throws IOException {
        return InetAddress.getByName("127.0.0.1");
    }
}
