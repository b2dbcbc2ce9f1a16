/*
 * Shows one ListView whose rows are the display names of the files in the current folder, with the
 * files kept in _Files at the same positions. A tap on a folder row changes _Path through open,
 * and back changes it through onBackPressed. Either one then calls reload, which lists the path on
 * a new thread and posts the rows to show on the main thread. initProviders must run before
 * showHome, because showHome asks ProviderList for provider -1, whose root is Home.
 */
package net.mideren.filemanagerlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Service.ServiceException;

/**
 * The main screen: a list that starts at Home (the root of every mounted provider), opens a folder
 * row through its provider, goes back up, and reloads on "WindowNotify".
 */
public abstract class BaseMainActivity extends Activity
{
    /**
     * The folder on screen is the last entry of this path; a path whose provider id is -1 is Home.
     */
    private ProviderPath _Path;
    /**
     * Row i of _Adapter is the display name of _Files.get(i); the click handler relies on that
     * order.
     */
    private ArrayList<ProviderFile> _Files = new ArrayList<ProviderFile>();
    private ArrayAdapter<String> _Adapter;

    /**
     * Registered in onCreate for the "WindowNotify" action and unregistered in onDestroy; each
     * broadcast lists the current path again.
     */
    private BroadcastReceiver _Receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reload();
        }
    };

    public abstract String getAdFreeSku();

    public abstract String getPublicKey();

    public abstract void initProviders();

    public abstract String getAnalyticsId();

    public abstract ArrayList<String> getProductSkus();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before showHome below, which looks up provider -1 in ProviderList.
        initProviders();

        _Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(_Adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes _Files, which show fills in the same order as the adapter.
                open(_Files.get(position));
            }
        });
        setContentView(list);

        showHome();
        // The receiver is registered only after the first listing has started, so a broadcast
        // arriving earlier has no effect.
        LocalBroadcastManager.getInstance(this).registerReceiver(_Receiver, new IntentFilter("WindowNotify"));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_Receiver);
        super.onDestroy();
    }

    /**
     * Up one folder; from a provider's root back to Home.
     */
    @Override
    public void onBackPressed()
    {
        // Example: Home, then the Internal Storage root (path size 1), then Documents (size 2).
        // Back removes Documents and lists the root, a second back returns to Home, and a third
        // leaves the activity.
        if (_Path.getSize() > 1)
        {
            _Path.removeLast();
            reload();
        }
        else if (_Path.getProviderId() != -1)
        {
            showHome();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * A provider's root starts a new path; any other folder is appended to the current one.
     */
    private void open(ProviderFile file)
    {
        // Rows that are not folders are ignored.
        if (file.isDirectory())
        {
            if (file.isRoot())
            {
                // A root row comes from the Home listing, so the path starts over instead of
                // keeping Home's entry before it.
                _Path = new ProviderPath();
            }
            _Path.addFile(file);
            reload();
        }
    }

    private void showHome()
    {
        _Path = new ProviderPath();
        _Path.addFile(ProviderList.getInstance().getProviderById(-1).getRootFile(this));
        reload();
    }

    /**
     * The listing is fetched on a separate thread, because a cloud provider's listDirectory makes network
     * calls, and the rows or the error are posted back to the main thread.
     */
    private void reload()
    {
        // Created on the main thread, so its posts run on the main looper, where the adapter may
        // be changed.
        final Handler handler = new Handler();
        // Captures the path object now, so the thread lists this call's path even if _Path is
        // later given a new object.
        final ProviderPath path = _Path;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The provider is chosen by the path's provider id, so Home (-1) and each
                    // account list through their own provider.
                    final ArrayList<ProviderFile> files = ProviderList.getInstance().getProviderById(path.getProviderId()).listDirectory(BaseMainActivity.this, path, false, null).Files;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            show(files);
                        }
                    });
                }
                catch (final Exception e)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The rows are cleared, so that the rows left on screen cannot be
                            // clicked against a _Files list from another folder.
                            show(new ArrayList<ProviderFile>());
                            Toast.makeText(BaseMainActivity.this, ServiceException.getErrorMessage(e), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void show(ArrayList<ProviderFile> files)
    {
        // _Files is replaced before the adapter is refilled, so that positions keep matching.
        _Files = files;
        _Adapter.clear();
        for (ProviderFile file : _Files)
        {
            _Adapter.add(file.getDisplayName());
        }
    }
}
