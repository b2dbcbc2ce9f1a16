/*
 * Exercises AmazonProvider against the AmazonService stub served by StubServer. setUp installs the
 * stub, mounts a temporary folder as the local volume and creates a tree for a random account.
 * Each test fills that tree with put and mounts the account with mount, then drives the provider
 * through listing, subtree, search, FileTask runs from TestSupport, account data, sign-in and
 * sign-out. Results are checked on the stub tree by path (text, byPath) and on disk (local). Files
 * with provider id 0 are on the local volume, and cloud builds targets on the mounted Amazon
 * provider.
 */
package net.mideren.filemanagerplus.Providers.Amazon;

import static net.mideren.filemanagerplus.TestSupport.context;
import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static net.mideren.filemanagerlib.Task.TaskAction.*;
import static net.mideren.stubs.AmazonService.SERVICE;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.TestSupport;
import net.mideren.stubs.AmazonService;
import net.mideren.stubs.StubServer;
import net.mideren.stubs.StubServer.Node;
import net.mideren.stubs.StubServer.Tree;

@RunWith(RobolectricTestRunner.class)
public class AmazonProviderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Path of the mounted local volume, used as the parent of every provider-0 file.
     */
    private String root;
    private String account;
    private Tree tree;
    private IProvider amazon;

    @Before
    public void setUp()
    {
        AmazonService.install();
        root = folder.getRoot().getPath();
        TestSupport.mountVolume(root);
        // A random account name per test, so the tree and tokens looked up by it are not shared
        // with another test.
        account = UUID.randomUUID() + "@example.com";
        tree = AmazonService.tree(account);
    }

    /**
     * lifetime is in milliseconds. The stored expiration is now + lifetime - 60000, so it falls a
     * minute before the server's expiry. mount(-1000) therefore stores a time 61 seconds in the
     * past. The tree root's id becomes the account's root path id, and the stub's endpoint JSON is
     * stored as account data.
     */
    private void mount(long lifetime)
    {
        String token = StubServer.get().issue(SERVICE, account, lifetime);
        amazon = TestSupport.mountAccount("Amazon", "Amazon", tree.root().id, token, StubServer.get().refreshToken(SERVICE, account),
                System.currentTimeMillis() + lifetime - 60000, AmazonService.endpointJson());
    }

    /**
     * A one-element path at the provider root; callers append folders to descend.
     */
    private ProviderPath rootPath()
    {
        ProviderPath path = new ProviderPath();
        path.addFile(amazon.getRootFile(context()));
        return path;
    }

    private List<ProviderFile> list(ProviderPath path) throws Exception
    {
        return amazon.listDirectory(context(), path, false, null).Files;
    }

    private static List<String> names(List<ProviderFile> files)
    {
        return files.stream().map(ProviderFile::getFullPath).collect(Collectors.toList());
    }

    private Node put(Node parent, String name, String text)
    {
        // Null text makes a folder; otherwise a file holding the UTF-8 bytes.
        return tree.create(parent, name, text == null, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    private String text(String path)
    {
        // byPath returns null for a missing path, so this throws a NullPointerException there
        // rather than returning empty text.
        return new String(tree.byPath(path).data, StandardCharsets.UTF_8);
    }

    private void local(String path, String text) throws Exception
    {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String local(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A target on the Amazon provider. Tests pass the root id as parentId, or null for a folder
     * made earlier in the same task, such as /dir.
     */
    private ProviderFile cloud(String parent, String parentId, String name, boolean directory)
    {
        ProviderFile f = file(amazon.getProviderId(), parent, name, directory);
        f.setParentId(parentId);
        return f;
    }

    private static String owner(String token)
    {
        return StubServer.get().account(SERVICE, token);
    }

    private static String error(FileTask task)
    {
        return task.getOperation().error.getMessage();
    }

    /**
     * Runs the sign-in on a freshly set-up activity and waits until it finishes, so stored
     * accounts and toasts exist before the caller asserts.
     */
    private static void authorize(IProvider provider, String url, ProviderAccount account) throws Exception
    {
        Activity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        provider.finishSignIn(activity, url, account);
        TestSupport.await(activity::isFinishing);
    }

    private static String code(String who)
    {
        // A redirect URL carrying a code that the stub issued for the given account.
        return "http://localhost/?code=" + StubServer.get().code(SERVICE, who) + "&scope=profile";
    }

    @Test
    public void signsInStoresUniqueAccountsAndUpdatesAnExistingOne() throws Exception
    {
        TestSupport.addGoogleAccount();
        AmazonProvider signIn = new AmazonProvider();
        assertTrue(signIn.getSignInUrl(context()).startsWith("https://www.amazon.com/signin?"));

        // Two different accounts signing in with no existing account give two stored accounts,
        // named Amazon and Amazon 2.
        authorize(signIn, code(account), null);
        authorize(signIn, code("second@example.com"), null);

        AccountStore store = new AccountStore();
        List<ProviderAccount> accounts = store.getAccounts(context());
        ProviderAccount first = accounts.get(0), second = accounts.get(1);
        assertEquals(List.of("Amazon", "Amazon 2"), List.of(first.Name, second.Name));
        assertEquals(tree.root().id, first.RootPathId);
        assertEquals(account, owner(first.Token));
        assertEquals(AmazonService.endpointJson(), first.Data);
        assertNotNull(ProviderList.getInstance().getProviderById(second.Id));
        // The last row of the Shortcuts table must belong to the second account, checked as a
        // string like "7 Amazon 2".
        Cursor shortcuts = context().openOrCreateDatabase("accounts.db", 0, null).rawQuery("SELECT ProviderId, Name FROM Shortcuts", null);
        assertTrue(shortcuts.moveToLast());
        assertEquals(second.Id + " Amazon 2", shortcuts.getInt(0) + " " + shortcuts.getString(1));

        String oldToken = first.Token;
        // Passing the stored account renews it in place: same id, a new token for the same owner.
        authorize(signIn, code(account), first);
        String newToken = store.loadByIndex(context(), first.Id).Token;
        assertNotEquals(oldToken, newToken);
        assertEquals(account, owner(newToken));

        // error_description is URL-decoded, so the + signs become spaces in the toast. The account
        // count staying at 2 shows nothing was stored.
        authorize(signIn, "http://localhost/?error_description=The+user+denied+access&error=access_denied", null);
        assertEquals("The user denied access", ShadowToast.getTextOfLatestToast());
        assertEquals(2, store.getAccounts(context()).size());
    }

    @Test
    public void browsesAFolderAcrossPages() throws Exception
    {
        Node docs = put(tree.root(), "docs", null);
        for (String name : new String[] { "a.txt", "b.txt", "c.txt", "d.txt" })
            put(tree.root(), name, name);
        put(docs, "inner.txt", "x");
        mount(3600000);

        ProviderPath path = rootPath();
        // Listed by name, so the folder docs comes after d.txt. files.get(3) is d.txt, whose
        // content "d.txt" is 5 bytes.
        List<ProviderFile> files = list(path);
        assertEquals(List.of("/a.txt", "/b.txt", "/c.txt", "/d.txt", "/docs"), names(files));
        assertEquals(5, files.get(3).getFileSize());
        assertTrue(files.get(4).isDirectory());

        path.addFile(files.get(4));
        List<ProviderFile> inner = list(path);
        assertEquals(List.of("/docs/inner.txt"), names(inner));
        // The inner file's parent key is the id of the docs node it was listed from.
        assertEquals(docs.id, inner.get(0).getParentKey());
    }

    @Test
    public void collectsASortedSubtree() throws Exception
    {
        Node b = put(tree.root(), "b", null);
        put(b, "a.txt", "1");
        put(b, "z.txt", "22");
        put(tree.root(), "c.txt", "333");
        mount(3600000);
        SortOptions sort = new SortOptions();
        sort.sortBy = FileSorter.SORT_NAME;
        sort.sortDirection = FileSorter.DESCENDING;

        ProviderFile top = amazon.getRootFile(context());
        // With true the root ("") comes first and each folder precedes its children, descending by
        // name: c.txt, b, then z.txt and a.txt. With false the children come before their folder
        // and the root is last.
        assertEquals(List.of("", "/c.txt", "/b", "/b/z.txt", "/b/a.txt"), names(amazon.listSubtree(context(), top, true, null, sort)));
        assertEquals(List.of("/c.txt", "/b/z.txt", "/b/a.txt", "/b", ""), names(amazon.listSubtree(context(), top, false, null, sort)));
    }

    @Test
    public void searchesByName() throws Exception
    {
        Node docs = put(tree.root(), "docs", null);
        put(tree.root(), "Report.txt", "r");
        put(tree.root(), "other.bin", "o");
        put(docs, "old-report.TXT", "r2");
        mount(3600000);

        // Matches Report.txt and old-report.TXT across case and depth. The folder docs and
        // other.bin do not contain the term.
        assertEquals(List.of("/Report.txt", "/docs/old-report.TXT"), TestSupport.search(amazon, rootPath(), "Report", true));
    }

    @Test
    public void copiesFilesAndFoldersToAmazonAndBack() throws Exception
    {
        local("a.txt", "hello");
        local("dir/b.txt", "inner");
        mount(3600000);
        String rootId = tree.root().id;
        // Kept so the test can check that creating the folder writes the new node id back into it.
        ProviderFile dir = cloud("", rootId, "dir", true);

        // The third copy names its parent only by the path /dir, with no id; it lands there only
        // because the second operation created that folder.
        FileTask up = runTask(true,
                operation(COPY, file(0, root, "a.txt", false), cloud("", rootId, "a.txt", false)),
                operation(COPY, file(0, root, "dir", true), dir),
                operation(COPY, file(0, root + "/dir", "b.txt", false), cloud("/dir", null, "b.txt", false)));
        for (TaskOperation op : up.getOperations())
            assertTrue(op.error + "", op.error == null && op.completed);
        assertTrue(up.getOperations().get(2).verified);
        assertEquals("hello", text("/a.txt"));
        assertEquals("inner", text("/dir/b.txt"));
        assertEquals(tree.byPath("/dir").id, dir.getUniqueId());

        List<TaskOperation> down = new ArrayList<>();
        new File(root, "back").mkdir();
        // The pre-order subtree is "", /a.txt, /dir, /dir/b.txt, and subList(1, 4) drops the root.
        // Each target mirrors the cloud parent under back, so /dir/b.txt goes to back/dir/b.txt.
        for (ProviderFile f : amazon.listSubtree(context(), amazon.getRootFile(context()), true, null, null).subList(1, 4))
            down.add(operation(COPY, f, file(0, root + "/back" + f.getParent(), f.getFileName(), f.isDirectory())));
        FileTask back = runTask(true, down.toArray(new TaskOperation[0]));
        assertTrue(back.getOperations().get(2).verified);
        assertEquals("hello", local("back/a.txt"));
        assertEquals("inner", local("back/dir/b.txt"));
    }

    @Test
    public void copiesOntoAnExistingFolderAndOverwritesWhenTheAnswerIsYes() throws Exception
    {
        // Makes the folder dir and, inside it, a.txt holding "old".
        Node old = put(put(tree.root(), "dir", null), "a.txt", "old");
        local("dir/a.txt", "new content");
        mount(3600000);
        FileTask task = runTask(false,
                operation(COPY, file(0, root, "dir", true), cloud("", tree.root().id, "dir", true)),
                operation(COPY, file(0, root + "/dir", "a.txt", false), cloud("/dir", null, "a.txt", false)));
        // The first copy targets the existing folder. The task stops with FileExistsException and
        // leaves the cloud file untouched.
        assertTrue(task.getOperations().get(0).alreadyExists);
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", text("/dir/a.txt"));

        // After the answer Y the rerun overwrites the file. The node id staying the same shows it
        // was updated in place rather than replaced.
        task.answer = "Y";
        TestSupport.runAgain(task);
        assertTrue(task.getOperation().completed);
        assertEquals("new content", text("/dir/a.txt"));
        assertEquals(old.id, tree.byPath("/dir/a.txt").id);
    }

    @Test
    public void renamesDeletesAndCreatesFolders() throws Exception
    {
        put(tree.root(), "a.txt", "a");
        put(tree.root(), "c.txt", "c");
        local("x.txt", "x");
        mount(3600000);
        List<ProviderFile> files = list(rootPath());
        // A copy of the listed file with only its name changed, so the original still names the
        // source.
        ProviderFile renamed = new ProviderFile(files.get(0));
        renamed.setFileName("b.txt");

        // In order: rename a.txt to b.txt, delete c.txt, create /new, then copy x.txt into /new by
        // path alone.
        FileTask task = runTask(false,
                operation(RENAME, files.get(0), renamed),
                operation(DELETE, files.get(1), null),
                operation(CREATE_DIRECTORY, null, cloud("", tree.root().id, "new", true)),
                operation(COPY, file(0, root, "x.txt", false), cloud("/new", null, "x.txt", false)));

        for (TaskOperation op : task.getOperations())
            assertNull(op.error);
        // The rename keeps the node id.
        assertEquals(files.get(0).getUniqueId(), tree.byPath("/b.txt").id);
        assertNull(tree.byPath("/a.txt"));
        assertNull(tree.byPath("/c.txt"));
        assertEquals("x", text("/new/x.txt"));
    }

    @Test
    public void summarizesTheAccount() throws Exception
    {
        put(tree.root(), "a.txt", "12345");
        mount(3600000);
        ProviderData data = amazon.getAccountData(context());

        String items = "";
        for (int i = 0; i < data.getItemCount(); i++)
            items += data.getItem(i).Label + "=" + data.getItem(i).Value + " ";
        assertEquals(account, data.getEMail());
        // The quota is 1L << 30 = 1073741824 bytes. Available is the quota minus the 5 bytes of
        // "12345", and the items come in the order Quota, Available, Used.
        assertEquals("Quota=" + (1L << 30) + " Available=" + ((1L << 30) - 5) + " Used=5 ", items);
    }

    @Test
    public void refreshesAnExpiredTokenAndSavesIt() throws Exception
    {
        TestSupport.addGoogleAccount();
        put(tree.root(), "a.txt", "a");
        // Both the token and the stored expiration are already past, so the listing below succeeds
        // only if the provider refreshes first.
        mount(-1000);

        assertEquals(List.of("/a.txt"), names(list(rootPath())));
        ProviderAccount saved = new AccountStore().loadByIndex(context(), amazon.getProviderId());
        assertEquals(account, owner(saved.Token));
        // The refreshed token and a future expiration were written back to the account store.
        assertTrue(saved.Expiration > System.currentTimeMillis());
    }

    @Test
    public void initializeRemovesTheAccount() throws Exception
    {
        mount(3600000);
        // After signOut the account store no longer holds this provider's account.
        amazon.signOut(context());
        assertNull(new AccountStore().loadByIndex(context(), amazon.getProviderId()));
    }

    @Test
    public void serviceErrorsReachTheUserAsTheirMessage() throws Exception
    {
        put(tree.root(), "a", null);
        mount(3600000);
        List<ProviderFile> files = list(rootPath());
        ProviderPath removed = rootPath();
        removed.addFile(files.get(0));
        // The node is removed on the server after listing, so the held ProviderFile names a node
        // that no longer exists. Both the task and a listing surface the service's own message.
        tree.delete(tree.byPath("/a"));
        assertEquals("Node " + files.get(0).getUniqueId() + " does not exist", error(runTask(false, operation(DELETE, files.get(0), null))));
        assertEquals("Node " + files.get(0).getUniqueId() + " does not exist", assertThrows(Exception.class, () -> list(removed)).getMessage());

        // With its token revoked, the account-data call fails with the stub's message unchanged.
        StubServer.get().revoke(amazon.getAccount().Token);
        assertEquals("token unknown, revoked or expired", assertThrows(Exception.class, () -> amazon.getAccountData(context())).getMessage());

        TestSupport.addGoogleAccount();
        // The stub rejects this code, and its description is what the toast shows.
        authorize(new AmazonProvider(), "http://localhost/?code=used&scope=profile", null);
        assertEquals("The authorization code is invalid or was already used", ShadowToast.getTextOfLatestToast());
    }
}
