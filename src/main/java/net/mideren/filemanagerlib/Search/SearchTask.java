/*
 * Runs one provider's searchFiles off the main thread, passing its own owner as the callback for
 * hits and cancellation. The shared latch lets a caller wait for several such tasks: with a latch
 * of N, it opens after all N have ended.
 */
package net.mideren.filemanagerlib.Search;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;

/**
 * Searches one provider: params are the context, the provider, the folder, the name filter and
 * whether subfolders are included. The hits go to the owner, and the latch counts down at the end.
 */
public class SearchTask extends AsyncTask<Object, Void, Void>
{
    public interface SearchListener
    {
        void onFileFound(ProviderFile file);

        void onSearchFinished();
    }

    private IProviderTask _Owner;
    private CountDownLatch _Latch;
    private SearchListener _Listener;

    public SearchTask(IProviderTask owner, CountDownLatch latch)
    {
        _Owner = owner;
        _Latch = latch;
    }

    public void setListener(SearchListener listener)
    {
        _Listener = listener;
    }

    @Override
    protected Void doInBackground(Object... params)
    {
        try
        {
            IProvider provider = (IProvider) params[1];
            // The filter is lower-cased here because AndroidProvider.searchFiles compares it with
            // lower-cased names. A wrong type in params throws ClassCastException, which the catch
            // below absorbs.
            provider.searchFiles((Context) params[0], (ProviderPath) params[2], ((String) params[3]).toLowerCase(), (Boolean) params[4], _Owner);
        }
        catch (Exception e)
        {
        }
        finally
        {
            // In finally, so the latch counts down exactly once per task, even when the search
            // throws.
            _Latch.countDown();
        }

        return null;
    }
}
