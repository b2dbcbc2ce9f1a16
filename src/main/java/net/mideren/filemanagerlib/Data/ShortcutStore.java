/*
 * Inserts one row into the Shortcuts table and closes the connection even when the insert fails.
 */
package net.mideren.filemanagerlib.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The shortcuts of the main screen: a provider and a path, stored as JSON.
 */
public class ShortcutStore
{
    public void add(Context context, int providerId, String name, String pathJson, String extra)
    {
        ContentValues values = new ContentValues();
        values.put("ProviderId", providerId);
        values.put("Name", name);
        values.put("Path", pathJson);
        values.put("Extra", extra);

        // AccountStore.Helper owns accounts.db and creates the Shortcuts table along with
        // Accounts.
        SQLiteDatabase db = new AccountStore.Helper(context).getWritableDatabase();
        try
        {
            db.insert("Shortcuts", null, values);
        }
        finally
        {
            db.close();
        }
    }
}
