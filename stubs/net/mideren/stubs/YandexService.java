// Stand-in for Yandex Disk as YandexProvider and YandexCallable call it: cloud-api.yandex.net's disk
// resources (lookup and listing with offset/limit, folder creation, move, delete, upload and download
// links) and disk info; the host of those links (PUT/GET); Yandex's login info (login.yandex.ru);
// and the backend methods yandexRegisterUrl, yandexAuthenticate and yandexRevoke.
package net.mideren.stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mideren.stubs.StubServer.BackendError;
import net.mideren.stubs.StubServer.Exchange;
import net.mideren.stubs.StubServer.Node;
import net.mideren.stubs.StubServer.Tree;

/**
 * Registers routes for the disk API, the transfer-link host and the login info, plus three backend
 * methods; all of them share the StubServer token store and one Tree per account. A sign-in code
 * is redeemed per device, and a device that still holds a live token gets that same token back.
 * Upload and download hrefs carry a random ticket kept in links, which the link host resolves to
 * an account and either a path or a node id.
 */
public final class YandexService {
    public static final String SERVICE = "yandex";
    static final String API = "cloud-api.yandex.net", LOGIN = "login.yandex.ru", LINKS = "transfer.yandex.example";
    static final long LIFETIME = 3600000;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);

    private static boolean installed;
    /** account + "\n" + deviceId -> the token issued to that device. */
    private static final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private static final Map<String, Long> expiries = new ConcurrentHashMap<>();
    private static final Map<String, Link> links = new ConcurrentHashMap<>();

    private static final class Link {
        final String account, path, nodeId;
        final boolean upload;

        Link(String account, String path, String nodeId, boolean upload) { this.account = account; this.path = path; this.nodeId = nodeId; this.upload = upload; }
    }

    private YandexService() { }

    public static synchronized void install() {
        if (installed) return;
        StubServer s = StubServer.get();
        s.route(API, YandexService::api);
        s.route(LINKS, YandexService::links);
        s.route(LOGIN, YandexService::login);
        s.backend("yandexRegisterUrl", (a, ex) -> {
            device(a, 0);
            return "https://oauth.yandex.example/authorize?response_type=code&device_name=" + enc(a.get(0)) + "&device_id=" + enc(a.get(1));
        });
        s.backend("yandexAuthenticate", (a, ex) -> {
            String device = device(a, 1);
            String account = s.redeem(SERVICE, a.get(0));
            if (account == null) throw new BackendError("The sign-in code is invalid or has already been used");
            String token = deviceTokens.get(account + "\n" + device);
            if (token == null || s.account(SERVICE, token) == null) {
                token = s.issue(SERVICE, account, LIFETIME);
                expiries.put(token, System.currentTimeMillis() + LIFETIME);
                deviceTokens.put(account + "\n" + device, token);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("token_type", "bearer");
            answer.put("access_token", token);
            answer.put("expires_in", (expiries.get(token) - System.currentTimeMillis()) / 1000);
            return StubServer.GSON.toJson(answer);
        });
        s.backend("yandexRevoke", (a, ex) -> {
            device(a, 1);
            String account = s.account(SERVICE, a.get(0));
            if (account == null) throw new BackendError("The token is unknown, revoked or expired");
            s.revoke(a.get(0));
            return account;
        });
        installed = true;
    }

    /** The device id of a backend call whose args from index i are deviceName and deviceId. */
    private static String device(List<String> a, int i) {
        if (a.size() != i + 2 || a.get(i).isBlank() || a.get(i + 1).isBlank())
            throw new BackendError("deviceName and deviceId are required");
        return a.get(i + 1);
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static void error(Exchange ex, int status, String error, String description) throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("description", description);
        ex.sendJson(status, body);
    }

    /** The account of the token, or null after answering 401. */
    private static String account(Exchange ex, String token) throws IOException {
        String account = StubServer.get().account(SERVICE, token);
        if (account == null)
            error(ex, 401, "UnauthorizedError", token == null ? "Not authorized" : "The token is invalid, revoked or expired");
        return account;
    }

    private static void api(Exchange ex) throws Exception {
        String auth = ex.header("Authorization");
        String account = account(ex, auth != null && auth.startsWith("OAuth ") ? auth.substring(6) : null);
        if (account == null) return;
        Tree tree = StubServer.get().tree(SERVICE, account);
        String path = ex.path().replaceAll("/+$", "");
        switch (ex.method() + " " + path) {
            case "GET /v1/disk": {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("total_space", tree.quota());
                // Only total and used space are reported here, while real Yandex Disk also reports
                // trash size and other fields.
                info.put("used_space", tree.used());
                ex.sendJson(200, info);
                return;
            }
            case "GET /v1/disk/resources": {
                Node n = find(ex, tree, "path");
                if (n != null) ex.sendJson(200, resource(tree, n, number(ex, "offset", 0), number(ex, "limit", 20)));
                return;
            }
            case "PUT /v1/disk/resources": {
                String target = norm(ex.query("path"));
                Node parent = parent(ex, tree, target);
                if (parent == null) return;
                if (tree.child(parent, name(target)) != null) { error(ex, 409, "DiskPathExistsError", "/" + target + " already exists"); return; }
                ex.sendJson(201, link(tree, tree.create(parent, name(target), true, null)));
                return;
            }
            case "DELETE /v1/disk/resources": {
                Node n = find(ex, tree, "path");
                if (n == null) return;
                if (n == tree.root()) { error(ex, 403, "ForbiddenError", "The disk root cannot be deleted"); return; }
                // Deletes at once with 204, however big the folder, unlike Yandex Disk, which
                // moves resources to the trash unless permanently=true is given and may answer 202
                // with an operation for large folders.
                tree.delete(n);
                ex.send(204, null, null);
                return;
            }
            case "POST /v1/disk/resources/move":
                move(ex, tree);
                return;
            case "GET /v1/disk/resources/upload": {
                String target = norm(ex.query("path"));
                Node parent = parent(ex, tree, target);
                if (parent == null) return;
                Node old = tree.child(parent, name(target));
                if (old != null && (old.folder || !"true".equals(ex.query("overwrite")))) {
                    error(ex, 409, "DiskPathExistsError", "/" + target + " already exists");
                    return;
                }
                ex.sendJson(200, transfer(new Link(account, target, null, true), "PUT"));
                return;
            }
            case "GET /v1/disk/resources/download": {
                Node n = find(ex, tree, "path");
                if (n == null) return;
                if (n.folder) { error(ex, 409, "DiskIsAFolderError", tree.path(n) + " is a folder"); return; }
                ex.sendJson(200, transfer(new Link(account, null, n.id, false), "GET"));
                return;
            }
            default:
                error(ex, 404, "NotFoundError", "No such endpoint: " + ex.method() + " " + path);
        }
    }

    private static void move(Exchange ex, Tree tree) throws IOException {
        Node n = find(ex, tree, "from");
        if (n == null) return;
        String target = norm(ex.query("path"));
        Node parent = parent(ex, tree, target);
        if (parent == null) return;
        Node old = tree.child(parent, name(target));
        if (old != null && old != n) {
            if (!"true".equals(ex.query("overwrite"))) { error(ex, 409, "DiskPathExistsError", "/" + target + " already exists"); return; }
            tree.delete(old);
        }
        for (Node p = parent; p != null; p = p.parent)
            if (p == n) { error(ex, 409, "DiskMoveError", "A folder cannot be moved into itself"); return; }
        // A move always finishes at once with 201 here, while Yandex Disk may answer 202 with an
        // operation link for a folder.
        tree.move(n, parent, name(target));
        ex.sendJson(201, link(tree, n));
    }

    private static String norm(String path) { return path == null ? "" : path.replaceAll("^/+|/+$", ""); }

    private static String name(String norm) { return norm.substring(norm.lastIndexOf('/') + 1); }

    /** The node named by the query parameter, or null after answering 404. */
    private static Node find(Exchange ex, Tree tree, String param) throws IOException {
        String path = ex.query(param);
        Node n = path == null ? null : tree.byPath(path);
        if (n == null) error(ex, 404, "DiskNotFoundError", "Resource not found: /" + norm(path));
        return n;
    }

    /** The existing folder that is to hold target, or null after answering 409. */
    private static Node parent(Exchange ex, Tree tree, String target) throws IOException {
        Node parent = target.isEmpty() ? null : tree.byPath(target.contains("/") ? target.substring(0, target.lastIndexOf('/')) : "");
        if (parent == null || !parent.folder) error(ex, 409, "DiskPathDoesntExistError", "The folder of /" + target + " does not exist");
        return parent;
    }

    private static int number(Exchange ex, String param, int otherwise) {
        String v = ex.query(param);
        return v == null ? otherwise : Integer.parseInt(v);
    }

    private static Map<String, Object> resource(Tree tree, Node n, int offset, int limit) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", n.name);
        r.put("path", tree.path(n));
        r.put("type", n.folder ? "dir" : "file");
        r.put("modified", TIME.format(Instant.ofEpochMilli(n.modified)));
        // Resources carry only these fields here, without the md5, mime_type or resource_id that
        // Yandex Disk includes.
        if (!n.folder) r.put("size", n.size());
        if (n.folder && limit >= 0) {
            List<Node> kids = tree.children(n);
            List<Object> items = new ArrayList<>();
            for (int i = offset; i < Math.min(kids.size(), offset + limit); i++) items.add(resource(tree, kids.get(i), 0, -1));
            Map<String, Object> embedded = new LinkedHashMap<>();
            embedded.put("sort", "name");
            embedded.put("offset", offset);
            embedded.put("limit", limit);
            embedded.put("total", kids.size());
            embedded.put("items", items);
            r.put("_embedded", embedded);
        }
        return r;
    }

    private static Map<String, Object> href(String href, String method) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("href", href);
        link.put("method", method);
        link.put("templated", false);
        return link;
    }

    private static Map<String, Object> link(Tree tree, Node n) {
        return href("https://" + API + "/v1/disk/resources?path=" + enc(tree.path(n)), "GET");
    }

    private static Map<String, Object> transfer(Link link, String method) {
        String ticket = UUID.randomUUID().toString();
        links.put(ticket, link);
        return href("https://" + LINKS + (link.upload ? "/upload/" : "/download/") + ticket, method);
    }

    private static void links(Exchange ex) throws Exception {
        String ticket = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        Link link = links.get(ticket);
        boolean upload = ex.path().startsWith("/upload/");
        if (link == null || link.upload != upload) { ex.sendText(404, "No such link"); return; }
        Tree tree = StubServer.get().tree(SERVICE, link.account);
        if (upload && ex.method().equals("PUT")) {
            // The ticket is dropped on the first PUT but never expires by time, unlike real upload
            // links, which expire after about half an hour.
            links.remove(ticket);
            Node parent = parent(ex, tree, link.path);
            if (parent == null) return;
            Node old = tree.child(parent, name(link.path));
            if (old != null && old.folder) { error(ex, 409, "DiskPathExistsError", "/" + link.path + " is a folder"); return; }
            if (old != null) tree.write(old, ex.body());
            else tree.create(parent, name(link.path), false, ex.body());
            ex.send(201, null, null);
        } else if (!upload && ex.method().equals("GET")) {
            Node n = tree.byId(link.nodeId);
            if (n == null) ex.sendText(404, "The file is gone");
            else ex.send(200, "application/octet-stream", n.data);
        } else {
            ex.sendText(405, "Method not allowed");
        }
    }

    private static void login(Exchange ex) throws Exception {
        if (!ex.path().equals("/info") || !ex.method().equals("GET")) { error(ex, 404, "NotFoundError", "No such endpoint"); return; }
        // The token is read only from the oauth_token parameter, and only default_email is
        // returned, while the real login info also accepts an Authorization header and returns id,
        // login and more.
        String account = account(ex, ex.query("oauth_token"));
        if (account == null) return;
        Map<String, String> info = new LinkedHashMap<>();
        info.put("default_email", account);
        ex.sendJson(200, info);
    }
}
