package net.mideren.filemanagerlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
    private ProviderPath _Path;
    private ArrayList<ProviderFile> _Files = new ArrayList<ProviderFile>();
    private ArrayAdapter<String> _Adapter;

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

        initProviders();

        _Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(_Adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                open(_Files.get(position));
            }
        });
        setContentView(list);

        showHome();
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
        if (file.isDirectory())
        {
            if (file.isRoot())
            {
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

    private void reload()
    {
        try
        {
            _Files = ProviderList.getInstance().getProviderById(_Path.getProviderId()).runTask(this, _Path, false, null).Files;
        }
        catch (Exception e)
        {
            _Files = new ArrayList<ProviderFile>();
            Toast.makeText(this, ServiceException.getErrorMessage(e), Toast.LENGTH_LONG).show();
        }

        _Adapter.clear();
        for (ProviderFile file : _Files)
        {
            _Adapter.add(file.getDisplayName());
        }
    }
}
