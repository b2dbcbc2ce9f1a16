/*
 * Declares what each storage backend provides: account sign-in, sign-out and persistence,
 * directory listing and search, stream access, and file operations driven by FileTask objects.
 * ProviderList keeps implementations in a list and looks them up by getProviderId and by the file
 * name of getRootFile. ProviderPath.resolvePaths uses getRootFile to rebuild absolute paths.
 */
package net.mideren.filemanagerlib.Providers;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerlib.Enums.FileState;

public interface IProvider
{
	/**
	 * ProviderList.getProviderById returns the first provider whose id matches, so with a
	 * duplicate id the later providers are never found; ProviderPath looks up id 0 as internal
	 * storage.
	 */
	int getProviderId();

    void signOut(Context context) throws Exception;
    String getSignInUrl(Context context) throws Exception;
    void setAccountName(String name);
	String getAccountName();
	ArrayList<ProviderFile> listSubtree(Context context, ProviderFile dir, boolean foldersFirst, String filter, SortOptions sortOptions) throws Exception;
	BufferedInputStream openInputStream(Context context, FileTask task) throws  Exception;
    DataInputStream openDataStream(Context context, ProviderFile file) throws Exception;
    FileState getFileState(Context context, FileTask task, ProviderFile file) throws Exception;
	void searchFiles(Context context, ProviderPath path, String text, boolean recursive, IProviderTask callback) throws Exception;
	void deleteFile(Context context, FileTask task) throws Exception;
	void saveFile(Context context, BufferedInputStream inputStream, FileTask task) throws Exception;
    void moveFile(Context context, FileTask task) throws Exception;
    void createDirectory(Context context, FileTask task) throws Exception;
    String getName();

	int getIconResId();

    void startSignIn(Activity context, ProviderAccount providerAccount);

    boolean isConnected();

	void finishSignIn(Activity activity, String code, ProviderAccount acct);

	void loadAccount();

	/**
	 * ProviderList.refreshVolumes and unmountProvider read Uuid, RootPathName and Mounted from the
	 * account returned here to match providers against storage volumes.
	 */
	ProviderAccount getAccount();

	ProviderData getAccountData(Context context) throws Exception;

	String getCategory();

	void saveAccount();

	/**
	 * ProviderList.getProviderByName compares this file's name with a volume UUID, and
	 * ProviderPath.resolvePaths uses its full path as the absolute base for every later path
	 * entry.
	 */
	ProviderFile getRootFile(Context context);

	String pollChanges(Context context, String cursor);

	boolean isRefreshable();

	void disconnect();

	void clearCache();

    ProviderResult listDirectory(Context context, ProviderPath path, boolean b, IProviderTask callback) throws Exception;
}
