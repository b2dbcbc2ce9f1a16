/*
 * Plain fields filled by AccountStore.load and written back by AccountStore.save; Mounted is
 * stored as 0 or 1.
 */
package net.mideren.filemanagerlib.Providers;

/**
 * One stored account (a row of AccountStore). Id is the row id, and getProviderId() returns it.
 */
public class ProviderAccount
{
    public int Id;
    public String Provider;
    public String Name;
    public String RootPathId;
    public String RootPathName;
    public String Token;
    public String RefreshToken;
    public long Expiration;
    public String Data;
    public long Authenticated;
    public String Uuid;
    public boolean Mounted;
}
