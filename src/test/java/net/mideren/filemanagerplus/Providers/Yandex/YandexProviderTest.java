/*
 * Runs Yandex Disk jobs against one random user's tree in StubServer. Before each test the service
 * is installed, the tree is taken and the temp folder is mounted as storage provider 0. mount()
 * then stores a Yandex account with a one-hour token and no refresh token or root id. Unlike the
 * OneDrive tests, remote files are addressed only by provider, parent path and name. put, text and
 * disk.byPath read and write the server tree directly, and every check compares the provider's
 * results with that tree.
 */
package net.mideren.filemanagerplus.Providers.Yandex;

import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.TestSupport;
import net.mideren.stubs.StubServer;
import net.mideren.stubs.YandexService;

/**
 * Yandex Disk jobs through the provider that LocalProviderList builds from a stored account, against
 * the YandexService stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexProviderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A random address per test instance keeps each test's disk and tokens apart.
     */
    private final String user = "u" + UUID.randomUUID() + "@yandex.example";
    private StubServer.Tree disk;
    private String root;

    @Before
    public void setUp()
    {
        YandexService.install();
        disk = StubServer.get().tree(YandexService.SERVICE, user);
        root = folder.getRoot().getPath();
        // Provider 0 is the temp folder, so copy tests reach local files through
        // ProviderList.getInstance().getProviderById(0).
        TestSupport.mountVolume(root);
    }

    private IProvider mount()
    {
        // The token lives 3600000 ms and the stored expiration matches it, so no refresh is needed
        // during a test.
        String token = StubServer.get().issue(YandexService.SERVICE, user, 3600000);
        return TestSupport.mountAccount("Yandex", "Yandex", null, token, null, System.currentTimeMillis() + 3600000, null);
    }

    private StubServer.Node put(String path, String text)
    {
        // The path is split at its last slash: "/big/f0001" gives parent "/big" and name "f0001",
        // and "/top" gives an empty parent path. The parent must already exist in the tree.
        StubServer.Node parent = disk.byPath(path.substring(0, path.lastIndexOf('/')));
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Null text makes a folder; any other text becomes a file of its UTF-8 bytes.
        return disk.create(parent, name, text == null, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    private String text(String path)
    {
        return new String(disk.byPath(path).data, StandardCharsets.UTF_8);
    }

    private static List<String> names(List<ProviderFile> files)
    {
        // Full paths in the order the provider returned them.
        return files.stream().map(ProviderFile::getFullPath).toList();
    }

    /**
     * Builds a path from the provider's root through the given folders.
     */
    private static ProviderPath path(IProvider provider, ProviderFile... files)
    {
        ProviderPath path = new ProviderPath();
        path.addFile(provider.getRootFile(TestSupport.context()));
        for (ProviderFile f : files) path.addFile(f);
        return path;
    }

    private void signIn(String redirect, ProviderAccount account) throws Exception
    {
        Activity activity = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        // The toast record is reset first, so later checks only see toasts from this sign-in.
        ShadowToast.reset();
        // The provider is created through LocalProviderList, with a null account, just as the
        // registry creates providers.
        LocalProviderList.getInstance().createProvider("Yandex", null).finishSignIn(activity, redirect, account);
        TestSupport.await(() -> activity.isFinishing());
    }

    /**
     * Takes the account name as a parameter, so a test can sign in a second, different user.
     */
    private String code(String account)
    {
        return "http://localhost/?code=" + StubServer.get().code(YandexService.SERVICE, account);
    }

    private static List<ProviderAccount> yandexAccounts()
    {
        // Keeps only Yandex accounts, in the order the store returns them.
        return new AccountStore().getAccounts(TestSupport.context()).stream().filter(a -> a.Provider.equals("Yandex")).toList();
    }

    private static String shortcut(int providerId)
    {
        String db = TestSupport.context().getDatabasePath("accounts.db").getPath();
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT Name FROM Shortcuts WHERE ProviderId = ?", new String[] { "" + providerId }))
        {
            // The Name of the first shortcut row for the provider, or null when it has none.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void signsInStoresOrUpdatesTheAccountAndAddsTheShortcut() throws Exception
    {
        TestSupport.addGoogleAccount();
        Activity main = Robolectric.buildActivity(LocalMainActivity.class).setup().get();
        String url = LocalProviderList.getInstance().createProvider("Yandex", null).getSignInUrl(main);
        // The sign-in URL carries the device model and build id, URL-encoded.
        assertTrue(url, url.contains("device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8")));
        assertTrue(url, url.contains("device_id=" + URLEncoder.encode(Build.ID, "UTF-8")));

        signIn(code(user), null);
        ProviderAccount first = yandexAccounts().get(0);
        assertEquals("Yandex", first.Name);
        assertEquals(user, StubServer.get().account(YandexService.SERVICE, first.Token));
        assertEquals("Yandex", shortcut(first.Id));
        IProvider provider = ProviderList.getInstance().getProviderById(first.Id);

        // The same user signing in again is refused with a toast and no new account. The toast is
        // awaited, so the check still holds if it appears after the activity starts finishing.
        signIn(code(user), null);
        TestSupport.await(() -> "Account already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, yandexAccounts().size());

        // A different user becomes a second account named "Yandex 2", and its shortcut uses the
        // same name.
        signIn(code("other" + user), null);
        assertEquals("Yandex 2", yandexAccounts().get(1).Name);
        assertEquals("Yandex 2", shortcut(yandexAccounts().get(1).Id));

        // After sign-out, passing first updates that account with a new token for the same user
        // instead of adding a third.
        provider.signOut(main);
        signIn(code(user), first);
        assertEquals(user, StubServer.get().account(YandexService.SERVICE, new AccountStore().loadByIndex(main, first.Id).Token));
        assertEquals(2, yandexAccounts().size());
    }

    @Test
    public void aSignInErrorShowsItsMessage() throws Exception
    {
        TestSupport.addGoogleAccount();
        // %20 in the description is decoded to a space before it is shown.
        signIn("http://localhost/?error=access_denied&error_description=The%20user%20said%20no", null);
        assertEquals("The user said no", ShadowToast.getTextOfLatestToast());

        String used = code(user);
        // A code works only once: the first sign-in stores the account, and the second shows the
        // service's message and adds nothing.
        signIn(used, null);
        signIn(used, null);
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The sign-in code is invalid or has already been used", ShadowToast.getTextOfLatestToast());
        assertEquals(1, yandexAccounts().size());
    }

    @Test
    public void browsesAFolderPastTheFirstPage() throws Exception
    {
        put("/big", null);
        // Names run f0000 to f1002 and each file holds its own index as text, so f1002 holds the 4
        // bytes "1002" and sits at the last index.
        for (int i = 0; i < 1003; i++) put(String.format("/big/f%04d", i), "" + i);
        IProvider provider = mount();

        // /big is the only item at the root, so it is entry 0.
        ProviderFile big = provider.listDirectory(null, path(provider), false, null).Files.get(0);
        List<ProviderFile> files = provider.listDirectory(null, path(provider, big), false, null).Files;

        assertEquals(1003, files.size());
        assertEquals("/big/f1002", files.get(1002).getFullPath());
        assertEquals(4, files.get(1002).getFileSize());
    }

    @Test
    public void collectsASortedSubtree() throws Exception
    {
        put("/top", null);
        put("/top/b.txt", "bb");
        put("/top/a", null);
        put("/top/a/c.txt", "c");
        IProvider provider = mount();
        SortOptions bySizeDescending = new SortOptions();
        bySizeDescending.sortBy = FileSorter.SORT_SIZE;
        bySizeDescending.sortDirection = FileSorter.DESCENDING;

        // The folder is addressed by path alone; no id is set.
        ProviderFile top = file(provider.getProviderId(), "", "top", true);
        // Ordered by size, descending: parents come before their contents with true and after them
        // with false; b.txt (2 bytes) comes before folder a.
        assertEquals("[/top, /top/b.txt, /top/a, /top/a/c.txt]", names(provider.listSubtree(null, top, true, null, bySizeDescending)).toString());
        assertEquals("[/top/b.txt, /top/a/c.txt, /top/a, /top]", names(provider.listSubtree(null, top, false, null, bySizeDescending)).toString());
    }

    @Test
    public void searchesByName() throws Exception
    {
        put("/Notes", null);
        put("/Notes/todo.TXT", "1");
        put("/Notes/deep", null);
        put("/Notes/deep/more.txt", "2");
        put("/other.md", "3");
        IProvider provider = mount();
        assertEquals("[/Notes/deep/more.txt, /Notes/todo.TXT]", TestSupport.search(provider, path(provider), "Txt", true).toString());
    }

    @Test
    public void copiesAFolderToYandexAndBackWithVerification() throws Exception
    {
        new File(root, "src/sub").mkdirs();
        Files.writeString(new File(root, "src/one.txt").toPath(), "one");
        Files.writeString(new File(root, "src/sub/two.txt").toPath(), "two!");
        IProvider yandex = mount();
        int id = yandex.getProviderId();

        List<TaskOperation> up = new ArrayList<>();
        for (ProviderFile f : ProviderList.getInstance().getProviderById(0).listSubtree(null, file(0, root, "src", true), true, null, null))
        {
            // The target parent is the path relative to root minus the name: "/src/sub/two.txt"
            // gives "/src/sub", and "/src" gives "".
            String rel = f.getFullPath().substring(root.length());
            up.add(operation(TaskAction.COPY, f, file(id, rel.substring(0, rel.lastIndexOf('/')), f.getFileName(), f.isDirectory())));
        }
        FileTask task = runTask(true, up.toArray(new TaskOperation[0]));
        assertNull(task.getOperation().error);
        assertEquals("one", text("/src/one.txt"));
        assertEquals("two!", text("/src/sub/two.txt"));
        assertTrue(up.get(up.size() - 1).verified);

        new File(root, "back").mkdir();
        List<TaskOperation> down = new ArrayList<>();
        // Remote parents are rebuilt under root/back, e.g. "/src/sub" becomes root +
        // "/back/src/sub".
        for (ProviderFile f : yandex.listSubtree(null, file(id, "", "src", true), true, null, null))
            down.add(operation(TaskAction.COPY, f, file(0, root + "/back" + f.getParent(), f.getFileName(), f.isDirectory())));
        task = runTask(true, down.toArray(new TaskOperation[0]));
        assertNull(task.getOperation().error);
        assertEquals("two!", Files.readString(new File(root, "back/src/sub/two.txt").toPath()));
        assertTrue(down.get(down.size() - 1).verified);
    }

    @Test
    public void aCopyOntoAnExistingFileNeedsTheAnswerYes() throws Exception
    {
        put("/a.txt", "old");
        Files.writeString(new File(root, "a.txt").toPath(), "new");
        int id = mount().getProviderId();
        // Without verification, a copy onto an existing name fails with FileExistsException and
        // leaves "old" in place until the answer "Y" and a second run.
        FileTask task = runTask(false, operation(TaskAction.COPY, file(0, root, "a.txt", false), file(id, "", "a.txt", false)));
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", text("/a.txt"));

        task.answer = "Y";
        TestSupport.runAgain(task);
        assertTrue(task.getOperation().completed);
        assertEquals("new", text("/a.txt"));
    }

    @Test
    public void movesDeletesAndCreatesAFolder() throws Exception
    {
        put("/a.txt", "x");
        put("/gone", null);
        put("/gone/inner.txt", "y");
        put("/dir", null);
        int id = mount().getProviderId();

        // A rename to another folder moves the file, the delete takes a folder that still has
        // contents, and the new folder is created under /dir by path.
        FileTask task = runTask(false,
                operation(TaskAction.RENAME, file(id, "", "a.txt", false), file(id, "/dir", "b.txt", false)),
                operation(TaskAction.DELETE, file(id, "", "gone", true), null),
                operation(TaskAction.CREATE_DIRECTORY, null, file(id, "/dir", "new", true)));

        assertNull(task.getOperation().error);
        assertEquals("x", text("/dir/b.txt"));
        assertNull(disk.byPath("/a.txt"));
        assertNull(disk.byPath("/gone"));
        assertTrue(disk.byPath("/dir/new").folder);
    }

    @Test
    public void summarisesTheAccount() throws Exception
    {
        put("/a.bin", "12345");
        // With one 5-byte file: item 0 is the quota, item 1 is quota - 5 and item 2 is 5.
        ProviderData data = mount().getAccountData(null);

        assertEquals(user, data.getEMail());
        assertEquals(disk.quota(), data.getItem(0).Value);
        assertEquals(disk.quota() - 5, data.getItem(1).Value);
        assertEquals(5, data.getItem(2).Value);
    }

    @Test
    public void initializeRevokesTheTokenAndTheServiceErrorReachesTheUser() throws Exception
    {
        TestSupport.addGoogleAccount();
        IProvider provider = mount();
        String token = provider.getAccount().Token;

        // Signing out revokes the token on the server. Later calls surface the service's message,
        // and a second sign-out gets the service's message for a token it no longer knows.
        provider.signOut(TestSupport.context());

        assertNull(StubServer.get().account(YandexService.SERVICE, token));
        assertEquals("The token is invalid, revoked or expired",
                assertThrows(Exception.class, () -> provider.listDirectory(null, path(provider), false, null)).getMessage());
        assertEquals("The token is invalid, revoked or expired", assertThrows(Exception.class, () -> provider.getAccountData(null)).getMessage());
        assertEquals("The token is unknown, revoked or expired",
                assertThrows(Exception.class, () -> provider.signOut(TestSupport.context())).getMessage());
    }

    @Test
    public void failedFileTasksReportTheServiceMessage() throws Exception
    {
        int id = mount().getProviderId();

        // Deleting or renaming a path that is not there reports the service's message, which
        // includes that path.
        assertEquals("Resource not found: /missing.txt", runTask(false, operation(TaskAction.DELETE, file(id, "", "missing.txt", false), null)).getOperation().error.getMessage());
        assertEquals("Resource not found: /ghost.txt", runTask(false, operation(TaskAction.RENAME, file(id, "", "ghost.txt", false), file(id, "", "b.txt", false))).getOperation().error.getMessage());
    }
}
