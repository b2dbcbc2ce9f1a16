/*
 * Runs a file search across one provider or, when started from the home provider, across every
 * mounted provider at once, forwarding hits and completion to a SearchTask.SearchListener. execute
 * starts one SearchTask per provider, each on its own cached thread pool and all sharing one
 * CountDownLatch, then blocks the calling thread on that latch. The volatile running flag is
 * shared by all these threads: cancel clears it, which stops further hits from being forwarded and
 * suppresses the finished callback. setListener also updates tasks already created, so the
 * listener can be swapped during a search.
 */
package net.mideren.filemanagerlib.Search;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;

public class SearchExecutor implements IProviderTask {
    private SearchTask.SearchListener listener;
    private ArrayList<SearchTask> tasks = new ArrayList<SearchTask>();
    /**
     * Read by search threads through onFileFound and isCancelled while written by execute and
     * cancel, hence volatile.
     */
    private volatile boolean running;

    public void execute(Context context, IProvider provider, ProviderPath path, String filter, boolean includeSubFolder) {
        running = true;
        tasks = new ArrayList<SearchTask>();

        try {
            if (provider.getProviderId() == -1) {
                // searching from home covers every mounted provider
                int providerCount = 0;

                for (IProvider p : ProviderList.getInstance().getProviders()) {
                    if (p.getProviderId() != -1 && p.getAccount().Mounted) {
                        providerCount += 1;
                    }
                }

                // One count per searched provider; with no mounted providers the count is zero,
                // await returns at once and the search finishes empty.
                CountDownLatch latch = new CountDownLatch(providerCount);

                for (IProvider p : ProviderList.getInstance().getProviders()) {
                    if (p.getProviderId() != -1 && p.getAccount().Mounted) {
                        ProviderPath rootPath = new ProviderPath();
                        rootPath.addFile(p.getRootFile(context));

                        SearchTask task = new SearchTask(this, latch);

                        task.setListener(listener);
                        task.executeOnExecutor(Executors.newCachedThreadPool(), context, p, rootPath, filter, includeSubFolder);

                        tasks.add(task);
                    }
                }

                latch.await();
            } else {
                CountDownLatch latch = new CountDownLatch(1);

                SearchTask task = new SearchTask(this, latch);

                task.setListener(listener);
                task.executeOnExecutor(Executors.newCachedThreadPool(), context, provider, path, filter, includeSubFolder);

                tasks.add(task);

                latch.await();
            }
        } catch (Exception e) {
        }

        // An interrupted wait or any other exception is swallowed, so finish is still reported
        // unless cancel cleared running first.
        if (running) {
            listener.onSearchFinished();
        }

        running = false;
    }

    @Override
    public void onFileFound(ProviderFile file) {
        if (running) {
            listener.onFileFound(file);
        }
    }

    @Override
    public boolean isCancelled() {
        return !running;
    }

    public void setListener(SearchTask.SearchListener listener) {
        this.listener = listener;

        if (tasks != null) {
            for (SearchTask task : tasks) {
                task.setListener(listener);
            }
        }
    }

    public void cancel() {
        running = false;

        for (SearchTask task : tasks) {
            if (task != null) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    // cancel(false) asks each running task to stop without interrupting its
                    // thread; tasks not yet running are left as they are.
                    task.cancel(false);
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
