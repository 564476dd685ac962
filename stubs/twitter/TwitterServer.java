/*
 * Stand-in for the Twitter service, which these machines can't reach: an HTTP server on
 * 127.0.0.1 with the OAuth 1.0a endpoints and statuses/update.json, to which twitter4j is pointed
 * by its settings (twitter4j.properties). Signatures are not checked, and opening the
 * authorization page stands in for the user approving.
 */
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter4j.JSONObject;

public class TwitterServer {
    /** The statuses posted, oldest first. */
    public static final List<String> statuses = new CopyOnWriteArrayList<>();

    private static final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private static final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", TwitterServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // oauth_* come in the Authorization header, the query or the form body.
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String request = exchange.getRequestURI().getRawQuery() + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&"
                + (header == null ? "" : header.replaceAll("^OAuth |\"", "").replace(',', '&'));
        Map<String, String> params = new ConcurrentHashMap<>();
        for (String pair : request.split("&")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String token = params.getOrDefault("oauth_token", "");
        int code = 200;
        String body = "";
        if (path.endsWith("/oauth/request_token") && params.containsKey("oauth_callback")) {
            token = fresh();
            callbacks.put(token, params.get("oauth_callback"));
            body = "oauth_token=" + token + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true";
        } else if (path.endsWith("/oauth/authorize") && callbacks.containsKey(token)) {
            String verifier = fresh();
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().set("Location",
                    callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            code = 302;
        } else if (path.endsWith("/oauth/access_token") && verifiers.remove(token, params.get("oauth_verifier"))) {
            callbacks.remove(token);
            int userId = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            String accessToken = userId + "-" + fresh();
            accessTokens.add(accessToken);
            body = "oauth_token=" + accessToken + "&oauth_token_secret=" + fresh() + "&user_id=" + userId;
        } else if (path.endsWith("/statuses/update.json") && accessTokens.contains(token)) {
            String status = params.getOrDefault("status", "");
            if (status.isEmpty()) {
                code = 403;
                body = "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}";
            } else {
                // Duplicate texts are accepted here, unlike Twitter, which rejects a repeated
                // status.
                statuses.add(status);
                // The id is the count of stored statuses (1, 2, 3, …), unlike the large ids
                // Twitter gives, and any length of text is taken.
                body = new JSONObject().put("id", statuses.size()).put("text", status).toString();
            }
        } else {
            code = 401;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String fresh() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }
}
