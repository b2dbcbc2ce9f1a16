// Stand-in for the OneDrive REST API (api.onedrive.com/v1.0/drive/...) as OneDriveProvider and
// OneDriveCallable call it, its resumable upload URLs and simple upload, and the sign-in backend's onedriveRegisterUrl,
// onedriveAuthenticate/{code} and onedriveRefresh/{token}. State: StubServer's tokens and a Tree per account.
package net.mideren.stubs;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers OneDrive item, listing, upload and sign-in calls against StubServer's per-account Tree
 * and tokens, keeping open upload sessions in a static map.
 */
public class OneDriveService {
    public static final String SERVICE = "onedrive";
    public static final String HOST = "api.onedrive.com";
    public static final String SIGN_IN_URL = "https://login.onedrive.example/authorize?client_id=filemanager&response_type=code&redirect_uri=http%3A%2F%2Flocalhost";
    /** The most items one page of a listing holds, whatever "top" asks for. */
    public static final int PAGE = 100;
    public static final long LIFETIME = 3600000;

    private static final String DRIVE = "/v1.0/drive";
    private static final String SESSION = ":/upload.createSession", CONTENT = ":/content";
    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static final class Upload {
        String account; StubServer.Node parent; String name; final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** An answer in the service's error format: {"error":{"code":..,"message":..}}. */
    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static void install() {
        StubServer server = StubServer.get();
        server.route(HOST, OneDriveService::handle);
        server.backend("onedriveRegisterUrl", (args, ex) -> SIGN_IN_URL);
        server.backend("onedriveAuthenticate", (args, ex) -> tokens(server.redeem(SERVICE, args.get(0)), "The code is invalid or has already been used"));
        server.backend("onedriveRefresh", (args, ex) -> {
            String account = server.accountOfRefresh(SERVICE, args.get(0));
            server.revoke(args.get(0));
            return tokens(account, "The refresh token is invalid or has been revoked");
        });
    }

    private static String tokens(String account, String error) {
        if (account == null) throw new StubServer.BackendError(json("error", "invalid_grant", "error_description", error));
        StubServer s = StubServer.get();
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("token_type", "bearer");
        t.put("access_token", s.issue(SERVICE, account, LIFETIME));
        t.put("refresh_token", s.refreshToken(SERVICE, account));
        t.put("expires_in", LIFETIME / 1000);
        t.put("user_id", account);
        return StubServer.GSON.toJson(t);
    }

    private static void handle(StubServer.Exchange ex) throws Exception {
        try {
            String auth = ex.header("Authorization");
            String account = auth != null && auth.startsWith("Bearer ") ? StubServer.get().account(SERVICE, auth.substring(7)) : null;
            if (account == null) throw new Failure(401, "unauthenticated", "The access token is missing, invalid or expired");
            StubServer.Tree tree = StubServer.get().tree(SERVICE, account);
            String path = ex.path(), method = ex.method();
            if (path.startsWith("/up/") && method.equals("PUT")) upload(ex, account, path.substring(4));
            else if (path.equals(DRIVE) && method.equals("GET")) drive(ex, tree, account);
            else if (path.startsWith(DRIVE + "/root") && method.equals("GET")) {
                String rest = path.substring(DRIVE.length() + 5);
                if (!rest.isEmpty() && !rest.startsWith(":")) throw new Failure(400, "invalidRequest", "Unknown endpoint " + path);
                ex.sendJson(200, item(tree, find(tree.byPath(rest.isEmpty() ? "/" : rest.substring(1)))));
            } else if (path.startsWith(DRIVE + "/items/")) items(ex, tree, account, path.substring(DRIVE.length() + 7), method);
            else throw new Failure(400, "invalidRequest", "Unknown endpoint " + method + " " + path);
        } catch (Failure f) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", map("code", f.code, "message", f.getMessage()));
            ex.sendJson(f.status, body);
        }
    }

    private static void items(StubServer.Exchange ex, StubServer.Tree tree, String account, String rest, String method) throws Exception {
        if (rest.endsWith(SESSION) && rest.contains(":/") && method.equals("POST")) {
            int colon = rest.indexOf(":/");
            Upload up = new Upload();
            up.account = account;
            up.parent = folder(tree, rest.substring(0, colon));
            up.name = rest.substring(colon + 2, rest.length() - SESSION.length());
            String id = Long.toString(System.nanoTime(), 36) + uploads.size();
            uploads.put(id, up);
            // The expiry is only reported; the session stays in uploads until its last range
            // arrives, whereas OneDrive drops an unfinished session once it expires.
            ex.sendJson(200, map("uploadUrl", "https://" + HOST + "/up/" + id, "expirationDateTime", Instant.now().plusSeconds(3600).toString()));
        } else if (rest.endsWith("/children") && method.equals("GET")) {
            StubServer.Node parent = folder(tree, rest.substring(0, rest.length() - 9));
            List<StubServer.Node> kids = tree.children(parent);
            int from = ex.query("$skiptoken") == null ? 0 : Integer.parseInt(ex.query("$skiptoken"));
            int top = ex.query("top") == null ? PAGE : Math.min(PAGE, Integer.parseInt(ex.query("top")));
            int to = Math.min(kids.size(), from + top);
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("value", kids.subList(from, to).stream().map(n -> item(tree, n)).toArray());
            if (to < kids.size())
                page.put("@odata.nextLink", "https://" + HOST + DRIVE + "/items/" + parent.id + "/children?top=" + top + "&$skiptoken=" + to);
            ex.sendJson(200, page);
        } else if (rest.endsWith("/children") && method.equals("POST")) {
            StubServer.Node parent = folder(tree, rest.substring(0, rest.length() - 9));
            Map<?, ?> body = ex.json(Map.class);
            String name = (String) body.get("name");
            if (body.get("folder") == null) throw new Failure(400, "invalidRequest", "Only folders can be created here");
            if (name != null && tree.child(parent, name) != null) {
                // Only rename and fail exist here; a conflictBehavior of replace gets 409 like
                // fail.
                if (!"rename".equals(body.get("@name.conflictBehavior"))) throw taken(name);
                int i = 1;
                while (tree.child(parent, name + " " + i) != null) i++;
                name = name + " " + i;
            }
            ex.sendJson(201, item(tree, tree.create(parent, check(name), true, null)));
        } else if (rest.endsWith(CONTENT) && rest.indexOf(":/") < rest.length() - CONTENT.length() && method.equals("PUT")) {
            int colon = rest.indexOf(":/");
            ex.sendJson(201, item(tree, store(tree, folder(tree, rest.substring(0, colon)), rest.substring(colon + 2, rest.length() - CONTENT.length()), ex.body())));
        } else if (rest.endsWith("/content") && method.equals("GET")) {
            StubServer.Node n = find(tree.byId(rest.substring(0, rest.length() - 8)));
            if (n.folder) throw new Failure(400, "invalidRequest", "A folder has no content");
            ex.send(200, "application/octet-stream", n.data);
        } else if (method.equals("PATCH")) {
            StubServer.Node n = find(tree.byId(rest));
            String name = check((String) ex.json(Map.class).get("name"));
            if (n == tree.root()) throw new Failure(403, "accessDenied", "The root cannot be renamed");
            if (!name.equals(n.name) && tree.child(n.parent, name) != null) throw taken(name);
            tree.move(n, n.parent, name);
            ex.sendJson(200, item(tree, n));
        } else if (method.equals("DELETE")) {
            StubServer.Node n = find(tree.byId(rest));
            if (n == tree.root()) throw new Failure(403, "accessDenied", "The root cannot be deleted");
            tree.delete(n);
            ex.send(204, null, null);
        } else throw new Failure(400, "invalidRequest", "Unknown endpoint " + method + " items/" + rest);
    }

    private static void upload(StubServer.Exchange ex, String account, String id) throws Exception {
        Upload up = uploads.get(id);
        // This upload URL demands the same bearer token as other calls; OneDrive's upload URL is
        // called without an Authorization header.
        if (up == null || !up.account.equals(account)) throw new Failure(404, "itemNotFound", "The upload session does not exist or has expired");
        String range = ex.header("Content-Range");
        byte[] block = ex.body();
        long start, end, total;
        try {
            String[] p = range.substring(6).split("[-/]");
            start = Long.parseLong(p[0]); end = Long.parseLong(p[1]); total = Long.parseLong(p[2]);
        } catch (RuntimeException e) {
            throw new Failure(400, "invalidRequest", "Bad Content-Range: " + range);
        }
        // Fragment size is not checked here; OneDrive requires every fragment but the last to be a
        // multiple of 320 KiB.
        if (start != up.data.size() || end - start + 1 != block.length || end >= total)
            throw new Failure(416, "invalidRange", "Expected bytes " + up.data.size() + "-, got " + range + " with " + block.length + " bytes");
        up.data.write(block);
        if (up.data.size() < total) {
            ex.sendJson(202, map("nextExpectedRanges", new String[] {up.data.size() + "-"}));
            return;
        }
        uploads.remove(id);
        StubServer.Tree tree = StubServer.get().tree(SERVICE, account);
        ex.sendJson(201, item(tree, store(tree, up.parent, up.name, up.data.toByteArray())));
    }

    /** Writes a file under its name in the folder: an existing file is replaced, a folder is not. */
    private static StubServer.Node store(StubServer.Tree tree, StubServer.Node parent, String name, byte[] data) throws Failure {
        StubServer.Node n = tree.child(parent, name);
        if (n != null && n.folder) throw taken(name);
        if (n != null) tree.write(n, data);
        else n = tree.create(parent, check(name), false, data);
        return n;
    }

    private static void drive(StubServer.Exchange ex, StubServer.Tree tree, String account) throws Exception {
        long used = tree.used();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", "drive-" + account);
        info.put("owner", map("user", map("id", account, "displayName", account)));
        // deleted is fixed at 0 because delete removes an item outright here, where OneDrive moves
        // it to the recycle bin.
        info.put("quota", map("total", tree.quota(), "used", used, "remaining", tree.quota() - used, "deleted", 0L));
        ex.sendJson(200, info);
    }

    private static Map<String, Object> item(StubServer.Tree tree, StubServer.Node n) {
        Map<String, Object> m = map("id", n.id, "name", n.name, "size", n.size(), "lastModifiedDateTime", Instant.ofEpochMilli(n.modified).toString());
        if (n.folder) m.put("folder", map("childCount", tree.children(n).size()));
        else m.put("file", map("mimeType", "application/octet-stream"));
        return m;
    }

    private static StubServer.Node find(StubServer.Node n) throws Failure {
        if (n == null) throw new Failure(404, "itemNotFound", "Item does not exist");
        return n;
    }

    private static StubServer.Node folder(StubServer.Tree tree, String id) throws Failure {
        StubServer.Node n = find(tree.byId(id));
        if (!n.folder) throw new Failure(400, "invalidRequest", n.name + " is not a folder");
        return n;
    }

    private static String check(String name) throws Failure {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains(":"))
            throw new Failure(400, "invalidRequest", "The name is missing or contains invalid characters");
        return name;
    }

    private static Failure taken(String name) {
        return new Failure(409, "nameAlreadyExists", "An item named " + name + " already exists in this folder");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object... kv) { return StubServer.GSON.toJson(map(kv)); }
}
