package net.mideren.filemanagerlib.Providers;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerlib.Enums.FileState;

/**
 * Storage backend contract covering listing, transfers, account state and sign-in.
 */
public interface IProvider
{
	/**
	 * ProviderList.getProviderById matches on this value and returns the first provider that
	 * reports it.
	 */
	int getProviderType();

    void initialize(Context context) throws Exception;
    String getRootPath(Context context) throws Exception;
    void setRootPath(String path);
	String getPrefix();
	ArrayList<ProviderFile> listFiles(Context context, ProviderFile dir, boolean includeFolders, String filter, SortOptions callback) throws Exception;
	BufferedInputStream openInputStream(Context context, FileTask task) throws  Exception;
    DataInputStream openDataStream(Context context, ProviderFile queryFile) throws Exception;
    FileState transferFile(Context context, FileTask task, ProviderFile file) throws Exception;
	void uploadFile(Context context, ProviderPath path, String name, boolean overwrite, IProviderTask callback) throws Exception;
	void downloadFile(Context context, FileTask task) throws Exception;
	void saveFile(Context context, BufferedInputStream inputStream, FileTask downloadTask) throws Exception;
    void moveFile(Context context, FileTask task) throws Exception;
    void renameFile(Context context, FileTask task) throws Exception;
    String getName();

	int getIconResId();

    void startSignIn(Activity context, ProviderAccount providerAccount);

    boolean isConnected();

	void startAuthorization(Activity activity, String code, ProviderAccount acct);

	void loadAccount();

	/**
	 * refreshVolumes and unmountProvider read Uuid, Mounted and RootPathName from this account.
	 */
	ProviderAccount getAccount();

	ProviderData getAccountData(Context context) throws Exception;

	String getAccountId();

	void saveAccount();

	/**
	 * ProviderList.getProviderByName compares this file's name with a volume uuid and skips
	 * providers whose call throws.
	 */
	ProviderFile getRootFile(Context context);

	String resolvePath(Context context, String path);

	boolean isRefreshable();

	void disconnect();

	void clearCache();

    ProviderResult runTask(Context context, ProviderPath providerPath, boolean b, IProviderTask providerTask) throws Exception;
}
