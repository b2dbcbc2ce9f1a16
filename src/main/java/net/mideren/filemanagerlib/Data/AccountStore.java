/*
 * Stores accounts in the Accounts table of the SQLite file "accounts.db", which also holds the
 * Shortcuts table used by ShortcutStore. Every public method opens its own connection through
 * Helper and closes it before returning. All reads go through load, which turns rows into
 * ProviderAccount objects ordered by Id, and findId returns the lowest matching Id, or -1 when
 * nothing matches. Writes build their column values in toValues, so insert and save always set the
 * same columns.
 */
package net.mideren.filemanagerlib.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.ProviderAccount;

/**
 * The stored accounts, in SQLite. An account's id and its index are the same row id: ids start at
 * 1, and -1 means none.
 */
public class AccountStore
{
    /**
     * The database of the accounts and the shortcuts.
     */
    static class Helper extends SQLiteOpenHelper
    {
        /**
         * Schema version 1; onCreate runs only when the database file does not exist yet.
         */
        Helper(Context context)
        {
            super(context, "accounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // AUTOINCREMENT ids start at 1 and are never reused, so -1 can never be a real Id.
            // Mounted is kept as 0 or 1.
            db.execSQL("CREATE TABLE Accounts (Id INTEGER PRIMARY KEY AUTOINCREMENT, Provider TEXT, Name TEXT, RootPathId TEXT, RootPathName TEXT, Token TEXT, RefreshToken TEXT, Expiration INTEGER, Data TEXT, Authenticated INTEGER, Uuid TEXT, Mounted INTEGER)");
            db.execSQL("CREATE TABLE Shortcuts (Id INTEGER PRIMARY KEY AUTOINCREMENT, ProviderId INTEGER, Name TEXT, Path TEXT, Extra TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    public void open(Context context)
    {
        // Opening a writable database creates the file and tables if needed; the connection is
        // closed at once.
        new Helper(context).getWritableDatabase().close();
    }

    public boolean nameExists(Context context, int excludeId, String name)
    {
        // The account being renamed is excluded, so renaming account 3 to its own name gives
        // false; a new account can pass -1, which matches no row.
        return findId(context, "Name = ? AND Id <> ?", name, String.valueOf(excludeId)) > -1;
    }

    public long insert(Context context, String provider, String name, String rootPathId, String rootPathName, String token, String refreshToken, long expiration, String data, long authenticated, String uuid, boolean mounted)
    {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try
        {
            // SQLiteDatabase.insert returns the new row id, or -1 on an error.
            return db.insert("Accounts", null, toValues(provider, name, rootPathId, rootPathName, token, refreshToken, expiration, data, authenticated, uuid, mounted));
        }
        finally
        {
            db.close();
        }
    }

    public void save(Context context, ProviderAccount account)
    {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try
        {
            // Every column except Id is overwritten; when no row has account.Id, nothing changes.
            db.update("Accounts",
                      toValues(account.Provider, account.Name, account.RootPathId, account.RootPathName, account.Token, account.RefreshToken, account.Expiration, account.Data, account.Authenticated, account.Uuid, account.Mounted),
                      "Id = ?",
                      new String[] { String.valueOf(account.Id) });
        }
        finally
        {
            db.close();
        }
    }

    public void deleteAccount(Context context, long id)
    {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try
        {
            db.delete("Accounts", "Id = ?", new String[] { String.valueOf(id) });
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Returns -1 for a null uuid, which cloud accounts and volumes without a uuid share.
     */
    public int findIndexByUuid(Context context, String uuid)
    {
        return (uuid == null ? -1 : findId(context, "Uuid = ?", uuid));
    }

    public int findAccount(Context context, String provider, String token)
    {
        // Returns the lowest Id with this provider and token, or -1.
        return findId(context, "Provider = ? AND Token = ?", provider, token);
    }

    /**
     * Null when no account has this id.
     */
    public ProviderAccount loadByIndex(Context context, int index)
    {
        ArrayList<ProviderAccount> accounts = load(context, "Id = ?", String.valueOf(index));

        return (accounts.isEmpty() ? null : accounts.get(0));
    }

    public ArrayList<ProviderAccount> getAccounts(Context context)
    {
        return load(context, null);
    }

    private int findId(Context context, String selection, String... args)
    {
        // load orders by Id, so the first row is the lowest matching Id.
        ArrayList<ProviderAccount> accounts = load(context, selection, args);

        return (accounts.isEmpty() ? -1 : accounts.get(0).Id);
    }

    /**
     * A null selection loads every row. Each "?" in selection is bound in order to one of args.
     */
    private ArrayList<ProviderAccount> load(Context context, String selection, String... args)
    {
        ArrayList<ProviderAccount> accounts = new ArrayList<ProviderAccount>();
        SQLiteDatabase db = new Helper(context).getReadableDatabase();
        Cursor cursor = db.query("Accounts", null, selection, args, null, null, "Id");
        try
        {
            while (cursor.moveToNext())
            {
                ProviderAccount account = new ProviderAccount();
                account.Id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
                account.Provider = cursor.getString(cursor.getColumnIndexOrThrow("Provider"));
                account.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                account.RootPathId = cursor.getString(cursor.getColumnIndexOrThrow("RootPathId"));
                account.RootPathName = cursor.getString(cursor.getColumnIndexOrThrow("RootPathName"));
                account.Token = cursor.getString(cursor.getColumnIndexOrThrow("Token"));
                account.RefreshToken = cursor.getString(cursor.getColumnIndexOrThrow("RefreshToken"));
                account.Expiration = cursor.getLong(cursor.getColumnIndexOrThrow("Expiration"));
                account.Data = cursor.getString(cursor.getColumnIndexOrThrow("Data"));
                account.Authenticated = cursor.getLong(cursor.getColumnIndexOrThrow("Authenticated"));
                account.Uuid = cursor.getString(cursor.getColumnIndexOrThrow("Uuid"));
                // 0 reads as false and any other value as true, matching the 1 or 0 written by
                // toValues.
                account.Mounted = cursor.getInt(cursor.getColumnIndexOrThrow("Mounted")) != 0;
                accounts.add(account);
            }
        }
        finally
        {
            cursor.close();
            db.close();
        }

        return accounts;
    }

    /**
     * Id is left out, so insert lets SQLite assign it and update keeps it.
     */
    private static ContentValues toValues(String provider, String name, String rootPathId, String rootPathName, String token, String refreshToken, long expiration, String data, long authenticated, String uuid, boolean mounted)
    {
        ContentValues values = new ContentValues();
        values.put("Provider", provider);
        values.put("Name", name);
        values.put("RootPathId", rootPathId);
        values.put("RootPathName", rootPathName);
        values.put("Token", token);
        values.put("RefreshToken", refreshToken);
        values.put("Expiration", expiration);
        values.put("Data", data);
        values.put("Authenticated", authenticated);
        values.put("Uuid", uuid);
        values.put("Mounted", mounted ? 1 : 0);

        return values;
    }
}
