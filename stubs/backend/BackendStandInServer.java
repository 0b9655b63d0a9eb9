/*
 * Plain stand-in for the cloud-game backend (the real one assigns cloud machines; it can't be had). Usage:
 *   BackendStandInServer [--port 8080] [--session-port 12345] [--package NAME] [--fail ENDPOINT]...
 * It answers each POST (api/..., upload/logcat) with {"code":0,"msg":"ok","data":...} built from the request's
 * own fields: get-all-ip names 127.0.0.1, firstset-region picks the fastest probed address, get-port hands out
 * 127.0.0.1 and the session port and echoes width/height/dpi, get-game-conf's real_package_name is --package
 * (or the request's package_name). An endpoint named with --fail answers code 1. It echoes UDP and TCP on port
 * 1234 for the latency probes and prints every request.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandInServer {
    private static final Pattern PROBED = Pattern.compile("\"ip\":\"([^\"]*)\",\"ping\":\\[([^\\]]*)\\]");
    private static final Pattern UPLOADED = Pattern.compile("filename=\"([^\"]*)\"");

    private final int sessionPort;
    private final String packageName;
    private final Set<String> failing;
    private final PrintStream log;
    private HttpServer server;
    private DatagramSocket udp;
    private ServerSocket tcp;

    public BackendStandInServer(int sessionPort, String packageName, Set<String> failing, PrintStream log) {
        this.sessionPort = sessionPort;
        this.packageName = packageName;
        this.failing = failing;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        int sessionPort = 12345;
        String packageName = null;
        Set<String> failing = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--session-port": sessionPort = Integer.parseInt(args[i + 1]); break;
                case "--package": packageName = args[i + 1]; break;
                case "--fail": failing.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new BackendStandInServer(sessionPort, packageName, failing, System.out).start(port);
        System.out.println("backend on http://127.0.0.1:" + port + "/, probes on port 1234");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        startProbeEcho();
    }

    public void stop() {
        server.stop(0);
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
            // Closed already.
        }
    }

    /** UDP and TCP echo on port 1234, where the SDK's latency probes go. */
    private void startProbeEcho() throws IOException {
        udp = new DatagramSocket(1234, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            byte[] buffer = new byte[1500];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        });
        tcp = new ServerSocket(1234, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket client = tcp.accept();
                daemon(() -> {
                    try (Socket s = client) {
                        s.getInputStream().transferTo(s.getOutputStream());
                    }
                });
            }
        });
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // The echo ends when its socket is closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> params = endpoint.startsWith("upload/") ? new HashMap<>() : parseForm(body);
        log.println("POST " + endpoint + " " + params);
        String answer;
        if (failing.contains(endpoint)) {
            answer = "{\"code\":1,\"msg\":\"" + endpoint + " failed in the stand-in\",\"data\":null}";
        } else {
            answer = "{\"code\":0,\"msg\":\"ok\",\"data\":" + data(endpoint, params, body) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String data(String endpoint, Map<String, String> params, String body) {
        switch (endpoint) {
            case "api/login":
                return "{\"rid\":1,\"uuid\":" + quote(params.get("uuid")) + ",\"region_id\":1}";
            case "api/get-all-ip":
            case "api/get-tmp-ip":
                return "[{\"regid\":1,\"ip\":\"[\\\"127.0.0.1\\\"]\",\"pingTimes\":1,\"pingTimeout\":500}]";
            case "api/firstset-region":
                return fastestRegion(params.getOrDefault("calcu_ping", ""));
            case "api/get-port":
                return "{\"ip\":\"127.0.0.1\",\"port\":" + sessionPort + ",\"dir\":\"dir1\",\"wanIp\":\"127.0.0.1\","
                        + "\"newToken\":" + quote("token-" + params.get("uuid")) + ",\"dirid\":1,"
                        + "\"height\":" + number(params.get("height")) + ",\"width\":" + number(params.get("width"))
                        + ",\"dpi\":" + number(params.get("dpi")) + ",\"pre_time\":0,\"port_status_new\":2000,"
                        + "\"cloud_model\":\"standin\",\"bitrate_offset\":0}";
            case "api/get-game-conf":
                String pkg = packageName != null ? packageName : params.get("package_name");
                return "{\"apkfrom\":0,\"orientation\":0,\"real_package_name\":" + quote(pkg) + ",\"config\":{}}";
            case "api/ab-list":
                StringBuilder groups = new StringBuilder("[");
                for (String name : params.getOrDefault("abList", "").split(",")) {
                    if (!name.isEmpty()) {
                        groups.append(groups.length() > 1 ? "," : "").append(quote(name));
                    }
                }
                return groups.append("]").toString();
            case "api/net-stuck":
                return "{\"rttstuck\":500,\"rtt2stuck\":500,\"lossstuck\":50}";
            case "upload/logcat":
                Matcher file = UPLOADED.matcher(body);
                return "{\"newName\":" + quote(file.find() ? file.group(1) : "logcat") + "}";
            default:
                return "{}";
        }
    }

    /** The region and address whose probes answered fastest; calcu_ping is [{"regid":R,"ips":[{"ip":..,"ping":[..]}]}]. */
    private static String fastestRegion(String calcuPing) {
        String bestIp = null;
        int bestRegion = 0;
        long best = Long.MAX_VALUE;
        for (String region : calcuPing.split("\\{\"regid\":")) {
            if (region.isEmpty() || !Character.isDigit(region.charAt(0))) {
                continue;
            }
            int digits = 0;
            while (digits < region.length() && Character.isDigit(region.charAt(digits))) {
                digits++;
            }
            int regionId = Integer.parseInt(region.substring(0, digits));
            Matcher probe = PROBED.matcher(region);
            while (probe.find()) {
                long sum = 0;
                int count = 0;
                for (String ping : probe.group(2).split(",")) {
                    if (!ping.isEmpty()) {
                        sum += Long.parseLong(ping.trim());
                        count++;
                    }
                }
                if (count > 0 && sum / count < best) {
                    best = sum / count;
                    bestIp = probe.group(1);
                    bestRegion = regionId;
                }
            }
        }
        if (bestIp == null) {
            return "{}";
        }
        return "{\"regid\":" + bestRegion + ",\"pingip\":" + quote(bestIp) + ",\"ip\":[" + quote(bestIp) + "]}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String number(String value) {
        return value == null || !value.matches("-?\\d+") ? "0" : value;
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
