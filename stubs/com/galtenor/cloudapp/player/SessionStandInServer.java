/*
 * Plain stand-in for the cloud-phone session server that ZMCAPlayerController's stand-in talks to (the real
 * server runs the cloud machines). Usage: SessionStandInServer [port (12345)] [home package].
 * It answers each client's parameters line with the session name {"homePkg":...,"dockerId":N}, made from the
 * package given at its start or else from the client's homePackage, prints every line it receives, and
 * sends each line of its standard input (["onSomething", args...]) to every connected client.
 */
package com.galtenor.cloudapp.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionStandInServer {
    private static final Pattern HOME_PACKAGE = Pattern.compile("\"homePackage\":\"([^\"]*)\"");
    private static final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12345;
        String homePackage = args.length > 1 ? args[1] : null;
        ServerSocket server = new ServerSocket(port);
        System.out.println("listening on " + server.getLocalPort());
        Thread input = new Thread(() -> forwardInput(), "stdin");
        input.setDaemon(true);
        input.start();
        int dockerId = 0;
        while (true) {
            Socket socket = server.accept();
            int id = ++dockerId;
            new Thread(() -> serve(socket, homePackage, id), "client-" + id).start();
        }
    }

    private static void forwardInput() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                for (PrintWriter client : clients) {
                    client.println(line);
                    client.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("stdin: " + e);
        }
    }

    private static void serve(Socket socket, String homePackage, int dockerId) {
        PrintWriter out = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            String params = in.readLine();
            System.out.println(dockerId + " connected: " + params);
            Matcher matcher = params == null ? null : HOME_PACKAGE.matcher(params);
            String pkg = homePackage != null ? homePackage
                    : matcher != null && matcher.find() ? matcher.group(1) : "";
            out.println("{\"homePkg\":\"" + pkg + "\",\"dockerId\":" + dockerId + "}");
            clients.add(out);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(dockerId + " < " + line);
            }
        } catch (IOException e) {
            System.out.println(dockerId + ": " + e);
        } finally {
            clients.remove(out);
            System.out.println(dockerId + " closed");
        }
    }
}
