/*
 * Serves files under the account's RootPathName straight from java.io.File. getRootFile gives the
 * volume's root row. listFolder turns one folder into ProviderFile entries, and listDirectory,
 * listSubtree and searchFiles all build on it. Copies run through openInputStream on the source
 * and saveFile on the target, which reports progress per chunk to TaskManager. Delete, move and
 * create map to single File calls and throw when those return false. Sign-in, change polling and
 * account saving do nothing here.
 */
package net.mideren.filemanagerlib.Providers.Android;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.Settings;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;

/**
 * The device's primary storage, on java.io.File. The account's RootPathName is the volume's path.
 */
public class AndroidProvider implements IProvider
{
    /**
     * Holds the id, name and root path used by every method; it is protected so ExternalProvider
     * shares it.
     */
    protected ProviderAccount _ProviderAccount;

    public AndroidProvider(ProviderAccount account)
    {
        _ProviderAccount = account;
    }

    @Override
    public int getProviderId()
    {
        return _ProviderAccount.Id;
    }

    @Override
    public String getName()
    {
        return "Android";
    }

    @Override
    public void signOut(Context context)
    {
    }

    @Override
    public String getSignInUrl(Context context)
    {
        return null;
    }

    @Override
    public void setAccountName(String name)
    {
        _ProviderAccount.Name = name;
    }

    @Override
    public String getAccountName()
    {
        return _ProviderAccount.Name;
    }

    @Override
    public ProviderFile getRootFile(Context context)
    {
        // The root path is split into parent and name; for example, /storage/emulated/0 gives
        // parent /storage/emulated and name 0. The row is labelled with the account's Name.
        File root = new File(_ProviderAccount.RootPathName);
        ProviderFile file = new ProviderFile();
        file.setProviderId(_ProviderAccount.Id);
        file.setParent(root.getParent());
        file.setFileName(root.getName());
        file.setLabel(_ProviderAccount.Name);
        // Marking it root makes BaseMainActivity.open start a new path when this row is opened.
        file.setRoot(true);
        file.setDirectory(true);

        return file;
    }

    /**
     * Lists one folder, the last entry of the path.
     */
    @Override
    public ProviderResult listDirectory(Context context, ProviderPath providerPath, boolean b, IProviderTask providerTask)
    {
        // The cursor is null because this storage has no change feed.
        return new ProviderResult(listFolder(providerPath.getFullPath()), null);
    }

    /**
     * The whole subtree of dir, dir included: first when foldersFirst is set, else last, and each
     * folder's own entries sorted.
     */
    @Override
    public ArrayList<ProviderFile> listSubtree(Context context, ProviderFile dir, boolean foldersFirst, String filter, SortOptions sort)
    {
        ArrayList<ProviderFile> files = new ArrayList<ProviderFile>();

        // Example: folder A holding file b and folder C, and C holding file d, sorted by name.
        // foldersFirst gives A, b, C, d, and otherwise b, d, C, A, where every folder follows its
        // own contents.
        if (foldersFirst)
            files.add(dir);
        // A file passed as dir returns just itself.
        if (dir.isDirectory())
        {
            ArrayList<ProviderFile> children = listFolder(dir.getFullPath());
            // With no sort, children keep the order listFiles returned.
            if (sort != null)
                FileSorter.sort(children, sort.sortBy, sort.sortDirection);
            for (ProviderFile child : children)
            {
                files.addAll(listSubtree(context, child, foldersFirst, filter, sort));
            }
        }
        if (!foldersFirst)
            files.add(dir);

        return files;
    }

    /**
     * Searches the folder and every subfolder for names holding text, which comes lower-cased.
     */
    @Override
    public void searchFiles(Context context, ProviderPath path, String text, boolean includeSubFolders, IProviderTask callback)
    {
        for (ProviderFile file : listFolder(path.getFullPath()))
        {
            // Checked before every entry at every level; after a nested call returns, the parent
            // loop checks again and stops too.
            if (callback.isCancelled())
                return;
            // Lower-casing the name makes the match case-insensitive as long as text is lower
            // case, so "notes" finds "Notes.TXT".
            if (file.getFileName().toLowerCase().contains(text))
            {
                // The hit gets the folder it was found in.
                file.setPath(path);
                callback.onFileFound(file);
            }
            if (includeSubFolders && file.isDirectory())
            {
                ProviderPath subPath = new ProviderPath(path);
                subPath.addFile(file);
                searchFiles(context, subPath, text, includeSubFolders, callback);
            }
        }
    }

    @Override
    public FileState getFileState(Context context, FileTask task, ProviderFile file)
    {
        File target = new File(file.getFullPath());

        // Checked first, because exists() is also true for folders.
        if (target.isDirectory())
            return FileState.FolderFound;

        return (target.exists() ? FileState.FileFound : FileState.NotFound);
    }

    @Override
    public BufferedInputStream openInputStream(Context context, FileTask task) throws Exception
    {
        return new BufferedInputStream(new FileInputStream(task.getSource().getFullPath()));
    }

    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) throws Exception
    {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(file.getFullPath())));
    }

    /**
     * Writes the stream to the task's target, replacing what is there, and closes it.
     */
    @Override
    public void saveFile(Context context, BufferedInputStream inputStream, FileTask task) throws Exception
    {
        File target = new File(task.getTarget().getFullPath());
        // Each read moves at most Settings.getCacheSize(context) bytes.
        byte[] buffer = new byte[Settings.getCacheSize(context)];
        // Creates the file, or empties an existing one before writing.
        OutputStream out = new FileOutputStream(target);

        try
        {
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
                // Progress grows by each chunk, and TaskManager is told after every chunk.
                task.getProgress().bytesTransferred += read;
                TaskManager.getInstance().update(task);
            }
        }
        finally
        {
            // Both streams are closed even when a read or write fails; the input stream passed in
            // is closed here as well.
            out.close();
            inputStream.close();
        }

        // Size and date are read back from disk after closing, so they describe the written file.
        task.getTarget().setFileSize(target.length());
        task.getTarget().setDate(target.lastModified());
        task.setComplete(true);
    }

    @Override
    public void deleteFile(Context context, FileTask task) throws Exception
    {
        // File.delete reports failure by returning false, for example on a folder that is not
        // empty, so the exception is raised here.
        if (!new File(task.getSource().getFullPath()).delete())
            throw new Exception("Unable to delete " + task.getSource().getFileName());
    }

    @Override
    public void moveFile(Context context, FileTask task) throws Exception
    {
        // renameTo returns false rather than throwing, for example when source and target are on
        // different file systems.
        if (!new File(task.getSource().getFullPath()).renameTo(new File(task.getTarget().getFullPath())))
            throw new Exception("Unable to rename " + task.getSource().getFileName());
    }

    @Override
    public void createDirectory(Context context, FileTask task) throws Exception
    {
        File folder = new File(task.getTarget().getFullPath());

        // mkdir creates only the last folder; it fails when that folder exists or its parent is
        // missing.
        if (!folder.mkdir())
            throw new Exception("Unable to create " + task.getTarget().getFileName());
        task.getTarget().setDate(folder.lastModified());
    }

    @Override
    public ProviderData getAccountData(Context context)
    {
        File root = new File(_ProviderAccount.RootPathName);
        ProviderData data = new ProviderData();
        data.addItem("Quota", root.getTotalSpace());
        data.addItem("Available", root.getUsableSpace());
        // Used counts everything not usable by the app; for example, 64 GB total with 20 GB usable
        // gives 44 GB.
        data.addItem("Used", root.getTotalSpace() - root.getUsableSpace());

        return data;
    }

    @Override
    public int getIconResId()
    {
        return 0;
    }

    @Override
    public void startSignIn(Activity context, ProviderAccount providerAccount)
    {
    }

    @Override
    public boolean isConnected()
    {
        return true;
    }

    @Override
    public void finishSignIn(Activity activity, String code, ProviderAccount acct)
    {
    }

    @Override
    public void loadAccount()
    {
    }

    @Override
    public ProviderAccount getAccount()
    {
        return _ProviderAccount;
    }

    @Override
    public String getCategory()
    {
        return "local";
    }

    @Override
    public void saveAccount()
    {
    }

    @Override
    public String pollChanges(Context context, String cursor)
    {
        return null;
    }

    @Override
    public boolean isRefreshable()
    {
        return false;
    }

    @Override
    public void disconnect()
    {
    }

    @Override
    public void clearCache()
    {
    }

    private ArrayList<ProviderFile> listFolder(String path)
    {
        ArrayList<ProviderFile> files = new ArrayList<ProviderFile>();
        // listFiles returns null when the path is not a readable folder, which gives an empty
        // list.
        File[] list = new File(path).listFiles();

        if (list != null)
        {
            for (File f : list)
            {
                ProviderFile file = new ProviderFile();
                file.setProviderId(_ProviderAccount.Id);
                file.setParent(path);
                file.setFileName(f.getName());
                file.setDirectory(f.isDirectory());
                // Folders get size 0 rather than File.length, which is not their content size.
                file.setFileSize(f.isDirectory() ? 0 : f.length());
                file.setDate(f.lastModified());
                file.setHidden(f.isHidden());
                files.add(file);
            }
        }

        return files;
    }
}
