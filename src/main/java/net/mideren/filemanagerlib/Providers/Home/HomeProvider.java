/*
 * Acts as the virtual top-level provider whose directory listing is the root folder of each
 * mounted real provider. It identifies itself with provider id -1, which listDirectory here and
 * SearchExecutor use to tell it apart from real providers, so its own root never appears in its
 * listing. File operations, sign-in, streams and search are empty bodies or return null, false or
 * NotFound, so nothing can be read, written or changed through it.
 */
package net.mideren.filemanagerlib.Providers.Home;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Window.SortOptions;

public class HomeProvider implements IProvider {
    @Override
    public String getName() {
        return "Home";
    }

    @Override
    public void loadAccount() {

    }

    @Override
    public void signOut(Context context) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isConnected() {
        // Always reports disconnected; listDirectory does not consult this flag.
        return false;
    }

    @Override
    public void createDirectory(Context context, FileTask task) {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public String getSignInUrl(Context context) {
        return null;
    }

    @Override
    public String pollChanges(Context context, String cursor) {
        return null;
    }

    @Override
    public void setAccountName(String name) {

    }

    /**
     * Fixed category; this provider keeps no account state, so every account hook below is a no-op.
     */
    @Override
    public String getCategory() {
        return "summary";
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public ProviderFile getRootFile(Context context) {
        // The root carries the same -1 id that getProviderId returns, so it is recognised as the
        // home root wherever id -1 is checked.
        final ProviderFile file = new ProviderFile();

        file.setLabel("Home");
        file.setProviderId(-1);

        return file;
    }

    @Override
    public ArrayList<ProviderFile> listSubtree(Context context, ProviderFile dir, boolean foldersFirst, String filter, SortOptions sortOptions) {
        // Returns null rather than an empty list, so callers of this method must handle a null
        // result.
        return null;
    }

    @Override
    public void startSignIn(Activity activity, ProviderAccount account) {

    }

    @Override
    public void finishSignIn(Activity activity, String url, ProviderAccount account) {

    }

    @Override
    public ProviderData getAccountData(Context context) {
        return null;
    }

    @Override
    public void saveAccount() {

    }

    @Override
    public int getProviderId() {
        // -1 marks the home provider; SearchExecutor.execute treats a provider with this id as a
        // request to search all mounted providers.
        return -1;
    }

    @Override
    public FileState getFileState(Context context, FileTask task, ProviderFile file) {
        // Every file is reported missing, since this provider holds no files of its own.
        return FileState.NotFound;
    }

    @Override
    public void searchFiles(Context context, ProviderPath path, String text, boolean recursive, IProviderTask listener) {

    }

    @Override
    public BufferedInputStream openInputStream(Context context, FileTask task) {
        return null;
    }

    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) {
        return null;
    }

    @Override
    public void saveFile(Context context, BufferedInputStream stream, FileTask task) {

    }

    @Override
    public void deleteFile(Context context, FileTask task) {

    }

    @Override
    public void moveFile(Context context, FileTask task) {

    }

    @Override
    public String getAccountName() {
        return "Home";
    }

    @Override
    public int getIconResId() {
        return R.drawable.house;
    }

    @Override
    public ProviderResult listDirectory(Context context, ProviderPath path, boolean recursive, IProviderTask listener) {
        // The path, recursion flag and listener are ignored; the listing is rebuilt from the
        // provider list on each call.
        ArrayList<ProviderFile> files = new ArrayList<ProviderFile>();

        // the home view lists the root of every mounted provider
        for (IProvider provider : ProviderList.getInstance().getProviders()) {
            // Skips itself (and any other provider with id -1) and providers whose account is not
            // mounted; with Home, a mounted provider A and an unmounted provider B registered, the
            // listing holds only A's root.
            if (provider.getProviderId() != -1 && provider.getAccount().Mounted) {
                files.add(provider.getRootFile(context));
            }
        }

        return new ProviderResult(files, null);
    }

    @Override
    public ProviderAccount getAccount() {
        // A new account is built on each call and always marked mounted, so the home provider
        // passes any Mounted check.
        ProviderAccount account = new ProviderAccount();

        account.Mounted = true;

        return account;
    }
}
