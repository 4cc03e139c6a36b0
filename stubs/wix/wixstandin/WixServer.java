/*
 * Stand-in for what the app reaches at Wix, for tests and tries on this machine: the REST APIs at
 * www.wixapis.com (OAuth tokens with PKCE, headless redirect sessions, the signed-in member, Wix
 * Data query and save), the site's sign-in page (/_api/oauth2/authorize on www.sitio-club.example,
 * which signs in the one stand-in member it was given) and files at static.wixstatic.com. It is an
 * HTTPS server on 127.0.0.1:443; the JVM reaches it through -Djdk.net.hosts.file and a trust store
 * for its self-signed certificate (-Dtls.keystore, -Dtls.pass), so the app's URLs stay as written.
 */
package wixstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the app's Wix requests from in-memory maps, all guarded by the instance lock. handle
 * routes each exchange by host and path. token issues random access tokens, which later calls
 * resolve to an identity. redirectSession and authorize turn an authorization request into a
 * one-use code bound to its PKCE challenge. query and save work on per-collection lists of items.
 */
public final class WixServer implements AutoCloseable {
    private static final String SITE = "https://www.sitio-club.example";
    private final String clientId;
    private final String memberEmail;
    private final File files;
    private final HttpsServer server;
    /** Issued access and refresh tokens: the member's email, or "" for an anonymous visitor. */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Authorization requests waiting at the sign-in page, then codes waiting for their exchange. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, List<JSONObject>> collections = new HashMap<>();
    private final Map<String, String> redirects = new HashMap<>();

    private WixServer(String clientId, String memberEmail, File files) throws Exception {
        this.clientId = clientId;
        this.memberEmail = memberEmail;
        this.files = files;
        char[] password = System.getProperty("tls.pass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("tls.keystore"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the client id's sign-ins for the given member, and static files from a folder. */
    public static WixServer start(String clientId, String memberEmail, File files) throws Exception {
        return new WixServer(clientId, memberEmail, files);
    }

    /** Adds an item to a Wix Data collection, as the site's owner would. */
    public synchronized void insert(String collection, JSONObject data) throws Exception {
        save(collection, new JSONObject().put("data", data));
    }

    /** The data of a collection's items. */
    public synchronized List<JSONObject> items(String collection) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : collection(collection)) result.add(item.getJSONObject("data"));
        return result;
    }

    /** Makes static.wixstatic.com answer a path with a redirect. */
    public synchronized void redirect(String path, String location) { redirects.put(path, location); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JSONObject body = "POST".equals(method)
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            String identity;
            synchronized (this) { identity = accessTokens.get(exchange.getRequestHeaders().getFirst("Authorization")); }
            // Any issued token, the anonymous one included, may query and save any collection
            // here, while Wix Data applies each collection's permissions.
            if ("static.wixstatic.com".equals(host) && "GET".equals(method)) staticFile(exchange, path);
            else if (host.endsWith("sitio-club.example") && "/_api/oauth2/authorize".equals(path)) authorize(exchange);
            else if (!"www.wixapis.com".equals(host)) send(exchange, 404, null);
            else if ("/oauth2/token".equals(path) && body != null) send(exchange, 200, token(body));
            else if (identity == null) send(exchange, 401, null);
            else if ("/headless/v1/redirect-session".equals(path) && body != null) send(exchange, 200, redirectSession(body, identity));
            else if ("/members/v1/members/my".equals(path) && !identity.isEmpty())
                send(exchange, 200, new JSONObject().put("member", new JSONObject().put("loginEmail", identity)));
            else if ("/wix-data/v2/items/query".equals(path) && body != null) send(exchange, 200, query(body));
            else if ("/wix-data/v2/items/save".equals(path) && body != null)
                send(exchange, 200, new JSONObject().put("dataItem", save(body.getString("dataCollectionId"), body.getJSONObject("dataItem"))));
            else send(exchange, 404, null);
        } catch (Exception refused) {
            send(exchange, 400, null);
        }
    }

    private synchronized JSONObject token(JSONObject request) throws Exception {
        if (!clientId.equals(request.optString("clientId"))) throw new Exception("unknown client");
        String identity;
        switch (request.optString("grantType")) {
            case "anonymous": identity = ""; break;
            case "authorization_code": {
                JSONObject code = codes.remove(request.getString("code"));
                String verifier = request.getString("codeVerifier");
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                        .getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
                if (code == null || !code.getString("redirectUri").equals(request.getString("redirectUri"))
                        || !challenge.equals(code.getString("codeChallenge"))) throw new Exception("bad code");
                identity = code.getString("member");
                break;
            }
            case "refresh_token": identity = refreshTokens.get(request.getString("refreshToken")); break;
            default: identity = null;
        }
        if (identity == null) throw new Exception("bad grant");
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, identity);
        refreshTokens.put(refresh, identity);
        // Tokens issued here never expire, though expires_in reports 14400 seconds; a real Wix
        // access token stops working once that time has passed.
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 14400);
    }

    private synchronized JSONObject redirectSession(JSONObject request, String identity) throws Exception {
        String id = UUID.randomUUID().toString(), url;
        if (request.has("auth") && identity.isEmpty()) {
            JSONObject auth = request.getJSONObject("auth").getJSONObject("authRequest");
            if (!clientId.equals(auth.getString("clientId"))) throw new Exception("unknown client");
            sessions.put(id, auth);
            url = SITE + "/_api/oauth2/authorize?sessionId=" + id;
        } else if (request.has("login") && !identity.isEmpty()) {
            // Wix would set the member's session cookie at this URL, but this server answers it
            // with 404, since the site host serves only the authorize path.
            url = SITE + "/_api/iam/cookie/v1/createSessionCookie?sessionId=" + id;
        } else throw new Exception("bad redirect session");
        return new JSONObject().put("redirectSession", new JSONObject().put("id", id).put("fullUrl", url));
    }

    /** The sign-in page: the stand-in member signs in, and the browser goes back to the app. */
    private void authorize(HttpExchange exchange) throws Exception {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String id = URLDecoder.decode(query.replaceFirst("^(.*&)?sessionId=([^&]*).*$", "$2"), "UTF-8");
        String code = UUID.randomUUID().toString(), location;
        synchronized (this) {
            JSONObject auth = sessions.remove(id);
            if (auth == null) throw new Exception("unknown session");
            codes.put(code, new JSONObject(auth.toString()).put("member", memberEmail));
            location = auth.getString("redirectUri") + ("fragment".equals(auth.optString("responseMode")) ? "#" : "?")
                    + "code=" + code + "&state=" + URLEncoder.encode(auth.getString("state"), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, null);
    }

    private synchronized JSONObject query(JSONObject request) throws Exception {
        JSONObject query = request.optJSONObject("query") == null ? new JSONObject() : request.getJSONObject("query");
        JSONObject filter = query.optJSONObject("filter");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : collection(request.getString("dataCollectionId"))) {
            boolean matches = true;
            // Each filter value is compared as text with the top-level field of the same name, so
            // Wix Data operator filters such as $gt or $in are not applied.
            if (filter != null) for (Iterator<String> keys = filter.keys(); keys.hasNext();) {
                String key = keys.next();
                matches &= String.valueOf(filter.get(key)).equals(String.valueOf(item.getJSONObject("data").opt(key)));
            }
            if (matches) found.add(item);
        }
        JSONArray sort = query.optJSONArray("sort");
        for (int i = sort == null ? -1 : sort.length() - 1; i >= 0; i--) {
            String field = sort.getJSONObject(i).getString("fieldName");
            int order = "DESC".equalsIgnoreCase(sort.getJSONObject(i).optString("order")) ? -1 : 1;
            found.sort((a, b) -> order * compare(a.optJSONObject("data").opt(field), b.optJSONObject("data").opt(field)));
        }
        JSONObject paging = query.optJSONObject("paging");
        // Only the limit is read, and offset and cursor paging, which Wix Data supports, are
        // ignored, so items past the first page can't be fetched.
        int limit = paging == null ? 50 : paging.optInt("limit", 50);
        return new JSONObject().put("dataItems", new JSONArray(found.subList(0, Math.min(limit, found.size()))));
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Inserts the item, or replaces the one with the same id. */
    private synchronized JSONObject save(String collection, JSONObject item) throws Exception {
        JSONObject data = item.getJSONObject("data");
        String id = item.optString("id", data.optString("_id", UUID.randomUUID().toString()));
        // Only _id is set here, while Wix Data also stamps saved items with _createdDate,
        // _updatedDate and _owner.
        JSONObject saved = new JSONObject().put("id", id).put("dataCollectionId", collection)
                .put("data", new JSONObject(data.toString()).put("_id", id));
        List<JSONObject> items = collection(collection);
        items.removeIf(old -> id.equals(old.optString("id")));
        items.add(saved);
        return saved;
    }

    private List<JSONObject> collection(String name) {
        return collections.computeIfAbsent(name, ignored -> new ArrayList<>());
    }

    private void staticFile(HttpExchange exchange, String path) throws Exception {
        String location;
        synchronized (this) { location = redirects.get(path); }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, null);
            return;
        }
        File file = new File(files, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(files.getCanonicalPath() + File.separator)) {
            send(exchange, 404, null);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream output = exchange.getResponseBody()) { Files.copy(file.toPath(), output); }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
