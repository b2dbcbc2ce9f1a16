package net.mideren.filemanagerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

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
        folder.newFolder("Music", "Rock");
        TestSupport.mountVolume(folder.getRoot().getPath());
        TestSupport.mountAccount("Box", "Box", "0", "token", null, Long.MAX_VALUE, null);

        LocalMainActivity activity = Robolectric.setupActivity(LocalMainActivity.class);
        ListView list = (ListView) shadowOf(activity).getContentView();
        assertEquals(Arrays.asList("Internal Storage", "Box"), rows(list));

        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("Music"), rows(list));
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("Rock"), rows(list));

        new File(folder.getRoot(), "Music/Pop").mkdir();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("WindowNotify").putExtra("Action", "UpdateSummary"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Pop", "Rock"), sorted(rows(list)));

        activity.onBackPressed();
        assertEquals(Arrays.asList("Music"), rows(list));
        activity.onBackPressed();
        assertEquals(Arrays.asList("Internal Storage", "Box"), rows(list));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static ArrayList<String> rows(ListView list)
    {
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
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
