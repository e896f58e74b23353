package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Stand-in for the network-test echo server the custom call "network_test" measures against,
 * which this build does not have. It listens on 127.0.0.1: over TCP it reads frames of a 4-byte
 * big-endian length and that many bytes (the JSON request) and writes each frame back; over UDP it
 * sends each datagram back to its sender.
 */
public class EchoServer {
    private final ServerSocket tcp;
    private final DatagramSocket udp;

    private EchoServer(ServerSocket tcp, DatagramSocket udp) {
        this.tcp = tcp;
        this.udp = udp;
    }

    /**
     * Listens on both ports of 127.0.0.1 and serves in daemon threads until close; a port that
     * cannot be had throws UncheckedIOException.
     */
    public static EchoServer start(int tcpPort, int udpPort) {
        ServerSocket tcp;
        DatagramSocket udp;
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            tcp = new ServerSocket();
            tcp.bind(new InetSocketAddress(loopback, tcpPort));
            udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final EchoServer server = new EchoServer(tcp, udp);
        daemon(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                server.udpLoop();
            }
        });
        System.out.println("[echo] tcp " + tcp.getLocalPort() + ", udp " + udp.getLocalPort());
        return server;
    }

    public void close() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "echo-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        echoFrames(socket);
                    }
                });
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private static void echoFrames(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int length = in.readInt();
                byte[] body = new byte[length];
                in.readFully(body);
                // Header and body in one write, so the reply arrives as one piece.
                out.write(ByteBuffer.allocate(4 + length).putInt(length).put(body).array());
                out.flush();
            }
        } catch (EOFException e) {
            // The client closed the connection.
        } catch (IOException e) {
            System.out.println("[echo] tcp " + e);
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                // Closed.
            }
        }
    }
}
