/*
 * Inherits every file operation from AndroidProvider and changes only the name it reports, so
 * listing, copying and space figures work on the removable volume's path held in RootPathName.
 */
package net.mideren.filemanagerlib.Providers.External;

import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;

/**
 * A removable volume: the same files as AndroidProvider, under the volume's path.
 */
public class ExternalProvider extends AndroidProvider
{
    public ExternalProvider(ProviderAccount account)
    {
        super(account);
    }

    @Override
    public String getName()
    {
        return "External";
    }
}
