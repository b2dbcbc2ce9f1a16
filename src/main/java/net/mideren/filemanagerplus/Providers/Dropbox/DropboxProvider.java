/*
 * Connects the file manager's provider interface to Dropbox's HTTP API v2, covering listing,
 * searching, downloads, uploads, moves, deletes, folder creation, quota and change polling. Each
 * request is authorized with the stored account token as a Bearer header. Request bodies are built
 * from DropboxItem with Gson, and replies are read back into DropboxResponse or the nested
 * classes. Every API reply passes through parseResponseBody, which turns a failed result into an
 * exception carrying Dropbox's error text. Sign-in fetches a URL from DriveServiceFactory's
 * Dropbox resource, then finishSignIn trades the returned code for a token on a worker thread.
 * Uploads run in a DropboxCallable that saveFile watches for completion, cancellation and stalls.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import net.mideren.api.model.ApiResponse;
import net.mideren.http.HttpResult;
import net.mideren.http.HttpUtil;
import net.mideren.filemanagerlib.Settings;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.Service.DriveServiceFactory;
import net.mideren.filemanagerlib.Service.ServiceException;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.R;

/**
 * An instance made with the no-argument constructor has no account, so any method that reads
 * _ProviderAccount needs the other constructor.
 */
public class DropboxProvider implements IProvider{

    /**
     * Gson target for the token exchange reply and for its error body: access_token and uid are
     * written to the account, and error_description becomes the exception text.
     */
    public class DropboxAuthResponse {
        public String access_token;
        public String uid;
        public String error;
        public String error_description;
    }

    /**
     * Shared Gson target for two different calls: get_current_account fills email, and
     * get_space_usage fills used and allocation.allocated. Each call parses into a fresh instance.
     */
    public class DropboxInfo {
        public class Allocation{
            public long allocated;
        }

        public String email;
        public long used;
        public Allocation allocation;
    }

    /**
     * The Token, Id and Name of this account drive the API requests and every ProviderFile this
     * class builds.
     */
    private ProviderAccount _ProviderAccount;
    private DropboxProviderObserver _Observer;

    public DropboxProvider(ProviderAccount account) {
        _ProviderAccount = account;
        _Observer = new DropboxProviderObserver();
    }

    /**
     * Leaves both fields null; only methods that never touch the account, such as getName,
     * getSignInUrl, getCategory and getIconResId, work on such an instance.
     */
    public DropboxProvider() {
    }

    /**
     * Unwraps the token exchange reply. A set error field is parsed as a DropboxAuthResponse and
     * its error_description is thrown; if that parse fails, the raw error string is thrown
     * instead. Otherwise the data payload is returned for the caller to parse.
     */
    private String parseAuthResult(ApiResponse result) throws Exception{
        String errorMessage = null;
        if (result.getError() != null){
            try {
                DropboxAuthResponse dropboxErrorResponse = new Gson().fromJson(result.getError(), DropboxAuthResponse.class);
                errorMessage = dropboxErrorResponse.error_description;
            } catch (Exception ex){
                throw new Exception(result.getError());
            }
        }
        if (errorMessage != null){
            throw new Exception(errorMessage);
        }
        return result.getData();
    }

    /**
     * Returns the body of a successful HttpResult. For a failed one, errorMessage is parsed as a
     * DropboxError, preferring error_summary and falling back to error.tag. When the text can't be
     * parsed, or any step of it throws, the raw errorMessage is thrown. Callers that only need
     * success, such as deleteFile, ignore the return.
     */
    private String parseResponseBody(HttpResult result) throws Exception{
        String errorMessage = null;
        if (result.failed){
            try {
                DropboxError dropboxErrorResponse = new Gson().fromJson(result.errorMessage, DropboxError.class);
                if (dropboxErrorResponse.error_summary != null){
                    errorMessage = dropboxErrorResponse.error_summary;
                } else {
                    errorMessage = dropboxErrorResponse.error.tag;
                }
            } catch (Exception ex){
                throw new Exception(result.errorMessage);
            }
        }
        if (errorMessage != null){
            throw new Exception(errorMessage);
        }
        return result.body;
    }

    /**
     * Pages through list_folder, then list_folder/continue, until has_more is false or the task is
     * cancelled. Returns the last page's cursor, which pollChanges can continue from later.
     */
    private ProviderResult listFolder(String folderId, String fullPath, IProviderTask task) throws Exception {

        ArrayList<ProviderFile> providerFiles = new ArrayList<>();

        boolean hasMore = false;
        DropboxResponse response;
        // Parses client_modified as UTC. The pattern has no zone field, and
        // SimpleDateFormat.parse(String) stops at the end of the pattern, so a trailing 'Z' is
        // left unread.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        String url = "https://api.dropboxapi.com/2/files/list_folder";

        // First page body: the folder path, non-recursive, without deleted entries. Later pages
        // replace it with a body holding only the cursor.
        DropboxItem item = new DropboxItem();
        item.path = fullPath;
        item.recursive = false;
        item.include_deleted = false;

        do {
            // An API error on any page throws out of the whole listing, and the entries collected
            // so far are discarded.
            HttpResult result = HttpUtil.requestSafely("POST", url, "Bearer " + _ProviderAccount.Token, "application/json", new Gson().toJson(item));
            response = new Gson().fromJson(parseResponseBody(result), DropboxResponse.class);
            hasMore = response.has_more;
            // The next request is prepared before this page's entries are read, so the loop
            // condition only has to reissue it.
            if (hasMore) {
                item = new DropboxItem();
                item.cursor = response.cursor;
                url = "https://api.dropboxapi.com/2/files/list_folder/continue";
            }
            for (DropboxResponse.Entry entry : response.entries) {
                // Cancellation stops reading this page; the while condition then ends paging too.
                if (task != null && task.isCancelled())
                    break;
                ProviderFile pentry = new ProviderFile();
                pentry.setProviderId(_ProviderAccount.Id);
                pentry.setParent(fullPath);
                pentry.setFileName(entry.name);
                // Any tag other than "folder" counts as a file. size is copied as Gson decoded it,
                // so an entry without a size gets 0.
                pentry.setDirectory(entry.tag.equals("folder"));
                pentry.setFileSize(entry.size);

                // Entries without client_modified keep the ProviderFile's default date.
                if (entry.client_modified != null){
                    pentry.setDate(format.parse(entry.client_modified).getTime());
                }
                providerFiles.add(pentry);
            }
        } while (hasMore && (task == null || !task.isCancelled()));
        // response is the last page fetched, so its cursor is returned even when cancellation
        // ended paging early.
        return new ProviderResult(providerFiles, response.cursor);
    }

    /**
     * Depth-first walk with one unpaged-by-caller list_folder per folder and no cancellation. With
     * foldersFirst false, a folder's contents are added before the folder itself. With it
     * true, the folder comes first. Sorting applies within each folder.
     */
    private void collectFiles(Context context, String folderId, String fullPath, ArrayList<ProviderFile> files, boolean foldersFirst, SortOptions sorting) throws Exception {
        // Passing a null task means each folder's listing always runs to its last page.
        ArrayList<ProviderFile> folderFiles = listFolder(folderId, fullPath, null).Files;
        if (sorting != null)
            FileSorter.sort(folderFiles, sorting.sortBy, sorting.sortDirection);
        for (ProviderFile providerFile : folderFiles) {
            if (!foldersFirst && providerFile.isDirectory()) {
                collectFiles(context, providerFile.getUniqueId(), providerFile.getFullPath(), files, foldersFirst, sorting);
            }
            files.add(providerFile);
            if (foldersFirst && providerFile.isDirectory()) {
                collectFiles(context, providerFile.getUniqueId(), providerFile.getFullPath(), files, foldersFirst, sorting);
            }
        }
    }

    /**
     * Downloads the task's source file. The path goes JSON-encoded in the Dropbox-API-Arg header,
     * and the content comes back as a stream over the open connection, which the caller reads and
     * closes. A status of 400 or more has its error stream read in full and thrown as the message.
     */
    @Override
    public BufferedInputStream openInputStream(Context context, FileTask task) throws Exception{
        String url = "https://content.dropboxapi.com/2/files/download";
        DropboxItem item = new DropboxItem();
        item.path = task.getSource().getFullPath();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        // The download call takes its parameters in this header instead of a request body.
        connection.setRequestProperty("Dropbox-API-Arg", new Gson().toJson(item));
        connection.setRequestMethod("GET");

        StringBuilder data = new StringBuilder();
        // getResponseCode sends the request. From 400 up, the reply is an error description, not
        // file content.
        if (connection.getResponseCode() >= 400){
            BufferedReader err = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));

            String line;
            while ((line = err.readLine()) != null) {
                data.append(line);
            }
            err.close();
            throw new Exception(data.toString());
        } else {
            return new BufferedInputStream(connection.getInputStream());
        }
    }

    /**
     * Same download as openInputStream, but for a ProviderFile and wrapped in a DataInputStream;
     * only the path source and the stream type differ.
     */
    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) throws Exception{
        String url = "https://content.dropboxapi.com/2/files/download";
        DropboxItem item = new DropboxItem();
        item.path = file.getFullPath();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        connection.setRequestProperty("Dropbox-API-Arg", new Gson().toJson(item));
        connection.setRequestMethod("GET");

        StringBuilder data = new StringBuilder();
        if (connection.getResponseCode() >= 400){
            BufferedReader err = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));

            String line;
            while ((line = err.readLine()) != null) {
                data.append(line);
            }
            err.close();
            throw new Exception(data.toString());
        } else {
            return new DataInputStream(connection.getInputStream());
        }
    }

    /**
     * Also used as the account name when finishSignIn inserts a new account.
     */
    @Override
    public String getName() {
        return "Dropbox";
    }

    /**
     * Gets the sign-in URL from the Dropbox resource of the service built by DriveServiceFactory.
     * Any failure is rethrown with the message ServiceException.getErrorMessage extracts.
     */
    @Override
    public String getSignInUrl(Context context) throws Exception{
        try {
            return DriveServiceFactory.createDriveService(context)
                    .getDropboxResource()
                    .registerUrl().execute().getData();
        } catch (Exception e) {
            throw new Exception(ServiceException.getErrorMessage(e));
        }
    }

    // Fetches the changes since the given cursor, broadcasts each one and returns the next cursor
    @Override
    public String pollChanges(Context context, String cursor){
        // Stays null when anything below throws, because the catch swallows the exception, so a
        // failed poll shows up as a null return, not as an exception.
        String nextCursor = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            DropboxItem item = new DropboxItem();
            item.cursor = cursor;
            // Fetches a single continue page per call. When has_more is set, the returned cursor
            // picks up the rest on the next poll.
            HttpResult result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/files/list_folder/continue", "Bearer " + _ProviderAccount.Token, "application/json", new Gson().toJson(item));
            String response = parseResponseBody(result);
            DropboxResponse dropboxResponse = new Gson().fromJson(response, DropboxResponse.class);
            for (DropboxResponse.Entry entry : dropboxResponse.entries) {
                // The parent folder is cut from path_display at the last slash: "/Docs/a.txt"
                // gives "/Docs", and "/a.txt" gives an empty string, which becomes "/" below.
                String pathDisplay = entry.path_display.substring(0, entry.path_display.lastIndexOf("/"));
                if (pathDisplay.equals("")){
                    pathDisplay = "/";
                }

                ProviderFile pentry = new ProviderFile();
                pentry.setProviderId(_ProviderAccount.Id);
                pentry.setParent(pathDisplay);
                pentry.setFileName(entry.name);
                pentry.setDirectory(entry.tag.equals("folder"));

                Intent i = new Intent();
                // The action is the provider id, a colon and the parent path, for example 3 and
                // /Docs give "3:/Docs", so only receivers registered for that folder of this
                // account get the change.
                i.setAction(getProviderId() + ":" + pathDisplay);

                // A deleted entry is broadcast as DELETE with just name, parent and directory
                // flag. Its tag is "deleted", so the flag is false. New or changed files and
                // folders go out as COPY with size and date filled in; other tags are skipped.
                switch (entry.tag) {
                    case "deleted":
                        i.putExtra("Action", TaskAction.DELETE);
                        i.putExtra("File", pentry);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        break;
                    case "file":
                    case "folder":
                        pentry.setFileSize(entry.size);
                        if (entry.client_modified != null){
                            pentry.setDate(format.parse(entry.client_modified).getTime());
                        }
                        i.putExtra("Action", TaskAction.COPY);
                        i.putExtra("File", pentry);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        break;
                }
            }
            // Reached only when every entry was handled. If an entry fails midway, null is
            // returned even though earlier broadcasts were already sent.
            nextCursor = dropboxResponse.cursor;
        } catch (Exception e){
        }
        return nextCursor;
    }

    /**
     * The parent goes at the opposite end from its contents. Example: P holds folder A, which
     * holds x, and file y, sorted A then y. foldersFirst true gives P, A, x, y; false gives x, A,
     * y, P.
     */
    @Override
    public ArrayList<ProviderFile> listSubtree(Context context, ProviderFile parent, boolean foldersFirst, String filter, SortOptions sorting) throws Exception{
        ArrayList<ProviderFile> allFiles = new ArrayList<>();
        if (foldersFirst)
            allFiles.add(parent);
        collectFiles(context, parent.getUniqueId(), parent.getFullPath(), allFiles, foldersFirst, sorting);
        if (!foldersFirst)
            allFiles.add(parent);
        return allFiles;
    }

    /**
     * Lists the folder at the path's full path, with listFolder's paging and cancellation. The
     * result also carries the cursor that pollChanges continues from.
     */
    @Override
    public ProviderResult listDirectory(Context context, ProviderPath providerPath, boolean recursive, IProviderTask task) throws Exception{
        return listFolder(providerPath.getLast().getUniqueId(), providerPath.getFullPath(), task);
    }

    /**
     * Finds the file by listing its whole parent folder, every page, and comparing names with
     * case-sensitive equals. The first entry with that name decides between folder and file.
     */
    @Override
    public net.mideren.filemanagerlib.Enums.FileState getFileState(Context context, FileTask task, ProviderFile providerFile) throws Exception{
        for (ProviderFile entry : listFolder(null, providerFile.getParent(), null).Files) {
            if (entry.getFileName().equals(providerFile.getFileName())){
                if (entry.isDirectory()){
                    return net.mideren.filemanagerlib.Enums.FileState.FolderFound;
                } else {
                    return net.mideren.filemanagerlib.Enums.FileState.FileFound;
                }
            }
        }
        return net.mideren.filemanagerlib.Enums.FileState.NotFound;
    }

    @Override
    public void finishSignIn(Activity activity, final String url, final ProviderAccount account){
        final Activity attached = activity;
        // Built on the calling thread so the toast and finish run there. The no-argument Handler
        // constructor needs that thread to have a Looper.
        final Handler handler = new Handler();
        if (url.startsWith("http://localhost")){
            if (!url.contains("error=")) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String code = "";
                            int start = url.indexOf("code=");
                            if (start > 0) {
                                code = url.substring(start + 5);
                            }
                            ApiResponse result = DriveServiceFactory.createDriveService(attached).getDropboxResource()
                                    .authenticate(code).execute();
                            DropboxAuthResponse resp = new Gson().fromJson(parseAuthResult(result), DropboxAuthResponse.class);

                            // One timestamp serves as the Authenticated time for a refreshed
                            // account and for a new one.
                            long now = Calendar.getInstance().getTimeInMillis();

                            AccountStore store = new AccountStore();
                            // A given account is being re-authorized: its token and uid are
                            // replaced, it is marked mounted and it is saved. With no account, a
                            // row is inserted under a unique root name, the provider list is
                            // rebuilt and a shortcut is added for the new id.
                            if (account != null) {
                                account.Token = resp.access_token;
                                account.Expiration = 0;
                                account.Data = "{\"uid\":\"" + resp.uid + "\"}";
                                account.Authenticated = now;
                                account.Mounted = true;

                                store.save(attached, account);
                            } else {
                                String rootPath = LocalProviderList.getInstance().generateUniqueName(attached, getName(), store);
                                int id = (int) store.insert(attached, getName(), rootPath, null, "",
                                        resp.access_token, null, 0, "{\"uid\":\"" + resp.uid + "\"}",
                                        now, null, true);
                                LocalProviderList.getInstance().initProviders(attached);
                                LocalProviderList.getInstance().addShortcut(attached, id, null, rootPath);
                            }
                            attached.finish();
                        } catch (final Exception ex) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(attached, ServiceException.getErrorMessage(ex), Toast.LENGTH_LONG).show();
                                    attached.finish();
                                }
                            });
                        }
                    }
                });
                t.start();
            } else{
                // The text between "error_description=" (18 characters) and "&error" is
                // URL-decoded. For example, "?error_description=User+denied&error=x" gives "User
                // denied". If the cut throws, the generic message is shown.
                handler.post(new Runnable() {
                    public void run() {
                        String errorMessage = "An unknown error has occured";
                        try {
                            String description = url.substring(url.indexOf("error_description=") + 18, url.indexOf("&error"));
                            errorMessage = URLDecoder.decode(description, "UTF-8");
                        } catch (Exception ex) { }
                        Toast.makeText(attached, errorMessage, Toast.LENGTH_LONG).show();
                        attached.finish();
                    }
                });
            }
        }
    }

    @Override
    public void startSignIn(Activity activity, ProviderAccount account){
        return;
    }

    /**
     * The upload runs in a DropboxCallable on a pool thread while this thread checks it every 100
     * ms, and cancelling the task cancels the future. Each time the accumulated wait passes
     * Settings.getTimeout, bytesTransferred is compared with its value at the last check. With a
     * 5000 ms timeout and no bytes sent, the check at 5100 ms cancels and throws TimeoutException.
     * Any progress resets the wait.
     */
    @Override
    public void saveFile(Context context, BufferedInputStream inputStream, FileTask task) throws Exception{
        ExecutorService executor = Executors.newCachedThreadPool();
        final DropboxCallable callable = new DropboxCallable(task, _ProviderAccount, inputStream, Settings.getCacheSize(context));
        final Future<?> future = executor.submit(callable);
        // shutdown lets the pool's thread end after the one upload; it does not stop that upload.
        executor.shutdown();

        task.setCancelListener(new FileTask.CancelListener() {
            @Override
            public void onCancel() {
                future.cancel(true);
            }
        });

        long timeout = 0;
        long lastSize = 0;
        while (!future.isCancelled() && !callable.getComplete()) {
            if (timeout > Settings.getTimeout(context)) {
                if (task.getProgress().bytesTransferred == lastSize) {
                    future.cancel(true);
                    task.getTarget().setOverwrite(true);
                    throw new TimeoutException();
                } else{
                    lastSize = task.getProgress().bytesTransferred;
                    timeout = 0;
                }
            }
            Thread.sleep(100);
            timeout += 100;
        }
        // An error raised inside the callable is passed back through getError and rethrown on this
        // thread, after the target's overwrite flag is set.
        if (callable.getError() != null){
            task.getTarget().setOverwrite(true);
            throw callable.getError();
        }
    }

    /**
     * A file matches when its lowercased name contains keywords, and null keywords match every
     * file. Each match gets the searched path and parent, and is reported through task.onFileFound
     * as soon as it is found. The recursion copies the ProviderPath and appends the folder, so
     * each level is listed by its full path.
     */
    @Override
    public void searchFiles(Context context, ProviderPath providerPath, String keywords, boolean recursive, IProviderTask task) throws Exception{
        ProviderResult result = listDirectory(context, providerPath, recursive, task);
        for (ProviderFile entry : result.Files) {
            if (task != null && task.isCancelled())
                break;
            if (keywords == null || entry.getFileName().toLowerCase().contains(keywords)){
                entry.setPath(providerPath);
                entry.setParent(providerPath.getFullPath());
                task.onFileFound(entry);
            }
            // Subfolders are searched only when recursive is set.
            if (recursive && entry.isDirectory()){
                ProviderPath subPath = new ProviderPath(providerPath);
                subPath.addFile(entry);
                searchFiles(context, subPath, keywords, recursive, task);
            }
        }
    }

    @Override
    public boolean isRefreshable(){
        return true;
    }

    @Override
    public void disconnect(){
    }

    @Override
    public void setAccountName(String name){
        // Name is also what getAccountName returns and getRootFile shows as its label.
        _ProviderAccount.Name = name;
    }

    @Override
    public void clearCache(){
    }

    @Override
    public String getAccountName(){
        return _ProviderAccount.Name;
    }

    /**
     * Revokes the current token. The body is the JSON literal null, since the call takes no
     * parameters. The stored account is left unchanged.
     */
    @Override
    public void signOut(Context context) throws Exception{
        HttpResult result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/auth/token/revoke", "Bearer " + _ProviderAccount.Token, "application/json", "null");
        parseResponseBody(result);
    }

    /**
     * Deletes the task's source path; an API failure surfaces as the exception from
     * parseResponseBody.
     */
    @Override
    public void deleteFile(Context context, FileTask task) throws Exception{
        DropboxItem item = new DropboxItem();
        item.path = task.getSource().getFullPath();

        HttpResult result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/files/delete", "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", new Gson().toJson(item));
        parseResponseBody(result);
    }

    /**
     * Makes two calls: the email comes from the first, usage from the second. Available is derived
     * as allocated minus used. For example, 2147483648 allocated and 536870912 used gives
     * 1610612736.
     */
    @Override
    public ProviderData getAccountData(Context context) throws Exception{
        DropboxInfo info;
        ProviderData accountData = new ProviderData();

        HttpResult result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/users/get_current_account", "Bearer " + _ProviderAccount.Token, "application/json", "null");
        info = new Gson().fromJson(parseResponseBody(result), DropboxInfo.class);
        accountData.setEMail(info.email);

        result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/users/get_space_usage", "Bearer " + _ProviderAccount.Token, "application/json", "null");
        info = new Gson().fromJson(parseResponseBody(result), DropboxInfo.class);
        accountData.addItem("Quota", info.allocation.allocated);
        accountData.addItem("Available", info.allocation.allocated - info.used);
        accountData.addItem("Used", info.used);

        return accountData;
    }

    /**
     * A target in the same folder under a new name makes this a rename.
     */
    @Override
    public void moveFile(Context context, FileTask task) throws Exception{
        DropboxItem item = new DropboxItem();
        item.from_path = task.getSource().getFullPath();
        item.to_path = task.getTarget().getFullPath();
        HttpResult result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/files/move", "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", new Gson().toJson(item));
        parseResponseBody(result);
    }

    /**
     * Returns true without any network or token check.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public int getProviderId(){
        // The account Id also prefixes the broadcast actions in pollChanges.
        return _ProviderAccount.Id;
    }

    @Override
    public ProviderAccount getAccount(){
        return _ProviderAccount;
    }

    @Override
    public String getCategory(){
        return "cloud";
    }

    /**
     * Built anew on each call. It is labelled with the account name, has an empty parent, and is
     * flagged as a root directory.
     */
    @Override
    public ProviderFile getRootFile(Context context){
        ProviderFile item = new ProviderFile();
        item.setProviderId(_ProviderAccount.Id);
        item.setLabel(getAccountName());
        item.setParent("");
        item.setDirectory(true);
        item.setRoot(true);
        return item;
    }

    /**
     * Creates the folder at the task's target path; an API failure is thrown from
     * parseResponseBody.
     */
    @Override
    public void createDirectory(Context context, FileTask task) throws Exception{
        DropboxItem item = new DropboxItem();
        item.path = task.getTarget().getFullPath();
        HttpResult result = HttpUtil.requestSafely("POST", "https://api.dropboxapi.com/2/files/create_folder", "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", new Gson().toJson(item));
        parseResponseBody(result);
    }

    @Override
    public void loadAccount(){

    }

    @Override
    public void saveAccount(){

    }

    @Override
    public int getIconResId() {
        return R.drawable.provider_dropbox;
    }
}
