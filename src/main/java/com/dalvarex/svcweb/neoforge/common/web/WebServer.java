package com.dalvarex.svcweb.neoforge.common.web;

import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;
import com.dalvarex.svcweb.neoforge.common.voice.AudioBridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The web listener: one thread per connection, routing the voice page, the redirect, the
 * WebSocket and the error page. With a TLS context each connection is wrapped in TLS, using the
 * context current at accept time.
 */
public final class WebServer {

    private static final int MAX_HEAD = 16 * 1024;

    private final LinkRegistry links;
    private final SessionRegistry sessions;
    private final String redirectUrl;
    private final Supplier<SSLContext> tls;
    private final Set<Session> pages = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket listener;

    /** A null TLS supplier, or one giving null, serves plain HTTP. */
    public WebServer(LinkRegistry links, SessionRegistry sessions, String redirectUrl, Supplier<SSLContext> tls) {
        this.links = links;
        this.sessions = sessions;
        this.redirectUrl = redirectUrl;
        this.tls = tls;
    }

    public void start(String bindAddress, int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(bindAddress));
        listener = socket;
        Thread thread = new Thread(() -> accept(socket), "SimpleVoiceWeb-Listener");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Closes the listener, and every open page with a close frame. */
    public void stop() {
        ServerSocket socket = listener;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        pages.forEach(Session::close);
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread thread = new Thread(() -> serve(connection), "SimpleVoiceWeb-Connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    SimpleVoiceWeb.LOGGER.warn("Web listener accept failed: {}", e.getMessage());
                }
            }
        }
    }

    private void serve(Socket raw) {
        Socket connection = raw;
        try {
            SSLContext context = tls == null ? null : tls.get();
            if (context != null) {
                SSLSocket secure = (SSLSocket) context.getSocketFactory()
                        .createSocket(raw, null, raw.getLocalPort(), true);
                secure.setUseClientMode(false);
                connection = secure;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] request = head.substring(0, head.indexOf("\r\n")).split(" ");
            String target = request.length > 1 ? request[1] : "/";
            int queryStart = target.indexOf('?');
            String path = queryStart < 0 ? target : target.substring(0, queryStart);
            boolean get = request[0].equals("GET");
            if (get && path.startsWith("/join/") && path.length() > "/join/".length()) {
                respond(out, "200 OK", "text/html; charset=utf-8", Page.html("Simple Voice Web"), null);
            } else if (get && path.equals("/")) {
                respond(out, "302 Found", "text/plain; charset=utf-8", "", redirectUrl);
            } else if (get && path.equals("/ws")) {
                Session page = new Session(links, sessions, AudioBridge.instance());
                pages.add(page);
                try {
                    page.handle(connection, in, out, head, query(queryStart < 0 ? "" : target.substring(queryStart + 1)));
                } finally {
                    pages.remove(page);
                }
            } else {
                respond(out, "404 Not Found", "text/html; charset=utf-8",
                        Page.error(404, "There is nothing here."), null);
            }
        } catch (Exception e) {
            SimpleVoiceWeb.LOGGER.debug("Web connection ended: {}", e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request head without its final blank line, or null when the stream ends first. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        while (last != 0x0D0A0D0A) {
            int b = in.read();
            if (b < 0 || head.size() >= MAX_HEAD) {
                return null;
            }
            head.write(b);
            last = (last << 8) | b;
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        return text.substring(0, text.length() - 2);
    }

    static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void respond(OutputStream out, String status, String type, String body, String location)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n"
                + (location == null ? "" : "Location: " + location + "\r\n")
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
