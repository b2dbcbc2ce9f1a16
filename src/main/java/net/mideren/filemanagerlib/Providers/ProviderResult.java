/*
 * AndroidProvider.listDirectory always passes a null Cursor, and BaseMainActivity reads only
 * Files.
 */
package net.mideren.filemanagerlib.Providers;

import java.util.ArrayList;

/**
 * A folder listing, with the cursor of the change feed where the provider has one.
 */
public class ProviderResult
{
    public ArrayList<ProviderFile> Files;
    public String Cursor;

    public ProviderResult(ArrayList<ProviderFile> files, String cursor)
    {
        Files = files;
        Cursor = cursor;
    }
}
