/*
 * Measures TCP connect times to each resolved address on one port and reports progress lines
 * through callback. connect walks the addresses and calls execIP for each, which makes up to four
 * timed attempts through execSocket and reports their average. The step succeeds if any address
 * does. The connect timeout grows after each timeout and stays on the instance, so later addresses
 * and later connect calls start from the raised value.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * SocketPing
 * 用Socket连接主机inetAddresses中的ip地址，注意，这里建立的是TCP连接，而不是ICMP ping
 *
 */
public class LDNetSocket {
    private final int port;
    private final ExecutionCallback<String> callback;
    private final ProgressCallback progressCallback;
    private final InetAddress[] inetAddresses;
    /**
     * In milliseconds. Raised by 4000 after each timed-out attempt and never reset.
     */
    private int timeOut = 6000; // default 6000
    private final static String HOST_ERR = "DNS解析失败，主机地址不可达";
    private static final int CONNECT_TIMES = 4; // 4 times
    /**
     * Shared by all addresses; execIP overwrites it from index 0 for each one.
     */
    private final long[] rttTimes = new long[CONNECT_TIMES];

    public LDNetSocket(InetAddress[] inetAddresses, int port, ExecutionCallback<String> callback, ProgressCallback progressCallback) {
        this.inetAddresses = inetAddresses;
        this.port = port;
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    public boolean connect() {
        if (this.progressCallback != null) {
            this.progressCallback.onStepStart("test_tcp");
        }
        boolean success = false;
        if (null != this.inetAddresses) {
            for (int i = 0, length = this.inetAddresses.length; i < length; i++) {
                if (i > 0) {
                    // An empty line separates the output of successive addresses. callback must be
                    // non-null, as it is called here without a check.
                    this.callback.onUpdate("");
                }
                boolean result = execIP(this.inetAddresses[i]);
                // Every address is tried even after one succeeds, so each gets its own report.
                if (success || result) {
                    success = true;
                }
            }
        } else {
            // A null address array reports HOST_ERR and ends the step with errorCode -1.
            this.callback.onUpdate(HOST_ERR);
        }
        if (this.progressCallback != null) {
            int errorCode = success ? 0 : -1;
            this.progressCallback.onStepEnd("test_tcp", errorCode, "");
        }
        return success;
    }

    private boolean execIP(InetAddress inetAddress) {
        String ip = inetAddress.getHostAddress();
        InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, this.port);
        this.callback.onUpdate("Connect to host: " + ip + ":" + this.port + "...");
        boolean success = true;
        long delay;
        int i = 0;
        while (true) {
            if (i >= CONNECT_TIMES) {
                break;
            }
            delay = execSocket(socketAddress, timeOut);
            rttTimes[i] = delay;
            // -1 and -2 are execSocket's codes for a timeout and for other I/O failures. Two
            // consecutive attempts of the same kind end the address as failed. Alternating kinds
            // does not: -1, -2, -1, -2 runs all four and counts as success with no average
            // printed.
            if (delay == -1L) { //TimeOut
                callback.onUpdate((i + 1) + "\'s TimeOut");
                timeOut += 4000;
                if (i > 0 && rttTimes[i - 1] == -1L) {
                    success = false;
                    break;
                }
            } else if (delay == -2L) {
                callback.onUpdate((i + 1) + "\'s IOException");
                if (i > 0 && rttTimes[i - 1] == -2L) {
                    success = false;
                    break;
                }
            } else
                callback.onUpdate((i + 1) + "\'s time=" + delay + "ms");
            ++i;
        }
        if (success) {
            delay = 0L;
            i = 0;
            // Only positive times count toward the average, e.g. [30, -1, 50, 40] gives 120/3 = 40
            // ms. A 0 ms connect is left out as well.
            for (int k = 0; k < CONNECT_TIMES; ++k) {
                if (rttTimes[k] > 0L) {
                    delay += rttTimes[k];
                    i++;
                }
            }
            if (i > 0) {
                delay /= i;
                callback.onUpdate("average=" + delay + "ms");
            }
        }
        return success;
    }

    private long execSocket(InetSocketAddress inetSocketAddress, int timeOut) {
        Socket socket = null;
        try {
            socket = new Socket();
            // Only the connect call is timed. The socket is closed in finally whether the connect
            // succeeds, times out or fails.
            long start = System.currentTimeMillis(); //-------------------------start
            socket.connect(inetSocketAddress, timeOut);
            return System.currentTimeMillis() - start; //--------------------end
        } catch (SocketTimeoutException e) {
            GalaLogManager.e(e);
            return -1L;
        } catch (IOException e) {
            GalaLogManager.e(e);
            return -2L;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    GalaLogManager.e(e);
                }
            }
        }
    }

}
