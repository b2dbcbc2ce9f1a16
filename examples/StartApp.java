/*
 * Runs the app under Robolectric against a temporary folder that serves as the primary volume. It
 * builds the folder's contents, registers the volume with the shadow StorageManager and starts
 * LocalMainActivity. It then waits for the Home rows and prints them, clicks the "Internal
 * Storage" row, and waits for and prints that folder's rows. The volume must be registered before
 * the activity starts, since the activity reads the storage while it is created.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import net.mideren.filemanagerplus.LocalMainActivity;
import net.mideren.filemanagerplus.TestSupport;

/**
 * The start of the app with Robolectric as its host: the device gets its primary storage volume
 * (a folder holding a few files and a folder), LocalMainActivity starts, and its main screen is
 * printed, then the "Internal Storage" row is opened and that listing printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // A fresh, uniquely named folder each run, so no files from an earlier run can show up; it
        // ends up holding one folder and two text files.
        File root = Files.createTempDirectory("storage").toFile();
        new File(root, "Documents").mkdir();
        write(new File(root, "notes.txt"), "Shopping: bread, milk");
        write(new File(root, "todo.txt"), "Call the bank");

        Context context = RuntimeEnvironment.getApplication();
        // The volume gets root as its directory and the mounted state; setupActivity on the next
        // step runs onCreate, so the volume has to exist before it.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Internal Storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setFsUuid(null).build());

        LocalMainActivity activity = Robolectric.setupActivity(LocalMainActivity.class);
        // getContentView returns the view passed to setContentView, which here is the activity's
        // ListView.
        ListView list = (ListView) shadowOf(activity).getContentView();
        print("Home", list, "Internal Storage");

        // Finds the row's position by its text and clicks it; break stops a second equal row from
        // being clicked too.
        for (int i = 0; i < list.getCount(); i++)
        {
            if (list.getItemAtPosition(i).equals("Internal Storage"))
            {
                shadowOf(list).performItemClick(i);
                break;
            }
        }
        // The same ListView now shows the volume's folder, so the wait is for one of the files
        // written above.
        print("Internal Storage", list, "notes.txt");
    }

    /**
     * Runs the main looper until the listing, fetched on another thread, shows the given row, then
     * prints it.
     */
    private static void print(String title, final ListView list, final String row) throws Exception
    {
        TestSupport.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                for (int i = 0; i < list.getCount(); i++)
                {
                    // An exact, case-sensitive match of the row's text; "Notes.txt" would not
                    // match "notes.txt".
                    if (list.getItemAtPosition(i).equals(row))
                        return true;
                }
                return false;
            }
        });
        System.out.println(title + ":");
        for (int i = 0; i < list.getCount(); i++)
        {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

    private static void write(File file, String text) throws Exception
    {
        try (FileWriter writer = new FileWriter(file))
        {
            writer.write(text);
        }
    }
}
