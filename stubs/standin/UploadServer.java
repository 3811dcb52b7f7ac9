/*
 * Stand-in for the upload API at https://app.example/api/ and its signed storage URLs on
 * *.backblazeb2.com: a small HTTPS server on this machine (port 443) that keeps real transfers and
 * their parts in memory. The app's host names reach it through the JVM's hosts file setting and the
 * JVM trusts its certificate; both are made by the build (see pom.xml). The sign-in service is not
 * rebuilt: the server is given the session value that the page stand-in leaves as a cookie.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadServer implements AutoCloseable {
    public static final String STORAGE_HOST = "pod-000.backblazeb2.com";
    public static final int MIB = 1024 * 1024;

    /** One transfer: what start was told, and the parts stored so far by number. */
    public static final class Transfer {
        final long sizeBytes;
        final String fingerprint;
        public final Map<Integer, byte[]> parts = new TreeMap<>();
        public boolean verified;
        Transfer(long sizeBytes, String fingerprint) { this.sizeBytes = sizeBytes; this.fingerprint = fingerprint; }
    }

    public final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    /** Each PUT that stored a part, as "transfer/part", in order. */
    public final List<String> stored = new CopyOnWriteArrayList<>();
    /** While set, each stored part is answered only once it counts down (a slow storage reply). */
    public volatile CountDownLatch holdAfterPart;
    private final Set<String> signatures = ConcurrentHashMap.newKeySet();
    /** Statuses to answer next on a path (an overloaded or refusing server), taken one at a time. */
    private final Map<String, List<Integer>> refusals = new ConcurrentHashMap<>();
    private final String session;
    private final int partBytes;
    private final HttpsServer server;

    public UploadServer(String session, int partBytes) throws Exception {
        this.session = session;
        this.partBytes = partBytes;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    /** The next request on path answers status instead of its work. */
    public void refuseNext(String path, int status) {
        refusals.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(status);
    }

    @Override public void close() { server.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            // Read whole before any answer, as a server does, so a refused client is not cut off mid-request.
            byte[] request = exchange.getRequestBody().readAllBytes();
            List<Integer> refused = refusals.get(path.startsWith("/part/") ? "/part/" : path);
            if (refused != null && !refused.isEmpty()) { answer(exchange, refused.remove(0), new JSONObject()); return; }
            if (path.startsWith("/part/") && "PUT".equals(exchange.getRequestMethod())) { putPart(exchange, path, request); return; }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !List.of(cookie.split(";\\s*")).contains("session=" + session)) {
                answer(exchange, 401, new JSONObject()); return;
            }
            JSONObject body = new JSONObject(new String(request, StandardCharsets.UTF_8));
            switch (path) {
                case "/api/upload-video/start" -> start(exchange, body);
                case "/api/upload-video/part" -> signPart(exchange, body);
                case "/api/upload" -> verify(exchange, body);
                default -> answer(exchange, 404, new JSONObject());
            }
        } catch (Exception failure) {
            System.out.println("server: " + failure);
        }
    }

    private void start(HttpExchange exchange, JSONObject body) throws Exception {
        String id = body.optString("resumeId", "");
        Transfer transfer = id.isEmpty() ? null : transfers.get(id);
        if (!id.isEmpty() && transfer == null) { answer(exchange, 404, new JSONObject()); return; }
        if (transfer == null) {
            id = UUID.randomUUID().toString();
            transfer = new Transfer(body.getLong("sizeBytes"), body.getString("fingerprint"));
            transfers.put(id, transfer);
        }
        JSONArray parts = new JSONArray();
        long held = 0;
        synchronized (transfer) {
            for (Map.Entry<Integer, byte[]> part : transfer.parts.entrySet()) {
                parts.put(new JSONObject().put("PartNumber", part.getKey()).put("Size", part.getValue().length));
                held += part.getValue().length;
            }
        }
        answer(exchange, 200, new JSONObject().put("id", id).put("uploaded", held == transfer.sizeBytes)
                .put("partBytes", partBytes).put("parts", parts));
    }

    private void signPart(HttpExchange exchange, JSONObject body) throws Exception {
        String id = body.getString("id");
        if (!transfers.containsKey(id)) { answer(exchange, 404, new JSONObject()); return; }
        String signature = UUID.randomUUID().toString();
        signatures.add(signature);
        answer(exchange, 200, new JSONObject().put("url", "https://" + STORAGE_HOST + "/part/" + id + "/"
                + body.getInt("part") + "?signature=" + signature));
    }

    private void putPart(HttpExchange exchange, String path, byte[] data) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String[] names = path.split("/");
        Transfer transfer = transfers.get(names[2]);
        if (query == null || !signatures.remove(query.replace("signature=", "")) || transfer == null) {
            answer(exchange, 403, new JSONObject()); return;
        }
        synchronized (transfer) { transfer.parts.put(Integer.parseInt(names[3]), data); }
        stored.add(names[2] + "/" + names[3]);
        CountDownLatch hold = holdAfterPart;
        if (hold != null) hold.await();
        answer(exchange, 200, new JSONObject());
    }

    private void verify(HttpExchange exchange, JSONObject body) throws Exception {
        Transfer transfer = transfers.get(body.getString("videoTransferId"));
        if (transfer == null) { answer(exchange, 404, new JSONObject()); return; }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        synchronized (transfer) {
            for (byte[] part : transfer.parts.values()) { digest.update(part); size += part.length; }
        }
        transfer.verified = size == transfer.sizeBytes && HexFormat.of().formatHex(digest.digest()).equals(transfer.fingerprint);
        answer(exchange, transfer.verified ? 200 : 409, new JSONObject().put("verified", transfer.verified));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // No kept-alive connections, so none outlives a server that a test closes.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
