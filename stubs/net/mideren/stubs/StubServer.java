// Stand-in for the cloud services (Amazon, Box, Dropbox, Google Drive, OneDrive, Yandex), the app's
// sign-in backend (backend.example) and their tokens: one loopback HTTP server that routes each
// request by its original host and keeps real state (tokens, codes, a file tree per account).
package net.mideren.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request on one loopback port, taking the first path segment as the host and handing
 * the rest of the path to the Route registered for that host. get() starts the server once and
 * installs the URL factory that rewrites https URLs into that form. Tokens, refresh tokens,
 * sign-in codes and one file tree per service and account live here and are shared by all service
 * routes. Backend calls pick a BackendMethod by the segment after BACKEND_PREFIX and are answered
 * as JSON holding data or error.
 */
public class StubServer {
    public interface Route { void handle(Exchange ex) throws Exception; }

    public interface BackendMethod { String call(List<String> pathArgs, Exchange ex) throws Exception; }

    /** Thrown by a backend method: answered as {"error": message} with 200. */
    public static class BackendError extends RuntimeException {
        public BackendError(String message) { super(message); }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String BACKEND_PREFIX = "/_ah/api/fileService/v1/";

    private static StubServer instance;
    private static boolean factoryInstalled;

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, BackendMethod> backendMethods = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Tree> trees = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Grant {
        final String service, account; final long expires;
        Grant(String service, String account, long expires) { this.service = service; this.account = account; this.expires = expires; }
    }

    public static synchronized StubServer get() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            if (!factoryInstalled) {
                try {
                    URL.setURLStreamHandlerFactory(new StubUrlHandlerFactory());
                } catch (Error e) {
                    throw new IllegalStateException("another URLStreamHandlerFactory is already set in this JVM", e);
                }
                factoryInstalled = true;
            }
        }
        return instance;
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
        route("backend.example", this::backendRoute);
    }

    public int port() { return server.getAddress().getPort(); }

    public void route(String host, Route route) { routes.put(host, route); }

    public void backend(String method, BackendMethod m) { backendMethods.put(method, m); }

    private void dispatch(HttpExchange h) {
        Exchange ex = null;
        try {
            String raw = h.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            ex = new Exchange(h, slash < 0 ? "/" : raw.substring(slash));
            Route route = routes.get(host);
            if (route == null) ex.sendText(404, "no stand-in for host " + host);
            else route.handle(ex);
            if (!ex.sent) ex.sendText(500, "stand-in for " + host + " sent no answer");
        } catch (Throwable t) {
            if (ex != null && !ex.sent) {
                try { ex.sendText(500, t.getMessage() != null ? t.getMessage() : t.toString()); } catch (IOException ignored) { }
            }
        } finally {
            h.close();
        }
    }

    private void backendRoute(Exchange ex) throws Exception {
        if (bearer(ex, "backend") == null) return;
        String raw = ex.rawPath();
        List<String> args = new ArrayList<>();
        for (String part : raw.startsWith(BACKEND_PREFIX) ? raw.substring(BACKEND_PREFIX.length()).split("/") : new String[0])
            args.add(decodePath(part));
        BackendMethod m = args.isEmpty() ? null : backendMethods.get(args.get(0));
        if (m == null) { ex.sendText(404, "unknown backend method " + raw); return; }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            answer.put("data", m.call(args.subList(1, args.size()), ex));
        } catch (BackendError e) {
            answer.put("error", e.getMessage());
        }
        ex.sendJson(200, answer);
    }

    // ---- tokens and codes ----

    private String newToken() { return new BigInteger(160, random).toString(36); }

    public synchronized String issue(String service, String account, long lifetimeMillis) {
        String t = newToken();
        tokens.put(t, new Grant(service, account, System.currentTimeMillis() + lifetimeMillis));
        return t;
    }

    public synchronized String refreshToken(String service, String account) {
        String t = newToken();
        // Refresh tokens never expire here and are not replaced when used; only revoke removes
        // them, unlike real OAuth services, whose refresh tokens can expire or be rotated.
        refreshTokens.put(t, new Grant(service, account, Long.MAX_VALUE));
        return t;
    }

    public synchronized String accountOfRefresh(String service, String refreshToken) {
        Grant g = refreshToken == null ? null : refreshTokens.get(refreshToken);
        return g != null && g.service.equals(service) ? g.account : null;
    }

    public synchronized String account(String service, String token) {
        Grant g = token == null ? null : tokens.get(token);
        if (g == null || !g.service.equals(service) || System.currentTimeMillis() >= g.expires) return null;
        return g.account;
    }

    public synchronized void revoke(String token) {
        tokens.remove(token);
        refreshTokens.remove(token);
    }

    /** The account of the request's bearer token, or null after answering 401. */
    public String bearer(Exchange ex, String service) {
        String auth = ex.header("Authorization");
        String token = null;
        if (auth != null) {
            // Either scheme is accepted for every service here, while each real service expects
            // the scheme of its own API.
            for (String scheme : new String[] {"Bearer ", "OAuth "})
                if (auth.regionMatches(true, 0, scheme, 0, scheme.length())) token = auth.substring(scheme.length()).trim();
        }
        String account = account(service, token);
        if (account == null) {
            Map<String, String> error = new LinkedHashMap<>();
            error.put("error", "invalid_token");
            error.put("error_description", token == null ? "no bearer token" : "token unknown, revoked or expired");
            try {
                ex.sendJson(401, error);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return account;
    }

    public synchronized String code(String service, String account) {
        String c = newToken();
        // Codes never expire here and are removed only when redeemed, unlike real OAuth
        // authorization codes, which expire within minutes.
        codes.put(c, new Grant(service, account, Long.MAX_VALUE));
        return c;
    }

    public synchronized String redeem(String service, String code) {
        Grant g = code == null ? null : codes.get(code);
        if (g == null || !g.service.equals(service)) return null;
        codes.remove(code);
        return g.account;
    }

    public synchronized Tree tree(String service, String account) {
        return trees.computeIfAbsent(service + "\n" + account, k -> new Tree());
    }

    static String decodePath(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- one request ----

    public static class Exchange {
        private final HttpExchange h;
        private final String rawPath;
        private byte[] body;
        boolean sent;

        Exchange(HttpExchange h, String rawPath) { this.h = h; this.rawPath = rawPath; }

        public String method() {
            // The override header is honoured for every host here, whatever the real service does
            // with it.
            String override = header("X-HTTP-Method-Override");
            return override != null ? override : h.getRequestMethod();
        }

        public String path() { return decodePath(rawPath); }

        public String rawPath() { return rawPath; }

        public String query(String name) { return parseForm(h.getRequestURI().getRawQuery()).get(name); }

        public String header(String name) { return h.getRequestHeaders().getFirst(name); }

        public synchronized byte[] body() throws IOException {
            if (body == null) body = h.getRequestBody().readAllBytes();
            return body;
        }

        public String bodyText() throws IOException { return new String(body(), StandardCharsets.UTF_8); }

        public <T> T json(Class<T> type) throws IOException { return GSON.fromJson(bodyText(), type); }

        public Map<String, String> form() throws IOException { return parseForm(bodyText()); }

        /** The parts of a multipart body (form-data or related) in order; empty when it is none. */
        public List<Part> parts() throws IOException {
            List<Part> parts = new ArrayList<>();
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(header("Content-Type")));
            if (!boundary.find()) return parts;
            byte[] body = body(), delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (pos >= 0) {
                int start = pos + delimiter.length - 2;
                if (start + 2 > body.length || body[start] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                // an empty part's delimiter shares the blank line's second CRLF
                int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 2);
                if (end < 0) break;
                parts.add(new Part(new String(body, start, headersEnd - start, StandardCharsets.UTF_8), Arrays.copyOfRange(body, Math.min(headersEnd + 4, end), end)));
                pos = end + 2;
            }
            return parts;
        }

        public void setHeader(String name, String value) { h.getResponseHeaders().set(name, value); }

        /** Reads the rest of the request first, so the client never writes into a closed socket. */
        public void send(int status, String contentType, byte[] data) throws IOException {
            body();
            if (contentType != null) setHeader("Content-Type", contentType);
            boolean empty = data == null || data.length == 0 || "HEAD".equals(h.getRequestMethod());
            sent = true;
            h.sendResponseHeaders(status, empty ? -1 : data.length);
            if (!empty) h.getResponseBody().write(data);
            h.getResponseBody().close();
        }

        public void sendText(int status, String text) throws IOException {
            send(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void sendJson(int status, Object obj) throws IOException {
            String json = obj instanceof String ? (String) obj : GSON.toJson(obj);
            send(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One part of a multipart body. */
    public static class Part {
        public final String headers;
        public final byte[] data;

        Part(String headers, byte[] data) { this.headers = headers; this.data = data; }

        /** A parameter of the part's headers, such as name or filename; null when it has none. */
        public String param(String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- files ----

    private static final AtomicLong ids = new AtomicLong();

    public static class Node {
        public String id = "n" + ids.incrementAndGet();
        public String name;
        public Node parent;
        public boolean folder;
        public byte[] data;
        public long modified = System.currentTimeMillis();
        final List<Node> kids = new ArrayList<>();

        public long size() { return data == null ? 0 : data.length; }
    }

    public static class Change {
        public String path;
        public boolean deleted;
        public Node node;

        public Change(String path, boolean deleted, Node node) { this.path = path; this.deleted = deleted; this.node = node; }
    }

    public static class Tree {
        private final Node root = new Node();
        private final Map<String, Node> byId = new HashMap<>();
        public final List<Change> changes = new ArrayList<>();

        Tree() { root.name = ""; root.folder = true; byId.put(root.id, root); }

        public Node root() { return root; }

        public synchronized Node byId(String id) { return byId.get(id); }

        public synchronized Node byPath(String path) {
            Node n = root;
            for (String part : path == null ? new String[0] : path.split("/")) {
                if (part.isEmpty()) continue;
                n = n.folder ? child(n, part) : null;
                if (n == null) return null;
            }
            return n;
        }

        public synchronized String path(Node n) {
            if (n == root) return "/";
            StringBuilder sb = new StringBuilder();
            for (Node p = n; p != root && p != null; p = p.parent) sb.insert(0, "/" + p.name);
            return sb.toString();
        }

        public synchronized List<Node> children(Node folder) {
            List<Node> list = new ArrayList<>(folder.kids);
            list.sort(Comparator.comparing(c -> c.name));
            return list;
        }

        public synchronized Node child(Node folder, String name) {
            for (Node c : folder.kids) if (c.name.equals(name)) return c;
            return null;
        }

        /** Throws IllegalArgumentException when the parent is no folder or the name is taken. */
        public synchronized Node create(Node parent, String name, boolean folder, byte[] data) {
            checkFree(parent, name);
            Node n = new Node();
            n.name = name; n.folder = folder; n.data = folder ? null : (data == null ? new byte[0] : data);
            n.parent = parent;
            parent.kids.add(n);
            byId.put(n.id, n);
            changes.add(new Change(path(n), false, n));
            return n;
        }

        /** Replaces a file's content (same id). */
        public synchronized void write(Node n, byte[] data) {
            n.data = data == null ? new byte[0] : data;
            n.modified = System.currentTimeMillis();
            changes.add(new Change(path(n), false, n));
        }

        public synchronized void delete(Node n) {
            if (n == root) throw new IllegalArgumentException("cannot delete the root");
            changes.add(new Change(path(n), true, n));
            n.parent.kids.remove(n);
            forget(n);
        }

        private void forget(Node n) {
            byId.remove(n.id);
            for (Node c : n.kids) forget(c);
        }

        public synchronized void move(Node n, Node newParent, String newName) {
            if (n == root) throw new IllegalArgumentException("cannot move the root");
            for (Node p = newParent; p != null; p = p.parent)
                if (p == n) throw new IllegalArgumentException("cannot move a folder into itself");
            if (newParent == n.parent && newName.equals(n.name)) return;
            checkFree(newParent, newName);
            changes.add(new Change(path(n), true, n));
            n.parent.kids.remove(n);
            n.name = newName;
            n.parent = newParent;
            newParent.kids.add(n);
            n.modified = System.currentTimeMillis();
            changes.add(new Change(path(n), false, n));
        }

        private void checkFree(Node parent, String name) {
            if (!parent.folder) throw new IllegalArgumentException(path(parent) + " is not a folder");
            if (name == null || name.isEmpty() || name.contains("/")) throw new IllegalArgumentException("bad name: " + name);
            if (child(parent, name) != null) throw new IllegalArgumentException(name + " already exists in " + path(parent));
        }

        public synchronized long used() { return used(root); }

        private long used(Node n) {
            long sum = n.size();
            for (Node c : n.kids) sum += used(c);
            return sum;
        }

        /**
         * Every account gets the same fixed 1 GiB here, while real quotas depend on the account.
         */
        public long quota() { return 1L << 30; }

        public synchronized int cursor() { return changes.size(); }
    }
}
