/*
 * Builds the list of storage providers the app shows: a Home entry, entries for device volumes,
 * and entries for stored accounts. createProvider maps a provider name to a provider object and is
 * used by initProviders, which rebuilds _Providers under _Lock on each call. Volumes are matched
 * to stored accounts by uuid, so their name, path, mount state and Android or External type stay
 * current in the AccountStore. loadProviders separately returns one account-less instance of each
 * cloud service.
 */
package net.mideren.filemanagerplus.Providers;

import android.content.Context;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.External.ExternalProvider;
import net.mideren.filemanagerlib.Providers.Home.HomeProvider;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.Volume;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerplus.Providers.Amazon.AmazonProvider;
import net.mideren.filemanagerplus.Providers.Box.BoxProvider;
import net.mideren.filemanagerplus.Providers.Dropbox.DropboxProvider;
import net.mideren.filemanagerplus.Providers.Google.GoogleDriveProvider;
import net.mideren.filemanagerplus.Providers.OneDrive.OneDriveProvider;
import net.mideren.filemanagerplus.Providers.Yandex.YandexProvider;

public class LocalProviderList extends ProviderList
{
    /**
     * Serializes initProviders so that two rebuilds cannot interleave their clear and add steps on
     * _Providers.
     */
    private Object _Lock = new Object();

    /**
     * Lazily creates the shared instance in the base class's _This field on the first call and
     * returns that same object afterwards.
     */
    public static ProviderList getInstance()
    {
        if (_This == null)
        {
            _This = new LocalProviderList();
        }

        return _This;
    }

    @Override
    public ArrayList<IProvider> loadProviders()
    {
        ArrayList<IProvider> list = new ArrayList<>();
        list.add(new AmazonProvider());
        list.add(new BoxProvider());
        list.add(new DropboxProvider());
        // The Google Drive constructor is given an account argument here, passed as null, while
        // the other providers use no-argument constructors.
        list.add(new GoogleDriveProvider(null));
        list.add(new OneDriveProvider());
        list.add(new YandexProvider());

        return list;
    }

    @Override
    public IProvider createProvider(String provider, ProviderAccount account)
    {
        IProvider iProvider = null;
        switch(provider)
        {
            case "Amazon":
                iProvider = new AmazonProvider(account);
                break;
            case "Android":
                iProvider = new AndroidProvider(account);
                break;
            case "Box":
                iProvider = new BoxProvider(account);
                break;
            case "Dropbox":
                iProvider = new DropboxProvider(account);
                break;
            case "External":
                iProvider = new ExternalProvider(account);
                break;
            case "Google Drive":
                iProvider = new GoogleDriveProvider(account);
                break;
            case "OneDrive":
                iProvider = new OneDriveProvider(account);
                break;
            case "Yandex":
                iProvider = new YandexProvider(account);
                break;
            // Any unmatched name, including "Home", yields a HomeProvider, and the account
            // argument is dropped.
            default:
                iProvider = new HomeProvider();
                break;
        }
        return iProvider;
    }

    @Override
    public void initProviders(Context context)
    {
        synchronized(_Lock)
        {
            _Providers.clear();

            // Home is always the first entry after each rebuild.
            _Providers.add(createProvider("Home", null));

            AccountStore storage = new AccountStore();
            storage.open(context);

            // Sync storage volumes with their stored accounts; volumes without a uuid are added directly
            for (Volume volume : VolumeList.getInstance().getVolumes(context))
            {
                // Any negative index means no stored account matched this volume's uuid.
                int accountId = storage.findIndexByUuid(context, volume.Uuid);
                if (accountId > -1)
                {
                    ProviderAccount pa = storage.loadByIndex(context, accountId);
                    pa.Mounted = volume.Mounted;
                    pa.Name = volume.Name;
                    // The primary volume is typed Android and every other volume External, which
                    // createProvider maps to AndroidProvider or ExternalProvider.
                    pa.Provider = (volume.Primary ? "Android" : "External");
                    pa.RootPathName = volume.Path;
                    storage.save(context, pa);

                    // Volumes that have a uuid are not added here; within this method, their only
                    // path into the list is the stored-account loop at the end.
                    if (volume.Uuid == null)
                    {
                        _Providers.add(createProvider(pa.Provider, pa));
                    }
                }
                else
                {
                    ProviderAccount pa = new ProviderAccount();
                    pa.Uuid = volume.Uuid;
                    pa.Name = volume.Name;
                    pa.RootPathName = volume.Path;
                    pa.Provider = (volume.Primary ? "Android" : "External");
                    pa.Mounted = volume.Mounted;
                    // A volume with a uuid is inserted into the store so it can be matched on
                    // later runs; a volume without one is never stored, gets no Id from the store,
                    // and goes straight into the list.
                    if (volume.Uuid != null)
                    {
                        pa.Id = (int)storage.insert(context, pa.Provider, pa.Name, null, pa.RootPathName, null, null, 0, null, 0, pa.Uuid, pa.Mounted);
                    }
                    else
                    {
                        _Providers.add(createProvider(pa.Provider, pa));
                    }
                }
            }

            AccountStore accountStorage = new AccountStore();
            // Each account returned by getAccounts is added through addAccount on the shared
            // instance, which is how volumes with a uuid that were saved above reach the list.
            for (ProviderAccount pa : accountStorage.getAccounts(context))
            {
                getInstance().addAccount(pa);
            }
        }
    }
}
