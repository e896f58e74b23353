/*
 * Measures UDP round-trip times to params.host and params.udpPort and returns a text report as a
 * Future, using the same report layout as the TCP client. start opens an unconnected
 * DatagramSocket, resolves the host and starts a HandleResponseTask receiving on that socket. It
 * then sends four datagrams 500 ms apart, each holding one length-prefixed JSON request. The
 * receiver matches replies by the echoed index rather than by arrival order and keeps a message
 * per slot. The task then closes the socket, runs the shared traceroute if anything failed, and
 * counts down the shared latch.
 */
package com.rendario.galabasesdk.galalog.network;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class UdpTestClient {
    private final ExecutorService executorService;
    private final TracerouteTask tracerouteTask;
    private final CountDownLatch countDownLatch;
    private final NetworkTestManager.Params params;

    public UdpTestClient(ExecutorService executorService, TracerouteTask tracerouteTask,
                         CountDownLatch countDownLatch, NetworkTestManager.Params params) {
        this.executorService = executorService;
        this.tracerouteTask = tracerouteTask;
        this.countDownLatch = countDownLatch;
        this.params = params;
    }

    public Future<String> start() {
        final String host = params.host;
        final int port = params.udpPort;
        final String userId = params.userId;
        final String devId = params.devId;
        return executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                boolean error = false;
                String exception = null;
                InetAddress inetAddress = null;
                DatagramSocket socket = null;
                try {
                    // A DatagramSocket created without arguments binds to any free local port, and
                    // the 2 s timeout bounds each receive in HandleResponseTask. A host that
                    // cannot be resolved fails here and is printed on the initialization-exception
                    // line of the report.
                    socket = new DatagramSocket();
                    socket.setSoTimeout(2000);
                    inetAddress = InetAddress.getByName(host);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    error = true;
                    exception = e.toString();
                }
                Future<Response> responseFuture = null;
                if (!error) {
                    // The receiver is submitted before the first send, so the socket is already
                    // receiving when replies arrive.
                    responseFuture = executorService.submit(new HandleResponseTask(socket, 4));
                    for (int i = 0; i < 4; i++) {
                        long timestamp = System.currentTimeMillis();

                        // 构造 JSON 字符串
                        String message = "{\"timestamp\":" + timestamp
                                + ",\"userId\":\"" + userId
                                + "\",\"index\":" + (i + 1)
                                + ",\"devId\":\"" + devId + "\""
                                + "}";
                        byte[] content = message.getBytes();
                        try {
                            // 添加请求头
                            ByteBuffer buffer = ByteBuffer.allocate(4 + content.length);
                            buffer.order(ByteOrder.BIG_ENDIAN);
                            buffer.putInt(content.length);
                            buffer.put(content);
                            // The whole frame goes out as one datagram. The receiver reads at most
                            // 1024 bytes per datagram, so a longer reply is cut short and fails
                            // its length check.
                            byte[] data = buffer.array();

                            DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, port);
                            socket.send(packet);
                        } catch (IOException e) {
                            GalaLogManager.e(e);
                            // A failed send marks the test as failed, but the loop still sends the
                            // remaining requests.
                            error = true;
                        }
                        try {
                            // 发送时间间隔 500 毫秒
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            GalaLogManager.e(e);
                        }
                    }
                }
                Response response = null;
                // The receiver is awaited only when every send succeeded; otherwise the report
                // uses a fresh Response that shows all four slots as timeout.
                if (responseFuture != null && !error) {
                    try {
                        // 阻塞直到内部任务完成
                        response = responseFuture.get();
                        error = response.errorOccurs;
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                        error = true;
                    }
                }
                if (response == null) {
                    response = new Response(4);
                }
                StringBuilder sb = new StringBuilder("UDP: " + (error ? "FAILED" : "SUCCESS") + "\n目标地址：" + host + "\n目标端口：" + port + '\n');
                if (exception != null) {
                    sb.append("初始化异常：").append(exception).append('\n');
                }
                sb.append(response).append('\n');
                // When the receiver was awaited, it has already finished with this socket by this
                // point.
                IoUtil.closeQuietly(socket);
                if (error) {
                    // The traceroute runs before the count-down, as in the TCP client, so its
                    // output exists when the latch opens.
                    tracerouteTask.run();
                }
                countDownLatch.countDown();
                return sb.toString();
            }
        });
    }


    /**
     * Receives up to count datagrams and stores each delay in the slot named by the reply's
     * 1-based index, so replies that arrive out of order still land in the right place. Length or
     * content errors stop receiving, but a receive timeout does not, so one lost datagram still
     * leaves later ones to be read, at up to 2 s per wait.
     */
    private static class HandleResponseTask implements Callable<Response> {
        private final DatagramSocket datagramSocket;
        private final int count;

        public HandleResponseTask(DatagramSocket socket, int count) {
            this.datagramSocket = socket;
            this.count = count;
        }

        @Override
        public Response call() {
            final Response response = new Response(count);
            final long[] costs = response.getCosts();
            final String[] messages = response.getErrorMessages();
            for (int i = 0; i < count; i++) {
                int index = -1;
                try {
                    byte[] data = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    datagramSocket.receive(packet);
                    long currentTimestamp = System.currentTimeMillis();
                    ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    int contentLen = buffer.getInt();
                    // Copies no more bytes than the datagram holds. A header of 80 with 84 bytes
                    // received gives 80 content bytes, while 60 bytes received gives 56 and fails
                    // the check below. A negative header makes the range invalid, which throws and
                    // lands in the catch.
                    byte[] content = Arrays.copyOfRange(packet.getData(), 4, Math.min(contentLen + 4, packet.getLength()));
                    // 检查长度是否一致
                    if (contentLen != content.length) {
                        messages[i] = "内容实际长度不等于内容长度";
                        response.errorOccurs = true;
                        break;
                    }
                    String contentText = new String(content, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(contentText);
                    long timestamp = jsonObject.optLong("timestamp", -1L);
                    // 索引从 1 开始
                    index = jsonObject.optInt("index", 0) - 1;
                    // A missing timestamp yields -1, and a missing index yields 0, which becomes
                    // -1 after the subtraction above. Either case ends receiving and stores a
                    // message in the current slot.
                    if (timestamp == -1L || index == -1) {
                        messages[i] = "内容读取异常：content = " + contentText;
                        response.errorOccurs = true;
                        break;
                    } else {
                        long cost = currentTimestamp - timestamp;
                        // An index outside 1 to count is ignored and its delay dropped, which
                        // leaves that slot showing timeout.
                        if (index >= 0 && index < count) {
                            costs[index] = cost;
                        }
                    }
                } catch (Exception e) {
                    // A receive timeout arrives here, and unlike the checks above it does not
                    // break, so the remaining receives are still attempted. index is still -1
                    // unless the failure happened after it was parsed.
                    GalaLogManager.e(e);
                    if (index >= 0 && index < count) {
                        messages[index - 1] = "接收异常：" + e;
                    } else {
                        // 索引未知时记在当前接收序号的位置
                        messages[i] = "接收异常：" + e;
                    }
                    response.errorOccurs = true;
                }
            }
            return response;
        }
    }

    /**
     * Per-slot delays start at COST_UNKNOWN and per-slot messages start at null. Messages are
     * written by receive order, while delays are written by reply index.
     */
    private static class Response {

        private static final int COST_UNKNOWN = -1;
        private final long[] costs;
        private final String[] errorMessages;
        int maxCount;
        boolean errorOccurs;

        public Response(int maxCount) {
            this.maxCount = maxCount;
            this.costs = new long[maxCount];
            Arrays.fill(costs, COST_UNKNOWN);
            this.errorMessages = new String[maxCount];
        }

        public long[] getCosts() {
            return costs;
        }

        public String[] getErrorMessages() {
            return errorMessages;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < costs.length; i++) {
                if (i >= maxCount) {
                    break;
                }
                long cost = costs[i];
                builder.append(i + 1).append(" time=");
                if (cost == COST_UNKNOWN) {
                    builder.append("timeout");
                    String message = errorMessages[i];
                    if (message != null) {
                        builder.append(", ").append(message);
                    }
                } else {
                    builder.append(cost).append("ms");
                }
                builder.append('\n');
            }
            return builder.toString();
        }
    }
}
