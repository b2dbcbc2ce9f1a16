/*
 * Tests the Dropbox provider under Robolectric against an in-process stub service. setUp must run
 * before every test: it installs the stub, mounts a temporary folder as the local volume, makes a
 * new stub user with its own file tree, and mounts a Dropbox account holding a token issued for
 * that user. Each test seeds the stub tree directly with put, drives the provider or runs file
 * tasks, and then checks both the returned values and the stub tree. The helpers cloud and local
 * only build ProviderFile descriptors for the two sides. Only local also writes real data to disk.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

import static net.mideren.filemanagerplus.TestSupport.context;
import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static net.mideren.stubs.DropboxService.SERVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Providers.*;
import net.mideren.filemanagerlib.Service.TaskService;
import net.mideren.filemanagerlib.Task.*;
import net.mideren.filemanagerlib.Window.*;
import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.TestSupport;
import net.mideren.stubs.DropboxService;
import net.mideren.stubs.StubServer;
import net.mideren.stubs.StubServer.*;

@RunWith(RobolectricTestRunner.class)
public class DropboxProviderTest
{
    /**
     * Static counter shared by all tests in the run, so each test gets its own user address and
     * stub tree.
     */
    private static int users;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * root is the temporary folder mounted as the local volume, and user is the stub account that
     * owns this test's tree.
     */
    private String root, user;
    private Tree tree;
    private IProvider dropbox;

    @Before
    public void setUp() throws Exception
    {
        DropboxService.install();
        root = folder.getRoot().getPath();
        TestSupport.mountVolume(root);
        user = "user" + ++users + "@example.com";
        tree = StubServer.get().tree(SERVICE, user);
        String token = StubServer.get().issue(SERVICE, user, DropboxService.TOKEN_LIFETIME);
        // The account data is a JSON object whose uid is the stub root node's id. The sign-in test
        // expects this exact string to be stored for a new account.
        dropbox = TestSupport.mountAccount("Dropbox", "Dropbox", null, token, null, 0, "{\"uid\":\"" + tree.root().id + "\"}");
    }

    /**
     * A null text creates a folder with no data, and any other text creates a file holding its
     * bytes. The new node is returned so calls can nest, as in put(put(root, "docs", null), ...).
     */
    private Node put(Node parent, String name, String text)
    {
        return tree.create(parent, name, text == null, text == null ? null : text.getBytes());
    }

    /**
     * byPath returns null for an absent path, so calling this on a missing entry throws rather
     * than returning empty text.
     */
    private String text(String path)
    {
        return new String(tree.byPath(path).data);
    }

    /**
     * Only builds a descriptor under this account's provider id, and makes no call to the stub.
     */
    private ProviderFile cloud(String parent, String name, boolean directory)
    {
        return file(dropbox.getProviderId(), parent, name, directory);
    }

    /**
     * Writes the real file, or makes the directory when data is null, creating the parent
     * directories first so "dir/b.txt" works before any "dir" copy has run. Provider id 0 marks
     * the local side. The recorded size is read from disk after writing, so an empty array gives
     * 0.
     */
    private ProviderFile local(String relative, byte[] data) throws Exception
    {
        File f = new File(root, relative);
        f.getParentFile().mkdirs();
        if (data == null) f.mkdir();
        else Files.write(f.toPath(), data);
        ProviderFile pf = file(0, f.getParent(), f.getName(), data == null);
        pf.setFileSize(f.length());
        return pf;
    }

    /**
     * A one-element path that holds only the provider root, which is what listDirectory and the
     * search helper take here.
     */
    private ProviderPath rootPath()
    {
        ProviderPath path = new ProviderPath();
        path.addFile(dropbox.getRootFile(context()));
        return path;
    }

    private ProviderResult listRoot() throws Exception
    {
        return dropbox.listDirectory(context(), rootPath(), false, null);
    }

    private static LocalMainActivity activity()
    {
        return Robolectric.buildActivity(LocalMainActivity.class).setup().get();
    }

    /**
     * Keeps the provider's order, so the assertions check ordering as well as content.
     */
    private static List<String> names(List<ProviderFile> files)
    {
        List<String> names = new ArrayList<String>();
        for (ProviderFile f : files) names.add(f.getFullPath());
        return names;
    }

    @Test
    public void signsInStoresTheAccountAndAddsTheShortcut() throws Exception
    {
        TestSupport.addGoogleAccount();
        assertEquals(DropboxService.SIGN_IN_URL, new DropboxProvider().getSignInUrl(context()));

        // The activity receives the asynchronous sign-in result and finishes itself when it is
        // done.
        LocalMainActivity activity = activity();
        // The redirect carries a one-time code that the stub issued for this test's user.
        new DropboxProvider().finishSignIn(activity, "http://localhost/?code=" + StubServer.get().code(SERVICE, user), null);
        TestSupport.await(activity::isFinishing);

        ProviderAccount account = null;
        // setUp already mounted one Dropbox account, so the newly signed-in one is found by the
        // name "Dropbox 2". If no name matches, account stays null and the next line fails with an
        // exception.
        for (ProviderAccount a : new AccountStore().getAccounts(context())) if ("Dropbox 2".equals(a.Name)) account = a;
        assertEquals("{\"uid\":\"" + tree.root().id + "\"}", account.Data);
        assertEquals(user, ProviderList.getInstance().getProviderById(account.Id).getAccountData(context()).getEMail());
        // Reads the stored shortcut straight from accounts.db to prove that sign-in also added a
        // shortcut row for the new provider id.
        Cursor c = SQLiteDatabase.openDatabase(context().getDatabasePath("accounts.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("SELECT Name FROM Shortcuts WHERE ProviderId = ?", new String[] { "" + account.Id });
        assertTrue(c.moveToFirst());
        assertEquals("Dropbox 2", c.getString(0));
    }

    @Test
    public void signInErrorsShowTheirMessage() throws Exception
    {
        TestSupport.addGoogleAccount();
        LocalMainActivity activity = activity();
        // The error description arrives form-encoded, so the toast text shows the plus signs
        // decoded to spaces.
        new DropboxProvider().finishSignIn(activity, "http://localhost/?error_description=The+user+declined+access&error=access_denied", null);
        // Runs the posted main-thread work so that the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The user declined access", ShadowToast.getTextOfLatestToast());

        LocalMainActivity second = activity();
        // This code was never issued by the stub, so the stub rejects it and its message reaches
        // the toast.
        new DropboxProvider().finishSignIn(second, "http://localhost/?code=used-or-made-up", null);
        TestSupport.await(second::isFinishing);
        assertEquals("The sign-in code is unknown or was used already", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsesOneFolderAcrossPages() throws Exception
    {
        // The file inside "docs" must not appear, because the listing covers one level only.
        put(put(tree.root(), "docs", null), "inside.txt", "not listed");
        Node a = put(tree.root(), "a.txt", "aaa");
        put(tree.root(), "b.txt", "bb");
        put(tree.root(), "c.txt", "");
        put(tree.root(), "d.txt", "dddd");

        ProviderResult result = listRoot();

        // Entries come back sorted by path: "/d.txt" sorts before "/docs" because '.' sorts before
        // 'o'.
        assertEquals(List.of("/a.txt", "/b.txt", "/c.txt", "/d.txt", "/docs"), names(result.Files));
        assertEquals(3, result.Files.get(0).getFileSize());
        // The date keeps whole seconds only. For example, a modified time of 1234567 ms becomes
        // 1234000.
        assertEquals(a.modified / 1000 * 1000, result.Files.get(0).getDate());
        // The cursor returned with a listing is what pollChanges later starts from.
        assertNotNull(result.Cursor);
    }

    @Test
    public void collectsASortedSubtree() throws Exception
    {
        Node docs = put(tree.root(), "docs", null);
        put(docs, "small.txt", "s");
        put(docs, "large.txt", "llllll");
        put(docs, "medium.txt", "mmm");
        put(tree.root(), "top.txt", "tttt");
        SortOptions sort = new SortOptions();
        sort.sortBy = FileSorter.SORT_SIZE;
        sort.sortDirection = FileSorter.DESCENDING;
        ProviderFile top = dropbox.getRootFile(context());

        // With true, each folder comes before its contents, so the root (full path "") is first.
        // Inside "docs" the files run by size descending: large 6, medium 3, small 1.
        assertEquals(List.of("", "/top.txt", "/docs", "/docs/large.txt", "/docs/medium.txt", "/docs/small.txt"),
                names(dropbox.listSubtree(context(), top, true, null, sort)));
        // With false, the same order is reversed per level: the contents come before their folder
        // and the root comes last.
        assertEquals(List.of("/top.txt", "/docs/large.txt", "/docs/medium.txt", "/docs/small.txt", "/docs", ""),
                names(dropbox.listSubtree(context(), top, false, null, sort)));
    }

    @Test
    public void searchesByNameInEveryFolder() throws Exception
    {
        Node docs = put(tree.root(), "docs", null);
        put(put(docs, "old", null), "Report-2019.pdf", "x");
        put(docs, "report.txt", "y");
        put(docs, "notes.txt", "z");
        put(tree.root(), "REPORTS", null);
        // The match is a case-insensitive substring at any depth, folders included. "notes.txt"
        // has no match and is left out.
        assertEquals(List.of("/REPORTS", "/docs/old/Report-2019.pdf", "/docs/report.txt"), TestSupport.search(dropbox, rootPath(), "Report", true));
    }

    @Test
    public void copiesFilesAndFoldersToDropboxAndBackWithVerify() throws Exception
    {
        // With 8-byte reads one upload request carries at most 102,400 bytes: start, append, finish.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("CacheSize", 8).commit();
        // 102,523 bytes is just over the 102,400-byte limit per request, so the upload needs an
        // append step. The varying fill means a shifted or repeated chunk would fail the
        // comparison.
        byte[] big = new byte[102400 + 123];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31 + i / 7);

        // The folder operation is placed before its children so that the target folder exists when
        // they are uploaded.
        FileTask up = runTask(true,
                operation(TaskAction.COPY, local("big.bin", big), cloud("", "big.bin", false)),
                operation(TaskAction.COPY, local("dir", null), cloud("", "dir", true)),
                operation(TaskAction.COPY, local("dir/b.txt", "bee".getBytes()), cloud("/dir", "b.txt", false)),
                operation(TaskAction.COPY, local("dir/empty.txt", new byte[0]), cloud("/dir", "empty.txt", false)));

        for (TaskOperation op : up.getOperations()) assertNull(op.error);
        // The first operation is the large upload, and it must pass verification after the upload.
        assertTrue(up.getOperations().get(0).verified);
        assertArrayEquals(big, tree.byPath("/big.bin").data);
        assertEquals("bee", text("/dir/b.txt"));
        assertEquals("", text("/dir/empty.txt"));

        new File(root, "back").mkdir();
        List<TaskOperation> down = new ArrayList<TaskOperation>();
        // With true, "/dir" comes before its files. Each target is rebuilt under root/back plus
        // the source's own parent path.
        for (ProviderFile f : dropbox.listSubtree(context(), cloud("", "dir", true), true, null, null))
            down.add(operation(TaskAction.COPY, f, file(0, root + "/back" + f.getParent(), f.getFileName(), f.isDirectory())));
        // Index 0 of the root listing is "/big.bin", because it sorts before "/dir".
        down.add(operation(TaskAction.COPY, listRoot().Files.get(0), file(0, root + "/back", "big.bin", false)));
        FileTask back = runTask(true, down.toArray(new TaskOperation[0]));

        for (TaskOperation op : back.getOperations()) assertNull(op.error);
        // Index 1 is the first file after the "/dir" folder entry. That entry is at index 0,
        // because the subtree listing puts parents first.
        assertTrue(back.getOperations().get(1).verified);
        assertEquals("bee", new String(Files.readAllBytes(new File(root, "back/dir/b.txt").toPath())));
        assertEquals(0, new File(root, "back/dir/empty.txt").length());
        assertArrayEquals(big, Files.readAllBytes(new File(root, "back/big.bin").toPath()));
    }

    @Test
    public void copiesAFileThatShrankAfterItWasListed() throws Exception
    {
        // The descriptor records 10 bytes, but the file is cut to 3 bytes before the copy, so the
        // upload has to send what is actually on disk.
        ProviderFile log = local("log.txt", "0123456789".getBytes());
        Files.write(new File(root, "log.txt").toPath(), "012".getBytes());
        FileTask task = runTask(false, operation(TaskAction.COPY, log, cloud("", "log.txt", false)));
        assertNull(task.getOperation().error);
        assertEquals("012", text("/log.txt"));
    }

    @Test
    public void copyOntoAnExistingFileAsksBeforeOverwriting() throws Exception
    {
        // The existing entries are on the listing's second page.
        put(tree.root(), "a.txt", "a");
        put(tree.root(), "b.txt", "b");
        put(tree.root(), "dir", null);
        put(tree.root(), "report.txt", "old");
        FileTask task = runTask(false,
                operation(TaskAction.COPY, local("dir", null), cloud("", "dir", true)),
                operation(TaskAction.COPY, local("report.txt", "new".getBytes()), cloud("", "report.txt", false)));

        // An existing folder is only flagged as already existing. An existing file stops the
        // operation with FileExistsException and leaves the stub copy untouched.
        assertTrue(task.getOperations().get(0).alreadyExists);
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", text("/report.txt"));

        // The answer "Y" lets the second run overwrite the file.
        task.answer = "Y";
        TestSupport.runAgain(task);

        assertTrue(task.getOperation().completed);
        assertEquals("new", text("/report.txt"));
    }

    @Test
    public void renamesDeletesAndCreatesFolders() throws Exception
    {
        Node a = put(tree.root(), "a.txt", "aaa");
        put(tree.root(), "dir", null);
        put(put(tree.root(), "old", null), "x.txt", "x");

        // One rename both moves a file into "/dir" and changes its name. The delete removes a
        // folder that still has content.
        FileTask task = runTask(false,
                operation(TaskAction.RENAME, cloud("", "a.txt", false), cloud("/dir", "c.txt", false)),
                operation(TaskAction.DELETE, cloud("", "old", true), null),
                operation(TaskAction.CREATE_DIRECTORY, null, cloud("/dir", "new", true)));

        for (TaskOperation op : task.getOperations()) assertNull(op.error);
        // The same Node object turns up at the new path, so the rename moved the entry and did not
        // copy it.
        assertEquals(a, tree.byPath("/dir/c.txt"));
        assertNull(tree.byPath("/a.txt"));
        assertNull(tree.byPath("/old"));
        assertTrue(tree.byPath("/dir/new").folder);
    }

    @Test
    public void summarisesTheAccount() throws Exception
    {
        put(tree.root(), "a.txt", "12345");
        put(put(tree.root(), "dir", null), "b.txt", "123");

        ProviderData data = dropbox.getAccountData(context());

        assertEquals(user, data.getEMail());
        // Items 0 to 2 are quota, free space and used space. Usage counts files at every depth: 5
        // bytes in the root plus 3 in "dir" gives 8.
        assertEquals(tree.quota(), data.getItem(0).Value);
        assertEquals(tree.quota() - 8, data.getItem(1).Value);
        assertEquals(8, data.getItem(2).Value);
    }

    @Test
    public void broadcastsTheChangesSinceTheCursor() throws Exception
    {
        put(tree.root(), "gone.txt", "g");
        Node dir = put(tree.root(), "dir", null);
        // The cursor is taken before any change below, so the poll sees all three changes.
        String cursor = listRoot().Cursor;
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver()
        {
            public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter(dropbox.getProviderId() + ":/"));
        tree.delete(tree.byPath("/gone.txt"));
        // This file is added inside "dir" and not in the root, so it must not produce a broadcast.
        put(dir, "elsewhere.txt", "not in this folder");
        put(tree.root(), "new.txt", "n");

        // The first poll delivers the changes and returns a new cursor. Polling again from that
        // cursor must also return a non-null cursor.
        String next = dropbox.pollChanges(context(), cursor);
        assertNotNull(dropbox.pollChanges(context(), next));
        // LocalBroadcastManager delivers on the main looper, so it must be idled before counting.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two broadcasts arrive, in change order: the deletion and then the new root file,
        // which is reported as a COPY.
        assertEquals(2, received.size());
        assertEquals(TaskAction.DELETE, received.get(0).getSerializableExtra("Action"));
        assertEquals("gone.txt", ((ProviderFile) received.get(0).getParcelableExtra("File")).getFileName());
        assertEquals(TaskAction.COPY, received.get(1).getSerializableExtra("Action"));
        assertEquals("new.txt", ((ProviderFile) received.get(1).getParcelableExtra("File")).getFileName());
    }

    @Test
    public void initializeRevokesTheToken() throws Exception
    {
        listRoot();
        // After signOut the stored token is revoked at the stub, so the next listing fails with
        // the stub's message.
        dropbox.signOut(context());
        try
        {
            listRoot();
            fail("the revoked token still works");
        }
        catch (Exception e)
        {
            assertEquals("The access token is unknown, revoked or expired", e.getMessage());
        }
    }

    @Test
    public void aServiceErrorReachesTheUserAsItsMessage() throws Exception
    {
        FileTask task = runTask(false, operation(TaskAction.DELETE, cloud("", "missing.txt", false), null));

        // The stub's error summary becomes the operation's message as it is.
        assertEquals("Path not found: /missing.txt", task.getOperation().error.getMessage());

        put(tree.root(), "dir", null);
        // The task is built on a created TaskService, not through runTask, so a monitor can be
        // attached before it runs.
        ServiceController<TaskService> service = Robolectric.buildService(TaskService.class).create();
        FileTask copy = new FileTask(service.get().nextTaskId());
        copy.getOperations().add(operation(TaskAction.COPY, local("c.txt", "c".getBytes()), cloud("/dir", "c.txt", false)));
        // the folder is removed on the service while the upload runs, so that finish fails
        copy.setMonitor(() -> { if (copy.getProgress().bytesTransferred > 0 && tree.byPath("/dir") != null) tree.delete(tree.byPath("/dir")); });
        // The monitor checks that "/dir" still exists, so it deletes the folder only once. The
        // finish step then fails, and its raw JSON error body becomes the message.
        String message = TestSupport.run(service, copy).getOperation().error.getMessage();
        assertTrue(message, message.startsWith("{\"error_summary\":\"Path not found: /dir\""));
    }
}
