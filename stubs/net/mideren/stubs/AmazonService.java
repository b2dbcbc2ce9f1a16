// Stand-in for Amazon Cloud Drive as AmazonProvider and AmazonCallable call it: the account endpoint
// (drive.amazonaws.com), the metadata and content hosts that endpoint names, the user profile
// (api.amazon.com), and the backend's amazonRegisterUrl, amazonAuthenticate and amazonRefresh.
package net.mideren.stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mideren.stubs.StubServer.Exchange;
import net.mideren.stubs.StubServer.Node;
import net.mideren.stubs.StubServer.Tree;

/**
 * Serves Amazon Cloud Drive's account, metadata, content and profile hosts from StubServer's
 * per-account Tree. Every handler first has bearer() name the token's account and stops when it
 * gives null. Sign-in codes and refresh tokens are redeemed and issued by StubServer.
 */
public final class AmazonService {
    public static final String SERVICE = "amazon";
    public static final String METADATA_URL = "https://metadata.drive.amazonaws.com/drive/v1/";
    public static final String CONTENT_URL = "https://content.drive.amazonaws.com/drive/v1/";
    /** Children per page of a listing. */
    public static final int PAGE = 2;
    static final long LIFETIME_SECONDS = 3600;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private AmazonService() { }

    public static void install() {
        StubServer s = StubServer.get();
        s.route("drive.amazonaws.com", AmazonService::endpoint);
        s.route("metadata.drive.amazonaws.com", AmazonService::metadata);
        s.route("content.drive.amazonaws.com", AmazonService::content);
        s.route("api.amazon.com", AmazonService::profile);
        s.backend("amazonRegisterUrl", (args, ex) -> "https://www.amazon.com/signin?response_type=code&redirect_uri="
                + URLEncoder.encode("http://localhost/", StandardCharsets.UTF_8));
        s.backend("amazonAuthenticate", (args, ex) -> tokens(s.redeem(SERVICE, arg(args)), null));
        s.backend("amazonRefresh", (args, ex) -> tokens(s.accountOfRefresh(SERVICE, arg(args)), arg(args)));
    }

    public static Tree tree(String account) { return StubServer.get().tree(SERVICE, account); }

    /** The account endpoint's answer, which the provider keeps as the account's Data. */
    public static String endpointJson() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("metadataUrl", METADATA_URL);
        m.put("contentUrl", CONTENT_URL);
        return StubServer.GSON.toJson(m);
    }

    private static String arg(List<String> args) { return args.isEmpty() ? null : args.get(0); }

    private static String tokens(String account, String refreshToken) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (account == null) {
            m.put("error", "invalid_grant");
            m.put("error_description", refreshToken == null ? "The authorization code is invalid or was already used" : "The refresh token is invalid");
            throw new StubServer.BackendError(StubServer.GSON.toJson(m));
        }
        StubServer s = StubServer.get();
        m.put("token_type", "bearer");
        m.put("access_token", s.issue(SERVICE, account, LIFETIME_SECONDS * 1000));
        m.put("refresh_token", refreshToken != null ? refreshToken : s.refreshToken(SERVICE, account));
        m.put("expires_in", LIFETIME_SECONDS);
        return StubServer.GSON.toJson(m);
    }

    private static void endpoint(Exchange ex) throws IOException {
        if (StubServer.get().bearer(ex, SERVICE) == null) return;
        // Returns metadataUrl and contentUrl only, without the customerExists flag that Cloud
        // Drive's endpoint answer also carries.
        if (ex.method().equals("GET") && ex.path().equals("/drive/v1/account/endpoint")) ex.sendJson(200, endpointJson());
        else fail(ex, 404, "NOT_FOUND", "no such resource " + ex.path());
    }

    private static void profile(Exchange ex) throws IOException {
        String account = StubServer.get().bearer(ex, SERVICE);
        if (account == null) return;
        // Only the email is returned; the Login with Amazon profile also carries user_id and name.
        if (ex.method().equals("GET") && ex.path().equals("/user/profile")) ex.sendJson(200, Map.of("email", account));
        else fail(ex, 404, "NOT_FOUND", "no such resource " + ex.path());
    }

    private static void metadata(Exchange ex) throws IOException {
        String account = StubServer.get().bearer(ex, SERVICE);
        if (account == null) return;
        Tree tree = tree(account);
        String[] p = ex.path().substring("/drive/v1/".length()).split("/");
        boolean byId = p.length > 1 && (p[0].equals("nodes") || p[0].equals("trash"));
        String call = ex.method() + " " + (byId ? p[0] + "/*" + (p.length > 2 ? "/" + p[2] : "") : String.join("/", p));
        Node node = byId ? tree.byId(p[1]) : null;
        if (byId && node == null) { fail(ex, 404, "NOT_FOUND", "Node " + p[1] + " does not exist"); return; }
        Map<String, String> filters = filters(ex.query("filters"));
        try {
            switch (call) {
                case "GET nodes":
                    // Only the isRoot and name filters take effect here; kind, status and any
                    // other filter are ignored, while Cloud Drive applies them.
                    List<Node> roots = "true".equals(filters.get("isRoot")) ? List.of(tree.root()) : List.of();
                    ex.sendJson(200, page(tree, roots, 0));
                    return;
                case "GET nodes/*/children":
                    List<Node> kids = new ArrayList<>();
                    for (Node n : tree.children(node))
                        if (!filters.containsKey("name") || filters.get("name").equals(n.name)) kids.add(n);
                    String start = ex.query("startToken");
                    ex.sendJson(200, page(tree, kids, start == null ? 0 : Integer.parseInt(start)));
                    return;
                case "POST nodes":
                case "PATCH nodes/*":
                    if (ex.header("Content-Type") == null || !ex.header("Content-Type").startsWith("application/json")) {
                        fail(ex, 415, "UNSUPPORTED_MEDIA_TYPE", "The request body must be application/json");
                        return;
                    }
                    Item item = ex.json(Item.class);
                    Node parent = item.parents == null || item.parents.isEmpty() ? (node == null ? null : node.parent) : tree.byId(item.parents.get(0));
                    if (parent == null) { fail(ex, 400, "INVALID_INPUT", "Unknown parent " + item.parents); return; }
                    if (node == null && !"FOLDER".equals(item.kind)) { fail(ex, 400, "INVALID_INPUT", "Only folders are created here"); return; }
                    if (node == null) ex.sendJson(201, json(tree, tree.create(parent, item.name, true, null)));
                    else {
                        tree.move(node, parent, item.name != null ? item.name : node.name);
                        ex.sendJson(200, json(tree, node));
                    }
                    return;
                case "PUT trash/*":
                    tree.delete(node);
                    Map<String, Object> trashed = json(tree, node);
                    trashed.put("status", "TRASH");
                    ex.sendJson(200, trashed);
                    return;
                case "GET account/quota":
                    Map<String, Object> quota = new LinkedHashMap<>();
                    quota.put("quota", tree.quota());
                    quota.put("available", tree.quota() - tree.used());
                    quota.put("lastCalculated", ISO.format(Instant.now()));
                    ex.sendJson(200, quota);
                    return;
                default:
                    fail(ex, 404, "NOT_FOUND", "no such resource " + ex.path());
            }
        } catch (IllegalArgumentException e) {
            fail(ex, 409, "NAME_ALREADY_EXISTS", e.getMessage());
        }
    }

    private static void content(Exchange ex) throws IOException {
        String account = StubServer.get().bearer(ex, SERVICE);
        if (account == null) return;
        Tree tree = tree(account);
        String[] p = ex.path().substring("/drive/v1/".length()).split("/");
        Node node = p.length > 1 ? tree.byId(p[1]) : null;
        if (p.length > 1 && (node == null || node.folder)) { fail(ex, 404, "NOT_FOUND", "File " + p[1] + " does not exist"); return; }
        String call = ex.method() + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : "");
        if (call.equals("GET nodes/*/content")) { ex.send(200, "application/octet-stream", node.data); return; }
        Map<String, byte[]> parts = call.equals("POST nodes") || call.equals("PUT nodes/*/content") ? multipart(ex) : null;
        if (parts == null) { fail(ex, 404, "NOT_FOUND", "no such resource " + ex.path()); return; }
        if (!parts.containsKey("metadata") || !parts.containsKey("content")) { fail(ex, 400, "INVALID_INPUT", "metadata and content parts are required"); return; }
        if (node != null) {
            tree.write(node, parts.get("content"));
            ex.sendJson(200, json(tree, node));
            return;
        }
        Item item = StubServer.GSON.fromJson(new String(parts.get("metadata"), StandardCharsets.UTF_8), Item.class);
        Node parent = item.parents == null || item.parents.isEmpty() ? null : tree.byId(item.parents.get(0));
        if (parent == null) { fail(ex, 400, "INVALID_INPUT", "Unknown parent " + item.parents); return; }
        try {
            ex.sendJson(201, json(tree, tree.create(parent, item.name, false, parts.get("content"))));
        } catch (IllegalArgumentException e) {
            fail(ex, 409, "NAME_ALREADY_EXISTS", e.getMessage());
        }
    }

    static class Item {
        String name, kind;
        List<String> parents;
    }

    private static void fail(Exchange ex, int status, String code, String message) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        ex.sendJson(status, m);
    }

    private static Map<String, Object> page(Tree tree, List<Node> nodes, int start) {
        List<Object> data = new ArrayList<>();
        // Two children a page, far fewer than Cloud Drive's default, and nextToken is just the
        // next start index: 5 children give pages 0-1, 2-3 and 4, the last with no nextToken.
        for (int i = start; i < Math.min(start + PAGE, nodes.size()); i++) data.add(json(tree, nodes.get(i)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        m.put("count", nodes.size());
        if (start + PAGE < nodes.size()) m.put("nextToken", String.valueOf(start + PAGE));
        return m;
    }

    /**
     * Nodes carry no parents list, version or createdDate, all of which Cloud Drive's node JSON
     * includes; kind and size are the only content facts given.
     */
    private static Map<String, Object> json(Tree tree, Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("name", n.name);
        m.put("kind", n.folder ? "FOLDER" : "FILE");
        m.put("isRoot", n == tree.root());
        m.put("status", "AVAILABLE");
        m.put("modifiedDate", ISO.format(Instant.ofEpochMilli(n.modified)));
        if (!n.folder) m.put("contentProperties", Map.of("size", n.size()));
        return m;
    }

    /** "status:AVAILABLE AND name:a\ b.txt" → {status=AVAILABLE, name=a b.txt}; a backslash escapes the next character. */
    private static Map<String, String> filters(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String term : query.split("(?<!\\\\) AND ")) {
            int colon = term.indexOf(':');
            if (colon > 0) m.put(term.substring(0, colon), term.substring(colon + 1).replaceAll("\\\\(.)", "$1"));
        }
        return m;
    }

    /** The parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> multipart(Exchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        for (StubServer.Part part : ex.parts()) parts.put(part.param("name"), part.data);
        return parts;
    }
}
