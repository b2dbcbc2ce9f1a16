/*
 * Drives the main activity under Robolectric over a temporary folder mounted as a volume and a
 * mounted Box account, and checks the rows of its content ListView after each step. awaitRows
 * polls through TestSupport.await until the rows match the expected set in any order. It then
 * returns the rows in list order, so a caller can also assert the order.
 */
package net.mideren.filemanagerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen: Home lists the root of every mounted provider, a folder row opens that folder,
 * Back goes up, and a "WindowNotify" broadcast reloads the listing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMainActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void browsesHomeAndTheInternalStorage() throws Exception
    {
        // Gives the storage root a single folder, Music, that holds a single folder, Rock, so each
        // level lists exactly one row.
        folder.newFolder("Music", "Rock");
        TestSupport.mountVolume(folder.getRoot().getPath());
        TestSupport.mountAccount("Box", "Box", "0", "token", null, Long.MAX_VALUE, null);

        LocalMainActivity activity = Robolectric.setupActivity(LocalMainActivity.class);
        ListView list = (ListView) shadowOf(activity).getContentView();
        // The returned rows are in list order, so this also fixes Internal Storage before Box.
        assertEquals(Arrays.asList("Internal Storage", "Box"), awaitRows(list, "Internal Storage", "Box"));

        shadowOf(list).performItemClick(0);
        // fetched on another thread: the rows stay until the main thread takes the listing
        assertEquals(Arrays.asList("Internal Storage", "Box"), rows(list));
        awaitRows(list, "Music");
        shadowOf(list).performItemClick(0);
        awaitRows(list, "Rock");

        // The folder is made on disk behind the activity's back; only the broadcast below makes
        // the list show it.
        new File(folder.getRoot(), "Music/Pop").mkdir();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("WindowNotify").putExtra("Action", "UpdateSummary"));
        awaitRows(list, "Pop", "Rock");

        // Each Back climbs one level, from Rock's listing to Music's and then to Home; a Back at
        // Home finishes the activity.
        activity.onBackPressed();
        awaitRows(list, "Music");
        activity.onBackPressed();
        assertEquals(Arrays.asList("Internal Storage", "Box"), awaitRows(list, "Internal Storage", "Box"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Waits until the list shows these rows, in any order, and returns them in the list's order.
     */
    private static ArrayList<String> awaitRows(final ListView list, String... expected) throws Exception
    {
        // Sorted once, outside the polled callable; the copy keeps the varargs array from being
        // reordered, since Arrays.asList writes through to it.
        final ArrayList<String> wanted = sorted(new ArrayList<String>(Arrays.asList(expected)));
        TestSupport.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Comparing sorted lists ignores order but still needs the same count of each
                // name.
                return sorted(rows(list)).equals(wanted);
            }
        });
        return rows(list);
    }

    private static ArrayList<String> rows(ListView list)
    {
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            // The cast assumes every adapter item is a String.
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    private static ArrayList<String> sorted(ArrayList<String> rows)
    {
        Collections.sort(rows);
        return rows;
    }
}
