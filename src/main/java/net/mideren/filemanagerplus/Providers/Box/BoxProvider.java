/*
 * Implements the app's provider interface against the Box REST API: listing, searching,
 * downloading, uploading, renaming, deleting, creating folders, reading quota, and completing
 * sign-in. Before their requests, the file and account methods call ensureFreshToken, which
 * refreshes and persists the OAuth tokens under _Lock once the stored expiration has passed; each
 * request then sends the account's access token as a Bearer header. JSON replies are mapped with
 * Gson onto the nested response classes, and parseHttpResponse or parseResponse turn failures into
 * exceptions carrying Box's message. Uploads are handed to BoxCallable on a separate thread, which
 * saveFile polls for completion, cancellation or stalled progress.
 */
package net.mideren.filemanagerplus.Providers.Box;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import net.mideren.http.HttpResult;
import net.mideren.http.HttpUtil;
import net.mideren.api.model.ApiResponse;
import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.Service.DriveServiceFactory;
import net.mideren.filemanagerlib.Service.ServiceException;
import net.mideren.filemanagerlib.Settings;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.R;

public class BoxProvider implements IProvider {
    /**
     * Serializes token refreshes so an upload thread and a listing thread cannot both refresh at
     * once.
     */
    private Object _Lock = new Object();
    /**
     * Set only by the one-argument constructor; the methods that read it need that constructor to
     * have been used.
     */
    private ProviderAccount _ProviderAccount;
    private boolean _AddObserverPending;
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    public BoxProvider() {
    }

    public BoxProvider(ProviderAccount providerAccount) {
        _ProviderAccount = providerAccount;
    }

    /**
     * When an error text is present it is read as BoxError JSON and its error_description becomes
     * the thrown message; if the text is not valid JSON, the raw error text is thrown instead.
     */
    private String parseResponse(ApiResponse apiResponse) throws Exception {
        String message = null;

        if (apiResponse.getError() != null) {
            try {
                BoxError boxError = new Gson().fromJson(apiResponse.getError(),
                        BoxError.class);

                message = boxError.error_description;
            } catch (Exception ex) {
                throw new Exception(apiResponse.getError());
            }
        }

        if (message != null) {
            throw new Exception(message);
        }

        return apiResponse.getData();
    }

    /**
     * The thrown message prefers error_description, then message, then the reply body, e.g. an
     * error text {"type":"error","message":"Item not found"} throws "Item not found". An empty
     * error text makes Gson return null, so the field access fails and the raw errorMessage is
     * thrown.
     */
    private String parseHttpResponse(HttpResult result) throws Exception {
        String message = null;

        if (result.failed) {
            try {
                BoxError boxError = new Gson().fromJson(result.errorMessage,
                        BoxError.class);

                if(boxError.error_description != null) {
                    message = boxError.error_description;
                }
                else if(boxError.message != null) {
                    message = boxError.message;
                }
                else {
                    message = result.body;
                }
            } catch (Exception ex) {
                throw new Exception(result.errorMessage);
            }
        }

        if (message != null) {
            throw new Exception(message);
        }

        return result.body;
    }

    /**
     * Pages through a folder's items 500 at a time and maps each item to a ProviderFile. For
     * example, with total_count 1200 and limit 500, requests use offsets 0, 500 and 1000, and
     * paging stops once the index reaches 1500. Cancellation through providerTask also stops
     * paging.
     */
    private ArrayList<ProviderFile> listFolder(Context context,
                                               String parentId,
                                               String parentPath,
                                               IProviderTask providerTask) throws Exception {
        ArrayList<ProviderFile> fileList = new ArrayList<>();
        BoxResponse boxResponse;
        int index = 0;

        // Box gives each time with its zone offset, e.g. "2012-12-12T10:53:43-08:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        do {
            // The token is checked on every page, so a long listing keeps a valid token.
            ensureFreshToken(context);

            HttpResult result = HttpUtil.requestSafely("GET",
                    "https://api.box.com/2.0/folders/" + parentId + "/items?limit=500&offset=" + index + "&fields=name,size,modified_at",
                    "Bearer " + _ProviderAccount.Token);
            boxResponse = new Gson().fromJson(parseHttpResponse(result), BoxResponse.class);

            // The index advances by the limit Box echoes back, not by the number of entries
            // received.
            index += boxResponse.limit;

            for (BoxResponse.Entry entry: boxResponse.entries) {
                // The break only leaves this page's loop; the while condition then sees the
                // cancellation and stops requesting further pages.
                if(providerTask != null && providerTask.isCancelled())
                {
                    break;
                }

                ProviderFile boxFile = new ProviderFile();
                boxFile.setProviderId(_ProviderAccount.Id);
                boxFile.setParent(parentPath);
                boxFile.setParentId(parentId);
                boxFile.setFileName(entry.name);
                boxFile.setFileSize(entry.size);
                boxFile.setDate(format.parse(entry.modified_at).getTime());
                boxFile.setId(entry.id);
                // Only the type "folder" marks a directory; every other type is treated as a file.
                boxFile.setDirectory(entry.type.equals("folder"));
                fileList.add(boxFile);
            }
        } while(index < boxResponse.total_count &&
                (providerTask == null || providerTask.isCancelled() == false));

        return fileList;
    }

    /**
     * Collects a folder tree recursively into providerFileList, with the order chosen by
     * foldersFirst.
     */
    private void collectFiles(Context context,
                              String parentId,
                              String parentPath,
                              ArrayList<ProviderFile> providerFileList,
                              boolean foldersFirst,
                              SortOptions sortOptions) throws Exception {
        // A null task is passed, so a subtree listing cannot be cancelled part way through.
        ArrayList<ProviderFile> boxFileList = listFolder(context,
                parentId,
                parentPath,
                null);

        // Each level is sorted before recursing.
        if(sortOptions != null) {
            FileSorter.sort(boxFileList,
                    sortOptions.sortBy,
                    sortOptions.sortDirection);
        }

        for (ProviderFile boxFile : boxFileList) {
            // With foldersFirst false, a folder's contents come before the folder itself; with
            // true, the folder comes first. Example: folder A holding b gives b, A or A, b.
            if(foldersFirst == false &&
                    boxFile.isDirectory()) {
                // The child's unique id names the folder to list, and its full path becomes the
                // parent path of the entries found there.
                collectFiles(context,
                        boxFile.getUniqueId(),
                        boxFile.getFullPath(),
                        providerFileList,
                        foldersFirst,
                        sortOptions);
            }

            providerFileList.add(boxFile);

            if(foldersFirst &&
                    boxFile.isDirectory()) {
                collectFiles(context,
                        boxFile.getUniqueId(),
                        boxFile.getFullPath(),
                        providerFileList,
                        foldersFirst,
                        sortOptions);
            }
        }
    }

    /**
     * Returns the connection's reply stream for the file content, and the caller is responsible
     * for closing it; for an error status, getInputStream throws an IOException instead.
     */
    @Override
    public BufferedInputStream openInputStream(Context context, FileTask taskData) throws Exception {
        ensureFreshToken(context);

        URL url = new URL("https://api.box.com/2.0/files/" + taskData.getSource().getUniqueId() + "/content");

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        connection.setRequestMethod("GET");

        return new BufferedInputStream(connection.getInputStream());
    }

    /**
     * Fetches the same content request as openInputStream, but keyed by a ProviderFile and wrapped
     * as a DataInputStream.
     */
    @Override
    public DataInputStream openDataStream(Context context, ProviderFile providerFile) throws Exception {
        ensureFreshToken(context);

        URL url = new URL("https://api.box.com/2.0/files/" + providerFile.getUniqueId() + "/content");

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        connection.setRequestMethod("GET");

        return new DataInputStream(connection.getInputStream());
    }

    @Override
    public String getName() {
        return "Box";
    }

    /**
     * The sign-in URL comes from the app's drive service rather than from Box directly; any
     * failure is rethrown with the message produced by ServiceException.
     */
    @Override
    public String getSignInUrl(Context context) throws Exception {
        try {
            return DriveServiceFactory.createDriveService(context).getBoxResource()
                    .registerUrl()
                    .execute()
                    .getData();
        } catch (Exception ex) {
            throw new Exception(ServiceException.getErrorMessage(ex));
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public String pollChanges(Context context, String cursor) {
        return null;
    }

    /**
     * Places the starting folder first or last to match collectFiles' ordering. For example, root
     * R holding folder A, which holds b, gives R, A, b when foldersFirst is true and b, A, R when
     * it is false.
     */
    @Override
    public ArrayList<ProviderFile> listSubtree(Context context,
                                             ProviderFile providerFile,
                                             boolean foldersFirst,
                                             String fileName,
                                             SortOptions sortOptions) throws Exception {
        ensureFreshToken(context);

        ArrayList<ProviderFile> boxFileList = new ArrayList<>();

        if(foldersFirst) {
            boxFileList.add(providerFile);
        }

        collectFiles(context,
                providerFile.getUniqueId(),
                providerFile.getFullPath(),
                boxFileList,
                foldersFirst,
                sortOptions);

        if(!foldersFirst) {
            boxFileList.add(providerFile);
        }

        return boxFileList;
    }

    /**
     * Lists the last folder on the path, using the full path string as the parent of every entry;
     * the result's second argument is null.
     */
    @Override
    public ProviderResult listDirectory(Context context,
                            ProviderPath currentPath,
                            boolean markSelected,
                            IProviderTask providerTask) throws Exception {
        ArrayList<ProviderFile> fileList = listFolder(context,
                currentPath.getLast().getUniqueId(),
                currentPath.getFullPath(),
                providerTask);

        return new ProviderResult(fileList, null);
    }

    /**
     * Looks up providerFile's name in its parent folder without regard to case, paging like
     * listFolder. On a match, the file takes the existing item's id, and the task's pending
     * non-delete operations whose target parent is the task target's path are repointed to that
     * id. The method returns FolderFound, FileFound or NotFound.
     */
    @Override
    public FileState getFileState(Context context,
                                   FileTask taskData,
                                   ProviderFile providerFile) throws Exception {
        String lowerName = providerFile.getFileName().toLowerCase();
        int index = 0;
        BoxResponse boxResponse;

        do {
            ensureFreshToken(context);

            HttpResult result = HttpUtil.requestSafely("GET",
                    "https://api.box.com/2.0/folders/" + providerFile.getParentKey() + "/items?limit=500&offset=" + index + "&fields=name",
                    "Bearer " + _ProviderAccount.Token);
            boxResponse = new Gson().fromJson(parseHttpResponse(result), BoxResponse.class);

            index += boxResponse.limit;

            for (BoxResponse.Entry entry: boxResponse.entries) {
                // Comparison is on lowercased names, so "Report.txt" matches an existing
                // "report.TXT".
                if(entry.name.toLowerCase().equals(lowerName) == false) {
                    continue;
                }

                providerFile.setId(entry.id);

                if(taskData != null) {
                    for (TaskOperation taskFile: taskData.getOperations()) {
                        // Operations that put items under the found folder get its Box id as their
                        // parent id, so their later requests go into that folder.
                        if(taskFile.type != TaskAction.DELETE && taskFile.target.getParent().equals(taskData.getTarget().getFullPath())) {
                            taskFile.target.setParentId(entry.id);
                        }
                    }
                }

                return entry.type.equals("folder") ? FileState.FolderFound : FileState.FileFound;
            }
        }
        while(index < boxResponse.total_count);

        return FileState.NotFound;
    }

    @Override
    public void finishSignIn(final Activity activity, final String url, final ProviderAccount providerAccount) {
        final Handler handler = new Handler();

        if (url.startsWith("http://localhost")) {
            if (url.contains("error=") == false) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String code = "";
                            int start = url.indexOf("code=");

                            if (start > 0) {
                                code = url.substring(start + "code=".length());
                            }

                            ApiResponse apiResponse = DriveServiceFactory.createDriveService(activity).getBoxResource()
                                    .authenticate(code)
                                    .execute();

                            TokenResponse tokenResponse = new Gson().fromJson(parseResponse(apiResponse), TokenResponse.class);
                            DateFormat dateFormat = DateFormat.getDateTimeInstance();
                            dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

                            // Expire ten minutes early so the token is refreshed in time
                            long expiration = Calendar.getInstance().getTimeInMillis() + (tokenResponse.expires_in * 1000) - (600 * 1000);
                            // With expires_in 3600, the expiration above is now plus 3,000,000 ms,
                            // which is 50 minutes; authorizationDate records the moment of
                            // sign-in.
                            long authorizationDate = Calendar.getInstance().getTimeInMillis();
                            // The user record is fetched with the new token and stored as the
                            // account's Data JSON; getAccountData later reads its id from there.
                            HttpResult result = HttpUtil.requestSafely("GET",
                                    "https://api.box.com/2.0/users/me",
                                    "Bearer " + tokenResponse.access_token);
                            BoxUser boxUser = new Gson().fromJson(parseHttpResponse(result),
                                    BoxUser.class);
                            AccountStore accountStore = new AccountStore();

                            // A passed account is re-authenticated in place and marked mounted; a
                            // null account means a new account is inserted.
                            if (providerAccount != null) {
                                providerAccount.Token = tokenResponse.access_token;
                                providerAccount.RefreshToken = tokenResponse.refresh_token;
                                providerAccount.Expiration = expiration;
                                providerAccount.Data = new Gson().toJson(boxUser);
                                providerAccount.Authenticated = authorizationDate;
                                providerAccount.Mounted = true;
                                accountStore.save(activity, providerAccount);
                            } else {
                                String providerName = LocalProviderList.getInstance().generateUniqueName(activity,
                                        getName(),
                                        accountStore);
                                int id = (int) accountStore.insert(activity,
                                        getName(),
                                        providerName,
                                        "0",
                                        null,
                                        tokenResponse.access_token,
                                        tokenResponse.refresh_token,
                                        expiration,
                                        new Gson().toJson(boxUser),
                                        authorizationDate,
                                        null,
                                        true);

                                // The provider list is rebuilt after the insert so it includes the
                                // new account before its shortcut is added with the returned id.
                                LocalProviderList.getInstance().initProviders(activity);
                                LocalProviderList.getInstance().addShortcut(activity, id, "0", providerName);
                            }

                            activity.finish();
                        } catch (final Exception ex) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, ServiceException.getErrorMessage(ex), Toast.LENGTH_LONG).show();
                                    activity.finish();
                                }
                            });
                        }
                    }
                });

                thread.start();
            } else {
                // The description runs from after "error_description=" to the end of the URL and
                // is URL-decoded, e.g. "error_description=User%20denied" becomes "User denied". If
                // decoding throws, the generic message is kept.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = "An unknown error has occured";

                        try {
                            int start = url.indexOf("error_description=");
                            String errorDescription = url.substring(start + "error_description=".length());

                            message = URLDecoder.decode(errorDescription, "UTF-8");
                        } catch (Exception ignored) {
                        }

                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
            }
        }
    }

    @Override
    public void startSignIn(Activity activity, ProviderAccount providerAccount) {

    }

    /**
     * Runs a BoxCallable on its own executor and waits for it on the calling thread. The task's
     * cancel listener cancels the Future with interruption. Polling every 100 ms, the loop
     * compares bytesTransferred with the previous snapshot each time more than the timeout has
     * elapsed. For example, with a 30000 ms timeout the check runs after 30100 ms, and an
     * unchanged count cancels the upload and throws TimeoutException.
     */
    @Override
    public void saveFile(Context context, BufferedInputStream inputStream, FileTask taskData) throws Exception {
        ExecutorService service = Executors.newCachedThreadPool();

        final BoxCallable callable = new BoxCallable(context,
                taskData,
                this,
                inputStream,
                Settings.getCacheSize(context));

        final Future task = service.submit(callable);
        // shutdown does not stop the submitted upload; it lets the pool thread end once the upload
        // finishes.
        service.shutdown();

        taskData.setCancelListener(new FileTask.CancelListener() {
            @Override
            public void onCancel() {
                task.cancel(true);
            }
        });

        long elapsed = 0;
        long lastProgress = 0;

        // Abort the upload when no progress was made within the timeout
        while(task.isCancelled() == false && callable.isComplete() == false) {
            if(elapsed > Settings.getTimeout(context)) {
                if(taskData.getProgress().bytesTransferred == lastProgress) {
                    task.cancel(true);
                    // The overwrite flag is set on both the timeout and the error paths, so a
                    // retried upload uses the endpoint that replaces the file addressed by the
                    // target's unique id.
                    taskData.getTarget().setOverwrite(true);

                    throw new TimeoutException();
                }

                lastProgress = taskData.getProgress().bytesTransferred;
                elapsed = 0;
            }

            Thread.sleep(100);
            elapsed += 100;
        }

        // An error stored by the upload thread is rethrown here, on the caller's thread.
        if(callable.getError() != null) {
            taskData.getTarget().setOverwrite(true);

            throw callable.getError();
        }
    }

    /**
     * Search: a file matches when its lowercased name contains searchText, so searchText must
     * already be lowercase; null matches every file. With searchSubDirectories set, every
     * directory is descended into.
     * providerTask must be non-null whenever a file matches.
     */
    @Override
    public void searchFiles(Context context,
                           ProviderPath path,
                           String searchText,
                           boolean searchSubDirectories,
                           IProviderTask providerTask) throws Exception {
        ensureFreshToken(context);

        ProviderResult result = listDirectory(context,
                path,
                searchSubDirectories,
                providerTask);

        for (ProviderFile file: result.Files) {
            if(providerTask != null && providerTask.isCancelled()) {
                break;
            }

            if (searchText == null ||
                    file.getFileName().toLowerCase().contains(searchText)) {
                // A match receives the path it was found under and that path's full string as its
                // parent before being reported.
                file.setPath(path);
                file.setParent(path.getFullPath());
                providerTask.onFileFound(file);
            }

            if(searchSubDirectories && file.isDirectory()) {
                // Each subfolder gets a copy of the current path extended by that folder, so
                // results found deeper carry their own path.
                ProviderPath newPath = new ProviderPath(path);
                newPath.addFile(file);

                searchFiles(context, newPath, searchText, searchSubDirectories, providerTask);
            }
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setAccountName(String name) {
        _ProviderAccount.Name = name;
    }

    @Override
    public String getAccountName() {
        return _ProviderAccount.Name;
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void signOut(Context context) throws Exception {
        // The token is refreshed first, so revoke receives a current token; parseResponse
        // throws if it is rejected.
        ensureFreshToken(context);

        ApiResponse apiResponse = DriveServiceFactory.createDriveService(context).getBoxResource()
                .revoke(_ProviderAccount.Token)
                .execute();

        parseResponse(apiResponse);
    }

    /**
     * Folders and files use separate endpoints; folders are sent with recursive=false. In
     * listSubtree with foldersFirst false, the contents come before their folder.
     */
    @Override
    public void deleteFile(Context context,
                             FileTask taskData) throws Exception {
        ensureFreshToken(context);

        if(taskData.getSource().isDirectory()) {
            HttpResult result = HttpUtil.requestSafely("DELETE",
                    "https://api.box.com/2.0/folders/" + taskData.getSource().getUniqueId() + "?recursive=false",
                    "Bearer " + _ProviderAccount.Token);
            parseHttpResponse(result);
        }
        else {
            HttpResult result = HttpUtil.requestSafely("DELETE",
                    "https://api.box.com/2.0/files/" + taskData.getSource().getUniqueId(),
                    "Bearer " + _ProviderAccount.Token);
            parseHttpResponse(result);
        }
    }

    /**
     * The user id comes from the Data JSON stored at sign-in. Available is space_amount minus
     * space_used, e.g. 10,737,418,240 minus 2,147,483,648 gives 8,589,934,592 bytes.
     */
    @Override
    public ProviderData getAccountData(Context context) throws Exception {
        ensureFreshToken(context);

        HttpResult result = HttpUtil.requestSafely("GET",
                "https://api.box.com/2.0/users/" +
                        new Gson().fromJson(_ProviderAccount.Data, BoxUser.class).id,
                "Bearer " + _ProviderAccount.Token);
        BoxInfo boxInfo = new Gson().fromJson(parseHttpResponse(result),
                BoxInfo.class);

        ProviderData providerData = new ProviderData();
        providerData.addItem("Quota", boxInfo.space_amount);
        providerData.addItem("Available", boxInfo.space_amount - boxInfo.space_used);
        providerData.addItem("Used", boxInfo.space_used);
        providerData.setEMail(boxInfo.login);

        return providerData;
    }

    /**
     * Only the name is set on the BoxItem and no parent id is sent, so the request renames the
     * item in its current folder.
     */
    @Override
    public void moveFile(Context context, FileTask taskData) throws Exception {
        ensureFreshToken(context);

        BoxItem boxItem = new BoxItem();
        boxItem.name = taskData.getTarget().getFileName();

        if(taskData.getSource().isDirectory()) {
            parseHttpResponse(HttpUtil.requestSafely("PUT",
                    "https://api.box.com/2.0/folders/" + taskData.getSource().getUniqueId(),
                    "Bearer " + _ProviderAccount.Token,
                    "application/json; charset=utf-8",
                    new Gson().toJson(boxItem)));
        }
        else {
            parseHttpResponse(HttpUtil.requestSafely("PUT",
                    "https://api.box.com/2.0/files/" + taskData.getSource().getUniqueId(),
                    "Bearer " + _ProviderAccount.Token,
                    "application/json; charset=utf-8",
                    new Gson().toJson(boxItem)));
        }
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void loadAccount() {

    }

    @Override
    public void saveAccount() {

    }

    @Override
    public String getCategory() {
        return "cloud";
    }

    /**
     * Box addresses an account's root folder as id "0". The root has an empty parent and shows the
     * account name as its label.
     */
    @Override
    public ProviderFile getRootFile(Context context) {
        ProviderFile root = new ProviderFile();
        root.setProviderId(_ProviderAccount.Id);
        root.setLabel(getAccountName());
        root.setId("0");
        root.setParent("");
        root.setDirectory(true);
        root.setRoot(true);

        return root;
    }

    /**
     * Creates the folder under the target's parent key, stores the returned id and modified time
     * on the target, and repoints pending operations the same way getFileState does. For example,
     * after creating /Docs, a non-delete operation whose target parent is "/Docs" gets the new
     * folder's id as its parent id.
     */
    @Override
    public void createDirectory(Context context, FileTask taskData) throws Exception {
        ensureFreshToken(context);

        BoxItem boxItem = new BoxItem();
        boxItem.name = taskData.getTarget().getFileName();
        boxItem.parent.id = taskData.getTarget().getParentKey();

        HttpResult result = HttpUtil.requestSafely("POST",
                "https://api.box.com/2.0/folders",
                "Bearer " + _ProviderAccount.Token,
                CONTENT_TYPE,
                new Gson().toJson(boxItem));
        BoxResponse.Entry entry = new Gson().fromJson(parseHttpResponse(result),
                BoxResponse.Entry.class);

        taskData.getTarget().setId(entry.id);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        taskData.getTarget().setDate(format.parse(entry.modified_at).getTime());

        for (TaskOperation taskFile: taskData.getOperations()) {
            if(taskFile.type != TaskAction.DELETE && taskFile.target.getParent().equals(taskData.getTarget().getFullPath())) {
                taskFile.target.setParentId(entry.id);
            }
        }
    }

    /**
     * Refreshes only when the current time has reached the stored expiration. Because the check
     * runs inside _Lock, a thread waiting behind a refresh sees the new expiration and skips a
     * second refresh. The new access token, refresh token and expiration are saved through
     * AccountStore, so later sessions use them.
     */
    public void ensureFreshToken(Context context) throws Exception {
        synchronized (_Lock) {
            long timeInMillis = Calendar.getInstance().getTimeInMillis();

            if (timeInMillis >= _ProviderAccount.Expiration) {
                ApiResponse apiResponse = DriveServiceFactory.createDriveService(context).getBoxResource()
                        .refresh(_ProviderAccount.RefreshToken)
                        .execute();

                TokenResponse tokenResponse = new Gson().fromJson(parseResponse(apiResponse),
                        TokenResponse.class);
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

                // Expire ten minutes early so the token is refreshed in time
                long expiration = Calendar.getInstance().getTimeInMillis() + (tokenResponse.expires_in * 1000) - (600 * 1000);

                _ProviderAccount.Token = tokenResponse.access_token;
                _ProviderAccount.RefreshToken = tokenResponse.refresh_token;
                _ProviderAccount.Expiration = expiration;

                new AccountStore().save(context, _ProviderAccount);
            }
        }
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public int getIconResId() {
        return R.drawable.provider_box;
    }

    @Override
    public int getProviderId() {
        return _ProviderAccount.Id;
    }

    @Override
    public ProviderAccount getAccount() {
        return _ProviderAccount;
    }

    /**
     * Only the id is read back, when getAccountData builds the user URL.
     */
    public class BoxUser {
        public String id;
    }

    public class BoxFile {
        public String name;
        public String modified_at;
        public long size;
    }

    /**
     * expires_in is in seconds; callers multiply it by 1000 to get milliseconds.
     */
    public class TokenResponse {
        public String access_token;
        public String refresh_token;
        public String error;
        public String error_description;
        public long expires_in;
    }

    /**
     * error_description and message are read by the parse methods in that order of preference;
     * type is not read.
     */
    public class BoxError {
        public String type;
        public String message;
        public String error_description;
    }

    /**
     * Maps a folder item page; createDirectory also reads a single Entry for the folder it
     * created.
     */
    public class BoxResponse {
        /**
         * total_count and limit drive the paging loops in listFolder and getFileState.
         */
        public int total_count;
        public int limit;
        public int offset;
        public List<Entry> entries;

        public class Entry {
            public String id;
            public String name;
            /**
             * Compared with "folder" to decide whether an entry is a directory.
             */
            public String type;
            public String modified_at;
            public Parent parent;
            public long size;

            public class Parent {
                public String id;
                public String type;
            }
        }
    }

    /**
     * Serialized as the JSON body for folder creation and for renames.
     */
    public class BoxItem {
        public String name;
        /**
         * parent is created up front so createDirectory can set parent.id directly.
         */
        public Parent parent = new Parent();

        public class Parent {
            public String id;
        }
    }

    /**
     * Both space values are byte counts; login becomes the account e-mail in getAccountData.
     */
    public class BoxInfo {
        public long space_amount;
        public long space_used;
        public String login;
    }
}
