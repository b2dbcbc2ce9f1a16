/*
 * Exercises the Box provider built by LocalProviderList from a stored account, against the
 * BoxService stub served by StubServer. setUp installs the stub, adds a Google account through
 * TestSupport and picks a unique user with its own tree. mount stores that user's account with
 * root id "0", a refresh token and JSON data holding the Box user id. Sign-in tests use the
 * account-less Box provider from a freshly loaded provider list; the other tests use a mounted
 * provider. They address Box items by id (boxFile, inRoot) or by path and read results back from
 * the stub tree and local disk. error turns a thrown exception into its message for comparison.
 */
package net.mideren.filemanagerplus.Providers.Box;

import static net.mideren.filemanagerplus.TestSupport.context;
import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static net.mideren.filemanagerlib.Task.TaskAction.*;
import static net.mideren.stubs.BoxService.SERVICE;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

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
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.TestSupport;
import net.mideren.stubs.*;
import net.mideren.stubs.StubServer.*;

/** Box through the provider that LocalProviderList builds from a stored account, against BoxService. */
@RunWith(RobolectricTestRunner.class)
public class BoxProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The shared stub server; tokens, codes and trees are looked up in it by service and user.
     */
    private final StubServer server = StubServer.get();
    private String user, root;
    private Tree tree;

    @Before
    public void setUp() {
        BoxService.install();
        TestSupport.addGoogleAccount();
        // nanoTime keeps the user, and so the tree and tokens, apart from other tests.
        user = "user" + System.nanoTime() + "@example.com";
        tree = server.tree(SERVICE, user);
        root = folder.getRoot().getPath();
    }

    private IProvider mount(String token, long expiration) {
        // Root id "0" and data such as {"id":"<box user id>"}. The stored expiration is given
        // separately from the token's real lifetime on the server.
        return TestSupport.mountAccount("Box", "Box", "0", token, server.refreshToken(SERVICE, user), expiration,
                "{\"id\":\"" + BoxService.userId(user) + "\"}");
    }

    private IProvider mount() {
        // A live token, with the stored expiration 3000000 ms (50 minutes) ahead.
        return mount(server.issue(SERVICE, user, BoxService.LIFETIME), System.currentTimeMillis() + 3000000);
    }

    /**
     * Places the node at the root path "" whatever its real parent. The provider still reaches the
     * node through its id, and paths below it are rebuilt from there, such as /top/B/d.txt.
     */
    private static ProviderFile boxFile(IProvider box, Node node) {
        ProviderFile file = file(box.getProviderId(), "", node.name, node.folder);
        file.setId(node.id);
        return file;
    }

    /** A target in Box's root folder, whose id the caller knows as "0". */
    private static ProviderFile inRoot(IProvider box, String name, boolean directory) {
        ProviderFile file = file(box.getProviderId(), "", name, directory);
        file.setParentId("0");
        return file;
    }

    private static ProviderPath rootPath(IProvider box) {
        ProviderPath path = new ProviderPath();
        path.addFile(box.getRootFile(context()));
        return path;
    }

    private Node add(Node parent, String name, String text) {
        // Null text makes a folder. Otherwise the bytes use the platform charset, which is fine
        // for the ASCII texts here.
        return tree.create(parent, name, text == null, text == null ? null : text.getBytes());
    }

    private static String text(Node node) {
        return new String(node.data);
    }

    /**
     * Joins the names in list order with commas, such as "top,e.txt,B".
     */
    private static String names(List<ProviderFile> files) {
        return files.stream().map(ProviderFile::getFileName).collect(Collectors.joining(","));
    }

    private static void signIn(IProvider provider, String url, ProviderAccount account) throws Exception {
        final Activity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        provider.finishSignIn(activity, url, account);
        TestSupport.await(() -> activity.isFinishing());
    }

    /** The account-less Box provider of the app's provider list, as sign-in uses it. */
    private static IProvider signInProvider() {
        // The singleton is reset first so loadProviders builds a fresh list, and the first
        // provider named Box is returned.
        ProviderList.resetInstance();
        for (IProvider p : LocalProviderList.getInstance().loadProviders())
            if (p.getName().equals("Box"))
                return p;
        throw new AssertionError("no Box provider");
    }

    private void write(String name, String text) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()));
    }

    private interface Call { void run() throws Exception; }

    /**
     * Returns the message of whatever the call throws, and fails the test if it throws nothing.
     */
    private static String error(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }

    @Test
    public void signsInNewAccountsAndRenewsAnExistingOne() throws Exception {
        IProvider box = signInProvider();
        assertTrue(box.getSignInUrl(context()).startsWith("https://account.box.com/api/oauth2/authorize?"));
        String other = "other" + user;

        // The extra state parameter is ignored by the flow. Two codes for two different users give
        // two stored accounts.
        signIn(box, "http://localhost/?state=x&code=" + server.code(SERVICE, user), null);
        signIn(box, "http://localhost/?code=" + server.code(SERVICE, other), null);

        List<ProviderAccount> accounts = new AccountStore().getAccounts(context());
        ProviderAccount first = accounts.get(0);
        // The first account is named Box with root id 0, and the second is named Box 2.
        assertEquals("Box,0,Box 2", first.Name + "," + first.RootPathId + "," + accounts.get(1).Name);
        assertEquals(user, server.account(SERVICE, first.Token));
        // The second account is identified through its refresh token, which must belong to the
        // other user.
        assertEquals(other, server.accountOfRefresh(SERVICE, accounts.get(1).RefreshToken));
        assertTrue(first.Data.contains(BoxService.userId(user)));
        // Each new account adds one Shortcuts row.
        assertEquals(2, DatabaseUtils.queryNumEntries(context().openOrCreateDatabase("accounts.db", 0, null), "Shortcuts"));

        IProvider mounted = ProviderList.getInstance().getProviderById(first.Id);
        String oldToken = mounted.getAccount().Token;
        // The first account's refresh token is revoked, then the same user signs in again with the
        // mounted account. The new access and refresh tokens replace the stored ones without
        // adding a third account.
        server.revoke(mounted.getAccount().RefreshToken);
        signIn(mounted, "http://localhost/?code=" + server.code(SERVICE, user), mounted.getAccount());

        ProviderAccount renewed = new AccountStore().loadByIndex(context(), first.Id);
        assertNotEquals(oldToken, renewed.Token);
        assertEquals(user, server.account(SERVICE, renewed.Token));
        assertEquals(user, server.accountOfRefresh(SERVICE, renewed.RefreshToken));
        assertEquals(2, new AccountStore().getAccounts(context()).size());
    }

    @Test
    public void aFailedSignInShowsItsMessage() throws Exception {
        IProvider box = signInProvider();

        signIn(box, "http://localhost/?error=access_denied&error_description=The+user+denied+access", null);
        assertEquals("The user denied access", ShadowToast.getTextOfLatestToast());

        // A code the server never issued brings back the service's message, and neither attempt
        // stores an account.
        signIn(box, "http://localhost/?code=never-issued", null);
        assertEquals("Auth code is invalid or was used", ShadowToast.getTextOfLatestToast());
        assertTrue(new AccountStore().getAccounts(context()).isEmpty());
    }

    @Test
    public void browsesAFolderAcrossPages() throws Exception {
        Node many = add(tree.root(), "many", null);
        // %03d yields f000 through f500, so name order equals creation order and index 500 is
        // f500.txt.
        for (int i = 0; i < 501; i++)
            add(many, String.format("f%03d.txt", i), "x");
        IProvider box = mount();
        ProviderPath path = rootPath(box);

        // many is the root's only entry, so Files.get(0) is that folder.
        path.addFile(box.listDirectory(context(), path, false, null).Files.get(0));
        ArrayList<ProviderFile> files = box.listDirectory(context(), path, false, null).Files;

        assertEquals(501, files.size());
        assertEquals("/many/f500.txt", files.get(500).getFullPath());
        assertEquals(1, files.get(500).getFileSize());
        // The listed date is the server's modified time cut to whole seconds; for example 1234567
        // becomes 1234000.
        assertEquals(tree.byPath("/many/f500.txt").modified / 1000 * 1000, files.get(500).getDate());
    }

    @Test
    public void collectsASubtreeSortedPerLevel() throws Exception {
        Node top = add(tree.root(), "top", null);
        add(top, "a.txt", "a");
        Node b = add(top, "B", null);
        add(b, "c.txt", "c");
        add(b, "d.txt", "d");
        add(top, "e.txt", "e");
        IProvider box = mount();
        SortOptions sort = new SortOptions();
        sort.sortBy = FileSorter.SORT_NAME;
        sort.sortDirection = FileSorter.DESCENDING;

        // Pre-order with names descending and case ignored: top, then e.txt, B with its d.txt and
        // c.txt, then a.txt. A case-sensitive sort would put a.txt before B.
        assertEquals("top,e.txt,B,d.txt,c.txt,a.txt", names(box.listSubtree(context(), boxFile(box, top), true, null, sort)));
        ArrayList<ProviderFile> after = box.listSubtree(context(), boxFile(box, top), false, null, sort);
        // Post-order: B's children come before B, and top comes last.
        assertEquals("e.txt,d.txt,c.txt,B,a.txt,top", names(after));
        assertEquals("/top/B/d.txt", after.get(1).getFullPath());
    }

    @Test
    public void searchesByNameThroughTheSearchExecutor() throws Exception {
        Node docs = add(tree.root(), "docs", null);
        add(docs, "Report.txt", "r");
        add(add(docs, "sub", null), "report-2.TXT", "r2");
        add(tree.root(), "notes.txt", "n");
        IProvider box = mount();
        // "REPORT" finds both report files below docs, ignoring case. With false only the root's
        // own entries are checked, so Report.txt is not returned although it contains an o.
        assertEquals("[/docs/Report.txt, /docs/sub/report-2.TXT]", TestSupport.search(box, rootPath(box), "REPORT", true).toString());
        assertEquals("[/docs, /notes.txt]", TestSupport.search(box, rootPath(box), "O", false).toString());
    }

    @Test
    public void movesALocalFolderIntoBoxAndCopiesItBackWithVerification() throws Exception {
        write("src/one.txt", "1");
        write("src/sub/two.txt", "22");
        Node existing = add(tree.root(), "src", null);
        // Provider id 0 in the returned list is the mounted local volume.
        IProvider storage = TestSupport.mountVolume(root).getProviderById(0);
        IProvider box = mount();
        ArrayList<TaskOperation> operations = new ArrayList<>();
        // Each local path is made relative to the root; for example root + "/src/sub/two.txt"
        // gives parent "/src/sub". An empty parent, for src itself, targets Box's root by id "0",
        // and deeper items are addressed by path.
        for (ProviderFile source : storage.listSubtree(null, file(0, root, "src", true), true, null, null)) {
            String relative = source.getFullPath().substring(root.length());
            String parent = relative.substring(0, relative.lastIndexOf('/'));
            TaskOperation copy = operation(COPY, source, parent.isEmpty() ? inRoot(box, source.getFileName(), source.isDirectory())
                    : file(box.getProviderId(), parent, source.getFileName(), source.isDirectory()));
            operations.add(copy);
            // Only files get a DELETE linked to their copy, which turns the pair into a move; the
            // local folders are not deleted.
            if (!source.isDirectory()) {
                TaskOperation delete = operation(DELETE, source, null);
                delete.linkedOperation = copy;
                operations.add(delete);
            }
        }

        assertNull(runTask(true, operations.toArray(new TaskOperation[0])).getOperation().error);
        // The copy of src reuses the existing Box folder node instead of making a second one.
        assertSame(existing, tree.byPath("/src"));
        assertEquals("1", text(tree.byPath("/src/one.txt")));
        assertEquals("22", text(tree.byPath("/src/sub/two.txt")));
        assertFalse(new File(root, "src/one.txt").exists() || new File(root, "src/sub/two.txt").exists());

        new File(root, "back").mkdir();
        operations.clear();
        // Box full paths map under back, so /src/sub/two.txt becomes back/src/sub/two.txt.
        for (ProviderFile source : box.listSubtree(context(), boxFile(box, existing), true, null, null)) {
            File target = new File(root + "/back" + source.getFullPath());
            operations.add(operation(COPY, source, file(0, target.getParent(), target.getName(), source.isDirectory())));
        }
        FileTask back = runTask(true, operations.toArray(new TaskOperation[0]));

        assertEquals("1", read("back/src/one.txt"));
        assertEquals("22", read("back/src/sub/two.txt"));
        assertTrue(back.getOperations().get(operations.size() - 1).verified);
    }

    @Test
    public void copiesOntoAnExistingFileOnceTheAnswerIsYes() throws Exception {
        write("a.txt", "new");
        Node old = add(tree.root(), "a.txt", "old");
        TestSupport.mountVolume(root);
        IProvider box = mount();
        // Without an answer the copy stops with FileExistsException and the Box file keeps its old
        // content.
        FileTask task = runTask(false, operation(COPY, file(0, root, "a.txt", false), inRoot(box, "a.txt", false)));
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", text(old));

        task.answer = "Y";
        TestSupport.runAgain(task);
        assertTrue(task.getOperation().completed);
        // The same node now holds the new content, and the operation's target takes the server's
        // modified time cut to whole seconds.
        assertSame(old, tree.byPath("/a.txt"));
        assertEquals("new", text(old));
        assertEquals(old.modified / 1000 * 1000, task.getOperation().target.getDate());
    }

    @Test
    public void renamesDeletesAndCreatesAFolderThatQueuedCopiesUse() throws Exception {
        write("c.txt", "c");
        Node a = add(tree.root(), "a.txt", "x");
        Node gone = add(tree.root(), "gone.txt", "y");
        Node empty = add(tree.root(), "empty", null);
        TestSupport.mountVolume(root);
        IProvider box = mount();

        // Rename and the deletes address nodes by id. The folder new is made in the root, and the
        // copy reaches it only through the path /new.
        FileTask task = runTask(false,
                operation(RENAME, boxFile(box, a), inRoot(box, "b.txt", false)),
                operation(DELETE, boxFile(box, gone), null),
                operation(DELETE, boxFile(box, empty), null),
                operation(CREATE_DIRECTORY, null, inRoot(box, "new", true)),
                operation(COPY, file(0, root, "c.txt", false), file(box.getProviderId(), "/new", "c.txt", false)));

        assertNull(task.getOperation().error);
        assertSame(a, tree.byPath("/b.txt"));
        assertNull(tree.byPath("/gone.txt"));
        assertNull(tree.byPath("/empty"));
        // The created folder's id was written back to the CREATE_DIRECTORY target.
        assertEquals(tree.byPath("/new").id, task.getOperations().get(3).target.getUniqueId());
        assertEquals("c", text(tree.byPath("/new/c.txt")));
    }

    @Test
    public void summarizesTheAccountAfterRefreshingAnExpiredToken() throws Exception {
        add(tree.root(), "five.bin", "12345");
        // The token was issued with lifetime -1 and the stored expiration is 1 ms past, so the
        // account-data call must refresh first.
        IProvider box = mount(server.issue(SERVICE, user, -1), System.currentTimeMillis() - 1);
        String oldRefresh = box.getAccount().RefreshToken;

        ProviderData data = box.getAccountData(context());

        String items = data.getEMail();
        for (int i = 0; i < data.getItemCount(); i++)
            items += "," + data.getItem(i).Label + "=" + data.getItem(i).Value;
        // Reads as the user's e-mail, then Quota=Q, Available=Q-5 and Used=5, where Q is the
        // tree's quota and 5 is the size of "12345".
        assertEquals(user + ",Quota=" + tree.quota() + ",Available=" + (tree.quota() - 5) + ",Used=5", items);
        ProviderAccount saved = new AccountStore().loadByIndex(context(), box.getProviderId());
        assertEquals(user, server.account(SERVICE, saved.Token));
        assertEquals(user, server.accountOfRefresh(SERVICE, saved.RefreshToken));
        // Refreshing rotated the refresh token: the old one no longer maps to any user.
        assertNull(server.accountOfRefresh(SERVICE, oldRefresh));
        assertTrue(saved.Expiration > System.currentTimeMillis());
    }

    @Test
    public void initializeRevokesTheTokenSoLaterCallsFailWithTheServiceMessage() throws Exception {
        final IProvider box = mount();
        String token = box.getAccount().Token;

        // signOut revokes the access token at the service. A later listing fails with the stub's
        // message, and a second signOut fails with the stub's revoke message.
        box.signOut(context());

        assertNull(server.account(SERVICE, token));
        assertEquals("token unknown, revoked or expired", error(() -> box.listDirectory(context(), rootPath(box), false, null)));
        assertEquals("Token is invalid, revoked or expired", error(() -> box.signOut(context())));
    }

    @Test
    public void aServiceErrorFailsTheTaskWithItsMessage() throws Exception {
        Node a = add(tree.root(), "a.txt", "a");
        add(tree.root(), "b.txt", "b");
        IProvider box = mount();

        // Renaming onto the existing name b.txt fails with the service's conflict message, and
        // a.txt stays where it was.
        FileTask rename = runTask(false, operation(RENAME, boxFile(box, a), inRoot(box, "b.txt", false)));

        assertEquals("Item with the same name already exists", rename.getOperation().error.getMessage());
        assertSame(a, tree.byPath("/a.txt"));
    }
}
