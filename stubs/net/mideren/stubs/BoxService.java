// Stand-in for Box as BoxProvider and BoxCallable call it: api.box.com (folder listing with
// limit/offset paging and fields, download, rename, delete, create folder, users), upload.box.com
// (multipart upload with parent_id and a file part, new or onto an existing file id), and the
// sign-in backend's boxRegisterUrl, boxAuthenticate/{code}, boxRefresh/{refresh token} and
// boxRevoke/{token}, whose data is BoxProvider's TokenResponse JSON and whose error is Box error JSON.
package net.mideren.stubs;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mideren.stubs.StubServer.Exchange;
import net.mideren.stubs.StubServer.Node;
import net.mideren.stubs.StubServer.Tree;

/**
 * Serves Box's API and upload hosts from StubServer's per-account Tree, with the root folder shown
 * as id 0. Token grants and revocation are kept by StubServer. The installed flag lets install()
 * register routes only once per process.
 */
public class BoxService {
    public static final String SERVICE = "box";
    public static final long LIFETIME = 3600_000;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static boolean installed;

    public static synchronized void install() {
        if (installed) return;
        StubServer s = StubServer.get();
        s.route("api.box.com", BoxService::api);
        s.route("upload.box.com", BoxService::upload);
        s.backend("boxRegisterUrl", (args, ex) ->
                "https://account.box.com/api/oauth2/authorize?response_type=code&redirect_uri=http%3A%2F%2Flocalhost");
        s.backend("boxAuthenticate", (args, ex) -> tokens(s.redeem(SERVICE, arg(args)), "invalid_grant", "Auth code is invalid or was used"));
        s.backend("boxRefresh", (args, ex) -> {
            String account = s.accountOfRefresh(SERVICE, arg(args));
            if (account != null) s.revoke(arg(args));
            return tokens(account, "invalid_grant", "Refresh token is invalid");
        });
        s.backend("boxRevoke", (args, ex) -> {
            if (s.account(SERVICE, arg(args)) == null) throw backendError("invalid_token", "Token is invalid, revoked or expired");
            s.revoke(arg(args));
            return "";
        });
        installed = true;
    }

    public static String userId(String account) { return String.valueOf(Math.abs((long) account.hashCode())); }

    private static String arg(List<String> args) { return args.isEmpty() ? null : args.get(0); }

    private static StubServer.BackendError backendError(String error, String description) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return new StubServer.BackendError(StubServer.GSON.toJson(m));
    }

    private static String tokens(String account, String error, String description) {
        if (account == null) throw backendError(error, description);
        StubServer s = StubServer.get();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", s.issue(SERVICE, account, LIFETIME));
        m.put("refresh_token", s.refreshToken(SERVICE, account));
        m.put("expires_in", LIFETIME / 1000);
        m.put("token_type", "bearer");
        return StubServer.GSON.toJson(m);
    }

    /**
     * Error bodies hold only type, status, code and message; Box's also carry request_id, help_url
     * and context_info.
     */
    private static void fail(Exchange ex, int status, String code, String message) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "error");
        m.put("status", status);
        m.put("code", code);
        m.put("message", message);
        ex.sendJson(status, m);
    }

    private static Node node(Tree t, String id) { return "0".equals(id) ? t.root() : t.byId(id); }

    private static String id(Tree t, Node n) { return n == t.root() ? "0" : n.id; }

    private static Map<String, Object> entry(Tree t, Node n, String fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", n.folder ? "folder" : "file");
        m.put("id", id(t, n));
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("name", n.name);
        all.put("size", n.size());
        all.put("modified_at", DATE.format(Instant.ofEpochMilli(n.modified).atOffset(ZoneOffset.ofHours(-8))));
        if (n.parent != null) {
            Map<String, String> parent = new LinkedHashMap<>();
            parent.put("type", "folder");
            parent.put("id", id(t, n.parent));
            all.put("parent", parent);
        }
        List<String> wanted = fields == null ? null : Arrays.asList(fields.split(","));
        for (Map.Entry<String, Object> e : all.entrySet())
            if (wanted == null || wanted.contains(e.getKey())) m.put(e.getKey(), e.getValue());
        return m;
    }

    private static boolean isJson(Exchange ex) {
        String type = ex.header("Content-Type");
        return type != null && type.toLowerCase().startsWith("application/json");
    }

    private static void api(Exchange ex) throws Exception {
        StubServer s = StubServer.get();
        String account = s.bearer(ex, SERVICE);
        if (account == null) return;
        Tree t = s.tree(SERVICE, account);
        String[] p = ex.path().split("/");
        String method = ex.method();
        // The user carries only type, id, login and the space figures; Box's user object also has
        // name and more.
        if (p.length == 4 && p[2].equals("users") && method.equals("GET")) {
            if (!p[3].equals("me") && !p[3].equals(userId(account))) { fail(ex, 404, "not_found", "Not Found"); return; }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("type", "user");
            user.put("id", userId(account));
            user.put("login", account);
            user.put("space_amount", t.quota());
            user.put("space_used", t.used());
            ex.sendJson(200, user);
            return;
        }
        if (p.length < 3 || !(p[2].equals("folders") || p[2].equals("files"))) { fail(ex, 404, "not_found", "Not Found"); return; }
        boolean folders = p[2].equals("folders");
        if ((method.equals("POST") || method.equals("PUT")) && !isJson(ex)) {
            fail(ex, 400, "bad_request", "The request body must be JSON (Content-Type: application/json)");
            return;
        }
        if (p.length == 3 && folders && method.equals("POST")) {
            Item item = ex.json(Item.class);
            Node parent = item.parent == null ? null : node(t, item.parent.id);
            if (parent == null || !parent.folder) { fail(ex, 404, "not_found", "Parent folder not found"); return; }
            if (nameTaken(ex, t, parent, item.name)) return;
            ex.sendJson(201, entry(t, t.create(parent, item.name, true, null), null));
            return;
        }
        Node n = p.length > 3 ? node(t, p[3]) : null;
        if (n == null || n.folder != folders) { fail(ex, 404, "not_found", "Not Found"); return; }
        if (p.length == 5 && folders && p[4].equals("items") && method.equals("GET")) {
            List<Node> kids = t.children(n);
            int offset = ex.query("offset") == null ? 0 : Integer.parseInt(ex.query("offset"));
            int limit = ex.query("limit") == null ? 100 : Integer.parseInt(ex.query("limit"));
            List<Object> entries = new ArrayList<>();
            for (int i = offset; i < Math.min(kids.size(), offset + limit); i++) entries.add(entry(t, kids.get(i), ex.query("fields")));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("total_count", kids.size());
            page.put("entries", entries);
            page.put("offset", offset);
            page.put("limit", limit);
            ex.sendJson(200, page);
        } else if (p.length == 5 && !folders && p[4].equals("content") && method.equals("GET")) {
            ex.send(200, "application/octet-stream", n.data);
        } else if (p.length == 4 && method.equals("PUT")) {
            Item item = ex.json(Item.class);
            Node parent = item.parent == null || item.parent.id == null ? n.parent : node(t, item.parent.id);
            String name = item.name == null ? n.name : item.name;
            if (parent == null || !parent.folder) { fail(ex, 404, "not_found", "Parent folder not found"); return; }
            if (t.child(parent, name) != n && nameTaken(ex, t, parent, name)) return;
            t.move(n, parent, name);
            ex.sendJson(200, entry(t, n, null));
        } else if (p.length == 4 && method.equals("DELETE")) {
            if (folders && !"true".equals(ex.query("recursive")) && !t.children(n).isEmpty()) {
                fail(ex, 400, "folder_not_empty", "Cannot delete - folder not empty");
                return;
            }
            t.delete(n);
            ex.send(204, null, null);
        } else {
            fail(ex, 405, "method_not_allowed", "Method Not Allowed");
        }
    }

    private static boolean nameTaken(Exchange ex, Tree t, Node parent, String name) throws Exception {
        // Bad names answer 400 bad_request, where Box answers item_name_invalid.
        if (name == null || name.isEmpty() || name.contains("/")) { fail(ex, 400, "bad_request", "Invalid name"); return true; }
        if (t.child(parent, name) == null) return false;
        fail(ex, 409, "item_name_in_use", "Item with the same name already exists");
        return true;
    }

    private static void upload(Exchange ex) throws Exception {
        StubServer s = StubServer.get();
        String account = s.bearer(ex, SERVICE);
        if (account == null) return;
        Tree t = s.tree(SERVICE, account);
        String[] p = ex.path().split("/");
        if (!ex.method().equals("POST") || p.length < 5 || !p[3].equals("files")) { fail(ex, 400, "bad_request", "Expected a multipart POST"); return; }
        String fileName = null;
        byte[] data = null, parentId = null;
        // The parent comes from a parent_id part and the name from the file part's filename; an
        // attributes JSON part, which Box's upload reads for both, is ignored.
        for (StubServer.Part part : ex.parts()) {
            if (part.param("filename") != null) { fileName = part.param("filename"); data = part.data; }
            else if ("parent_id".equals(part.param("name"))) parentId = part.data;
        }
        if (data == null) { fail(ex, 400, "bad_request", "No file part"); return; }
        Node n;
        if (p.length == 6 && p[5].equals("content")) {
            n = t.byId(p[4]);
            if (n == null || n.folder) { fail(ex, 404, "not_found", "Not Found"); return; }
            t.write(n, data);
        } else if (p.length == 5 && p[4].equals("content")) {
            Node parent = parentId == null ? null : node(t, new String(parentId, StandardCharsets.UTF_8).trim());
            if (parent == null || !parent.folder) { fail(ex, 404, "not_found", "Parent folder not found"); return; }
            if (nameTaken(ex, t, parent, fileName)) return;
            n = t.create(parent, fileName, false, data);
        } else {
            fail(ex, 404, "not_found", "Not Found");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("total_count", 1);
        answer.put("entries", List.of(entry(t, n, null)));
        ex.sendJson(201, answer);
    }

    static class Item {
        String name;
        Ref parent;
    }

    static class Ref {
        String id;
    }
}
