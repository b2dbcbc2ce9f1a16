/*
 * Drives ProviderList.refreshVolumes with volumes added to and removed from the shadow
 * StorageManager. It then checks the home listing, the account stored for a card, the broadcasts
 * sent to windows and the refresh of the current task's monitor. setUp mounts a temporary folder
 * as the primary volume and records the Action extra of every WindowNotify broadcast into actions.
 * Other tests cover the accounts screen, and adding a shortcut that is read back from its database
 * row.
 */
package net.mideren.filemanagerlib.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Settings;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.TestSupport;

/**
 * Storage volumes, the accounts screen and shortcuts, with Robolectric's StorageManager standing in
 * for the device's volumes.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ShadowStorageManager storageManager;
    private ProviderList providers;
    /**
     * A new list for each test, since JUnit makes a new instance of the class for each test.
     */
    private final ArrayList<String> actions = new ArrayList<String>();

    @Before
    public void setUp()
    {
        storageManager = shadowOf(TestSupport.context().getSystemService(StorageManager.class));
        providers = TestSupport.mountVolume(folder.getRoot().getPath());
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getStringExtra("Action"));
            }
        }, new IntentFilter("WindowNotify"));
    }

    @Test
    public void aCardThatIsNotMountedCountsAsGoneAndTheAppStarts() throws Exception
    {
        addCard("ABCD-1234", Environment.MEDIA_MOUNTED);
        providers.refreshVolumes(TestSupport.context());
        removeCard();
        // The card is back under the same uuid but unmounted, and the refresh below treats it like
        // a removed card.
        addCard("ABCD-1234", Environment.MEDIA_UNMOUNTED);

        providers.refreshVolumes(TestSupport.context());
        assertEquals("[Internal Storage]", homeRows());

        // The main activity starts with the unmounted card present and lists one row.
        ListView list = (ListView) shadowOf(Robolectric.setupActivity(LocalMainActivity.class)).getContentView();
        assertEquals(1, list.getCount());
    }

    @Test
    public void aCardThatComesIsMountedAndOneThatGoesIsUnmounted() throws Exception
    {
        File card = addCard("ABCD-1234", Environment.MEDIA_MOUNTED);

        // False: a removable card coming and going needs no restart, unlike a new primary volume.
        assertFalse(providers.refreshVolumes(TestSupport.context()));
        // Lets queued main-looper work, such as the broadcast, run before the checks.
        idle();
        assertEquals("[Internal Storage, SD card]", homeRows());
        // The card's account is found by its fs uuid; it records the External provider and the
        // card's folder as its root.
        ProviderAccount account = new AccountStore().loadByIndex(TestSupport.context(), new AccountStore().findIndexByUuid(TestSupport.context(), "ABCD-1234"));
        assertEquals("External", account.Provider);
        assertEquals(card.getPath(), account.RootPathName);
        // Exactly one broadcast is sent for the new card.
        assertEquals("[UpdateSummary]", actions.toString());

        // Leaves no current task, so only the task made current by update further down has its
        // refreshes counted.
        TaskManager.getInstance().prepare();
        removeCard();
        providers.refreshVolumes(TestSupport.context());
        assertEquals("[Internal Storage]", homeRows());

        addCard("ABCD-1234", Environment.MEDIA_MOUNTED);
        providers.refreshVolumes(TestSupport.context());
        assertEquals("[Internal Storage, SD card]", homeRows());
        // The returning card reuses its stored account instead of adding another.
        assertEquals(1, new AccountStore().getAccounts(TestSupport.context()).size());

        final int[] refreshed = new int[1];
        FileTask current = new FileTask(1);
        current.setMonitor(new FileTask.Monitor()
        {
            public void refresh()
            {
                refreshed[0]++;
            }
        });
        TaskManager.getInstance().update(current);
        // update itself refreshes the monitor once, so the count restarts before the removal; the
        // 1 checked below comes from refreshVolumes.
        refreshed[0] = 0;
        removeCard();
        providers.refreshVolumes(TestSupport.context());
        assertEquals(1, refreshed[0]);
    }

    @Test
    public void aNewPrimaryVolumeAsksForARestart() throws Exception
    {
        storageManager.resetStorageVolumeList();
        storageManager.addStorageVolume(new StorageVolumeBuilder("primary", folder.newFolder("other"), "Internal Storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setFsUuid("1111-2222").build());

        // True: a primary volume with a new fs uuid asks for a restart.
        assertTrue(providers.refreshVolumes(TestSupport.context()));
    }

    @Test
    public void theAccountsScreenListsTheStoredAccounts()
    {
        AccountStore store = new AccountStore();
        store.insert(TestSupport.context(), "Box", "Box", "0", null, "t", null, 0, null, 0, null, true);
        // The second account's name differs from its provider, so the rows show account names.
        store.insert(TestSupport.context(), "Dropbox", "Work files", "", null, "t", null, 0, null, 0, null, true);

        ListView list = (ListView) shadowOf(Robolectric.setupActivity(Settings.AccountsActivity.class)).getContentView();

        assertEquals(2, list.getCount());
        // Rows come in insertion order.
        assertEquals("Box", list.getItemAtPosition(0));
        assertEquals("Work files", list.getItemAtPosition(1));
    }

    @Test
    public void addShortcutStoresTheRootPathAndTellsTheWindows()
    {
        providers.addShortcut(TestSupport.context(), 7, "root-id", "Box");
        idle();

        // Reads the shortcut straight from the Shortcuts table; its Path column holds a
        // ProviderPath as JSON.
        SQLiteDatabase db = TestSupport.context().openOrCreateDatabase("accounts.db", 0, null);
        Cursor cursor = db.rawQuery("SELECT ProviderId, Name, Path FROM Shortcuts", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(7, cursor.getInt(0));
        assertEquals("Box", cursor.getString(1));
        ProviderFile root = new Gson().fromJson(cursor.getString(2), ProviderPath.class).getLast();
        cursor.close();
        db.close();
        assertEquals("root-id", root.getUniqueId());
        // The last path element is the root directory carrying the given id.
        assertTrue(root.isRoot() && root.isDirectory());
        // The shortcuts update is broadcast before the summary update, in that order.
        assertEquals("[UpdateShortcuts, UpdateSummary]", actions.toString());
    }

    private File addCard(String uuid, String state) throws Exception
    {
        // An empty folder named after the uuid serves as the card's root.
        File card = folder.newFolder(uuid);
        storageManager.addStorageVolume(new StorageVolumeBuilder(uuid, card, "SD card", Process.myUserHandle(), state)
                .setIsRemovable(true).setIsPrimary(false).setFsUuid(uuid).build());
        return card;
    }

    private void removeCard() throws Exception
    {
        storageManager.resetStorageVolumeList();
        // Only the primary volume remains, pointing at the temporary root with no fs uuid.
        storageManager.addStorageVolume(new StorageVolumeBuilder("primary", folder.getRoot(), "Internal Storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setFsUuid(null).build());
        // Deletes the still empty card folder, so a later addCard with the same uuid can create it
        // again.
        new File(folder.getRoot(), "ABCD-1234").delete();
    }

    private String homeRows() throws Exception
    {
        ArrayList<String> rows = new ArrayList<String>();
        // Provider -1 is the home listing; its rows are the mounted volumes' display names.
        for (ProviderFile file : providers.getProviderById(-1).listDirectory(TestSupport.context(), null, false, null).Files)
        {
            rows.add(file.getDisplayName());
        }
        return rows.toString();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
