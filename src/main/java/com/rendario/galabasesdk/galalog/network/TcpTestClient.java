/*
 * Measures TCP round-trip times to params.host and params.tcpPort and returns a text report as a
 * Future. start submits one task that connects and starts a HandleResponseTask reading replies
 * from the socket. It then writes four length-prefixed JSON requests 500 ms apart, and the server
 * is expected to echo each request's timestamp so the receiver can compute the delay. After the
 * receiver returns, the task formats the outcome with Response, closes the socket and runs the
 * shared traceroute if anything failed. Only then does it count down the shared latch.
 */
package com.rendario.galabasesdk.galalog.network;

import android.text.TextUtils;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class TcpTestClient {
    private final ExecutorService executorService;
    private final TracerouteTask tracerouteTask;
    private final CountDownLatch countDownLatch;
    private final NetworkTestManager.Params params;

    public TcpTestClient(ExecutorService executorService, TracerouteTask tracerouteTask,
                         CountDownLatch countDownLatch, NetworkTestManager.Params params) {
        this.executorService = executorService;
        this.tracerouteTask = tracerouteTask;
        this.countDownLatch = countDownLatch;
        this.params = params;
    }

    /**
     * The Params fields are copied into locals here, so later changes to the Params object do not
     * affect a test already running.
     */
    public Future<String> start() {
        final String host = params.host;
        final int port = params.tcpPort;
        final String userId = params.userId;
        final String devId = params.devId;
        return executorService.submit(new Callable<String>() {
            @Override
            public String call() {
                Socket socket = new Socket();
                boolean error = false;
                // 连接异常
                String connectException = null;
                try {
                    // 设置连接超时10s
                    socket.connect(new InetSocketAddress(host, port), 10 * 1000);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    error = true;
                    connectException = e.toString();
                }
                String ioException = null;
                Future<Response> responseFuture = null;
                if (!error) {
                    OutputStream outputStream = null;
                    try {
                        // 设置收发超时2s
                        socket.setSoTimeout(2000);
                        // The receiver is submitted before any request is written, so replies are
                        // read while sending is still in progress. The 2 s SO_TIMEOUT set just
                        // above bounds each of its blocking reads, and a read that times out ends
                        // receiving.
                        responseFuture = executorService.submit(new HandleResponseTask(socket.getInputStream(), 4));
                        outputStream = socket.getOutputStream();
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                        error = true;
                        ioException = e.toString();
                    }
                    if (!error && outputStream != null) {
                        for (int i = 0; i < 4; i++) {
                            long timestamp = System.currentTimeMillis();
                            // userId and devId are placed between quotes as they are, and index
                            // runs from 1 to 4.
                            String requestJson = "{\"timestamp\":" + timestamp + ",\"userId\":\"" + userId + "\",\"index\":" + (i + 1) + ",\"devId\":\"" + devId + "\"" + "}";
                            byte[] content = requestJson.getBytes();
                            try {
                                // 添加请求头
                                ByteBuffer buffer = ByteBuffer.allocate(4 + content.length);
                                buffer.order(ByteOrder.BIG_ENDIAN);
                                // Each frame is a 4-byte big-endian length followed by the JSON
                                // bytes in the platform default charset; an 80-byte body goes out
                                // as 84 bytes starting 00 00 00 50.
                                buffer.putInt(content.length);
                                buffer.put(content);
                                outputStream.write(buffer.array());
                                outputStream.flush();
                            } catch (Exception e) {
                                GalaLogManager.e(e);
                                // A failed write marks the test as failed, but the loop keeps
                                // going, so the remaining requests are still attempted.
                                error = true;
                            }
                            try {
                                // 各次发送间隔500ms
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                GalaLogManager.e(e);
                            }
                        }
                    }
                }
                Response response = null;
                if (responseFuture != null) {
                    try {
                        // This blocks until the receiver has read four replies or stopped on an
                        // error or a read timeout; the receiver's errorOccurs then becomes the
                        // overall outcome.
                        response = responseFuture.get();
                        error = response.errorOccurs;
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                        error = true;
                    }
                }
                if (response == null) {
                    // With no receiver, after a connect or stream failure, a fresh Response prints
                    // all four slots as timeout.
                    response = new Response(4);
                }
                StringBuilder builder = new StringBuilder("TCP: " + (error ? "FAILED" : "SUCCESS") + "\n目标地址：" + host + "\n目标端口：" + port + '\n');
                if (connectException == null) {
                    builder.append("连接成功\n");
                } else {
                    builder.append("连接失败：").append(connectException).append('\n');
                }
                if (ioException != null) {
                    builder.append("获取输入输出流失败：").append(ioException).append('\n');
                }
                builder.append(response).append('\n');
                // The socket is closed only after the receiver has been awaited, because the
                // receiver reads from this socket's input stream.
                IoUtil.closeQuietly(socket);
                if (error) {
                    // The traceroute runs synchronously on this thread before the latch is counted
                    // down, so NetworkTestManager can read its output once both clients are done.
                    tracerouteTask.run();
                }
                countDownLatch.countDown();
                return builder.toString();
            }
        });
    }

    /**
     * Reads count replies in arrival order, each framed like the requests, and records one delay
     * per reply. Any framing, parsing or read error stops reading and leaves the later slots at
     * COST_UNKNOWN.
     */
    private static class HandleResponseTask implements Callable<Response> {
        private final InputStream inputStream;
        private final int count;

        public HandleResponseTask(InputStream inputStream, int count) {
            this.inputStream = inputStream;
            this.count = count;
        }

        @Override
        public Response call() {
            Response response = new Response(count);
            long[] costs = response.getCosts();
            int len;
            byte[] head = new byte[4];
            for (int i = 0; i < count; i++) {
                try {
                    len = inputStream.read(head);
                    // Any result other than 4, such as -1 at end of stream, is treated as a broken
                    // header.
                    if (len != 4) {
                        response.errorMessage = "内容长度读取异常：len = " + len;
                        response.errorOccurs = true;
                        break;
                    } else {
                        ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN);
                        int contentLen = buffer.getInt();
                        if (contentLen < 0) {
                            response.errorMessage = "内容长度读取异常：len = " + contentLen;
                            response.errorOccurs = true;
                            break;
                        }
                        // readContent returns fewer bytes only when the stream ends early, and the
                        // length check below turns that into an error.
                        byte[] content = readContent(inputStream, contentLen);
                        len = content.length;
                        if (len != contentLen) {
                            response.errorMessage = "内容实际长度不等于内容长度";
                            response.errorOccurs = true;
                            break;
                        } else {
                            long timestamp = System.currentTimeMillis();
                            String contentText = new String(content);
                            JSONObject jsonObject = new JSONObject(contentText);
                            long requestTimestamp = jsonObject.optLong("timestamp");
                            // The delay is the receive time minus the timestamp the server echoed
                            // back; a reply carrying 1000 that is read at 1035 gives 35 ms. Slots
                            // follow the order replies arrive in, not the echoed index.
                            costs[i] = timestamp - requestTimestamp;
                        }
                    }
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    response.errorMessage = "接收异常：" + e;
                    response.errorOccurs = true;
                    break;
                }
            }
            return response;
        }

        /**
         * Reads up to contentLen bytes in chunks of at most 1024, so contentLen 2500 takes reads
         * of at most 1024, 1024 and 452 bytes. The starting buffer is capped at 1024 so a large
         * header value does not allocate up front, and a length of 0 returns an empty array.
         */
        private static byte[] readContent(InputStream inputStream, int contentLen) throws IOException {
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLen, chunk.length));
            int remaining = contentLen;
            while (remaining > 0) {
                int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n < 0) {
                    break;
                }
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }
    }

    /**
     * Holds one delay per expected reply, each starting at COST_UNKNOWN, plus one error message
     * for the whole run.
     */
    private static class Response {

        private static final int COST_UNKNOWN = -1;

        private final long[] costs;
        String errorMessage;
        int maxCount;
        boolean errorOccurs;

        public Response(int maxCount) {
            this.maxCount = maxCount;
            this.costs = new long[maxCount];
            Arrays.fill(costs, COST_UNKNOWN);
        }

        public long[] getCosts() {
            return costs;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            int i = 0;
            for (long cost : costs) {
                if (i >= maxCount) {
                    break;
                }
                builder.append(++i).append(" time=");
                if (cost == COST_UNKNOWN) {
                    builder.append("timeout");
                } else {
                    builder.append(cost).append("ms");
                }
                builder.append('\n');
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                builder.append(errorMessage).append('\n');
            }
            return builder.toString();
        }
    }
}
