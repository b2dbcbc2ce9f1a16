/*
 * Implements the app's provider interface for one Google Drive account, using Drive v3 REST calls
 * with a bearer token. Every network method first calls getAccessToken, which refreshes and saves
 * the token under a lock when it is near expiry, and then reads _ProviderAccount.Token. Listings
 * page through children of a folder id and turn them into ProviderFile objects; subtree and search
 * walks recurse over those listings. Uploads run in GoogleCallable on an executor while saveFile
 * polls for completion, cancellation and stalled progress. finishSignIn handles the OAuth redirect
 * on a background thread, then either refreshes an existing account or inserts a new one.
 */
package net.mideren.filemanagerplus.Providers.Google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import net.mideren.filemanagerlib.Settings.AccountsActivity;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerlib.util.EncodingUtil;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.R;

public class GoogleDriveProvider implements IProvider {

    /**
     * Gson target for the OAuth token endpoint's JSON reply; expires_in is in seconds.
     */
    public class TokenResponse {
        public String access_token;
        public String refresh_token;
        public long expires_in;
        public String token_type;
        public String error;
        public String error_description;
    }

    public class GoogleShortError {
        public String error_description;
    }

    /**
     * Gson target for the about endpoint, which is asked only for storageQuota and
     * user.emailAddress.
     */
    public class GoogleInfo {
        public User user;
        public StorageQuota storageQuota;

        public class User {
            public String emailAddress;
        }

        public class StorageQuota {
            public long limit;
            public long usage;
            public long usageInDrive;
            public long usageInDriveTrash;
        }
    }

    /**
     * Gson target for a change list; its nested File type is also used to read the root-folder id
     * during sign-in.
     */
    private class ChangeList {
        public String newStartPageToken;
        public List<Change> changes;

        public class Change {
            public String fileId;
            public String time;
            public boolean removed;
            public File file;

            public class File {
                public String id;
                public String name;
                public String mimeType;
                public String size;
                public boolean trashed;
                public String modifiedTime;
                public java.util.List<String> parents;
            }
        }
    }

    /**
     * Guards token refresh so threads that find the token expired at the same moment refresh it
     * only once.
     */
    private Object _Lock = new Object();
    private ProviderAccount _ProviderAccount;

    public GoogleDriveProvider(ProviderAccount providerAccount) {
        _ProviderAccount = providerAccount;
    }

    /**
     * Returns the body when the request succeeded. On failure it throws the Google error message,
     * or the raw error text if that text is not parseable as a GoogleError.
     */
    private String parseResponse (HttpResult response) throws Exception {
        String message = null;

        if (response.failed) {
            try {
                Gson gson = new Gson();
                GoogleError apiError = gson.fromJson(response.errorMessage, GoogleError.class);
                message = apiError.error.message;
            }
            catch (Exception ex) {
                throw new Exception(response.errorMessage);
            }
        }

        if (message != null)
            throw new Exception(message);

        return response.body;
    }

    /**
     * Lists the direct, non-trashed children of the folder uniqueId, up to 1000 per page, fetching
     * further pages while Google returns a nextPageToken. A cancelled task stops the current page
     * at the next item and prevents further pages, so partial results are returned rather than an
     * exception.
     */
    private ArrayList<ProviderFile> listFiles (Context context, String uniqueId, String fullPath, IProviderTask task) throws Exception {
        ArrayList<ProviderFile> results = new ArrayList<ProviderFile>();
        Gson gson = new Gson();
        SimpleDateFormat longFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        longFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // fetch our files from google & iterate over them
        String nextPageToken = null;
        GoogleFileList fileList;

        do {
            // Called on every page, so a long listing refreshes the token if it expires midway.
            getAccessToken(context);

            HttpResult response = HttpUtil.requestSafely("GET", "https://www.googleapis.com/drive/v3/files?pageSize=" + 1000 + "&" + ((nextPageToken != null) ? "pageToken=" + nextPageToken + "&" : "") + "fields=nextPageToken%2Cfiles(id%2CmimeType%2CmodifiedTime%2Cname%2Csize)&q=trashed=false+and+'" + uniqueId + "'+in+parents", "Bearer " + _ProviderAccount.Token);
            fileList = gson.fromJson(parseResponse(response), GoogleFileList.class);

            nextPageToken = fileList.nextPageToken;

            for (GoogleFileList.File item : fileList.files) {
                if (task != null && task.isCancelled())
                    break;

                ProviderFile file = new ProviderFile();

                file.setProviderId(_ProviderAccount.Id);
                file.setParent(fullPath);
                file.setParentId(uniqueId);
                file.setFileName(item.name);
                file.setFileSize(item.size);
                // parse(String) reads only the leading part, so fractional seconds and the zone
                // suffix of modifiedTime are ignored and the value is read as UTC.
                file.setDate(longFormatter.parse(item.modifiedTime).getTime());
                file.setId(item.id);
                // Drive marks folders only by this MIME type; everything else is treated as a
                // file.
                file.setDirectory(item.mimeType.equals("application/vnd.google-apps.folder"));

                results.add(file);
            }
        } while (fileList.nextPageToken != null && (task == null || !task.isCancelled()));

        return results;
    }

    /**
     * Opens the accounts screen and finishes the current activity; the no-history flag keeps the
     * accounts screen out of the back stack.
     */
    private void returnToAccounts (Activity context) {
        Intent intent = new Intent(context, AccountsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Walks the tree depth-first, sorting each folder's listing when sortOptions is given. With
     * foldersFirst a folder is added before its contents; otherwise after. For a folder A holding
     * file f, foldersFirst yields A, f and otherwise f, A.
     */
    private void collectFiles (Context context, String parentId, String fullPath, ArrayList<ProviderFile> results, boolean foldersFirst, SortOptions sortOptions) throws Exception {
        ArrayList<ProviderFile> files = listFiles(context, parentId, fullPath, null);

        if (sortOptions != null)
            FileSorter.sort(files, sortOptions.sortBy, sortOptions.sortDirection);

        for (ProviderFile file : files) {
            if (!foldersFirst && file.isDirectory())
                collectFiles(context, file.getUniqueId(), file.getFullPath(), results, foldersFirst, sortOptions);

            results.add(file);

            if (foldersFirst && file.isDirectory())
                collectFiles(context, file.getUniqueId(), file.getFullPath(), results, foldersFirst, sortOptions);
        }
    }

    @Override
    public BufferedInputStream openInputStream(Context context, FileTask data) throws Exception {
        getAccessToken(context);

        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/files/" + data.getSource().getUniqueId() + "?alt=media").openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        conn.setRequestMethod("GET");
        return new BufferedInputStream(conn.getInputStream());
    }

    @Override
    public DataInputStream openDataStream(Context context, ProviderFile file) throws Exception {
        getAccessToken(context);

        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/files/" + file.getUniqueId() + "?alt=media").openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        conn.setRequestMethod("GET");
        return new DataInputStream(conn.getInputStream());
    }

    @Override
    public String getName() {
        return "Google Drive";
    }

    @Override
    public String getSignInUrl (Context context) throws Exception {
        try {
            return DriveServiceFactory.createDriveService(context).getGoogleResource().registerUrl().execute().getData();
        }
        catch (Exception ex) {
            throw new Exception(ServiceException.getErrorMessage(ex));
        }
    }

    @Override
    public String pollChanges (Context context, String cursor) {
        return null;
    }

    @Override
    public ArrayList<ProviderFile> listSubtree (Context context, ProviderFile parent, boolean foldersFirst, String filter, SortOptions sortOptions) throws Exception {
        getAccessToken(context);
        ArrayList<ProviderFile> results = new ArrayList<ProviderFile>();

        // add our parent if requested
        if (foldersFirst)
            results.add(parent);

        // collect all of our files
        collectFiles(context, parent.getUniqueId(), parent.getFullPath(), results, foldersFirst, sortOptions);

        // add our parent if requested
        if (!foldersFirst)
            results.add(parent);

        return results;
    }

    @Override
    public ProviderResult listDirectory (Context context, ProviderPath fullPath, boolean recursive, IProviderTask task) throws Exception {
        // Only the last path element's id is listed; recursive is ignored and no cursor is
        // returned.
        ArrayList<ProviderFile> files = listFiles(context, fullPath.getLast().getUniqueId(), fullPath.getFullPath(), task);

        return new ProviderResult(files, null);
    }

    @Override
    public FileState getFileState(Context context, FileTask data, ProviderFile source) throws Exception {
        for (ProviderFile file : listFiles(context, source.getParentKey(), source.getParent(), null)) {
            if (file.getFileName().equals(source.getFileName())) {
                source.setId(file.getUniqueId());
                for (TaskOperation queued : data.getOperations())
                    if (queued.target != null && queued.target.getParent().equals(source.getFullPath()))
                        queued.target.setParentId(file.getUniqueId());
                return file.isDirectory() ? FileState.FolderFound : FileState.FileFound;
            }
        }
        return FileState.NotFound;
    }

    @Override
    public void startSignIn (Activity activity, ProviderAccount providerAccount) {
    }

    @Override
    public void finishSignIn(final Activity activity, final String uri, final ProviderAccount providerAccount) {
        final Handler handler = new Handler();

        if (uri.startsWith("net.mideren.filemanagerplus:/")) {
            if (!uri.contains("error=")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // see if we are adding to an existing account or creating a new one
                            ProviderAccount oldAccount = null;

                            // The state parameter is URL-decoded, decoded with EncodingUtil, and
                            // split on ":" into account index, provider and name; its presence
                            // means an existing account is being re-authorised.
                            if (uri.contains("state=")) {
                                int start = uri.indexOf("state=") + 6;
                                // end is relative to start, hence end + start in the substring
                                // below.
                                int end = uri.substring(start).indexOf("&");
                                String encodedData = URLDecoder.decode(uri.substring(start, end + start), "UTF-8");
                                byte[] decodedData = EncodingUtil.decode(encodedData);
                                String[] params = new String(decodedData).split(":");

                                oldAccount = new AccountStore().loadByIndex(activity, Integer.parseInt(params[0]));
                                oldAccount.Id = Integer.parseInt(params[0]);
                                oldAccount.Provider = params[1];
                                oldAccount.Name = params[2];
                            }

                            String authKey = "";
                            int start = uri.indexOf("code=");

                            if (start > 0) {
                                // The code is everything after "code="; it is sent below without
                                // its final character.
                                authKey = uri.substring(start + 5);
                            }

                            // fetch the authentication token needed to access the API
                            HttpResult response = HttpUtil.request("POST","https://www.googleapis.com/oauth2/v4/token", null, "application/x-www-form-urlencoded", "code=" + authKey.substring(0, authKey.length() - 1) + "&client_id=YOUR_GOOGLE_CLIENT_ID&redirect_uri=net.mideren.filemanagerplus:/&grant_type=authorization_code");
                            Gson gson = new Gson();
                            TokenResponse token = gson.fromJson(parseResponse(response), TokenResponse.class);

                            // get our root file id
                            response = HttpUtil.requestSafely("GET", "https://www.googleapis.com/drive/v3/files/root?fields=id", "Bearer " + token.access_token);
                            ChangeList.Change.File file = gson.fromJson(parseResponse(response), ChangeList.Change.File.class);

                            // get our current time
                            Calendar calendar = Calendar.getInstance();
                            // Tokens are treated as expired one minute early: with expires_in =
                            // 3600, expiration is now + 3,600,000 − 60,000 = now + 3,540,000 ms.
                            long expiration = calendar.getTime().getTime() + token.expires_in * 1000 - 60000;
                            long authorized = calendar.getTimeInMillis();
                            AccountStore accounts = new AccountStore();

                            if (oldAccount != null) {
                                // The state only names the account: the sign-in must reach the
                                // Drive that the account already holds.
                                if (!file.id.equals(oldAccount.RootPathId))
                                    throw new Exception("This sign-in is for another Google account than " + oldAccount.Name);

                                oldAccount.Token = token.access_token;
                                oldAccount.RefreshToken = token.refresh_token;
                                oldAccount.Expiration = expiration;
                                oldAccount.Authenticated = authorized;
                                oldAccount.Mounted = true;

                                accounts.save(activity, oldAccount);
                                LocalProviderList.getInstance().initProviders(activity);
                            }
                            else {
                                String displayName = LocalProviderList.getInstance().generateUniqueName(activity, getName(), accounts);
                                // The new account stores the Drive root id so getRootFile can
                                // later address the root without a lookup.
                                int accountId = (int)accounts.insert(activity, getName(), displayName, file.id, null, token.access_token, token.refresh_token, expiration, null, authorized, null, true);

                                // initialize our providers with our new account
                                LocalProviderList.getInstance().initProviders(activity);
                                // request a shortcut be created if we are on a homescreen
                                LocalProviderList.getInstance().addShortcut(activity, accountId, file.id, displayName);
                            }

                            returnToAccounts(activity);
                        }
                        catch (final Exception ex) {
                            // Failures from any step are shown on the Handler's thread, since
                            // toasts and activity changes belong there; the user is returned to
                            // the accounts screen either way.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, ServiceException.getErrorMessage(ex), Toast.LENGTH_LONG).show();
                                    returnToAccounts(activity);
                                }
                            });
                        }
                    }
                }).start();
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message;

                        try {
                            // The message runs from "error=" to "#"; if either is absent or out of
                            // order, substring throws and the generic message below is used.
                            message = URLDecoder.decode(uri.substring(uri.indexOf("error=") + 6, uri.indexOf("#")), "UTF-8");

                            if (message.contains("&"))
                                message = message.substring(0, message.indexOf("&"));
                        }
                        catch (Exception ex) {
                            message = "An unknown error has occured";
                        }

                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        returnToAccounts(activity);
                    }
                });
            }
        }
    }

    @Override
    public void saveFile(Context context, BufferedInputStream stream, FileTask data) throws Exception {
        getAccessToken(context);
        final ExecutorService executor = Executors.newCachedThreadPool();
        final GoogleCallable callable = new GoogleCallable(data, _ProviderAccount, stream, Settings.getCacheSize(context));
        final Future task = executor.submit(callable);
        // shutdown only stops new submissions; the submitted upload keeps running.
        executor.shutdown();

        data.setCancelListener(new FileTask.CancelListener() {
            @Override
            public void onCancel() {
                // Cancelling with interruption lets the sleep inside GoogleCallable's loop abort
                // the upload.
                task.cancel(true);
            }
        });

        long elapsed = 0;
        long bytesUploaded = 0;

        while (!task.isCancelled() && !callable.isComplete()) {
            // if we reached our timeout, check our upload progress
            if (elapsed > Settings.getTimeout(context)) {
                if (data.getProgress().bytesTransferred == bytesUploaded) {
                    task.cancel(true);
                    // Marks the target for overwrite on a stall or error, so a later upload of it
                    // goes through GoogleCallable's PATCH path to the file id.
                    data.getTarget().setOverwrite(true);
                    throw new TimeoutException();
                }

                bytesUploaded = data.getProgress().bytesTransferred;
                elapsed = 0;
            }

            Thread.sleep(100);
            elapsed = elapsed + 100;
        }

        // if we received an exception for our task, re-throw it here
        if (callable.getError() != null) {
            data.getTarget().setOverwrite(true);
            throw callable.getError();
        }
    }

    @Override
    public void searchFiles(Context context, ProviderPath fullPath, String filter, boolean recursive, IProviderTask task) throws Exception {
        getAccessToken(context);
        ProviderResult results = listDirectory(context, fullPath, recursive, task);

        // iterate over our files, reporting matches and, if recursive, descending into folders
        for (ProviderFile file : results.Files) {
            if (task != null && task.isCancelled())
                break;

            if (filter == null || file.getFileName().toLowerCase().contains(filter)) {
                // The path and parent are reset to the search path being walked before the file is
                // reported.
                file.setPath(fullPath);
                file.setParent(fullPath.getFullPath());
                task.onFileFound(file);
            }

            if (recursive && file.isDirectory()) {
                ProviderPath subFullPath = new ProviderPath(fullPath);

                subFullPath.addFile(file);
                searchFiles(context, subFullPath, filter, recursive, task);
            }
        }
    }

    @Override
    public void setAccountName(String value) {
        _ProviderAccount.Name = value;
    }

    @Override
    public String getAccountName() {
        return _ProviderAccount.Name;
    }

    @Override
    public void signOut(Context context) {
    }

    @Override
    public void deleteFile(Context context, FileTask data) throws Exception {
        getAccessToken(context);

        // delete our file
        HttpResult response = HttpUtil.requestSafely("DELETE", "https://www.googleapis.com/drive/v3/files/" + data.getSource().getUniqueId(), "Bearer " + _ProviderAccount.Token);
        // Run only for its check: an error response throws, a success body is ignored.
        parseResponse(response);
    }

    @Override
    public ProviderData getAccountData(Context context) throws Exception {
        getAccessToken(context);

        // get our user information so we can store our quota and email address
        HttpResult response = HttpUtil.requestSafely("GET", "https://www.googleapis.com/drive/v3/about?fields=storageQuota%2Cuser%2FemailAddress", "Bearer " + _ProviderAccount.Token);
        Gson gson = new Gson();
        GoogleInfo info = gson.fromJson(parseResponse(response), GoogleInfo.class);
        ProviderData data = new ProviderData();

        data.addItem("Quota", info.storageQuota.limit);
        // Available is derived: with limit 1000 and usage 250 it reports 750.
        data.addItem("Available", info.storageQuota.limit - info.storageQuota.usage);
        data.addItem("Used", info.storageQuota.usage);
        data.setEMail(info.user.emailAddress);

        return data;
    }

    @Override
    public void moveFile(Context context, FileTask data) throws Exception {
        getAccessToken(context);

        // rename our file
        GoogleItem item = new GoogleItem();

        item.name = data.getTarget().getFileName();
        Gson gson = new Gson();
        HttpResult response = HttpUtil.requestSafely("PATCH", "https://www.googleapis.com/drive/v3/files/" + data.getSource().getUniqueId(), "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", gson.toJson(item));
        parseResponse(response);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String getCategory() {
        return "cloud";
    }

    @Override
    public ProviderFile getRootFile(Context context) {
        ProviderFile root = new ProviderFile();

        root.setProviderId(_ProviderAccount.Id);
        root.setLabel(getAccountName());
        root.setParent("");
        root.setId(_ProviderAccount.RootPathId);
        root.setDirectory(true);
        root.setRoot(true);

        return root;
    }

    @Override
    public void createDirectory(Context context, FileTask data) throws Exception {
        getAccessToken(context);

        GoogleItem item = new GoogleItem();

        item.name = data.getTarget().getFileName();
        item.parents.add(data.getTarget().getParentKey());
        item.mimeType = "application/vnd.google-apps.folder";

        Gson gson = new Gson();
        HttpResult response = HttpUtil.requestSafely("POST", "https://www.googleapis.com/drive/v3/files?fields=id%2CcreatedTime", "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", gson.toJson(item));
        GoogleFileList.File newFile = gson.fromJson(parseResponse(response), GoogleFileList.File.class);

        data.getTarget().setId(newFile.id);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        data.getTarget().setDate(formatter.parse(newFile.createdTime).getTime());

        // point queued items inside the created folder at its new id
        for (TaskOperation queued : data.getOperations()) {
            if (queued.target != null && queued.target.getParent().equals(data.getTarget().getFullPath()))
                queued.target.setParentId(newFile.id);
        }
    }

    /**
     * Refreshes with the stored refresh token when the current time has reached Expiration, again
     * one minute ahead of the real expiry, and saves the account so the new token persists.
     * Callers use _ProviderAccount.Token directly after this returns.
     */
    public String getAccessToken(Context context) throws Exception {
        String result = null;

        // lock with an object so we don't download our access token more than once
        synchronized (_Lock) {

            // get our current time
            Calendar calendar = Calendar.getInstance();

            // if our token has expired, get a new one
            if (calendar.getTime().getTime() >= _ProviderAccount.Expiration) {
                // post our refresh token to google & wait for the response
                HttpResult response = HttpUtil.request("POST","https://www.googleapis.com/oauth2/v4/token", null, "application/x-www-form-urlencoded", "refresh_token=" + _ProviderAccount.RefreshToken + "&client_id=YOUR_GOOGLE_CLIENT_ID&redirect_uri=net.mideren.filemanagerplus:/&grant_type=refresh_token");
                Gson gson = new Gson();
                TokenResponse tokenResponse = gson.fromJson(parseResponse(response), TokenResponse.class);

                // set our timezone for reading/saving access tokens
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

                // update our access token & expiration
                calendar = Calendar.getInstance();
                long expiration = calendar.getTime().getTime() + tokenResponse.expires_in * 1000 - 60000;

                _ProviderAccount.Token = tokenResponse.access_token;
                _ProviderAccount.Expiration = expiration;

                // save our account
                AccountStore accounts = new AccountStore();
                accounts.save(context, _ProviderAccount);
            }

            result = _ProviderAccount.Token;
        }

        return result;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void loadAccount() {
    }

    @Override
    public void saveAccount() {
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public int getIconResId() {
        return R.drawable.provider_googledrive;
    }

    @Override
    public int getProviderId() {
        return _ProviderAccount.Id;
    }

    @Override
    public ProviderAccount getAccount() {
        return _ProviderAccount;
    }
}
