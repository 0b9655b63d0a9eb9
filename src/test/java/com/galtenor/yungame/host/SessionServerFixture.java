/*
 * Accepts connections on port 12345 one after another on a daemon thread, keeps every line the app
 * sends in arrival order, and lets the test write lines back over the newest connection. Tests
 * read the record with lines(), sent() or await(), which all work on copies taken under the lock.
 * close() ends the accept loop by closing the socket.
 */
package com.galtenor.yungame.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The session server's side for tests, on the app's default port 12345: answers the parameters line
 * with a session name, keeps every line the app sends and sends lines that call its callbacks;
 * a session that reconnects is served again.
 */
public class SessionServerFixture implements AutoCloseable {
    /**
     * Bound at construction, so the constructor throws if another fixture still holds the port.
     */
    private final ServerSocket server = new ServerSocket(12345);
    private final List<String> lines = new ArrayList<>();
    /**
     * Volatile because the serving thread sets it and the test thread uses it in send(); it points
     * at the latest connection.
     */
    private volatile PrintWriter out;

    public SessionServerFixture(String homePackage) throws IOException {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    serve(server.accept(), homePackage);
                }
            } catch (IOException closed) {
                // The test is over.
            }
        }, "session-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** One connection at a time, as a session reconnects after the last one ended. */
    private void serve(Socket socket, String homePackage) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            // The parameters line is kept like any other, so it is lines().get(0) for the first
            // session.
            add(in.readLine());
            out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println("{\"homePkg\":\"" + homePackage + "\",\"dockerId\":1}");
            String line;
            while ((line = in.readLine()) != null) {
                add(line);
            }
            // Marks a clean end of stream from the app; a failed read adds the exception text
            // instead.
            add("closed");
        } catch (IOException e) {
            add(e.toString());
        }
    }

    private synchronized void add(String line) {
        lines.add(line);
    }

    public synchronized List<String> lines() {
        // A copy, so callers can iterate while the serving thread keeps adding.
        return new ArrayList<>(lines);
    }

    /** The lines that start with ["name". */
    public List<String> sent(String name) {
        List<String> result = new ArrayList<>();
        for (String line : lines()) {
            // The closing quote in the prefix makes the match exact: the name sendKeyEvent does
            // not match a line for sendKeyEventX.
            if (line.startsWith("[\"" + name + "\"")) {
                result.add(line);
            }
        }
        return result;
    }

    /** Starts the app and connects its stream screen to this server, as a user would. */
    public static SessionServerFixture connectStreamScreen(AppHost host) throws Exception {
        SessionServerFixture server = new SessionServerFixture("com.example.game");
        host.start();
        host.step("type:remote_addr=127.0.0.1");
        host.step("click:submit");
        host.waitMs(200);
        return server;
    }

    /** Waits (running the host's main looper) until the app has sent count lines named name. */
    public List<String> await(AppHost host, String name, int count) {
        // At most 100 × 20 ms = 2 s; it returns what was sent even when fewer than count, so
        // callers must check the size.
        for (int i = 0; i < 100 && sent(name).size() < count; i++) {
            host.waitMs(20);
        }
        return sent(name);
    }

    public void send(String line) {
        out.println(line);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
