// Stand-in for Google Drive as GoogleDriveProvider and GoogleCallable call it (www.googleapis.com:
// drive/v3 files list/get/create/update/delete and about, upload/drive/v3 multipart upload, and
// the OAuth token endpoint oauth2/v4/token), and for the backend method googleRegisterUrl.
// Drive allows two items of one name in a folder; the shared Tree does not, so such a create is
// answered 409 here.
package net.mideren.stubs;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mideren.stubs.StubServer.Exchange;
import net.mideren.stubs.StubServer.Node;
import net.mideren.stubs.StubServer.Tree;

/**
 * Answers Drive file, about and token calls against one account's Tree from StubServer; listing,
 * uploads, moves and metadata are narrower than Drive's, as noted below.
 */
public class GoogleService {
    public static final String SERVICE = "google";
    public static final String FOLDER = "application/vnd.google-apps.folder";
    /** Most entries one listing page holds, whatever pageSize asks for. */
    public static final int PAGE = 5;
    static final long LIFETIME = 3600;

    static class Meta { String name; String mimeType; List<String> parents; }

    public static void install() {
        StubServer s = StubServer.get();
        s.route("www.googleapis.com", GoogleService::handle);
        s.backend("googleRegisterUrl", (args, ex) -> {
            String auth = ex.header("Authorization");
            String account = s.account("backend", auth.substring(auth.indexOf(' ') + 1));
            return "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&client_id=YOUR_GOOGLE_CLIENT_ID"
                    + "&redirect_uri=net.mideren.filemanagerplus%3A%2F&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive"
                    + "&login_hint=" + java.net.URLEncoder.encode(account, StandardCharsets.UTF_8);
        });
    }

    public static void handle(Exchange ex) throws Exception {
        String p = ex.path(), m = ex.method();
        if (p.equals("/oauth2/v4/token") && m.equals("POST")) { token(ex); return; }
        String auth = ex.header("Authorization");
        String account = auth == null ? null : StubServer.get().account(SERVICE, auth.replaceFirst("^Bearer ", ""));
        if (account == null) { error(ex, 401, "Invalid Credentials"); return; }
        Tree tree = StubServer.get().tree(SERVICE, account);
        try {
            if (p.equals("/drive/v3/about") && m.equals("GET")) about(ex, tree, account);
            else if (p.equals("/drive/v3/files") && m.equals("GET")) list(ex, tree);
            else if (p.equals("/drive/v3/files") && m.equals("POST")) create(ex, tree);
            else if (p.startsWith("/drive/v3/files/")) item(ex, tree, m, p.substring(16));
            else if (p.equals("/upload/drive/v3/files") && m.equals("POST")) upload(ex, tree, null);
            else if (p.startsWith("/upload/drive/v3/files/") && m.equals("PATCH")) upload(ex, tree, p.substring(23));
            else error(ex, 404, "Not Found");
        } catch (IllegalArgumentException e) {
            error(ex, e.getMessage().contains("already exists") ? 409 : 400, e.getMessage());
        }
    }

    static void token(Exchange ex) throws Exception {
        Map<String, String> form = ex.form();
        StubServer s = StubServer.get();
        String grant = form.get("grant_type"), account;
        Map<String, Object> out = new LinkedHashMap<>();
        if ("authorization_code".equals(grant)) {
            account = s.redeem(SERVICE, form.get("code"));
            if (account != null) out.put("refresh_token", s.refreshToken(SERVICE, account));
        } else if ("refresh_token".equals(grant)) {
            account = s.accountOfRefresh(SERVICE, form.get("refresh_token"));
        } else {
            tokenError(ex, "unsupported_grant_type", "Invalid grant_type: " + grant);
            return;
        }
        if (account == null) { tokenError(ex, "invalid_grant", "Bad Request"); return; }
        out.put("access_token", s.issue(SERVICE, account, LIFETIME * 1000));
        out.put("expires_in", LIFETIME);
        out.put("token_type", "Bearer");
        ex.sendJson(200, out);
    }

    static void tokenError(Exchange ex, String error, String description) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("error", error);
        out.put("error_description", description);
        ex.sendJson(400, out);
    }

    static void about(Exchange ex, Tree tree, String account) throws Exception {
        Map<String, Object> user = new LinkedHashMap<>(), quota = new LinkedHashMap<>(), out = new LinkedHashMap<>();
        user.put("emailAddress", account);
        quota.put("limit", String.valueOf(tree.quota()));
        quota.put("usage", String.valueOf(tree.used()));
        quota.put("usageInDrive", String.valueOf(tree.used()));
        // Fixed at 0 here; Drive reports the bytes held in trash.
        quota.put("usageInDriveTrash", "0");
        out.put("user", user);
        out.put("storageQuota", quota);
        ex.sendJson(200, out);
    }

    static void list(Exchange ex, Tree tree) throws Exception {
        // Only the first 'id' in parents clause of q is read, and terms such as trashed = false or
        // a name filter are ignored; Drive applies the whole query.
        Matcher q = Pattern.compile("'([^']+)' in parents").matcher(String.valueOf(ex.query("q")));
        if (!q.find()) { error(ex, 400, "Invalid Value"); return; }
        Node parent = find(tree, q.group(1));
        if (parent == null || !parent.folder) { error(ex, 404, "File not found: " + q.group(1) + "."); return; }
        // Drive caps pageSize at 1000 with a default of 100; here a page never holds more than
        // PAGE (5) entries, so nextPageToken appears much sooner.
        int offset = 0, size = Math.min(PAGE, ex.query("pageSize") == null ? 100 : Integer.parseInt(ex.query("pageSize")));
        String pageToken = ex.query("pageToken");
        if (pageToken != null) {
            String[] t = new String(Base64.getUrlDecoder().decode(pageToken), StandardCharsets.UTF_8).split(":");
            if (!t[0].equals(parent.id)) { error(ex, 400, "Invalid Value"); return; }
            offset = Integer.parseInt(t[1]);
        }
        List<Node> kids = tree.children(parent);
        Map<String, Object> out = new LinkedHashMap<>();
        int end = Math.min(kids.size(), offset + size);
        if (end < kids.size())
            out.put("nextPageToken", Base64.getUrlEncoder().encodeToString((parent.id + ":" + end).getBytes(StandardCharsets.UTF_8)));
        out.put("files", kids.subList(Math.min(offset, end), end).stream().map(n -> json(tree, n)).toArray());
        ex.sendJson(200, out);
    }

    static void create(Exchange ex, Tree tree) throws Exception {
        Meta meta = ex.json(Meta.class);
        Node parent = parent(ex, tree, meta);
        if (parent == null) return;
        Map<String, Object> out = json(tree, tree.create(parent, meta.name, FOLDER.equals(meta.mimeType), null));
        out.put("createdTime", out.get("modifiedTime"));
        ex.sendJson(200, out);
    }

    static void item(Exchange ex, Tree tree, String m, String id) throws Exception {
        Node n = find(tree, id);
        if (n == null) { error(ex, 404, "File not found: " + id + "."); return; }
        if (m.equals("GET") && "media".equals(ex.query("alt"))) {
            if (n.folder) error(ex, 403, "Only files with binary content can be downloaded.");
            else ex.send(200, "application/octet-stream", n.data);
        } else if (m.equals("GET")) {
            ex.sendJson(200, json(tree, n));
        } else if (m.equals("PATCH")) {
            Meta meta = ex.json(Meta.class);
            // Only a rename is done; the addParents and removeParents parameters that Drive uses
            // to move an item are ignored.
            if (meta.name != null) tree.move(n, n.parent, meta.name);
            ex.sendJson(200, json(tree, n));
        } else if (m.equals("DELETE")) {
            tree.delete(n);
            ex.send(204, null, null);
        } else error(ex, 405, "Method Not Allowed");
    }

    /** Multipart upload: a JSON metadata part, then the content part. */
    static void upload(Exchange ex, Tree tree, String id) throws Exception {
        List<StubServer.Part> parts = ex.parts();
        // Only uploadType=multipart is accepted; Drive also takes media and resumable uploads.
        if (!"multipart".equals(ex.query("uploadType")) || parts.size() != 2) { error(ex, 400, "Invalid upload request"); return; }
        String metaText = new String(parts.get(0).data, StandardCharsets.UTF_8).trim();
        Meta meta = metaText.isEmpty() ? new Meta() : StubServer.GSON.fromJson(metaText, Meta.class);
        byte[] data = parts.get(1).data;
        Node n;
        if (id == null) {
            Node parent = parent(ex, tree, meta);
            if (parent == null) return;
            n = tree.create(parent, meta.name, false, data);
        } else {
            n = find(tree, id);
            if (n == null || n.folder) { error(ex, 404, "File not found: " + id + "."); return; }
            tree.write(n, data);
            if (meta.name != null) tree.move(n, n.parent, meta.name);
        }
        ex.sendJson(200, json(tree, n));
    }

    static Node parent(Exchange ex, Tree tree, Meta meta) throws Exception {
        String id = meta.parents == null || meta.parents.isEmpty() ? "root" : meta.parents.get(0);
        Node parent = find(tree, id);
        if (parent != null && parent.folder) return parent;
        error(ex, 404, "File not found: " + id + ".");
        return null;
    }

    static Node find(Tree tree, String id) { return "root".equals(id) ? tree.root() : tree.byId(id); }

    static Map<String, Object> json(Tree tree, Node n) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "drive#file");
        out.put("id", n.id);
        out.put("name", n == tree.root() ? "My Drive" : n.name);
        // Files always report application/octet-stream, and the fields parameter is ignored; Drive
        // keeps the mimeType given at creation and returns only the requested fields.
        out.put("mimeType", n.folder ? FOLDER : "application/octet-stream");
        out.put("modifiedTime", f.format(new Date(n.modified)));
        if (!n.folder) out.put("size", String.valueOf(n.size()));
        return out;
    }

    static void error(Exchange ex, int code, String message) throws Exception {
        Map<String, Object> inner = new LinkedHashMap<>(), out = new LinkedHashMap<>();
        inner.put("code", code);
        inner.put("message", message);
        out.put("error", inner);
        ex.sendJson(code, out);
    }
}
