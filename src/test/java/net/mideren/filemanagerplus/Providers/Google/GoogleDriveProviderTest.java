/*
 * Tests the Google Drive provider under Robolectric against a stub Google service. setUp installs
 * the stub, mounts a temporary folder as the local volume and gives each test a new account and
 * file tree. Tests then call mount, which stores an account with an access token, a refresh token
 * and an expiry time. The tests cover sign-in and renewal, paged listing, sorted subtrees, search,
 * copy, move, rename and delete tasks, quota, token refresh and error messages, checking results
 * against the stub tree. Drive targets are resolved through parent ids, so drive gives top-level
 * targets the root's id.
 */
package net.mideren.filemanagerplus.Providers.Google;

import static net.mideren.filemanagerplus.TestSupport.context;
import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static net.mideren.filemanagerlib.Task.TaskAction.*;
import static net.mideren.stubs.GoogleService.SERVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Providers.*;
import net.mideren.filemanagerlib.Task.*;
import net.mideren.filemanagerlib.Window.*;
import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.TestSupport;
import net.mideren.http.HttpUtil;
import net.mideren.stubs.GoogleService;
import net.mideren.stubs.StubServer;
import net.mideren.stubs.StubServer.*;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveProviderTest
{
    /**
     * Redirect URIs in the tests start with this app-scheme prefix, followed by query parameters
     * and a trailing '#'.
     */
    private static final String REDIRECT = "net.mideren.filemanagerplus:/?";
    /**
     * Sign-in ends by starting this activity, whose class name the tests compare against the
     * started intent.
     */
    private static final String ACCOUNTS = "net.mideren.filemanagerlib.Settings$AccountsActivity";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StubServer stub = StubServer.get();
    private String root, account;
    private Tree tree;

    @Before
    public void setUp()
    {
        GoogleService.install();
        root = folder.getRoot().getPath();
        TestSupport.mountVolume(root);
        // nanoTime gives each test its own account, so stub trees do not carry over between tests.
        account = "user" + System.nanoTime() + "@example.com";
        tree = stub.tree(SERVICE, account);
    }

    /**
     * The stored expiry is the lifetime minus one second. With lifetime 0 the token is already a
     * second past expiry, which forces a refresh before the first request.
     */
    private IProvider mount(long lifetime)
    {
        return TestSupport.mountAccount("Google Drive", "Google Drive", tree.root().id, stub.issue(SERVICE, account, lifetime),
                stub.refreshToken(SERVICE, account), System.currentTimeMillis() + lifetime - 1000, null);
    }

    private IProvider mount()
    {
        // 3,600,000 ms is one hour, so tokens from this overload do not expire during a test.
        return mount(3600000);
    }

    private static ProviderPath top(IProvider google)
    {
        ProviderPath path = new ProviderPath();
        path.addFile(google.getRootFile(context()));
        return path;
    }

    private static ArrayList<ProviderFile> list(IProvider google) throws Exception
    {
        return google.listDirectory(context(), top(google), false, null).Files;
    }

    /**
     * Only top-level targets get a parent id (the stub root's). Deeper targets carry just their
     * parent path.
     */
    private ProviderFile drive(IProvider google, String parent, String name, boolean directory)
    {
        ProviderFile f = file(google.getProviderId(), parent, name, directory);
        if (parent.isEmpty())
            f.setParentId(tree.root().id);
        return f;
    }

    /**
     * parent is an absolute directory here. A null text makes a directory, and the recorded size
     * is read back from disk.
     */
    private ProviderFile local(String parent, String name, String text) throws Exception
    {
        File f = new File(parent, name);
        f.getParentFile().mkdirs();
        if (text == null)
            f.mkdirs();
        else
            Files.writeString(f.toPath(), text);
        ProviderFile pf = file(0, parent, name, text == null);
        pf.setFileSize(f.length());
        return pf;
    }

    /**
     * The parent path must already exist in the stub tree.
     */
    private Node put(String parentPath, String name, String text)
    {
        return tree.create(tree.byPath(parentPath), name, text == null, text == null ? null : text.getBytes());
    }

    private String text(String path)
    {
        return new String(tree.byPath(path).data);
    }

    /**
     * Sign-in finishes asynchronously. The helper polls until the activity has started another one
     * and returns that intent.
     */
    private Intent signIn(Activity activity, IProvider google, String uri) throws Exception
    {
        google.finishSignIn(activity, uri, null);
        Intent[] started = new Intent[1];
        TestSupport.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Every operation must have completed without error. Files must also be verified, while
     * folders are exempt from that check.
     */
    private static void assertVerified(FileTask task)
    {
        for (TaskOperation op : task.getOperations())
            assertTrue(op.completed && op.error == null && (op.verified || op.source.isDirectory()));
    }

    @Test
    public void signInStoresNewAccountsAndRenewsAStoredOne() throws Exception
    {
        TestSupport.addGoogleAccount();
        Activity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        // Index 3 of the loaded providers is expected to be Google Drive, and the next line checks
        // this.
        IProvider google = ProviderList.getInstance().loadProviders().get(3);
        assertEquals("Google Drive", google.getName());

        String url = google.getSignInUrl(activity);
        // The hint is the address added by addGoogleAccount, with '@' encoded as %40.
        assertTrue(url, url.startsWith("https://accounts.google.com/") && url.contains("login_hint=tester%40example.com"));

        // Two sign-ins with fresh codes create two accounts. Both end on the accounts screen, and
        // the second is named "Google Drive 2".
        for (int i = 0; i < 2; i++)
            assertEquals(ACCOUNTS, signIn(activity, google, REDIRECT + "code=" + stub.code(SERVICE, account) + "#").getComponent().getClassName());
        List<ProviderAccount> accounts = new AccountStore().getAccounts(context());
        ProviderAccount first = accounts.get(0);
        assertEquals("Google Drive 2", accounts.get(1).Name);
        assertEquals(tree.root().id, ProviderList.getInstance().getProviderById(first.Id).getRootFile(activity).getUniqueId());

        // Both tokens are revoked, so only a renewing sign-in can make the first account usable
        // again.
        stub.revoke(first.Token);
        stub.revoke(first.RefreshToken);
        // The state is Base64 of "id:Google Drive:name" and marks the sign-in as a renewal of that
        // stored account.
        String state = Base64.getEncoder().encodeToString((first.Id + ":Google Drive:" + first.Name).getBytes());
        // A code issued for a different account is refused: a toast is shown and the stored token
        // stays unchanged.
        signIn(activity, google, REDIRECT + "state=" + URLEncoder.encode(state, "UTF-8") + "&code=" + stub.code(SERVICE, "other" + account) + "#");
        assertEquals("This sign-in is for another Google account than Google Drive", ShadowToast.getTextOfLatestToast());
        assertEquals(first.Token, new AccountStore().loadByIndex(context(), first.Id).Token);
        // With a code for the right account, the same entry gets a new token, keeps its root id
        // and no third account is added.
        signIn(activity, google, REDIRECT + "state=" + URLEncoder.encode(state, "UTF-8") + "&code=" + stub.code(SERVICE, account) + "#");
        ProviderAccount renewed = new AccountStore().loadByIndex(context(), first.Id);
        assertNotEquals(first.Token, renewed.Token);
        assertEquals(account, stub.account(SERVICE, renewed.Token));
        assertEquals(tree.root().id, renewed.RootPathId);
        assertEquals(2, new AccountStore().getAccounts(context()).size());
        put("/", "a.txt", "x");
        assertEquals("a.txt", list(ProviderList.getInstance().getProviderById(first.Id)).get(0).getFileName());
    }

    @Test
    public void browsesAFolderAcrossPages() throws Exception
    {
        List<String> names = new ArrayList<>();
        // PAGE + 2 entries need a second page. Even indexes become folders and odd ones become
        // files.
        for (int i = 0; i < GoogleService.PAGE + 2; i++)
            names.add(put("/", "f" + i, i % 2 == 0 ? null : "x").name);
        List<String> listed = new ArrayList<>();
        for (ProviderFile f : list(mount()))
        {
            listed.add(f.getFullPath());
            assertEquals(tree.byPath(f.getFullPath()).folder, f.isDirectory());
        }
        // The listing must keep the stub's creation order across the page boundary.
        assertEquals(names.stream().map(n -> "/" + n).toList(), listed);
    }

    @Test
    public void collectsASubtreeSorted() throws Exception
    {
        put("/", "b", null);
        put("/b", "z.txt", "1");
        put("/b", "a.txt", "22");
        put("/", "a.txt", "333");
        IProvider google = mount();
        SortOptions sort = new SortOptions();
        sort.sortBy = FileSorter.SORT_NAME;
        sort.sortDirection = FileSorter.DESCENDING;

        List<String> paths = new ArrayList<>();
        for (ProviderFile f : google.listSubtree(context(), google.getRootFile(context()), true, null, sort))
            paths.add(f.getFullPath());
        // Sorting by name descending with parents first gives the root, then "/b" before "/a.txt",
        // and within "/b" z.txt before a.txt.
        assertEquals(List.of("", "/b", "/b/z.txt", "/b/a.txt", "/a.txt"), paths);
    }

    @Test
    public void searchesByName() throws Exception
    {
        put("/", "Report.txt", "1");
        put("/", "docs", null);
        put("/docs", "old report.pdf", "2");
        put("/docs", "notes.txt", "3");
        IProvider google = mount();
        // The upper-case query matches "Report.txt" and "old report.pdf" in a subfolder, so the
        // match ignores case and reaches every depth.
        assertEquals(List.of("/Report.txt", "/docs/old report.pdf"), TestSupport.search(google, top(google), "REPORT", true));
    }

    @Test
    public void copiesAFileAndAFolderToDriveAndBackVerified() throws Exception
    {
        IProvider google = mount();
        // 10 characters repeated 1500 times gives 15,000 bytes.
        String big = "0123456789".repeat(1500);
        FileTask up = runTask(true,
                operation(COPY, local(root + "/up", "a.txt", big), drive(google, "", "a.txt", false)),
                operation(COPY, local(root + "/up", "dir", null), drive(google, "", "dir", true)),
                operation(COPY, local(root + "/up/dir", "b.txt", "bee"), drive(google, "/dir", "b.txt", false)));
        assertVerified(up);
        assertEquals(big + "bee", text("/a.txt") + text("/dir/b.txt"));

        new File(root, "down").mkdir();
        // The root itself is filtered out because it has no copy target. Every other entry maps to
        // root/down plus its own parent path.
        FileTask back = runTask(true, google.listSubtree(context(), google.getRootFile(context()), true, null, null).stream().filter(f -> !f.isRoot())
                .map(f -> operation(COPY, f, file(0, root + "/down" + f.getParent(), f.getFileName(), f.isDirectory()))).toArray(TaskOperation[]::new));
        assertVerified(back);
        assertEquals(big + "bee", Files.readString(new File(root, "down/a.txt").toPath()) + Files.readString(new File(root, "down/dir/b.txt").toPath()));
    }

    @Test
    public void copyOntoExistingAsksFirstAndReusesAFolder() throws Exception
    {
        String id = put("/", "a.txt", "old").id;
        put("/", "dir", null);
        put("/dir", "x.txt", "x");
        IProvider google = mount();

        FileTask task = runTask(false, operation(COPY, local(root, "a.txt", "new"), drive(google, "", "a.txt", false)));
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", text("/a.txt"));
        task.answer = "Y";
        TestSupport.runAgain(task);
        assertTrue(task.getOperation().completed);
        assertEquals("new", text("/a.txt"));
        // After "Y" the existing Drive file is overwritten in place and keeps its id, instead of
        // being replaced by a new file.
        assertEquals(id, tree.byPath("/a.txt").id);

        // Copying onto an existing folder reuses it, so b.txt lands next to the x.txt that was
        // already there.
        FileTask again = runTask(false,
                operation(COPY, local(root, "dir", null), drive(google, "", "dir", true)),
                operation(COPY, local(root + "/dir", "b.txt", "bee"), drive(google, "/dir", "b.txt", false)));
        assertNull(again.getOperation().error);
        assertTrue(again.getOperations().get(0).alreadyExists);
        assertEquals("xbee", text("/dir/x.txt") + text("/dir/b.txt"));
    }

    @Test
    public void movesAFolderToDriveAndRenamesIt() throws Exception
    {
        IProvider google = mount();
        TaskOperation copyDir = operation(COPY, local(root, "m", null), drive(google, "", "m", true));
        TaskOperation copyFile = operation(COPY, local(root + "/m", "c.txt", "sea"), drive(google, "/m", "c.txt", false));
        TaskOperation deleteFile = operation(DELETE, file(0, root + "/m", "c.txt", false), null);
        TaskOperation deleteDir = operation(DELETE, file(0, root, "m", true), null);
        // Each local delete is linked to the copy it follows, which together make up the move.
        deleteFile.linkedOperation = copyFile;
        deleteDir.linkedOperation = copyDir;
        FileTask move = runTask(false, copyDir, copyFile, deleteFile, deleteDir);
        assertNull(move.getOperation().error);
        assertFalse(new File(root, "m").exists());
        assertEquals("sea", text("/m/c.txt"));

        ProviderFile m = list(google).get(0);
        // Renaming a Drive folder keeps its contents under the new name.
        FileTask rename = runTask(false, operation(RENAME, m, drive(google, "", "moved", true)));
        assertNull(rename.getOperation().error);
        assertNull(tree.byPath("/m"));
        assertEquals("sea", text("/moved/c.txt"));
    }

    @Test
    public void createsAFolderAndDeletes() throws Exception
    {
        put("/", "gone.txt", "bye");
        IProvider google = mount();

        FileTask create = runTask(false, operation(CREATE_DIRECTORY, null, drive(google, "", "new", true)));
        assertNull(create.getOperation().error);
        // The created folder's id is written back into the task's target descriptor.
        assertEquals(tree.byPath("/new").id, create.getOperation().target.getUniqueId());
        put("/new", "inner.txt", "in");

        // Every root entry is deleted, including "/new", which still holds "inner.txt", so the
        // folder is removed together with its contents.
        FileTask delete = runTask(false, list(google).stream().map(f -> operation(DELETE, f, null)).toArray(TaskOperation[]::new));
        assertNull(delete.getOperation().error);
        assertTrue(tree.children(tree.root()).isEmpty());
    }

    @Test
    public void summarisesTheAccount() throws Exception
    {
        put("/", "a.bin", "12345");
        ProviderData data = mount().getAccountData(context());

        assertEquals(account, data.getEMail());
        assertEquals(tree.quota(), data.getItem(0).Value);
        // Free space is the quota minus the 5 bytes of "a.bin", and used space is those same 5
        // bytes.
        assertEquals(tree.quota() - 5, data.getItem(1).Value);
        assertEquals(5, data.getItem(2).Value);
    }

    @Test
    public void refreshesAnExpiredTokenFirst() throws Exception
    {
        put("/", "a.txt", "1");
        IProvider google = mount(0);
        String expired = google.getAccount().Token;

        // The token from mount(0) has already expired, so the listing must refresh it first. The
        // new token is then written back to the store.
        assertEquals(1, list(google).size());
        ProviderAccount stored = new AccountStore().loadByIndex(context(), google.getProviderId());
        assertNotEquals(expired, stored.Token);
        assertEquals(account, stub.account(SERVICE, stored.Token));
        assertTrue(stored.Expiration > System.currentTimeMillis());
    }

    @Test
    public void errorAnswersReachTheUser() throws Exception
    {
        put("/", "stale.txt", "1");
        IProvider google = mount();
        ProviderFile stale = list(google).get(0);
        // The listed descriptor outlives its file, so deleting it has to fail.
        tree.delete(tree.byPath("/stale.txt"));

        FileTask delete = runTask(false, operation(DELETE, stale, null));
        // The message names the file's unique id and ends with a period.
        assertEquals("File not found: " + stale.getUniqueId() + ".", delete.getOperation().error.getMessage());
        // Upload paths get a 503 with a newline body, and every other path goes to the normal stub
        // handler.
        stub.route("www.googleapis.com", ex -> {
            if (ex.path().startsWith("/upload/")) ex.send(503, null, "\n".getBytes());
            else GoogleService.handle(ex);
        });
        FileTask upload = runTask(false, operation(COPY, local(root, "a.txt", "a"), drive(google, "", "a.txt", false)));
        assertEquals("Http Error 503", upload.getOperation().error.getMessage());
        // A direct HEAD request with a bad bearer token fails with the 401 text shown.
        assertEquals("HTTP 401 - Unauthorized", assertThrows(Exception.class, () -> HttpUtil.request("HEAD", "https://www.googleapis.com/drive/v3/about", "Bearer none")).getMessage());

        TestSupport.addGoogleAccount();
        Activity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        // With no error description, the toast shows the bare error code. The sign-in still ends
        // on the accounts screen.
        Intent started = signIn(activity, google, REDIRECT + "error=access_denied#");
        assertEquals("access_denied", ShadowToast.getTextOfLatestToast());
        assertEquals(ACCOUNTS, started.getComponent().getClassName());
    }
}
