// Stands in for Pusher: the websocket server the Pusher client connects to (wss://ws.pusherapp.com:443/app/<key>,
// any key; ws.pusherapp.com is 127.0.0.2 in stubs/hosts, as 127.0.0.1:443 is the HTTPS stand-in's), speaking the
// Pusher protocol far enough for the client (connection established, subscribe, ping). trigger() publishes an event
// to a channel's subscribers, as the station's events reach the app through Pusher; the tests call it.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

public final class PusherServer {
    private static final Map<String, Set<OutputStream>> channels = new ConcurrentHashMap<>();
    private static final AtomicInteger sockets = new AtomicInteger();

    static void register() {
        System.getProperties().put(PusherServer.class.getName(), (Consumer<Socket>) PusherServer::accept);
    }

    /**
     * Listens on ws.pusherapp.com:443 with ssl, once per JVM, handing each connection to the newest sandbox's
     * copy of this class (the one register() was last called in).
     */
    @SuppressWarnings("unchecked")
    static void listen(SSLContext ssl) throws IOException {
        ServerSocket server =
                ssl.getServerSocketFactory().createServerSocket(443, 0, InetAddress.getByName("127.0.0.2"));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    ((Consumer<Socket>) System.getProperties().get(PusherServer.class.getName())).accept(socket);
                }
            } catch (IOException closed) {
                // the JVM is ending
            }
        });
    }

    private static void accept(Socket socket) {
        daemon(() -> {
            try (socket) {
                OutputStream out = socket.getOutputStream();
                try {
                    serve(new BufferedInputStream(socket.getInputStream()), out);
                } finally {
                    for (Set<OutputStream> subscribers : channels.values()) subscribers.remove(out);
                }
            } catch (Exception closed) {
                // the client went away
            }
        });
    }

    /** Sends the event to the channel's subscribers; returns how many it reached. */
    public static int trigger(String channel, String event, String data) {
        int reached = 0;
        for (OutputStream out : channels.getOrDefault(channel, Set.of())) {
            try {
                send(out, message(event, channel, data));
                reached++;
            } catch (IOException gone) {
                channels.get(channel).remove(out);
            }
        }
        return reached;
    }

    /** Answers the websocket handshake, then the client's frames until it closes. */
    private static void serve(InputStream in, OutputStream out) throws Exception {
        String key = null;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        send(out, message("pusher:connection_established", null,
                "{\"socket_id\":\"" + sockets.incrementAndGet() + ".1\",\"activity_timeout\":120}"));
        // Unlike Pusher, this never sends pusher:ping on an idle connection; it only answers the
        // client's pings.
        while (true) {
            int first = in.read(), length = in.read() & 0x7F;
            if (first < 0) break;
            long size = length == 126 ? readNumber(in, 2) : length == 127 ? readNumber(in, 8) : length;
            byte[] mask = in.readNBytes(4), payload = in.readNBytes((int) size);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = first & 0x0F;
            if (opcode == 8) { // close: answer it and end
                frame(out, 0x88, payload);
                break;
            }
            if (opcode == 9) frame(out, 0x8A, payload); // websocket ping: pong
            if (opcode == 1) receive(out, JsonParser.parseString(new String(payload, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        }
    }

    private static void receive(OutputStream out, JsonObject message) throws IOException {
        // Other events, pusher:unsubscribe among them, are ignored, so unlike Pusher an
        // unsubscribed client keeps getting the channel's events until it disconnects.
        switch (message.get("event").getAsString()) {
            case "pusher:ping":
                send(out, message("pusher:pong", null, "{}"));
                break;
            case "pusher:subscribe":
                String channel = message.getAsJsonObject("data").get("channel").getAsString();
                // the subscription succeeds before the channel's events reach the client
                send(out, message("pusher_internal:subscription_succeeded", channel, "{}"));
                // Any channel is joined without an auth check, private- and presence- channels
                // too, which Pusher admits only with a valid auth signature.
                channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(out);
                break;
        }
    }

    /** A Pusher message: its data is a string, as the client reads it. */
    private static String message(String event, String channel, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) message.addProperty("channel", channel);
        message.addProperty("data", data);
        return message.toString();
    }

    private static void send(OutputStream out, String text) throws IOException {
        frame(out, 0x81, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one unmasked frame (the server's frames are not masked). */
    private static void frame(OutputStream out, int first, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        frame.write(payload);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static long readNumber(InputStream in, int bytes) throws IOException {
        long number = 0;
        for (int i = 0; i < bytes; i++) number = number << 8 | in.read();
        return number;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "PusherServer");
        thread.setDaemon(true);
        thread.start();
    }
}
