/*
 * Connects the file manager to a Yandex Disk account through its REST API, sending the account's
 * OAuth token with each request. Listing pages through a folder's entries and maps each one to a
 * ProviderFile; subtree listing and search recurse over those listings. finishSignIn exchanges the
 * redirect's code for a token on a worker thread and then stores or updates the account. Uploads
 * run through YandexCallable on an executor while saveFile watches for stalls, and downloads first
 * fetch a temporary link and then open it. readResult and readResponseBody turn failed responses
 * into exceptions, preferring the service's description field.
 */
package net.mideren.filemanagerplus.Providers.Yandex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.R;

public class YandexProvider implements IProvider {

    /**
     * Supplies the token, id and name used by requests and files; the no-argument constructor
     * leaves it null, so instance methods that read it need the other constructor.
     */
    private ProviderAccount _ProviderAccount;

    public YandexProvider() {
    }

    public YandexProvider(ProviderAccount account) {
        _ProviderAccount = account;
    }

    /**
     * Returns the data of a backend response, or throws with the description parsed from its error
     * JSON; if that JSON can't be parsed, the raw error text becomes the message, and if it has no
     * description the data is returned.
     */
    private String readResponseBody(ApiResponse apiResponse) throws Exception {
        String error = null;

        if (apiResponse.getError() != null) {
            try {
                YandexResponse response = new Gson().fromJson(apiResponse.getError(), YandexResponse.class);
                error = response.description;
            } catch (Exception ex) {
                throw new Exception(apiResponse.getError());
            }
        }

        if (error != null) throw new Exception(error);

        return apiResponse.getData();
    }


    @Override
    public String getName() {
        return "Yandex";
    }

    /**
     * Asks the app's drive service backend for the sign-in URL, tagging the request with the
     * device model and build id, and rethrows any failure with a readable message from
     * ServiceException.
     */
    @Override
    public String getSignInUrl(Context context) throws Exception {
        try {
            return DriveServiceFactory.createDriveService(context).getYandexResource().registerUrl(Build.MODEL, Build.ID).execute().getData();
        } catch (Exception ex) {
            throw new Exception(ServiceException.getErrorMessage(ex));
        }
    }

    /**
     * Change polling isn't supported here; null is returned for every cursor.
     */
    @Override
    public String pollChanges(Context context, String cursor) {
        return null;
    }

    /**
     * Flattens the tree under parentProviderFile into one list. With foldersFirst, each folder
     * comes before its contents and the parent comes first; otherwise each folder follows its
     * contents and the parent comes last. A root holding folder A, which holds file b, gives root,
     * A, b or b, A, root.
     */
    @Override
    public ArrayList<ProviderFile> listSubtree(Context context, ProviderFile parentProviderFile, boolean foldersFirst, String search, SortOptions sortOption) throws Exception {
        ArrayList<ProviderFile> result = new ArrayList<>();
        if (foldersFirst) result.add(parentProviderFile);
        collectFiles(context, parentProviderFile.getUniqueId(), parentProviderFile.getFullPath(), result, foldersFirst, sortOption);
        if (!foldersFirst) result.add(parentProviderFile);
        return result;
    }

    /**
     * Lists one folder, sorts it when options are given, and recurses into each subfolder before
     * or after adding it, in the order described for listSubtree; each folder costs at least one
     * API request.
     */
    private void collectFiles(Context context, String parentId, String path, ArrayList<ProviderFile> result, boolean foldersFirst, SortOptions sortOption) throws Exception {

        ArrayList<ProviderFile> items = listFolder(context, parentId, path, null);

        if (sortOption != null)
            FileSorter.sort(items, sortOption.sortBy, sortOption.sortDirection);

        for (ProviderFile item : items) {
            if (!foldersFirst && item.isDirectory())
                collectFiles(context, item.getUniqueId(), item.getFullPath(), result, foldersFirst, sortOption);
            result.add(item);
            if (foldersFirst && item.isDirectory())
                collectFiles(context, item.getUniqueId(), item.getFullPath(), result, foldersFirst, sortOption);
        }

    }


    /**
     * Builds a ProviderFile for each entry returned for path, under the current account; if the
     * task is cancelled partway, the files built so far are returned.
     */
    private ArrayList<ProviderFile> listFolder(Context context, String parentId, String path, IProviderTask taskResult) throws Exception {
        ArrayList<ProviderFile> result = new ArrayList<>();
        // Modified times are read as UTC to the second; parse ignores any text after the seconds,
        // such as fractions or an offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        for(YandexDataItem item : fetchItems(context, path, taskResult)) {
            if (taskResult != null && taskResult.isCancelled())
                return result;

            ProviderFile file = new ProviderFile();

            file.setProviderId(_ProviderAccount.Id);

            file.setParent(path);

            file.setFileName(item.name);

            file.setFileSize(item.size);

            file.setDate(sdf.parse(item.modified).getTime());

            // Only the type "dir" makes a folder; any other type is treated as a file.
            file.setDirectory(item.type.equals("dir"));

            result.add(file);
        }
        return result;
    }

    /**
     * Collects every entry of one folder by paging through the resources endpoint by offset.
     */
    private List<YandexDataItem> fetchItems(Context context, String path, IProviderTask taskResult) throws Exception {
        List<YandexDataItem> result = new ArrayList<>();
        List<YandexDataItem> items = new ArrayList<>();
        int offset = 0;

        // An empty path stands for the root, which the API addresses as "/".
        if (path.equals("")) path = "/";

        // Only the four fields mapped by YandexDataItem are requested, which keeps each page
        // small.
        String fields = URLEncoder.encode("_embedded.items.type,_embedded.items.name,_embedded.items.modified,_embedded.items.size", "UTF-8");

        // Items are fetched in pages of 1000 until a short page arrives or the task is cancelled
        do {

            // With 2300 entries, requests go out with offsets 0, 1000 and 2000, and the third page
            // of 300 ends the loop; a folder of exactly 1000 entries takes one more request that
            // returns an empty page.
            HttpResult httpResult = HttpUtil.requestSafely("GET", "https://cloud-api.yandex.net/v1/disk/resources?offset=" + offset + "&limit=1000&path=" + URLEncoder.encode(path, "UTF-8") + "&fields=" + fields, "OAuth " + _ProviderAccount.Token);

            // readResult throws on a failed request before any JSON is parsed.
            YandexData yandexData = new Gson().fromJson(readResult(httpResult), YandexData.class);

            items = yandexData._embedded.items;
            result.addAll(items);

            offset += items.size();

        } while(items.size() == 1000 && (taskResult == null || !taskResult.isCancelled()));

        return result;
    }

    /**
     * Same error handling as readResponseBody, but for a direct HTTP result: a parsed description
     * is thrown, unparsable error text is thrown as it is, and otherwise the body is returned.
     */
    private String readResult(HttpResult httpResult) throws Exception {
        String error = null;

        if (httpResult.failed) {
            try {
                YandexResponse response = new Gson().fromJson(httpResult.errorMessage, YandexResponse.class);
                error = response.description;
            } catch (Exception ex) {
                throw new Exception(httpResult.errorMessage);
            }
        }

        if (error != null) throw new Exception(error);

        return httpResult.body;
    }

    /**
     * Lists the folder at the end of path by its full path.
     */
    @Override
    public ProviderResult listDirectory(Context context, ProviderPath path, boolean includeRoot, IProviderTask task) throws Exception {
        return new ProviderResult(listFolder(context, path.getLast().getUniqueId(), path.getFullPath(), task), null);
    }

    @Override
    public FileState getFileState(Context context, FileTask taskData, ProviderFile file) throws Exception {
        // The first character of the full path is dropped before encoding, and only name and type
        // are requested.
        HttpResult httpResult = HttpUtil.requestSafely("GET", "https://cloud-api.yandex.net/v1/disk/resources/?fields=name%2Ctype" + "&path=" + URLEncoder.encode(file.getFullPath().substring(1), "UTF-8"), "OAuth " + _ProviderAccount.Token);

        // Any failed request, not only a missing resource, is reported as NotFound.
        if (httpResult.failed)
            return FileState.NotFound;

        YandexDataItem item = new Gson().fromJson(httpResult.body, YandexDataItem.class);

        if (item.type.equals("dir"))
            return FileState.FolderFound;

        return FileState.FileFound;
    }

    @Override
    public void startSignIn(Activity activity, ProviderAccount providerAccount) {

    }

    @Override
    public void finishSignIn(final Activity activity, final String uri, final ProviderAccount providerAccount) {

        // Created on the calling thread, so posted runnables run on that thread's looper.
        final Handler handler = new Handler();

        if (uri.startsWith("http://localhost")) {
            if (!uri.contains("error=")) {
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            // Skip past "?code=" to read the authorization code
                            String code = "";
                            int index = uri.indexOf("?code");
                            if (index > 0) code = uri.substring(index + 6);

                            // The app's backend exchanges the code for a token.
                            ApiResponse apiResponse = DriveServiceFactory.createDriveService(activity).getYandexResource().authenticate(code, Build.MODEL, Build.ID).execute();

                            String responseBody = readResponseBody(apiResponse);

                            Gson gson = new Gson();
                            TokenResponse token = gson.fromJson(responseBody, TokenResponse.class);

                            DateFormat dateFormat = DateFormat.getDateTimeInstance();
                            dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

                            // Treat the token as expired one minute early
                            Date currentDate = Calendar.getInstance().getTime();
                            // expires_in is in seconds: for 3600, expires is now plus 3,600,000 ms
                            // minus 60,000 ms, which is 59 minutes from now.
                            long expires = currentDate.getTime() + (token.expires_in * 1000) - 60000;

                            long authenticationDate = Calendar.getInstance().getTimeInMillis();

                            AccountStore _Accounts = new AccountStore();

                            // An existing account being re-authenticated gets its token, expiry
                            // and authentication time replaced and is marked mounted before it is
                            // saved.
                            if (providerAccount != null) {
                                providerAccount.Token = new String(token.access_token);
                                providerAccount.Expiration = new Long(expires);
                                providerAccount.Authenticated = authenticationDate;
                                providerAccount.Mounted = true;
                                _Accounts.save(activity, providerAccount);
                            } else {
                                // Otherwise stored accounts are searched by provider name and
                                // token; a match only has its expiry refreshed, and the user is
                                // told the account already exists.
                                int id = _Accounts.findAccount(activity, getName(), token.access_token);

                                if (id > -1) {
                                    IProvider provider = LocalProviderList.getInstance().getProviderById(id);

                                    provider.getAccount().Expiration = expires;

                                    _Accounts.save(activity, provider.getAccount());

                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(activity, "Account already exists", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                } else {

                                    // A new account gets a unique display name and is inserted;
                                    // the providers are then initialized again and a shortcut is
                                    // added for the new id.
                                    String displayName = LocalProviderList.getInstance().generateUniqueName(activity, getName(), _Accounts);

                                    id = (int) _Accounts.insert(activity, getName(), displayName, null, "", token.access_token, null, expires, null, authenticationDate, null, true);

                                    LocalProviderList.getInstance().initProviders(activity);

                                    LocalProviderList.getInstance().addShortcut(activity, id, null, displayName);
                                }
                            }

                            activity.finish();

                        } catch (final Exception e) {
                            // Errors are shown on the handler's thread, which then closes the
                            // activity.
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, ServiceException.getErrorMessage(e), Toast.LENGTH_LONG).show();
                                    activity.finish();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // An error redirect is reported without contacting the backend: everything after
                // error_description= is URL-decoded as the message, so
                // error_description=Access+denied shows "Access denied".
                handler.post(new Runnable() {
                    public void run() {

                        String error = "An unknown error has occured";

                        try {
                            if (uri.contains("error_description="))
                                error = URLDecoder.decode(uri.substring(uri.indexOf("error_description=") + 18), "UTF-8");
                        } catch (Exception e) {
                            // The default message is shown instead
                        }

                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
            }
        }
    }

    @Override
    public void saveFile(Context context, BufferedInputStream inputStream, FileTask taskData) throws Exception {

        // To save a file we need to download a link where we can upload the file.
        // The upload runs in a Future that is cancelled if a timeout occurs.

        ExecutorService executor = Executors.newCachedThreadPool();
        // The callable gets this provider so it can refresh the target's details after a
        // successful upload.
        YandexCallable callable = new YandexCallable(taskData, this, _ProviderAccount, inputStream, Settings.getCacheSize(context));
        final Future<Integer> control = executor.submit(callable);
        // shutdown doesn't stop the submitted upload; it only lets the pool's thread end once the
        // upload finishes.
        executor.shutdown();

        // Cancelling the task cancels the Future with interruption, which the callable notices at
        // its sleep between chunks.
        taskData.setCancelListener(new FileTask.CancelListener() {
            @Override
            public void onCancel() {
                control.cancel(true);
            }
        });

        // Polls every 100 ms, counting elapsed in milliseconds. Each time elapsed passes the
        // timeout, bytesTransferred is compared with the last checkpoint: no change cancels the
        // upload and throws TimeoutException, any change starts a new checkpoint. With a 30000 ms
        // timeout, the first check runs after about 30100 ms.
        long progress = 0, elapsed = 0;
        while (!control.isCancelled() && !callable.isComplete()) {

            if (elapsed > Settings.getTimeout(context)) {
                if (taskData.getProgress().bytesTransferred == progress) {
                    control.cancel(true);
                    // Before throwing, the target is marked for overwrite, as it is when the
                    // upload fails below.
                    taskData.getTarget().setOverwrite(true);
                    throw new TimeoutException();
                }

                progress = taskData.getProgress().bytesTransferred;
                elapsed = 0;
            }

            Thread.sleep(100);
            elapsed += 100;
        }

        // The exception captured on the upload thread is rethrown here, on the caller's thread.
        if (callable.getError() != null) {
            taskData.getTarget().setOverwrite(true);
            throw callable.getError();
        }

    }

    /**
     * Walks path recursively and adds matches to task. searchString is compared with the
     * lowercased file name, so it matches case-insensitively only if it is already lowercase. A
     * null searchString matches everything. With recursive set, folders are descended into,
     * whether they match or not.
     */
    @Override
    public void searchFiles(Context context, ProviderPath path, String searchString, boolean recursive, IProviderTask task) throws Exception {
        for (ProviderFile file : listDirectory(context, path, recursive, task).Files) {
            if (task != null && task.isCancelled())
                return;

            if (searchString == null || file.getFileName().toLowerCase().contains(searchString))
                if (file.isDirectory()) {
                    file.setPath(path);
                    file.setParent(path.getFullPath());
                    task.onFileFound(file);
                } else {
                    file.setPath(path);
                    file.setParent(path.getFullPath());
                    task.onFileFound(file);
                }

            if (recursive && file.isDirectory()) {
                // Each subfolder is searched with a path one level deeper, so a match there is
                // given the path of the folder that holds it.
                ProviderPath newPath = new ProviderPath(path);
                newPath.addFile(file);
                searchFiles(context, newPath, searchString, recursive, task);
            }
        }
    }


    /**
     * The root label lives in the account's Name, which getAccountName and getRootFile read back.
     */
    @Override
    public void setAccountName(String root) {
        _ProviderAccount.Name = root;
    }


    /**
     * Fetches one resource and copies its size and modified time into file; uploads, moves and
     * folder creation call it so the entry matches the server.
     */
    public void updateFileDetails(ProviderFile file) throws Exception {
        HttpResult httpResult = HttpUtil.requestSafely("GET", "https://cloud-api.yandex.net/v1/disk/resources?path=" + URLEncoder.encode(file.getFullPath(), "UTF-8"), "OAuth " + _ProviderAccount.Token);
        YandexDataItem item = new Gson().fromJson(readResult(httpResult), YandexDataItem.class);

        file.setFileSize(item.size);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsed as UTC to the second, as in listFolder.
        file.setDate(sdf.parse(item.modified).getTime());
    }

    @Override
    public String getAccountName() {
        return _ProviderAccount.Name;
    }

    @Override
    public void signOut(Context context) throws Exception {
        // The token is revoked through the app's backend; an error description in the reply is
        // thrown.
        readResponseBody(DriveServiceFactory.createDriveService(context).getYandexResource().revoke(_ProviderAccount.Token, Build.MODEL, Build.ID).execute());
    }

    @Override
    public void deleteFile(Context context, FileTask taskData) throws Exception {
        // The first character of the path is dropped as in getFileState; readResult turns a failed
        // response into an exception.
        readResult(HttpUtil.requestSafely("DELETE", "https://cloud-api.yandex.net/v1/disk/resources/?path=" + URLEncoder.encode(taskData.getSource().getFullPath().substring(1), "UTF-8"), "OAuth " + _ProviderAccount.Token));
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void saveAccount() {
    }

    @Override
    public void loadAccount() {
    }

    @Override
    public String getCategory() {
        return "cloud";
    }

    @Override
    public ProviderData getAccountData(Context context) throws Exception {
        ProviderData data = new ProviderData();

        // Two requests: the login info service supplies the e-mail, then the disk endpoint
        // supplies the space figures; both map onto YandexInfo, each filling different fields.
        HttpResult httpResult = HttpUtil.requestSafely("GET", "https://login.yandex.ru/info?format=json&oauth_token=" + _ProviderAccount.Token, null);
        String response = readResult(httpResult);
        Gson gson = new Gson();
        YandexInfo userInfo = gson.fromJson(response, YandexInfo.class);

        data.setEMail(userInfo.default_email);

        httpResult = HttpUtil.requestSafely("GET", "https://cloud-api.yandex.net/v1/disk/", "OAuth " + _ProviderAccount.Token);
        response = readResult(httpResult);
        YandexInfo info = gson.fromJson(response, YandexInfo.class);

        data.addItem("Quota", info.total_space);
        // Available is derived: a total of 10,000,000,000 bytes with 2,500,000,000 used gives
        // 7,500,000,000.
        data.addItem("Available", info.total_space - info.used_space);
        data.addItem("Used", info.used_space);

        return data;
    }

    /**
     * Downloads take two steps: the API returns JSON holding a link for the source path, then that
     * link is opened and its body stream is returned for the caller to read and close.
     */
    @Override
    public BufferedInputStream openInputStream(Context context, FileTask taskData) throws IOException {

        String url = "https://cloud-api.yandex.net/v1/disk/resources/download?path=" + URLEncoder.encode(taskData.getSource().getFullPath(), "UTF-8");

        String response = "";

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("Authorization", "OAuth " + _ProviderAccount.Token);
        con.setRequestMethod("GET");

        // The whole link response is read line by line and joined before it is parsed.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String inputLine;

        while ((inputLine = in.readLine()) != null) {
            response += inputLine;
        }
        in.close();

        Gson gson = new Gson();
        YandexDownloadResult result = gson.fromJson(response, YandexDownloadResult.class);

        con = (HttpURLConnection) new URL(result.href).openConnection();
        con.setRequestProperty("Authorization", "OAuth " + _ProviderAccount.Token);
        con.setRequestMethod("GET");

        return new BufferedInputStream(con.getInputStream());
    }

    /**
     * Same two-step download as openInputStream, for a ProviderFile instead of a task's source,
     * returned as a DataInputStream.
     */
    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) throws IOException {
        String url = "https://cloud-api.yandex.net/v1/disk/resources/download?path=" + URLEncoder.encode(file.getFullPath(), "UTF-8");

        String response = "";

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("Authorization", "OAuth " + _ProviderAccount.Token);
        con.setRequestMethod("GET");

        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String inputLine;

        while ((inputLine = in.readLine()) != null) {
            response += inputLine;
        }
        in.close();

        Gson gson = new Gson();
        YandexDownloadResult result = gson.fromJson(response, YandexDownloadResult.class);

        con = (HttpURLConnection) new URL(result.href).openConnection();
        con.setRequestProperty("Authorization", "OAuth " + _ProviderAccount.Token);
        con.setRequestMethod("GET");

        return new DataInputStream(con.getInputStream());
    }

    @Override
    public void moveFile(Context context, FileTask taskData) throws Exception {
        // overwrite=true replaces an existing target; both paths drop their first character before
        // encoding.
        readResult(HttpUtil.requestSafely("POST", "https://cloud-api.yandex.net/v1/disk/resources/move?from=" + URLEncoder.encode(taskData.getSource().getFullPath().substring(1), "UTF-8") + "&path=" + URLEncoder.encode(taskData.getTarget().getFullPath().substring(1), "UTF-8") + "&overwrite=true", "OAuth " + _ProviderAccount.Token));

        // A failed details refresh is only logged, because the move has already succeeded by then.
        try {
            updateFileDetails(taskData.getTarget());
        } catch (Exception e) {
            TaskManager.getInstance().getLogger().log("Unable to retrieve" + (taskData.getSource().isDirectory() ? " folder " : " file ") + "details");
        }
    }

    /**
     * Reports a connection without checking the network.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * The root has an empty parent, no file name and the account name as its label.
     */
    @Override
    public ProviderFile getRootFile(Context context) {
        ProviderFile result = new ProviderFile();

        result.setProviderId(_ProviderAccount.Id);

        result.setLabel(getAccountName());

        result.setParent("");

        result.setDirectory(true);

        result.setRoot(true);

        return result;
    }

    @Override
    public void createDirectory(Context context, FileTask taskData) throws Exception {
        // A PUT on the resources endpoint creates the folder; its details are then read back into
        // the target.
        readResult(HttpUtil.requestSafely("PUT", "https://cloud-api.yandex.net/v1/disk/resources/?path=" + URLEncoder.encode(taskData.getTarget().getFullPath(), "UTF-8"), "OAuth " + _ProviderAccount.Token));

        updateFileDetails(taskData.getTarget());
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public int getIconResId() {
        return R.drawable.provider_yandex;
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
     * Gson mapping of a folder listing, whose entries sit under _embedded.items.
     */
    public class YandexData {
        public YandexDataEmbedded _embedded;

    }

    public class YandexDataEmbedded {
        public String sort;
        public List<YandexDataItem> items;
    }

    /**
     * One resource entry, used for listings, state checks and detail refreshes; type is "dir" for
     * folders, and size stays 0 when the field is absent.
     */
    public class YandexDataItem {
        public String type;
        public String name;
        public String modified;
        public long size;
    }

    /**
     * Link returned for both downloads and uploads; href is opened next.
     */
    public class YandexDownloadResult {
        public String href;
        public String method;
        public String templated;
    }

    /**
     * Shared mapping for the login info and disk info responses, each of which fills only some
     * fields.
     */
    public class YandexInfo {
        public String default_email;
        public long total_space;
        public long trash_size;
        public long used_space;
    }

    /**
     * Only access_token and expires_in are read in finishSignIn.
     */
    public class TokenResponse {
        public String token_type;
        public String access_token;
        public long expires_in;
        public String refresh_token;
        public String error;
        public String error_description;
    }

    /**
     * Error body whose description becomes the exception message in readResult and
     * readResponseBody.
     */
    public class YandexResponse {
        public String status;
        public String description;
        public String error;
        public String error_description;
    }

}
