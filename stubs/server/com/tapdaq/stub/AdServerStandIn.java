/*
 * Stand-in for the ad server and the analytics server, which are an outside ad service. A small
 * HTTP server on this machine that answers the SDK's requests from a data file (the default one
 * is stubs/server/ad-server-data.json) and serves the images in stubs/server/images. "{server}"
 * in the data file becomes this server's own address. Every request is kept in order, with its
 * path, parameters, body and whether it came to the test base, so a run can read what arrived.
 */
package com.tapdaq.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServerStandIn {

    public static final Path DEFAULT_DATA = Paths.get("stubs/server/ad-server-data.json");
    private static final Path IMAGES = Paths.get("stubs/server/images");

    private final HttpServer server;
    private final JSONObject data;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile boolean analyticsAvailable = true;

    /**
     * One request as it arrived. The path leaves out the "/test" prefix, which sets test.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> parameters;
        public final String body;
        public final boolean test;

        Request(String method, String path, Map<String, String> parameters, String body, boolean test) {
            this.method = method;
            this.path = path;
            this.parameters = parameters;
            this.body = body;
            this.test = test;
        }

        @Override
        public String toString() {
            return method + (test ? " /test" : " ") + path + " " + parameters + " " + body;
        }
    }

    public AdServerStandIn(Path dataFile) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)
                .replace("{server}", url()));
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * While false, the analytics paths answer 503, as a server that is down.
     */
    public void setAnalyticsAvailable(boolean available) {
        analyticsAvailable = available;
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * The bodies posted to an analytics path such as "/analytics/impression", in order.
     */
    public List<JSONObject> received(String path) throws JSONException {
        List<JSONObject> bodies = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path) && "POST".equals(request.method)) {
                bodies.add(new JSONObject(request.body));
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean test = path.startsWith("/test/");
            if (test) {
                path = path.substring("/test".length());
            }
            Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), path, parameters, body, test));

            if (path.startsWith("/images/")) {
                Path image = IMAGES.resolve(path.substring("/images/".length())).normalize();
                // A missing image is a server issue: the SDK retries other failures for ever.
                if (image.startsWith(IMAGES) && Files.isRegularFile(image)) {
                    respond(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    respond(exchange, 503, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/v1/queue-ids")) {
                respondJson(exchange, queueIds(parameters.get("creativeTypes")));
            } else if (path.equals("/v1/adverts")) {
                respondJson(exchange, adverts(parameters.get("queueId")));
            } else if (path.equals("/v1/blocked-targeting-ids")) {
                JSONObject blocked = data.optJSONObject("blockedTargetingIds");
                JSONArray ids = blocked == null ? null : blocked.optJSONArray(String.valueOf(parameters.get("idfa")));
                respondJson(exchange, ids == null ? "[]" : ids.toString());
            } else if (path.startsWith("/analytics/")) {
                respond(exchange, analyticsAvailable ? 200 : 503, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String queueIds(String creativeTypes) throws JSONException {
        List<String> asked = creativeTypes == null ? new ArrayList<String>() : Arrays.asList(creativeTypes.split(","));
        JSONArray queueIdList = new JSONArray();
        JSONArray queues = data.getJSONArray("queues");
        for (int i = 0; i < queues.length(); i++) {
            JSONObject queue = queues.getJSONObject(i);
            if (asked.contains(queue.getString("creativeType"))) {
                queueIdList.put(new JSONObject()
                        .put("creativeType", queue.getString("creativeType"))
                        .put("queueId", queue.getString("queueId")));
            }
        }
        return new JSONObject().put("queueIdList", queueIdList).toString();
    }

    /**
     * An unknown queue id gets an empty object, not a 404, which the SDK would retry for ever.
     */
    private String adverts(String queueId) throws JSONException {
        JSONArray queues = data.getJSONArray("queues");
        for (int i = 0; i < queues.length(); i++) {
            JSONObject queue = queues.getJSONObject(i);
            if (queue.getString("queueId").equals(queueId)) {
                return new JSONObject().put("adverts", queue.getJSONArray("adverts")).toString();
            }
        }
        return "{}";
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void respondJson(HttpExchange exchange, String json) throws IOException {
        respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
