/*
 * Holds the process-wide registry of storage providers and keeps it in step with removable
 * volumes. Subclasses supply concrete providers through initProviders and createProvider.
 * getInstance returns the static _This, which this class only clears, in resetInstance. initialize
 * must run before any lookup, because it creates the Handler used by addShortcut and the list that
 * initProviders fills. refreshVolumes compares the current volumes with each account's Uuid,
 * RootPathName and Mounted flag, saves mount changes through AccountStore, re-runs initProviders
 * and broadcasts a local WindowNotify intent so windows update.
 */
package net.mideren.filemanagerlib.Providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Data.ShortcutStore;

public abstract class ProviderList
{
	/**
	 * Null until initialize creates it, so a lookup made before then throws NullPointerException.
	 */
	protected List<IProvider> _Providers;
	/**
	 * Created with the no-argument Handler constructor, which binds to the calling thread's
	 * Looper, so initialize must run on a thread that has one, such as the main thread.
	 */
	protected Handler _Handler;
	protected static ProviderList _This;
	/**
	 * Uuid of the primary volume as read in initialize, or "" when there is none; refreshVolumes
	 * compares the current value with it.
	 */
	private String _PrimaryVolumeId;
	/**
	 * Set once a change of primary volume is seen; while it is set, refreshVolumes does nothing,
	 * until initialize clears it.
	 */
	private boolean _RestartPending;
	/**
	 * Only one thread at a time can run the volume comparison in refreshVolumes.
	 */
	private Object _MediaLock = new Object();

	public abstract ArrayList<IProvider> loadProviders();

	public abstract IProvider createProvider(String provider, ProviderAccount acct);

	public abstract void initProviders(Context context);

	/**
	 * Linear scan that returns the first provider with the id, or null when none matches.
	 */
	public IProvider getProviderById(int providerId)
	{
		IProvider provider = null;

		for (IProvider p : _Providers)
		{
			if (p.getProviderId() == providerId)
			{
				provider = p;
				break;
			}
		}

		return provider;
	}

	/**
	 * Matches on the root file's name, and mountVolume passes a volume UUID here. A provider whose
	 * root lookup throws, or whose root or name is null, causes an exception that the empty catch
	 * swallows, so that provider is skipped.
	 */
	public IProvider getProviderByName(Context context, String name)
	{
		IProvider provider = null;

		for (IProvider p : _Providers)
		{
			try
			{
				if (p.getRootFile(context).getFileName().equals(name))
				{
					provider = p;
					break;
				}
			}
			catch (Exception e)
			{
			}
		}

		return provider;
	}

	/**
	 * Saves a one-entry path whose root holds the account id and label, serialized with Gson. The
	 * two broadcasts are posted to _Handler, so they run on that handler's thread after this
	 * method returns, and they need initialize to have run first.
	 */
	public void addShortcut(final Context context, int providerId, String accountId, String accountName)
	{
		ProviderFile root = new ProviderFile();
		root.setProviderId(providerId);
		root.setId(accountId);
		root.setLabel(accountName);
        root.setRoot(true);
        root.setDirectory(true);
        ProviderPath path = new ProviderPath();
        path.addFile(root);

    	new ShortcutStore().add(context,
                                providerId,
                                accountName,
                                new Gson().toJson(path),
                                null);

    	_Handler.post(new Runnable()
    	{
    		public void run()
    		{
    			Intent intent = new Intent("WindowNotify");
    			intent.putExtra("Action", "UpdateShortcuts");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		        
		        intent = new Intent("WindowNotify");
    			intent.putExtra("Action", "UpdateSummary");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    		}
    	});
	}

    public void addAccount(ProviderAccount acct)
    {
        _Providers.add(createProvider(acct.Provider, acct));
    }

	/**
	 * Can be called more than once: the handler and provider list are built only on the first
	 * call, while every call re-reads the primary volume id and clears the pending-restart flag.
	 */
	public void initialize(Context context)
	{
		if (_Handler == null)
		{
			_Handler = new Handler();
		}

		if (_Providers == null)
		{
			_Providers = new ArrayList<IProvider>();
			initProviders(context);
		}

		_PrimaryVolumeId = getPrimaryVolumeId();
		_RestartPending = false;
	}

	/**
	 * Null until _This is assigned, and null again after resetInstance.
	 */
	public static ProviderList getInstance()
	{
		return _This;
	}

	public static void resetInstance()
	{
		_This = null;
	}

    /**
     * Returns true only on the call that first sees the primary volume id differ from the one read
     * in initialize. Below API 21, or while a restart is pending, it does nothing and returns
     * false.
     */
    public boolean refreshVolumes(Context context)
    {
        boolean restart = false;

        if (Build.VERSION.SDK_INT >= 21)
        {
            if (!_RestartPending)
            {
                synchronized (_MediaLock)
                {
                    ArrayList<Volume> volumes = VolumeList.getInstance().getVolumes(context);

                    if (!_PrimaryVolumeId.equals(getPrimaryVolumeId()))
                    {
                        // The primary volume changed, so a restart is required
                        _RestartPending = true;
                        restart = true;
                    }
                    else
                    {
                        boolean mounted = false;
                        boolean dismounted = false;

                        // First pass: each removable volume with no mounted account of the same
                        // Uuid is passed to mountVolume.
                        for (Volume volume : volumes)
                        {
                            if (volume.Removable)
                            {
                                boolean found = false;
                                for (int i = 0; i < _Providers.size(); i++)
                                {
                                    IProvider provider = _Providers.get(i);

                                    if (provider.getAccount().Uuid != null && provider.getAccount().Uuid.equals(volume.Uuid))
                                    {
                                        if (provider.getAccount().Mounted)
                                            found = true;
                                    }
                                }
                                if (found == false)
                                {
                                    mountVolume(context, volume.Uuid);
                                    mounted = true;
                                }
                            }
                        }

                        // Second pass: each provider with a Uuid whose RootPathName matches no
                        // removable volume path, or whose account is not marked mounted, is
                        // unmounted by that root path.
                        for (int i = 0; i < _Providers.size(); i++)
                        {
                            IProvider provider = _Providers.get(i);
                            if (provider.getAccount().Uuid != null)
                            {
                                boolean found = false;

                                for (Volume volume : volumes)
                                {
                                    if (volume.Removable && provider.getAccount().RootPathName.equals(volume.Path))
                                    {
                                        if (provider.getAccount().Mounted)
                                            found = true;
                                    }
                                }
                                if (found == false)
                                {
                                    unmountProvider(context, new File(provider.getAccount().RootPathName));
                                    dismounted = true;
                                }
                            }
                        }

                        if (dismounted && TaskManager.getInstance().getCurrentTask() != null)
                        {
                            TaskManager.getInstance().getCurrentTask().getMonitor().refresh();
                        }

                        // A single UpdateSummary broadcast covers both mounts and unmounts from
                        // this pass.
                        if (mounted || dismounted)
                        {
                            Intent intent = new Intent("WindowNotify");
                            intent.putExtra("Action", "UpdateSummary");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }
            }
        }

        return restart;
    }

    /**
     * Appends a counter that starts at 2: if "Drive" and "Drive 2" exist, the result is "Drive 3";
     * a name that is free is returned unchanged.
     */
    public String generateUniqueName(Activity context, String accountName, AccountStore as)
	{
		int i = 2;
        String uniqueName = accountName;

		while (as.nameExists(context, -1, uniqueName))
		{
			uniqueName = accountName + " " + i;
			i++;
		}

		return uniqueName;
	}

    /**
     * Considers only accounts that have both a Uuid and a RootPathName equal to rootDir.getPath().
     * The first match is marked unmounted, saved, and followed by a re-run of initProviders on the
     * singleton. Returns that provider, or null when nothing matches.
     */
    private IProvider unmountProvider(Context ctx, File rootDir)
	{
		IProvider provider = null;

		for (IProvider p : _Providers)
		{
			if (p.getAccount() != null)
			{
				if (p.getAccount().Uuid != null && p.getAccount().RootPathName != null && p.getAccount().RootPathName.equals(rootDir.getPath()))
				{
					p.getAccount().Mounted = false;
					new AccountStore().save(ctx, p.getAccount());
					provider = p;
					ProviderList.getInstance().initProviders(ctx);
					break;
				}
			}
		}

		return provider;
	}

	/**
	 * Tries three cases in order: a loaded provider whose root name equals the UUID is marked
	 * mounted and saved; otherwise a stored account found by Uuid is loaded, marked mounted and
	 * saved, and the providers are re-initialized; otherwise a new External account is inserted
	 * for the matching volume.
	 */
	private void mountVolume(Context context, String volumeUuid)
    {
        AccountStore as = new AccountStore();

        // Check if the provider is already defined
        IProvider provider = getProviderByName(context, volumeUuid);

		if (provider != null)
		{
			ProviderAccount oldProviderAccount = provider.getAccount();

			oldProviderAccount.Mounted = true;
            as.save(context, oldProviderAccount);
		}
        else
        {
            // Check if the mounting provider was defined
            int accountIndex = as.findIndexByUuid(context, volumeUuid);
            // An index of 0 or less is treated as not found, which leads to the branch that
            // creates a new account.
            if (accountIndex > 0)
            {
                ProviderAccount oldProviderAccount = as.loadByIndex(context, accountIndex);

                oldProviderAccount.Mounted = true;
                as.save(context, oldProviderAccount);

                ProviderList.getInstance().initProviders(context);
            }
            else
            {
                // Create a new mount provider
                ArrayList<Volume> volumes = VolumeList.getInstance().getAllVolumes();
                for (Volume volume : volumes)
                {
                    if (volume.Uuid != null && volume.Uuid.equals(volumeUuid))
                    {
                        try
                        {
                            ProviderAccount pa = new ProviderAccount();
                            pa.Uuid = volume.Uuid;
                            pa.Name = volume.Name;
                            pa.Provider = "External";
                            pa.Mounted = true;

                            as.insert(context,
                                       pa.Provider,
                                       pa.Name,
                                       null,
                                       pa.RootPathName,
                                       null,
                                       null,
                                       0,
                                       null,
                                       0,
                                       pa.Uuid,
                                       pa.Mounted);

                            ProviderList.getInstance().initProviders(context);
                            // Stops after the first volume with this UUID is stored; if insert
                            // throws, the empty catch moves on to any later volume with the same
                            // UUID.
                            return;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the first volume flagged Primary and turns a null Uuid into "", so refreshVolumes can
     * call equals on the result; the result is also "" when no volume is primary.
     */
    public String getPrimaryVolumeId()
    {
        String uuid = "";

        ArrayList<Volume> volumes = VolumeList.getInstance().getAllVolumes();
        for (Volume volume : volumes)
        {
            if (volume.Primary)
            {
                uuid = (volume.Uuid == null ? "" : volume.Uuid);
                break;
            }
        }

        return uuid;
    }

	/**
	 * Returns the first AndroidProvider in the list, or null.
	 */
	public AndroidProvider getAndroidProvider()
	{
		AndroidProvider ap = null;

		for (IProvider p : _Providers)
		{
			if (p instanceof AndroidProvider)
			{
				ap = (AndroidProvider) p;
				break;
			}
		}

		return ap;
	}

    /**
     * Returns the live list itself, so changes made by the caller affect the registry.
     */
    public List<IProvider> getProviders()
    {
        return _Providers;
    }
}
