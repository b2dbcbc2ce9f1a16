/*
 * Reads transfer settings from the app's default SharedPreferences, each getter falling back to a
 * built-in value when the key is unset, and shows the stored accounts as a plain list screen. The
 * getters read the preferences on every call, so a value changed elsewhere applies to the next
 * read.
 */
package net.mideren.filemanagerlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Providers.ProviderAccount;

/**
 * The user's settings, kept in the default SharedPreferences.
 */
public class Settings
{
    /**
     * Upload buffer and chunk size in bytes.
     */
    public static int getCacheSize(Context context)
    {
        // Falls back to 64 * 1024 = 65536 bytes. The value must have been stored as an int, since
        // getInt on a value of another type throws ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("CacheSize", 64 * 1024);
    }

    /**
     * How long a transfer may stall, in milliseconds.
     */
    public static long getTimeout(Context context)
    {
        // Stored as a long; 60000 ms, one minute, when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("Timeout", 60000);
    }

    /**
     * Size in bytes of the blocks that verification compares.
     */
    public static int getVerifyBlockSize(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("VerifyBlockSize", 4096);
    }

    /**
     * Lists the stored accounts by name.
     */
    public static class AccountsActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            ArrayList<String> names = new ArrayList<String>();
            // Names keep the order in which getAccounts returns the accounts.
            for (ProviderAccount account : new AccountStore().getAccounts(this))
            {
                names.add(account.Name);
            }

            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
            setContentView(list);
        }
    }
}
