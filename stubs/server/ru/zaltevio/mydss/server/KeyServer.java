/*
 * Stand-in for the keys' server (the interaction server a PayControl key talks to), which cannot be
 * had. A small HTTP server on this machine: it issues keys whose QR points at itself, holds
 * operations, answers the SDK stand-in's calls (stubs/java, format in PCWire), checks codes and
 * serves skins. Start: java ... ru.zaltevio.mydss.server.KeyServer [port] [skins folder]
 * (or -Dserver.port / -Dserver.skins; -Dserver.host, default 127.0.0.1).
 */
package ru.zaltevio.mydss.server;

import com.safetech.paycontrol.sdk.PCWire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The keys' server stand-in; usable in-process by tests and from the command line. */
public class KeyServer {

    /** What a key is issued with. */
    public static class KeyOptions {
        public String systemId = "demo";
        /** 0..3. */
        public int passwordPolicy = 0;
        /** Code lifetime, seconds. */
        public int codeLifetime = 60;
        public String expirationDate = "31.12.2030";
        /** The secret's last part is handed over separately, to be typed in. */
        public boolean split;
        /** The key carries the server's interaction URL (false: a key for offline use only). */
        public boolean interactionUrl = true;
        /** The key carries the online-confirm URL. */
        public boolean confirmUrl = true;
        public boolean denyStoreWithOSProtection;
        public boolean withFingerPrint;
        public boolean collectDeviceInfo;
        public boolean collectSIMInfo;
        public boolean collectLocation;
    }

    /** An issued key: its id, its QR text and, for a split key, the part to type in (else null). */
    public static class IssuedKey {
        public final String keyId;
        public final String qr;
        public final String secondPart;

        IssuedKey(String keyId, String qr, String secondPart) {
            this.keyId = keyId;
            this.qr = qr;
            this.secondPart = secondPart;
        }
    }

    private static class Key {
        String keyId;
        String userId;
        String systemId;
        byte[] secret;
        byte[] requestKey;
        String fingerprint;
    }

    private static class Operation {
        String id;
        String userId;
        String systemId;
        String type;
        String text;
        String data;
        String outcome;
    }

    private static final String CONFIRMED = "confirmed";
    private static final String DECLINED = "declined";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String host;
    private final File skins;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Map<String, Operation> operations = new LinkedHashMap<>();
    private final Map<String, List<String>> tokens = new HashMap<>();
    private final Map<String, List<String>> fingerprints = new HashMap<>();
    private final Map<String, Integer> invalidPasswords = new HashMap<>();
    private int nextOperation = 1;

    /** A server on the port (0 for a free one), skins from {@code -Dserver.skins} (default "skins"). */
    public KeyServer(int port) throws IOException {
        this(port, new File(System.getProperty("server.skins", "skins")));
    }

    public KeyServer(int port, File skinsFolder) throws IOException {
        host = System.getProperty("server.host", "127.0.0.1");
        skins = skinsFolder;
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 500, "Ошибка сервера: " + e);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public KeyServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The server's address, which the keys it issues point at. */
    public String getUrl() {
        return "http://" + host + ":" + getPort();
    }

    public IssuedKey issueKey(String userId) {
        return issueKey(userId, new KeyOptions());
    }

    public synchronized IssuedKey issueKey(String userId, KeyOptions o) {
        Key key = new Key();
        key.keyId = PCWire.hex(randomBytes(8));
        key.userId = userId;
        key.systemId = o.systemId;
        key.secret = randomBytes(32);
        key.requestKey = PCWire.requestKey(key.secret);
        keys.put(key.keyId, key);
        String secret = PCWire.hex(key.secret);
        String flags = bit(o.denyStoreWithOSProtection) + bit(o.withFingerPrint) + bit(o.collectDeviceInfo)
                + bit(o.collectSIMInfo) + bit(o.collectLocation);
        String qr = PCWire.KEY_QR_PREFIX + PCWire.form("user", userId, "system", o.systemId, "key", key.keyId,
                "secret", o.split ? secret.substring(0, PCWire.FIRST_PART_LENGTH) : secret,
                "parts", o.split ? "2" : "1", "check", PCWire.checksum(secret),
                "url", o.interactionUrl ? getUrl() : null, "confirm", o.confirmUrl ? getUrl() + "/confirm" : null,
                "policy", String.valueOf(o.passwordPolicy), "ttl", String.valueOf(o.codeLifetime),
                "expires", o.expirationDate, "flags", flags);
        return new IssuedKey(key.keyId, qr, o.split ? secret.substring(PCWire.FIRST_PART_LENGTH) : null);
    }

    /** Forgets a key: its requests get 401 from now on. */
    public synchronized void revokeKey(String keyId) {
        keys.remove(keyId);
    }

    /**
     * Adds a pending operation for a user.
     *
     * @param pdf  an attached PDF, or null
     * @param type Offline, OnlineUrl or OnlinePush
     * @return the operation's id
     */
    public synchronized String addOperation(String userId, String text, byte[] pdf, String type) {
        if (!"Offline".equals(type) && !"OnlineUrl".equals(type) && !"OnlinePush".equals(type)) {
            throw new IllegalArgumentException("type: " + type);
        }
        Operation op = new Operation();
        op.id = "tx" + nextOperation++;
        op.userId = userId;
        op.systemId = "demo";
        for (Key key : keys.values()) {
            if (key.userId.equals(userId)) op.systemId = key.systemId;
        }
        op.type = type;
        op.text = text;
        op.data = pdf == null ? null : Base64.getEncoder().encodeToString(pdf);
        operations.put(op.id, op);
        return op.id;
    }

    /** The operation's QR text for offline confirmation, or null for an unknown id. */
    public synchronized String getOperationQr(String transactionId) {
        Operation op = operations.get(transactionId);
        return op == null ? null : PCWire.OPERATION_QR_PREFIX + fields(op);
    }

    /** "confirmed", "declined", or null while the operation is pending (or unknown). */
    public synchronized String getOutcome(String transactionId) {
        Operation op = operations.get(transactionId);
        return op == null ? null : op.outcome;
    }

    /**
     * Takes a code that the user typed in elsewhere (the shown code, at least 6 digits) for a pending
     * operation and records the outcome it stands for.
     *
     * @return the outcome, or null when the code matches neither confirmation nor decline
     */
    public synchronized String enterCode(String transactionId, String code) {
        Operation op = operations.get(transactionId);
        if (op == null || op.outcome != null || code == null || code.length() < 6) return null;
        for (Key key : keys.values()) {
            if (!key.userId.equals(op.userId)) continue;
            if (code(key, op, true).startsWith(code)) return op.outcome = CONFIRMED;
            if (code(key, op, false).startsWith(code)) return op.outcome = DECLINED;
        }
        return null;
    }

    public synchronized List<String> getRegisteredTokens(String userId) {
        return new ArrayList<>(list(tokens, userId));
    }

    public synchronized List<String> getRegisteredFingerprints(String userId) {
        return new ArrayList<>(list(fingerprints, userId));
    }

    public synchronized int getInvalidPasswordReports(String userId) {
        Integer n = invalidPasswords.get(userId);
        return n == null ? 0 : n;
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/skin/")) {
            skin(exchange, path.substring("/skin/".length()));
        } else if (path.startsWith("/admin/")) {
            admin(exchange, path, PCWire.parseForm(exchange.getRequestURI().getRawQuery()), readAll(exchange.getRequestBody()));
        } else if (path.startsWith("/is/") || path.equals("/confirm")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String[] answer = sdkCall(path, body, exchange.getRequestHeaders().getFirst(PCWire.SIGN_HEADER));
            reply(exchange, Integer.parseInt(answer[0]), answer[1]);
        } else {
            reply(exchange, 404, "Не найдено");
        }
    }

    /** Answers an SDK call: {status, body}. */
    private synchronized String[] sdkCall(String path, String body, String signature) {
        Map<String, String> f = PCWire.parseForm(body);
        Key key = keys.get(f.get("key"));
        if (key == null || !key.userId.equals(f.get("user")) || !PCWire.sign(key.requestKey, body).equals(signature)) {
            return answer(401, "Ключ не зарегистрирован на сервере");
        }
        switch (path) {
            case "/is/fingerprint":
                if (key.fingerprint != null) return answer(409, "Отпечаток устройства для ключа уже зарегистрирован");
                key.fingerprint = f.get("fingerprint");
                list(fingerprints, key.userId).add(key.fingerprint);
                return answer(200, "OK");
            case "/is/device":
                List<String> userTokens = list(tokens, key.userId);
                if (!userTokens.contains(f.get("token"))) userTokens.add(f.get("token"));
                return answer(200, "OK");
            case "/is/password-invalid":
                invalidPasswords.put(key.userId, getInvalidPasswordReports(key.userId) + 1);
                return answer(200, "OK");
            case "/is/transactions":
                StringBuilder ids = new StringBuilder();
                for (Operation op : operations.values()) {
                    if (op.userId.equals(key.userId) && op.outcome == null) ids.append(op.id).append('\n');
                }
                return answer(200, ids.toString());
            default:
                break;
        }
        Operation op = operations.get(f.get("id"));
        if (op == null || !op.userId.equals(key.userId) || op.outcome != null) {
            return answer(404, "Операция не найдена или уже обработана");
        }
        if (path.equals("/is/transaction")) return answer(200, fields(op));
        if (!path.equals("/is/code") && !path.equals("/confirm")) return answer(404, "Не найдено");
        boolean confirm = "confirm".equals(f.get("action"));
        if (!code(key, op, confirm).equals(f.get("code"))) return answer(401, "Неверный код");
        op.outcome = confirm ? CONFIRMED : DECLINED;
        return answer(200, "OK");
    }

    /** Admin endpoints for a person with curl; parameters in the query, a PDF as the body. */
    private void admin(HttpExchange exchange, String path, Map<String, String> q, byte[] body) throws IOException {
        String user = q.get("user");
        if (path.equals("/admin/keys") && user != null) {
            KeyOptions o = new KeyOptions();
            if (q.containsKey("system")) o.systemId = q.get("system");
            if (q.containsKey("policy")) o.passwordPolicy = Integer.parseInt(q.get("policy"));
            if (q.containsKey("ttl")) o.codeLifetime = Integer.parseInt(q.get("ttl"));
            if (q.containsKey("expires")) o.expirationDate = q.get("expires");
            o.split = "1".equals(q.get("split"));
            o.interactionUrl = !"1".equals(q.get("offline"));
            o.confirmUrl = !"0".equals(q.get("confirmUrl"));
            o.denyStoreWithOSProtection = "1".equals(q.get("deny"));
            o.withFingerPrint = "1".equals(q.get("fingerprint"));
            o.collectDeviceInfo = "1".equals(q.get("device"));
            o.collectSIMInfo = "1".equals(q.get("sim"));
            o.collectLocation = "1".equals(q.get("location"));
            IssuedKey key = issueKey(user, o);
            reply(exchange, 200, key.qr + "\n" + (key.secondPart == null ? "" : key.secondPart + "\n"));
        } else if (path.equals("/admin/operations") && user != null) {
            String type = q.containsKey("type") ? q.get("type") : "OnlineUrl";
            String id = addOperation(user, q.get("text"), body.length > 0 ? body : null, type);
            reply(exchange, 200, id + "\n" + getOperationQr(id) + "\n");
        } else if (path.equals("/admin/code") && q.get("id") != null) {
            String outcome = enterCode(q.get("id"), q.get("code"));
            reply(exchange, outcome == null ? 401 : 200, (outcome == null ? "Неверный код" : outcome) + "\n");
        } else if (path.equals("/admin/outcome") && q.get("id") != null) {
            String outcome = getOutcome(q.get("id"));
            reply(exchange, 200, (outcome == null ? "pending" : outcome) + "\n");
        } else {
            reply(exchange, 400, "Неверный запрос\n");
        }
    }

    /** Serves {@code <skins>/<systemId>.zip} (or the file named exactly so); 404 when absent. */
    private void skin(HttpExchange exchange, String systemId) throws IOException {
        File file = null;
        if (!systemId.isEmpty() && !systemId.contains("/") && !systemId.contains("..")) {
            file = new File(skins, systemId + ".zip");
            if (!file.isFile()) file = new File(skins, systemId);
        }
        if (file == null || !file.isFile()) {
            reply(exchange, 404, "Скин не найден");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String code(Key key, Operation op, boolean confirm) {
        return PCWire.fullCode(key.secret, op.id, op.text, op.data, confirm);
    }

    private static String fields(Operation op) {
        return PCWire.form("user", op.userId, "system", op.systemId, "id", op.id, "type", op.type,
                "text", op.text, "data", op.data);
    }

    private static String[] answer(int status, String body) {
        return new String[]{String.valueOf(status), body};
    }

    private static List<String> list(Map<String, List<String>> map, String userId) {
        List<String> list = map.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(userId, list);
        }
        return list;
    }

    private static String bit(boolean b) {
        return b ? "1" : "0";
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Runs the server until it is killed: {@code [port] [skins folder]}. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8085"));
        File skinsFolder = new File(args.length > 1 ? args[1] : System.getProperty("server.skins", "skins"));
        KeyServer server = new KeyServer(port, skinsFolder).start();
        System.out.println("KeyServer: " + server.getUrl() + " (skins: " + skinsFolder.getAbsolutePath() + ")");
    }
}
