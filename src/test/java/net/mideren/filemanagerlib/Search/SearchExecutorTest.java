/*
 * Runs SearchExecutor over a small tree of docs/Report.PDF, docs/old/report-2019.txt and notes.txt
 * on the mounted temporary folder, collecting the names the listener reports. A search starts
 * either from home (provider -1), covering every mounted provider, or from one folder of provider
 * 0. The last test cancels the search from inside the listener.
 */
package net.mideren.filemanagerlib.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SearchExecutorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ProviderList providers;
    private final ArrayList<String> hits = new ArrayList<String>();
    private boolean finished;

    @Before
    public void setUp() throws Exception
    {
        folder.newFolder("docs", "old");
        folder.newFile("docs/Report.PDF");
        folder.newFile("docs/old/report-2019.txt");
        folder.newFile("notes.txt");
        providers = TestSupport.mountVolume(folder.getRoot().getPath());
    }

    @Test
    public void searchesEveryMountedProviderFromHome()
    {
        SearchExecutor executor = executor();

        // Matching ignores case: "REPORT" finds Report.PDF and report-2019.txt but not notes.txt.
        executor.execute(TestSupport.context(), providers.getProviderById(-1), null, "REPORT", true);

        // Sorted first, so the check doesn't depend on the order in which hits arrive.
        Collections.sort(hits);
        assertEquals("[Report.PDF, report-2019.txt]", hits.toString());
        assertTrue(finished);
        assertFalse(executor.isRunning());
    }

    @Test
    public void searchesOneFolder()
    {
        ProviderPath docs = ProviderPath.createInternalStorageRoot(TestSupport.context());
        docs.addFile(TestSupport.file(0, folder.getRoot().getPath(), "docs", true));

        // Only report-2019.txt inside docs contains "txt"; notes.txt sits outside docs, and with
        // true the search reaches the old subfolder.
        executor().execute(TestSupport.context(), providers.getProviderById(0), docs, "txt", true);

        assertEquals("[report-2019.txt]", hits.toString());
        assertTrue(finished);
        hits.clear();
        // With false, the match in docs/old is not reported, and "r" matches the uppercase R of
        // Report.PDF.
        executor().execute(TestSupport.context(), providers.getProviderById(0), docs, "r", false);
        assertEquals("[Report.PDF]", hits.toString());
    }

    @Test
    public void aCancelledSearchReportsNothingMore()
    {
        final SearchExecutor executor = new SearchExecutor();
        executor.setListener(new SearchTask.SearchListener()
        {
            public void onFileFound(ProviderFile file)
            {
                hits.add(file.getFileName());
                executor.cancel();
            }

            public void onSearchFinished()
            {
                finished = true;
            }
        });

        // An empty query matches every file, and the listener cancels on the first hit, so exactly
        // one name arrives and onSearchFinished is not called.
        executor.execute(TestSupport.context(), providers.getProviderById(-1), null, "", true);

        assertEquals(1, hits.size());
        assertFalse(finished);
    }

    private SearchExecutor executor()
    {
        SearchExecutor executor = new SearchExecutor();
        executor.setListener(new SearchTask.SearchListener()
        {
            public void onFileFound(ProviderFile file)
            {
                // Adds under the list's lock, in case hits arrive from more than one thread.
                synchronized (hits)
                {
                    hits.add(file.getFileName());
                }
            }

            public void onSearchFinished()
            {
                finished = true;
            }
        });
        return executor;
    }
}
