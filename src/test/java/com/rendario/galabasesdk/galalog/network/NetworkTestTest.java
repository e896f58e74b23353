/*
 * Tests the network_test call, which runs TCP and UDP round trips to loopback servers. The full
 * path runs through GameApp.call, and the framing cases run through NetworkTestManager.check
 * directly. fakeTcp and fakeUdp each run one thread that reads requests framed as a 4-byte
 * big-endian length plus a body. Each request is answered with whatever a Reply returns, so
 * answers can declare a wrong length or carry altered JSON. The regex checks rely on the result
 * text holding a TCP section, then a section starting "UDP: ", each with numbered lines of the
 * form "n time=…". Every server opened goes into open, and tearDown closes it after the app is
 * finished.
 */
package com.rendario.galabasesdk.galalog.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendario.testsupport.GameApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestTest {
    private GameApp app;
    private final List<Closeable> open = new ArrayList<>();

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
    public void networkTestAgainstEchoServerSucceedsFourTimesEach() throws Exception {
        app = GameApp.start();
        // Each port was free when freePort's probe socket closed, and the echo server then binds
        // to it.
        int tcp = freePort();
        int udp = freePort();
        EchoServer echo = EchoServer.start(tcp, udp);
        open.add(echo::close);
        // The call itself returns an empty string. autoLog makes it measure and post
        // network_test_result.
        assertEquals("", GameApp.call("network_test", params(tcp, udp).put("autoLog", true).toString()));
        String result = GameApp.awaitEvent("network_test_result", 15000).get(0);
        // The result is split at "UDP: ", so each protocol's timed lines are counted on their own.
        String tcpPart = result.substring(0, result.indexOf("UDP: "));
        String udpPart = result.substring(result.indexOf("UDP: "));
        assertTrue(result, tcpPart.startsWith("TCP: SUCCESS") && udpPart.startsWith("UDP: SUCCESS"));
        // Each protocol makes four timed exchanges.
        assertEquals(result, 4, count(tcpPart, "\\d time=\\d+ms"));
        assertEquals(result, 4, count(udpPart, "\\d time=\\d+ms"));
        // The traceroute appears only after failures, as the next test shows.
        assertTrue(result, !result.contains("traceroute"));
    }

    @Test
    public void closedPortsFailAndTraceOnce() throws Exception {
        app = GameApp.start();
        // Two freshly freed ports with nothing listening, so both protocols fail.
        GameApp.call("network_test", params(freePort(), freePort()).put("autoLog", true).toString());
        String result = GameApp.awaitEvent("network_test_result", 20000).get(0);
        assertTrue(result, result.startsWith("TCP: FAILED") && result.contains("连接失败"));
        assertTrue(result, result.contains("UDP: FAILED"));
        // Eight timeouts: four for TCP and four for UDP.
        assertEquals(result, 8, count(result, "\\d time=timeout"));
        // Both clients ran the traceroute; it traced once and reached the loopback host at hop 1.
        assertEquals(result, 1, count(result, "traceroute to 127\\.0\\.0\\.1"));
        assertTrue(result, result.contains("\n1  127.0.0.1 "));
    }

    @Test
    public void withoutAutoLogNothingIsMeasuredAndBadJsonSendsEmptyResult() throws Exception {
        app = GameApp.start();
        ServerSocket listener = new ServerSocket(0, 50, loopback());
        open.add(listener);
        // Accept waits 2.5 s. Timing out shows that no TCP client connected without autoLog.
        listener.setSoTimeout(2500);
        assertEquals("", GameApp.call("network_test", params(listener.getLocalPort(), freePort()).toString()));
        try {
            listener.accept().close();
            fail("measured without autoLog");
        } catch (SocketTimeoutException expected) {
        }
        assertTrue(GameApp.events("network_test_result").isEmpty());
        // Malformed JSON still produces exactly one result event, holding an empty string.
        GameApp.call("network_test", "{host");
        assertEquals(Collections.singletonList(""), GameApp.events("network_test_result"));
    }

    @Test
    public void repliesOfWrongLengthFail() throws Exception {
        // The second reply of each claims 10 bytes more than it carries; TCP then closes.
        int tcp = fakeTcp((n, body) -> n == 1 ? frame(body.length, body) : n == 2 ? frame(body.length + 10, body) : null);
        int udp = fakeUdp((n, body) -> n == 2 ? frame(body.length + 10, body) : frame(body.length, body));
        String result = check(tcp, udp);
        String tcpPart = result.substring(0, result.indexOf("UDP: "));
        String udpPart = result.substring(result.indexOf("UDP: "));
        assertTrue(result, tcpPart.startsWith("TCP: FAILED") && tcpPart.contains("内容实际长度不等于内容长度"));
        // A reply of the wrong length counts as a timeout for its exchange. On UDP the error text
        // is added to that same line.
        assertTrue(result, Pattern.compile("1 time=\\d+ms\n2 time=timeout").matcher(tcpPart).find());
        assertTrue(result, udpPart.startsWith("UDP: FAILED"));
        assertTrue(result, Pattern.compile("1 time=\\d+ms\n2 time=timeout, 内容实际长度不等于内容长度\n").matcher(udpPart).find());
    }

    @Test
    public void udpRepliesAreFiledByTheirIndex() throws Exception {
        EchoServer echo = EchoServer.start(freePort(), freePort());
        open.add(echo::close);
        // Reply 1 says index 2, reply 2 says index 9 (dropped), reply 3 has no index (an error).
        int udp = fakeUdp((n, body) -> {
            JSONObject json = new JSONObject(new String(body));
            if (n == 3) {
                json.remove("index");
            } else {
                json.put("index", n == 1 ? 2 : 9);
            }
            byte[] reply = json.toString().getBytes();
            return frame(reply.length, reply);
        });
        // This listener's backlog accepts the TCP connect, but nothing ever replies, so only the
        // UDP section is checked.
        ServerSocket tcp = new ServerSocket(0, 50, loopback());
        open.add(tcp);
        String result = check(tcp.getLocalPort(), udp);
        String udpPart = result.substring(result.indexOf("UDP: "));
        assertTrue(result, udpPart.startsWith("UDP: FAILED"));
        // Attempt 1 times out because its reply was filed as 2. Attempt 2 gets a time. Attempt 3
        // reports a read error showing the content. Attempt 4 times out because its index-9 reply
        // was dropped.
        assertTrue(result, Pattern.compile("1 time=timeout\n2 time=\\d+ms\n3 time=timeout, 内容读取异常：content = \\{[^\n]*\"timestamp\"[^\n]*\n4 time=timeout\n")
                .matcher(udpPart).find());
    }

    private interface Reply {
        /**
         * The raw bytes answering request n (from 1), or null for none (TCP: close).
         */
        byte[] answer(int n, byte[] body) throws Exception;
    }

    private static String check(int tcpPort, int udpPort) throws Exception {
        NetworkTestManager.Params params = new NetworkTestManager.Params();
        params.host = "127.0.0.1";
        params.tcpPort = tcpPort;
        params.udpPort = udpPort;
        CompletableFuture<String> result = new CompletableFuture<>();
        // Runs the check without the app. The callback completes the future with the result text,
        // and the test waits 20 s for it.
        NetworkTestManager.check(params, result::complete);
        return result.get(20, TimeUnit.SECONDS);
    }

    private int fakeTcp(Reply reply) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, loopback());
        open.add(server);
        new Thread(() -> {
            // One connection only. The loop ends when the Reply returns null or the client closes
            // and readInt throws.
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                for (int n = 1; ; n++) {
                    // The length prefix says how many body bytes to read before the Reply sees
                    // them.
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    byte[] answer = reply.answer(n, body);
                    if (answer == null) {
                        return;
                    }
                    out.write(answer);
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    private int fakeUdp(Reply reply) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, loopback());
        open.add(socket);
        new Thread(() -> {
            try {
                for (int n = 1; ; n++) {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    socket.receive(packet);
                    // Bytes 0 to 3 are the length prefix, so the Reply gets only the body. A
                    // 1024-byte buffer cuts off longer datagrams.
                    byte[] answer = reply.answer(n, Arrays.copyOfRange(packet.getData(), 4, packet.getLength()));
                    if (answer != null) {
                        // Each answer goes back to the sender's address. A null Reply sends
                        // nothing, but the loop keeps receiving.
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        return socket.getLocalPort();
    }

    private static byte[] frame(int declaredLength, byte[] body) {
        // ByteBuffer writes the int big-endian. declaredLength may differ from body.length, to
        // fake a wrong header.
        return ByteBuffer.allocate(4 + body.length).putInt(declaredLength).put(body).array();
    }

    private static JSONObject params(int tcpPort, int udpPort) throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("tcpPort", tcpPort).put("udpPort", udpPort);
    }

    private static int count(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        int count = 0;
        // Counts matches that do not overlap.
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static InetAddress loopback() throws IOException {
        return InetAddress.getByName("127.0.0.1");
    }
}
