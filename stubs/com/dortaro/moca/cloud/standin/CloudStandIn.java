/*
 * Stand-in for the MOCA cloud, whose address (cloud/URLs.java) can't be reached here: a small
 * HTTP server on 127.0.0.1 for the three calls of cloud/Cloud.java. It checks the app key and the
 * payload token (MD5 of the payload and the app's secret), decodes the msgpack payloads and keeps
 * the events and entities it received; it serves the proximity JSON it was given, answering 304
 * when the digest asked for is the current one. Point the SDK at it with the system property
 * moca.DEVICE_URL (URLs.MOCA_DEVICE_URL_PROPERTY) set to getUrl().
 */
package com.dortaro.moca.cloud.standin;

import com.dortaro.moca.utils.PropertyCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStandIn {

    private final String _appKey;
    private final String _appSecret;
    private final HttpServer _server;
    private final List<Map<String, Object>> _events = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> _entities = new ConcurrentHashMap<>();
    private final List<String> _digestsAsked = new CopyOnWriteArrayList<>();
    private volatile String _proximityJson;
    private volatile String _digest;
    private volatile Integer _forcedStatus;

    /**
     * @param port the port on 127.0.0.1; 0 takes a free one
     */
    public CloudStandIn(String appKey, String appSecret, int port) throws IOException {
        _appKey = appKey;
        _appSecret = appSecret;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/v2/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/v2";
    }

    /**
     * The proximity data served from now on; its "digest" field is the current digest.
     */
    public void setProximityData(String json) throws JSONException {
        _digest = new JSONObject(json).getString("digest");
        _proximityJson = json;
    }

    /**
     * Answers every request with this status while it is set (null: answer normally).
     */
    public void respondWith(Integer status) {
        _forcedStatus = status;
    }

    public List<Map<String, Object>> getEvents() {
        return _events;
    }

    public Map<String, Object> getEntity(String id) {
        return _entities.get(id);
    }

    public List<String> getDigestsAsked() {
        return _digestsAsked;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/v2".length());
        byte[] body = new byte[0];
        int status;
        try {
            if (_forcedStatus != null) {
                status = _forcedStatus;
            } else if (!_appKey.equals(exchange.getRequestHeaders().getFirst("X-MOCA-Application-Key"))) {
                status = 401;
            } else if (method.equals("POST") && path.equals("/track")) {
                Object payload = readPayload(exchange);
                status = payload instanceof Object[] ? 200 : 403;
                if (status == 200) {
                    for (Object event : (Object[]) payload) {
                        _events.add(asMap(event));
                    }
                }
            } else if (method.equals("PUT") && path.startsWith("/entity/")) {
                Object payload = readPayload(exchange);
                status = payload instanceof Map ? 200 : 403;
                if (status == 200) {
                    _entities.put(path.substring("/entity/".length()), asMap(payload));
                }
            } else if (method.equals("GET") && path.equals("/proximity/sync")) {
                String query = exchange.getRequestURI().getRawQuery();
                String digest = query != null && query.startsWith("digest=")
                        ? URLDecoder.decode(query.substring("digest=".length()), "UTF-8") : null;
                _digestsAsked.add(String.valueOf(digest));
                if (_proximityJson == null) {
                    status = 404;
                } else if (_digest.equals(digest)) {
                    status = 304;
                } else {
                    status = 200;
                    body = _proximityJson.getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        System.out.println("cloud stand-in: " + method + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Decodes the form field "payload" (base64 msgpack); null when the token does not match.
     */
    private Object readPayload(HttpExchange exchange) throws Exception {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String payload = null;
        for (String field : form.split("&")) {
            if (field.startsWith("payload=")) {
                payload = URLDecoder.decode(field.substring("payload=".length()), "UTF-8");
            }
        }
        byte[] data = Base64.getDecoder().decode(payload);
        if (!token(data).equals(exchange.getRequestHeaders().getFirst("X-MOCA-Payload-Token"))) {
            return null;
        }
        return PropertyCodec.valueToObject(new MessagePack().createBufferUnpacker(data).readValue());
    }

    private String token(byte[] data) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest(_appSecret.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Runs the stand-in on its own: PORT APP_KEY APP_SECRET [PROXIMITY_JSON_FILE].
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(args[1], args[2], Integer.parseInt(args[0]));
        if (args.length > 3) {
            cloud.setProximityData(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        }
        cloud.start();
        System.out.println("MOCA cloud stand-in at " + cloud.getUrl());
    }
}
