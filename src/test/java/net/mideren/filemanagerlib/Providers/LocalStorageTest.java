/*
 * Exercises the storage provider on a temporary folder that is mounted fresh before every test. It
 * covers listing a subtree in both sort directions and turning a storage path into a root-relative
 * one and back. It also covers TaskService's icon lookup for a file type, with its cache and the
 * broadcast sent when the cache is cleared.
 */
package net.mideren.filemanagerlib.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.mideren.filemanagerlib.Service.TaskService;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerplus.TestSupport;

/**
 * The device's storage as the registry builds it from the primary volume: provider 0.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String root;
    private IProvider storage;

    @Before
    public void setUp()
    {
        root = folder.getRoot().getPath();
        storage = TestSupport.mountVolume(root).getProviderById(0);
    }

    @Test
    public void listSubtreeCollectsTheSubtreeSortedWithTheFolderFirstOrLast() throws Exception
    {
        folder.newFolder("top", "mid");
        folder.newFile("top/b.txt");
        folder.newFile("top/a.txt");
        folder.newFile("top/mid/c.txt");
        ProviderFile top = TestSupport.file(0, root, "top", true);
        SortOptions byName = new SortOptions();
        byName.sortBy = FileSorter.SORT_NAME;
        byName.sortDirection = FileSorter.DESCENDING;

        // Descending by name gives top, mid, c.txt, b.txt, a.txt; with true, the folder itself
        // comes first.
        assertEquals("[top, mid, c.txt, b.txt, a.txt]", names(storage.listSubtree(null, top, true, null, byName)));
        byName.sortDirection = FileSorter.ASCENDING;
        // The same options object, switched to ascending and called with false: the folder itself,
        // top, ends the list.
        assertEquals("[a.txt, b.txt, c.txt, mid, top]", names(storage.listSubtree(null, top, false, null, byName)));
    }

    @Test
    public void internalStoragePathsGoRelativeAndBack()
    {
        ProviderPath path = ProviderPath.createInternalStorageRoot(TestSupport.context());
        // The root element shows a fixed display name, but its full path is the mounted temporary
        // root.
        assertEquals("Internal Storage", path.getLast().getDisplayName());
        assertEquals(root, path.getFullPath());
        path.addFile(TestSupport.file(0, root + "/Music", "a.mp3", false));

        // toRelative drops the root prefix, so root + "/Music/a.mp3" becomes "/Music/a.mp3".
        ProviderPath relative = ProviderPath.toRelative(path);
        assertEquals("/Music/a.mp3", relative.getLast().getFullPath());

        // resolvePaths adds the current root back, both to the last file and as the path's first
        // element.
        ProviderPath resolved = ProviderPath.resolvePaths(TestSupport.context(), relative);
        assertEquals(root + "/Music/a.mp3", resolved.getLast().getFullPath());
        assertEquals(root, resolved.getFile(0).getFullPath());
    }

    @Test
    public void aViewersIconIsCachedPerTypeUntilTheCacheIsCleared()
    {
        TaskService service = Robolectric.setupService(TaskService.class);
        final ArrayList<String> actions = new ArrayList<String>();
        // Records the Action extra of every WindowNotify broadcast, so the test can check which
        // ones were sent.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getStringExtra("Action"));
            }
        }, new IntentFilter("WindowNotify"));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("report.pdf")), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.match = IntentFilter.MATCH_CATEGORY_TYPE;
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        Drawable icon = new ColorDrawable(Color.RED);
        // The viewer is registered for a view intent on report.pdf typed application/pdf, and its
        // app icon is set, so getFileIcon must return that exact drawable.
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(view, viewer);
        shadowOf(service.getPackageManager()).setApplicationIcon("com.example.viewer", icon);
        assertSame(icon, service.getFileIcon("report.pdf"));

        shadowOf(service.getPackageManager()).removeResolveInfosForIntent(view, "com.example.viewer");
        // With the viewer gone, the same drawable still comes back, so the icon was served from
        // the cache.
        assertSame(icon, service.getFileIcon("report.pdf"));
        service.clearIconCache();
        // LocalBroadcastManager delivers through the main looper, so the UpdateIcons broadcast
        // reaches the receiver only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // After the cache is cleared, the lookup runs again and, finding no viewer, returns some
        // other drawable.
        assertNotSame(icon, service.getFileIcon("report.pdf"));
        assertEquals("[UpdateIcons]", actions.toString());
    }

    /**
     * Joins the file names in list order in ArrayList.toString form, such as "[a.txt, b.txt]".
     */
    private static String names(ArrayList<ProviderFile> files)
    {
        ArrayList<String> names = new ArrayList<String>();
        for (ProviderFile file : files)
        {
            names.add(file.getFileName());
        }
        return names.toString();
    }
}
