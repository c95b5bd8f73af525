/*
 * Stand-in for Kodi's WebSocket server (part of the Kodi stand-in, see KodiStandIn): the RFC 6455
 * handshake on path /jsonrpc and unmasked text frames carrying Kodi's notifications to every client.
 */
package stubs.kodi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts WebSocket clients on 127.0.0.1 and broadcasts text messages to them.
 */
final class KodiWebSocketServer {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Thread acceptor;

    KodiWebSocketServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // another stand-in may still be letting the port go: try for up to 10 s
        for (int attempt = 1; ; attempt++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                break;
            } catch (BindException e) {
                if (attempt == 40)
                    throw e;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        acceptor = new Thread(this::acceptLoop, "kodi-ws-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "kodi-ws-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Answers the handshake, then reads frames until the client closes. */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String key = null;
            String path = null;
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                if (path == null)
                    path = line.split(" ").length > 1 ? line.split(" ")[1] : "";
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key"))
                    key = line.substring(colon + 1).trim();
            }
            OutputStream out = socket.getOutputStream();
            if (key == null || !"/jsonrpc".equals(path)) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            synchronized (socket) {
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            clients.add(socket);
            readFrames(socket, new DataInputStream(in));
        } catch (IOException | NoSuchAlgorithmException e) {
            // the client went away
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void readFrames(Socket socket, DataInputStream in) throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            int opcode = first & 0x0f;
            long length = second & 0x7f;
            if (length == 126)
                length = in.readUnsignedShort();
            else if (length == 127)
                length = in.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0)
                in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++)
                payload[i] ^= mask[i % 4];
            if (opcode == 0x8) {
                // echo the close frame, then end
                send(socket, 0x8, payload);
                return;
            }
            // Text frames (opcode 1) from clients fall through this loop and are dropped without a
            // reply, whereas Kodi's own WebSocket takes JSON-RPC requests in text frames and
            // answers each one.
            if (opcode == 0x9)
                send(socket, 0xA, payload);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        if (c == -1 && line.size() == 0)
            throw new IOException("end of stream");
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void send(Socket socket, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8)
                frame.write((int) ((long) payload.length >> shift) & 0xff);
        }
        frame.write(payload);
        synchronized (socket) {
            socket.getOutputStream().write(frame.toByteArray());
            socket.getOutputStream().flush();
        }
    }

    /** Sends a text frame to every connected client. */
    void broadcast(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        for (Socket client : clients) {
            try {
                send(client, 0x1, payload);
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    /** Closes the server socket and every client; the port is free again on return. */
    void close() {
        try {
            server.close();
            // the socket is released once the blocked accept has returned
            acceptor.join(5000);
        } catch (IOException | InterruptedException ignored) {
            // already closed
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        clients.clear();
    }

    /** Number of clients that completed the handshake. */
    int clientCount() {
        return clients.size();
    }
}
