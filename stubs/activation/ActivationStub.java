/*
 * Stand-in for the activation web service (a licence server), for runs and tests on this machine.
 * It always refuses: no device is activated and no code is accepted. Requests lacking device_id
 * (or, for verify, activation_code) get HTTP 400.
 * Run: java stubs/activation/ActivationStub.java PORT   (it listens on 127.0.0.1:PORT)
 */
package activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationStub {
    static final String CHECK = "/api/v1/activationcode/getactivationcodebydevice";
    static final String VERIFY = "/api/v1/activationcode/verifyactivationcode";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Activation stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ActivationStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (CHECK.equals(path) && "GET".equals(exchange.getRequestMethod())) {
            String deviceId = queryValue(exchange.getRequestURI().getRawQuery(), "device_id");
            if (isEmpty(deviceId)) {
                reply(exchange, 400, refusal("device_id is required"));
            } else {
                reply(exchange, 200, refusal("Device " + deviceId + " is not activated."));
            }
        } else if (VERIFY.equals(path) && "POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String deviceId = jsonValue(body, "device_id");
            String code = jsonValue(body, "activation_code");
            if (isEmpty(deviceId) || isEmpty(code)) {
                reply(exchange, 400, refusal("device_id and activation_code are required"));
            } else {
                reply(exchange, 200, refusal("Activation code " + code + " is not valid for this device."));
            }
        } else {
            reply(exchange, 404, refusal("Not found"));
        }
    }

    private static String refusal(String message) {
        return "{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"data\":{\"code_status\":false}}";
    }

    private static String queryValue(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Reads a string member of a flat JSON object, such as the request the app posts. */
    private static String jsonValue(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
