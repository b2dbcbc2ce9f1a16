// Stand-in for the Dropbox HTTP API as DropboxProvider and DropboxCallable call it:
// api.dropboxapi.com (files/list_folder and list_folder/continue, files/create_folder, files/move,
// files/delete, users/get_current_account, users/get_space_usage, auth/token/revoke) and
// content.dropboxapi.com (files/download, files/upload_session/start, append_v2, finish), plus
// the backend methods dropboxRegisterUrl and dropboxAuthenticate/{code}. Every answer is computed
// from StubServer's Tree of the token's account; errors are {"error_summary", "error": {".tag"}}.
package net.mideren.stubs;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mideren.stubs.StubServer.Change;
import net.mideren.stubs.StubServer.Exchange;
import net.mideren.stubs.StubServer.Node;
import net.mideren.stubs.StubServer.Tree;

/**
 * Serves Dropbox's api and content hosts from StubServer's per-account Tree. handle() maps the
 * bearer token to an account and turns Fail and name clashes into error JSON. List cursors and
 * upload sessions live in static maps keyed by random ids. A listing's last cursor switches to
 * reading the Tree's change journal from where the listing began.
 */
public class DropboxService {
    public static final String SERVICE = "dropbox";
    /** Entries per list_folder page: small, so that a listing pages through list_folder/continue. */
    public static final int PAGE_SIZE = 2;
    public static final long TOKEN_LIFETIME = 4 * 3600 * 1000L;
    public static final String SIGN_IN_URL = "https://signin.example/dropbox/authorize?response_type=code&redirect_uri=http%3A%2F%2Flocalhost%2F";

    private static StubServer installedOn;
    private static final Map<String, Cursor> cursors = new ConcurrentHashMap<>();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** A listing at entry index of folder path, or (index -1) the journal of that folder from position journal on. */
    private static final class Cursor {
        final String account, path; final int index, journal;
        Cursor(String account, String path, int index, int journal) { this.account = account; this.path = path; this.index = index; this.journal = journal; }
    }

    private static final class Session {
        final String account; final ByteArrayOutputStream data = new ByteArrayOutputStream();
        Session(String account) { this.account = account; }
    }

    /**
     * recursive is read but never used, so listings and changes cover direct children only, while
     * Dropbox lists every descendant when it is true.
     */
    static class Args { String path, cursor, from_path, to_path; Boolean recursive; }

    static class UploadArgs {
        static class Cur { String session_id; long offset; }
        static class Commit { String path, mode; }
        Cur cursor; Commit commit;
    }

    static class Fail extends RuntimeException {
        final int status; final String tag;
        Fail(int status, String tag, String summary) { super(summary); this.status = status; this.tag = tag; }
    }

    public static synchronized void install() {
        StubServer server = StubServer.get();
        if (installedOn == server) return;
        server.route("api.dropboxapi.com", ex -> handle(ex, false));
        server.route("content.dropboxapi.com", ex -> handle(ex, true));
        server.backend("dropboxRegisterUrl", (args, ex) -> SIGN_IN_URL);
        server.backend("dropboxAuthenticate", (args, ex) -> {
            String account = server.redeem(SERVICE, args.isEmpty() ? null : args.get(0));
            if (account == null)
                throw new StubServer.BackendError("{\"error\":\"invalid_grant\",\"error_description\":\"The sign-in code is unknown or was used already\"}");
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("access_token", server.issue(SERVICE, account, TOKEN_LIFETIME));
            answer.put("uid", server.tree(SERVICE, account).root().id);
            return StubServer.GSON.toJson(answer);
        });
        installedOn = server;
    }

    private static void handle(Exchange ex, boolean content) throws Exception {
        String auth = ex.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        try {
            String account = StubServer.get().account(SERVICE, token);
            if (account == null) throw new Fail(401, "invalid_access_token", "The access token is unknown, revoked or expired");
            Tree tree = StubServer.get().tree(SERVICE, account);
            if (content) content(ex, tree, account);
            else api(ex, tree, account, token);
        } catch (Fail f) {
            error(ex, f.status, f.tag, f.getMessage());
        } catch (IllegalArgumentException e) {
            error(ex, 409, "conflict", e.getMessage());
        }
    }

    /**
     * Errors carry one flat .tag such as not_found, where Dropbox nests it, as in path/not_found.
     */
    private static void error(Exchange ex, int status, String tag, String summary) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", summary);
        body.put("error", Map.of(".tag", tag));
        ex.sendJson(status, body);
    }

    private static void api(Exchange ex, Tree tree, String account, String token) throws Exception {
        Object answer = null;
        switch (ex.path()) {
            case "/2/files/list_folder": {
                Args a = ex.json(Args.class);
                folder(tree, a.path);
                answer = page(tree, new Cursor(account, a.path, 0, tree.cursor()));
                break;
            }
            case "/2/files/list_folder/continue": {
                Cursor c = ex.json(Args.class).cursor == null ? null : cursors.get(ex.json(Args.class).cursor);
                if (c == null || !c.account.equals(account)) throw new Fail(409, "reset", "The cursor is unknown");
                answer = page(tree, c);
                break;
            }
            case "/2/files/create_folder": {
                String path = ex.json(Args.class).path;
                answer = metadata(tree, tree.create(folder(tree, parentOf(path)), nameOf(path), true, null));
                break;
            }
            case "/2/files/move": {
                Args a = ex.json(Args.class);
                Node n = existing(tree, a.from_path);
                tree.move(n, folder(tree, parentOf(a.to_path)), nameOf(a.to_path));
                answer = metadata(tree, n);
                break;
            }
            case "/2/files/delete": {
                Node n = existing(tree, ex.json(Args.class).path);
                answer = metadata(tree, n);
                tree.delete(n);
                break;
            }
            case "/2/users/get_current_account":
                answer = Map.of("email", account);
                break;
            case "/2/users/get_space_usage":
                answer = Map.of("used", tree.used(), "allocation", Map.of(".tag", "individual", "allocated", tree.quota()));
                break;
            case "/2/auth/token/revoke":
                StubServer.get().revoke(token);
                break;
            default:
                throw new Fail(404, "unknown_endpoint", "No such endpoint: " + ex.path());
        }
        ex.sendJson(200, answer == null ? "null" : answer);
    }

    private static void content(Exchange ex, Tree tree, String account) throws Exception {
        String arg = ex.header("Dropbox-API-Arg");
        switch (ex.path()) {
            case "/2/files/download": {
                Node n = existing(tree, StubServer.GSON.fromJson(arg, Args.class).path);
                if (n.folder) throw new Fail(409, "not_file", n.name + " is a folder");
                // No Dropbox-API-Result header with the file's metadata is sent, unlike Dropbox's
                // download.
                ex.send(200, "application/octet-stream", n.data);
                return;
            }
            case "/2/files/upload_session/start": {
                String id = UUID.randomUUID().toString();
                Session s = new Session(account);
                s.data.write(ex.body());
                sessions.put(id, s);
                ex.sendJson(200, Map.of("session_id", id));
                return;
            }
            case "/2/files/upload_session/append_v2": {
                session(StubServer.GSON.fromJson(arg, UploadArgs.class), account).data.write(ex.body());
                ex.sendJson(200, "null");
                return;
            }
            case "/2/files/upload_session/finish": {
                UploadArgs a = StubServer.GSON.fromJson(arg, UploadArgs.class);
                Session s = session(a, account);
                s.data.write(ex.body());
                Node parent = folder(tree, parentOf(a.commit.path)), n = tree.child(parent, nameOf(a.commit.path));
                // Any mode but overwrite is treated as add, so an update mode with a rev fails on
                // an existing file, where Dropbox overwrites when the rev matches.
                if (n != null && (n.folder || !"overwrite".equals(a.commit.mode)))
                    throw new Fail(409, "conflict", a.commit.path + " already exists");
                if (n == null) n = tree.create(parent, nameOf(a.commit.path), false, s.data.toByteArray());
                else tree.write(n, s.data.toByteArray());
                sessions.remove(a.cursor.session_id);
                ex.sendJson(200, metadata(tree, n));
                return;
            }
            default:
                throw new Fail(404, "unknown_endpoint", "No such endpoint: " + ex.path());
        }
    }

    private static Session session(UploadArgs a, String account) {
        Session s = a.cursor == null || a.cursor.session_id == null ? null : sessions.get(a.cursor.session_id);
        if (s == null || !s.account.equals(account))
            throw new Fail(409, "not_found", "Upload session '" + (a.cursor == null ? null : a.cursor.session_id) + "' is unknown");
        if (a.cursor.offset != s.data.size())
            throw new Fail(409, "incorrect_offset", "Offset " + a.cursor.offset + " does not match the " + s.data.size() + " bytes received");
        return s;
    }

    /** One page of a folder's entries, or of the changes to its entries since the cursor's journal position. */
    private static Map<String, Object> page(Tree tree, Cursor c) {
        List<Map<String, Object>> entries = new ArrayList<>();
        Cursor next;
        boolean more;
        synchronized (tree) {
            if (c.index >= 0) {
                List<Node> kids = tree.children(folder(tree, c.path));
                int end = Math.min(kids.size(), c.index + PAGE_SIZE);
                for (Node n : kids.subList(Math.min(c.index, end), end)) entries.add(metadata(tree, n));
                more = end < kids.size();
                next = new Cursor(c.account, c.path, more ? end : -1, c.journal);
            } else {
                int pos = c.journal;
                for (; pos < tree.changes.size() && entries.size() < PAGE_SIZE; pos++) {
                    Change ch = tree.changes.get(pos);
                    if (parentOf(ch.path).equals(c.path == null ? "" : c.path)) entries.add(change(ch));
                }
                more = false;
                for (int i = pos; i < tree.changes.size(); i++) more |= parentOf(tree.changes.get(i).path).equals(c.path == null ? "" : c.path);
                next = new Cursor(c.account, c.path, -1, pos);
            }
        }
        String id = UUID.randomUUID().toString();
        cursors.put(id, next);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entries", entries);
        answer.put("cursor", id);
        answer.put("has_more", more);
        return answer;
    }

    private static Map<String, Object> change(Change ch) {
        if (!ch.deleted) return metadata(ch.path, ch.node);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(".tag", "deleted");
        m.put("name", nameOf(ch.path));
        m.put("path_display", ch.path);
        return m;
    }

    private static Map<String, Object> metadata(Tree tree, Node n) { return metadata(tree.path(n), n); }

    private static Map<String, Object> metadata(String path, Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(".tag", n.folder ? "folder" : "file");
        m.put("name", nameOf(path));
        m.put("path_display", path);
        m.put("id", "id:" + n.id);
        // File entries lack server_modified, rev, path_lower and content_hash, which Dropbox's
        // file metadata carries; folders get only tag, name, path and id, without path_lower.
        if (!n.folder) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            m.put("client_modified", f.format(new Date(n.modified)));
            m.put("size", n.size());
        }
        return m;
    }

    private static Node existing(Tree tree, String path) {
        Node n = path == null || path.isEmpty() ? null : tree.byPath(path);
        if (n == null) throw new Fail(409, "not_found", "Path not found: " + path);
        return n;
    }

    private static Node folder(Tree tree, String path) {
        if (path != null && !path.isEmpty() && !path.startsWith("/")) throw new Fail(400, "malformed_path", "Malformed path: " + path);
        Node n = tree.byPath(path);
        if (n == null) throw new Fail(409, "not_found", "Path not found: " + path);
        if (!n.folder) throw new Fail(409, "not_folder", path + " is not a folder");
        return n;
    }

    static String parentOf(String path) { return path == null || path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/')); }

    static String nameOf(String path) { return path == null ? "" : path.substring(path.lastIndexOf('/') + 1); }
}
