/*
 * Runs OneDrive jobs end to end against a tree that StubServer keeps for one random user. setUp
 * installs OneDriveService and takes that user's tree and root node. mount() then issues tokens on
 * the server and stores an account through TestSupport.mountAccount, which rebuilds the registry
 * and leaves the resulting provider in drive. Listing, subtree collection, search, file tasks run
 * by TaskService, account data and token refresh are then checked against the nodes in the tree.
 * Every helper that touches drive, such as list(), needs mount() to have run first in the same
 * test.
 */
package net.mideren.filemanagerplus.Providers.OneDrive;

import static net.mideren.filemanagerplus.TestSupport.context;
import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static net.mideren.stubs.OneDriveService.SERVICE;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Providers.*;
import net.mideren.filemanagerlib.Task.*;
import net.mideren.filemanagerlib.Window.*;
import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.TestSupport;
import net.mideren.stubs.OneDriveService;
import net.mideren.stubs.StubServer;

/**
 * OneDrive jobs through the provider that LocalProviderList builds from a stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveProviderTest
{
    /**
     * Each test gets a fresh local directory, which the copy tests mount as storage provider 0.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private StubServer.Tree tree;
    private StubServer.Node top;
    private String user;
    /**
     * Set only by mount(), and replaced on each call with the provider that the freshly started
     * registry built from the stored account.
     */
    private IProvider drive;

    @Before
    public void setUp()
    {
        // The service is installed before StubServer.get(), so this test's tree, codes and tokens
        // are taken from the installed service.
        OneDriveService.install();
        server = StubServer.get();
        // A random user keeps this test's files and tokens apart from those of other tests on the
        // same server.
        user = "user-" + UUID.randomUUID();
        tree = server.tree(SERVICE, user);
        top = tree.root();
    }

    @Test
    public void signInStoresAUniqueAccountOrUpdatesTheOneItHas() throws Exception
    {
        // The sign-in backend needs the Google account and the Contacts permission that
        // addGoogleAccount grants.
        TestSupport.addGoogleAccount();
        assertEquals(OneDriveService.SIGN_IN_URL, new OneDriveProvider().getSignInUrl(activity()));

        // Two sign-ins, each with a fresh code and no account to update, store two accounts; the
        // second gets the numbered name "OneDrive 2".
        redirect(code(), null);
        redirect(code(), null);
        List<ProviderAccount> accounts = new AccountStore().getAccounts(context());
        // The two new accounts are read from the end of the list, so the checks hold whatever
        // accounts come before them.
        ProviderAccount first = accounts.get(accounts.size() - 2);
        assertEquals("OneDrive OneDrive 2", first.Name + " " + accounts.get(accounts.size() - 1).Name);
        assertEquals(top.id, first.RootPathId);
        // The stored token maps back to this user on the server, and the stored root is the id of
        // the tree's root node.
        assertEquals(user, server.account(SERVICE, first.Token));
        assertNotNull(ProviderList.getInstance().getProviderById(first.Id));
        // Each sign-in also adds a row to the Shortcuts table of accounts.db, so two names
        // starting with OneDrive must be there.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("accounts.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Shortcuts", "Name LIKE 'OneDrive%'"));
        db.close();

        // When first is passed as the account to update, the count stays the same but the token is
        // replaced by a new one for the same user.
        String oldToken = first.Token;
        redirect(code(), first);
        ProviderAccount updated = new AccountStore().loadByIndex(context(), first.Id);
        assertEquals(accounts.size(), new AccountStore().getAccounts(context()).size());
        assertNotEquals(oldToken, updated.Token);
        assertEquals(user, server.account(SERVICE, updated.Token));
    }

    @Test
    public void aRefusedOrFailedSignInShowsItsMessage() throws Exception
    {
        TestSupport.addGoogleAccount();
        // The error_description is decoded, so '+' becomes a space, and it is shown as the toast
        // text.
        redirect("http://localhost/?error=access_denied&error_description=The+user+declined", null);
        assertEquals("The user declined", ShadowToast.getTextOfLatestToast());

        // A code the server never issued is rejected, and the server's own message reaches the
        // toast.
        redirect("http://localhost/?code=never-issued", null);
        assertEquals("The code is invalid or has already been used", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsesAFolderPastTheFirstPage() throws Exception
    {
        StubServer.Node big = tree.create(top, "Big", true, null);
        // File i holds i bytes, so f129.txt (index 129) must report a size of 129; PAGE + 30
        // entries force the listing to go beyond one page.
        for (int i = 0; i < OneDriveService.PAGE + 30; i++)
            tree.create(big, String.format("f%03d.txt", i), false, new byte[i]);
        mount();

        ArrayList<ProviderFile> files = list(child(list(), "Big"));

        assertEquals(OneDriveService.PAGE + 30, files.size());
        ProviderFile last = child(files, "f129.txt");
        assertEquals(129, last.getFileSize());
        // The provider's unique id is the server node id, found here through the node's path.
        assertEquals(tree.byPath(last.getFullPath()).id, last.getUniqueId());
    }

    @Test
    public void collectsASubtreeSortedAndByName() throws Exception
    {
        StubServer.Node docs = tree.create(top, "Docs", true, null);
        tree.create(docs, "a.txt", false, null);
        tree.create(docs, "b.txt", false, null);
        tree.create(tree.create(docs, "Sub", true, null), "c.txt", false, null);
        mount();
        ProviderFile parent = child(list(), "Docs");
        SortOptions descending = new SortOptions();
        descending.sortBy = FileSorter.SORT_NAME;
        descending.sortDirection = FileSorter.DESCENDING;

        // With true, each folder comes before its contents; with false, after them, so /Docs ends
        // the list. Within a folder the order is descending by name: Sub, b.txt, a.txt.
        assertEquals("[/Docs, /Docs/Sub, /Docs/Sub/c.txt, /Docs/b.txt, /Docs/a.txt]", paths(drive.listSubtree(context(), parent, true, null, descending)));
        assertEquals("[/Docs/Sub/c.txt, /Docs/Sub, /Docs/b.txt, /Docs/a.txt, /Docs]", paths(drive.listSubtree(context(), parent, false, null, descending)));
        // The filter "c." keeps only matching items, but the folder the walk started from stays
        // first; /Docs/Sub is left out.
        assertEquals("[/Docs, /Docs/Sub/c.txt]", paths(drive.listSubtree(context(), parent, true, "c.", null)));
    }

    @Test
    public void searchFindsNamesInEverySubfolder() throws Exception
    {
        tree.create(top, "report.txt", false, null);
        StubServer.Node docs = tree.create(top, "Docs", true, null);
        tree.create(docs, "notes.txt", false, null);
        tree.create(tree.create(docs, "Sub", true, null), "Q-REPORT.md", false, null);
        mount();
        ProviderPath root = new ProviderPath();
        root.addFile(drive.getRootFile(context()));

        // Matching ignores case, so "Report" finds Q-REPORT.md deep in the tree; without
        // subfolders only /report.txt is found. TestSupport.search sorts the hits.
        assertEquals("[/Docs/Sub/Q-REPORT.md, /report.txt]", TestSupport.search(drive, root, "Report", true).toString());
        assertEquals("[/report.txt]", TestSupport.search(drive, root, "Report", false).toString());
    }

    @Test
    public void movesALocalFolderToOneDriveAndCopiesItBackVerified() throws Exception
    {
        // A move is built as copy plus delete pairs, with an empty file and a name with a space
        // among the files.
        String root = folder.getRoot().getPath();
        write(root + "/src/one.txt", "1");
        write(root + "/src/sub/two.txt", "22");
        write(root + "/src/my notes.txt", "3");
        write(root + "/src/empty.txt", "");
        IProvider storage = TestSupport.mountVolume(root).getProviderById(0);
        mount();
        ArrayList<TaskOperation> ops = new ArrayList<TaskOperation>();
        // The walk puts parents first, so every folder is copied before the files inside it.
        for (ProviderFile source : storage.listSubtree(null, file(0, root, "src", true), true, null, null))
        {
            // The target parent is the source parent made relative to root, so root + "/src/sub"
            // becomes "/src/sub". Only src itself sits directly in root; its target gets the drive
            // root's id as parent.
            ProviderFile target = file(drive.getProviderId(), source.getParent().substring(root.length()), source.getFileName(), source.isDirectory());
            if (source.getParent().equals(root))
                target.setParentId(top.id);
            TaskOperation copy = operation(TaskAction.COPY, source, target);
            TaskOperation delete = operation(TaskAction.DELETE, source, null);
            // Each file delete is linked to its copy, while folder deletes are not.
            delete.linkedOperation = source.isDirectory() ? null : copy;
            // Copies stay in walk order and deletes go in reverse. Trace: [c0,d0], then
            // [c0,c1,d1,d0], then [c0,c1,c2,d2,d1,d0]. So children are deleted before their
            // folders, and every delete runs after all copies.
            ops.add(ops.size() / 2, copy);
            ops.add(ops.size() / 2 + 1, delete);
        }

        assertNoErrors(runTask(true, ops.toArray(new TaskOperation[0])));
        assertEquals("1", read("/src/one.txt"));
        assertEquals("22", read("/src/sub/two.txt"));
        // The empty file reads back as "", which makes the joined text "3 ".
        assertEquals("3 ", read("/src/my notes.txt") + " " + read("/src/empty.txt"));
        // Six items give twelve operations, so index 3 is one of the copies, and it must be
        // verified.
        assertTrue(ops.get(3).verified);
        assertFalse(new File(root, "src").exists());

        ops.clear();
        // Copying back rebuilds each remote parent under root/back, e.g. "/src/sub" becomes root +
        // "/back/src/sub"; back is created before the task runs.
        for (ProviderFile source : drive.listSubtree(context(), child(list(), "src"), true, null, null))
            ops.add(operation(TaskAction.COPY, source, file(0, root + "/back" + source.getParent(), source.getFileName(), source.isDirectory())));
        new File(root, "back").mkdir();

        assertNoErrors(runTask(true, ops.toArray(new TaskOperation[0])));
        // Only copies are in this list, so index 3 is again a copy.
        assertTrue(ops.get(3).verified);
        assertEquals("22", Files.readString(new File(root, "back/src/sub/two.txt").toPath()));
        assertEquals("1", Files.readString(new File(root, "back/src/one.txt").toPath()));
    }

    @Test
    public void anExistingFileIsReplacedOnlyWhenTheAnswerIsYes() throws Exception
    {
        write(folder.getRoot() + "/a b.txt", "new");
        // The remote file has the same name with "old" content; its node id is kept to prove that
        // it is overwritten in place.
        String id = tree.create(top, "a b.txt", false, "old".getBytes()).id;
        IProvider storage = TestSupport.mountVolume(folder.getRoot().getPath()).getProviderById(0);
        mount();
        ProviderFile target = file(drive.getProviderId(), "", "a b.txt", false);
        target.setParentId(top.id);
        File root = folder.getRoot();
        // The temp folder is passed as a folder of provider 0, and its listing supplies a source
        // with full metadata for "a b.txt".
        FileTask task = runTask(true, operation(TaskAction.COPY, child(storage.listSubtree(null, file(0, root.getParent(), root.getName(), true), true, null, null), "a b.txt"), target));
        // The first run stops with FileExistsException and leaves the remote content unchanged.
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", read("/a b.txt"));

        // The answer "Y" is given and the task is run again through the same TaskService; the node
        // keeps its id but gets the new content.
        task.answer = "Y";
        TestSupport.runAgain(task);
        assertTrue(task.getOperation().verified);
        assertEquals("new", read("/a b.txt"));
        assertEquals(id, tree.byPath("/a b.txt").id);
    }

    @Test
    public void renamesDeletesAndCreatesAFolder() throws Exception
    {
        StubServer.Node docs = tree.create(top, "Docs", true, null);
        String id = tree.create(docs, "a.txt", false, null).id;
        tree.create(docs, "gone.txt", false, null);
        mount();
        ProviderFile parent = child(list(), "Docs");
        ArrayList<ProviderFile> files = list(parent);
        ProviderFile created = file(drive.getProviderId(), "/Docs", "New", true);
        // The new folder is placed by the parent's id. After creation, the server id is written
        // back into created, as the check on the last lines shows.
        created.setParentId(parent.getUniqueId());

        // All three operations go in one task without verification; the rename keeps the node id,
        // as checked below.
        assertNoErrors(runTask(false,
                operation(TaskAction.RENAME, child(files, "a.txt"), file(drive.getProviderId(), "/Docs", "b.txt", false)),
                operation(TaskAction.DELETE, child(files, "gone.txt"), null),
                operation(TaskAction.CREATE_DIRECTORY, null, created)));

        assertEquals(id, tree.byPath("/Docs/b.txt").id);
        assertNull(tree.byPath("/Docs/a.txt"));
        assertNull(tree.byPath("/Docs/gone.txt"));
        assertEquals(tree.byPath("/Docs/New").id, created.getUniqueId());
        assertTrue(tree.byPath("/Docs/New").folder);
    }

    @Test
    public void summarizesTheAccount() throws Exception
    {
        tree.create(tree.create(top, "Docs", true, null), "a.bin", false, new byte[300]);
        mount();

        ProviderData data = drive.getAccountData(context());

        // Items 0, 1 and 2 are total quota, free space and used space: with one 300-byte file,
        // free is quota - 300 and used is 300.
        assertEquals(user + " " + tree.quota() + " " + (tree.quota() - 300) + " 300", data.getEMail() + " " + data.getItem(0).Value + " " + data.getItem(1).Value + " " + data.getItem(2).Value);
    }

    @Test
    public void anExpiredTokenIsRefreshedThroughTheBackendUnlessRevoked() throws Exception
    {
        TestSupport.addGoogleAccount();
        tree.create(top, "a.txt", false, null);
        // A token issued with lifetime 0 and stored with expiration 0 is already expired, so the
        // first listing must go through the refresh token.
        String refresh = mount(server.issue(SERVICE, user, 0), 0);

        assertEquals("a.txt", list().get(0).getFileName());

        // After the refresh, the stored account holds a working token and a new refresh token. The
        // old refresh token no longer maps to the user, and the expiration lies in the future.
        ProviderAccount stored = new AccountStore().loadByIndex(context(), drive.getProviderId());
        assertEquals(user, server.account(SERVICE, stored.Token));
        assertEquals(user, server.accountOfRefresh(SERVICE, stored.RefreshToken));
        assertNull(server.accountOfRefresh(SERVICE, refresh));
        assertTrue(stored.Expiration > System.currentTimeMillis());

        // A second expired mount whose refresh token is revoked makes the listing throw the
        // server's refusal message.
        server.revoke(mount(server.issue(SERVICE, user, 0), 0));
        assertEquals("The refresh token is invalid or has been revoked", assertThrows(Exception.class, () -> list()).getMessage());
    }

    @Test
    public void anErrorAnswerReachesTheUserAsItsMessage() throws Exception
    {
        tree.create(top, "a.txt", false, null);
        tree.create(top, "b.txt", false, null);
        write(folder.getRoot() + "/c.txt", "c");
        TestSupport.mountVolume(folder.getRoot().getPath());
        mount();

        // Renaming onto an existing name fails with the server's message, and a.txt stays where it
        // was.
        FileTask task = runTask(false, operation(TaskAction.RENAME, child(list(), "a.txt"), file(drive.getProviderId(), "", "b.txt", false)));
        assertEquals("An item named b.txt already exists in this folder", task.getOperation().error.getMessage());
        assertNotNull(tree.byPath("/a.txt"));

        ProviderFile source = file(0, folder.getRoot().getPath(), "c.txt", false);
        // file() leaves the size unset, so it is set to the one byte that c.txt holds.
        source.setFileSize(1);
        ProviderFile target = file(drive.getProviderId(), "/gone", "c.txt", false);
        // The parent folder is created and then deleted, so the upload targets an id the server no
        // longer knows and gets "Item does not exist".
        target.setParentId(tree.create(top, "gone", true, null).id);
        tree.delete(tree.byPath("/gone"));
        assertEquals("Item does not exist", runTask(false, operation(TaskAction.COPY, source, target)).getOperation().error.getMessage());
    }

    /**
     * Asks the server for a new refresh token for the user, stores the account rooted at the
     * tree's root and replaces drive. The refresh token is returned so tests can check that it
     * rotates or can revoke it.
     */
    private String mount(String token, long expiration)
    {
        String refresh = server.refreshToken(SERVICE, user);
        drive = TestSupport.mountAccount("OneDrive", "OneDrive", top.id, token, refresh, expiration, null);
        return refresh;
    }

    private void mount()
    {
        // The stored expiration is one minute short of the server lifetime, so the provider treats
        // the token as expiring before the server does.
        mount(server.issue(SERVICE, user, OneDriveService.LIFETIME), System.currentTimeMillis() + OneDriveService.LIFETIME - 60000);
    }

    /**
     * Finishes a sign-in with the given redirect on a new activity; a null account means a new
     * account, otherwise that account is updated. The call returns only once the activity is
     * finishing.
     */
    private static void redirect(String url, ProviderAccount account) throws Exception
    {
        Activity activity = activity();
        new OneDriveProvider().finishSignIn(activity, url, account);
        TestSupport.await(() -> activity.isFinishing());
    }

    private String code()
    {
        // A fresh authorization code for this test's user, in the redirect form that finishSignIn
        // reads.
        return "http://localhost/?code=" + server.code(SERVICE, user);
    }

    private static Activity activity()
    {
        return Robolectric.buildActivity(LocalMainActivity.class).setup().get();
    }

    /**
     * Builds the path from drive's root through the given folders; with no folders it lists the
     * root.
     */
    private ArrayList<ProviderFile> list(ProviderFile... folders) throws Exception
    {
        ProviderPath path = new ProviderPath();
        path.addFile(drive.getRootFile(context()));
        for (ProviderFile f : folders)
            path.addFile(f);
        return drive.listDirectory(context(), path, false, null).Files;
    }

    /**
     * Throws the first operation error so the test fails with that operation's own exception.
     */
    private static void assertNoErrors(FileTask task) throws Exception
    {
        for (TaskOperation o : task.getOperations())
            if (o.error != null)
                throw o.error;
    }

    private static ProviderFile child(List<ProviderFile> files, String name)
    {
        for (ProviderFile f : files)
            if (f.getFileName().equals(name))
                return f;
        // The failure message names the missing item and lists the paths that were there.
        throw new AssertionError("no " + name + " in " + paths(files));
    }

    private static String paths(List<ProviderFile> files)
    {
        List<String> paths = new ArrayList<String>();
        for (ProviderFile f : files)
            paths.add(f.getFullPath());
        return paths.toString();
    }

    private String read(String path)
    {
        // Reads the node's bytes as text with the platform's default charset.
        return new String(tree.byPath(path).data);
    }

    private static void write(String path, String text) throws Exception
    {
        // Parent folders are created first, so nested paths such as src/sub/two.txt can be
        // written.
        new File(path).getParentFile().mkdirs();
        Files.writeString(new File(path).toPath(), text);
    }
}
