/*
 * Implements the file-provider contract for a cloud drive reached over HTTPS with bearer tokens,
 * keeping the stored ProviderAccount and the endpoint URLs parsed from its JSON Data. Every
 * network method first calls ensureToken, which, under _Lock, swaps an expired access token for a
 * new one, refetches the endpoints and saves the account. Reads go through listChildren, which
 * pages over a folder's children; listDirectory, searchFiles, collectFiles and listSubtree build
 * on it. Writes create folders, stream multipart uploads on a worker thread watched for stalls,
 * patch nodes to move them and send nodes to trash. finishSignIn turns the sign-in redirect URL
 * into tokens, endpoints and a root id, then updates or inserts the account.
 */
package net.mideren.filemanagerplus.Providers.Amazon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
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

import net.mideren.api.model.ApiResponse;
import net.mideren.http.HttpResult;
import net.mideren.http.HttpUtil;
import net.mideren.filemanagerlib.Settings;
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
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.R;

public class AmazonProvider implements IProvider {
    /**
     * The no-arg instance leaves both fields null, so it only suits members that don't read them,
     * such as getName, getCategory, getIconResId, getSignInUrl and finishSignIn, which works from
     * its parameters.
     */
    public AmazonProvider() { }

    /**
     * Holds Id, Name, RootPathId, Token, RefreshToken and Expiration; ensureToken and
     * setAccountName change it in place, so any other holder of the same object sees those
     * changes.
     */
    private ProviderAccount _ProviderAccount;
    /**
     * Base URLs for metadata and content requests, parsed once here; it stays null when the
     * account has no Data.
     */
    private Data _Data;

    public AmazonProvider(ProviderAccount providerAccount) {
        _ProviderAccount = providerAccount;

        // Data is the JSON body of the account/endpoint call, as stored by finishSignIn and
        // ensureToken.
        if (_ProviderAccount != null && _ProviderAccount.Data != null)
            _Data = new Gson().fromJson(_ProviderAccount.Data, Data.class);
    }

    /**
     * Gson target for the token exchange and refresh replies; expires_in is in seconds and is
     * turned into an absolute Expiration in milliseconds.
     */
    public class TokenResponse {
        public String token_type;
        public String error;
        public String error_description;
        public String access_token;
        public String refresh_token;
        public long expires_in;
    }

    /**
     * Gson target shared by two replies: the profile call fills only email, the quota call only
     * quota and available.
     */
    public class AmazonInfo {
        public String lastCalculated;
        public long quota;
        public long available;
        public String email;
    }

    /**
     * Gson target for error bodies; checkResult reads error_description, then message, while
     * checkResponse reads only error_description.
     */
    public class AmazonError {
        public String code;
        public String message;
        public String error;
        public String error_description;
        public String Message;
    }

    /**
     * Request paths such as "nodes/..." or "account/quota" are appended to these strings with no
     * separator added.
     */
    public class Data {
        public String metadataUrl;
        public String contentUrl;
    }

    /**
     * One page of nodes; nextToken is null on the last page, and getFileState uses count to tell
     * whether anything matched.
     */
    public class AmazonResponse {
        public class Data {
            public class Content {
                public long size;
            };

            /**
             * Left null by Gson when the reply has no contentProperties, in which case callers
             * keep a size of 0.
             */
            public Content contentProperties;
            public String id;
            public String name;
            public boolean isRoot;
            public String status;
            public String modifiedDate;
            public String kind;
        }

        public List<Data> data;
        public String nextToken;
        public int count;
    }

    /**
     * Request body for folder creation, upload metadata and moves; moveFile leaves kind null, and
     * Gson by default leaves null fields out of the JSON.
     */
    public class AmazonItem {
        public String name;
        public String kind;
        public ArrayList<String> parents;

        public AmazonItem() {
            parents = new ArrayList<String>();
        }
    }

    /**
     * Turns a backend ApiResponse into its data string or an exception. An error string that
     * parses as AmazonError throws with its error_description; one that Gson cannot parse is
     * thrown as raw text. When the parsed description is null, nothing is thrown and getData is
     * returned.
     */
    private String checkResponse(ApiResponse response) throws Exception {
        String error = null;

        if (response.getError() != null) {
            try {
                AmazonError amazonError = new Gson().fromJson(response.getError(), AmazonError.class);
                error = amazonError.error_description;
            } catch (Exception ex) {
                throw new Exception(response.getError());
            }
        }

        if (error != null)
            throw new Exception(error);

        return response.getData();
    }

    /**
     * Same contract for raw HTTP results: on failure the message comes from error_description,
     * else from message, e.g. {"message":"Node not found"} throws "Node not found". A body Gson
     * can't map is rethrown verbatim; if both fields are null the body is returned as if the call
     * had succeeded.
     */
    private String checkResult(HttpResult result) throws Exception {
        String error = null;

        if (result.failed) {
            try {
                AmazonError amazonError = new Gson().fromJson(result.errorMessage, AmazonError.class);
                if (amazonError.error_description != null)
                    error = amazonError.error_description;
                else
                    error = amazonError.message;
            } catch (Exception ex) {
                throw new Exception(result.errorMessage);
            }
        }

        if (error != null)
            throw new Exception(error);

        return result.body;
    }

    @Override
    public ProviderFile getRootFile(Context context) {
        // Built purely from stored account fields with no network call; its id is the root node id
        // found at sign-in and its label is the account name.
        ProviderFile rootFile = new ProviderFile();
        rootFile.setProviderId(_ProviderAccount.Id);
        rootFile.setId(_ProviderAccount.RootPathId);
        rootFile.setLabel(getAccountName());
        rootFile.setParent("");
        rootFile.setDirectory(true);
        rootFile.setRoot(true);
        return rootFile;
    }

    /**
     * Collects all children of one node across pages. ensureToken runs before each page, so a long
     * listing can refresh its token midway. Only nodes with status AVAILABLE are requested.
     * Cancellation is checked per item and after each page, and a cancelled call returns the files
     * gathered so far rather than throwing.
     */
    private ArrayList<ProviderFile> listChildren(Context context, String id, String path, IProviderTask iProviderTask) throws Exception {
        String startToken = null;
        ArrayList<ProviderFile> listFiles = new ArrayList<ProviderFile>();

        while (true) {
            ensureToken(context);

            // First page: <metadataUrl>nodes/ABC/children?filters=status:AVAILABLE; later pages
            // insert startToken=T& before the filter.
            HttpResult result = HttpUtil.requestSafely("GET",
                    _Data.metadataUrl + "nodes/" + id + "/children?" + (startToken != null ? "startToken=" + startToken + "&" : "") + "filters=status:AVAILABLE",
                    "Bearer " + _ProviderAccount.Token);
            AmazonResponse response = new Gson().fromJson(checkResult(result), AmazonResponse.class);
            // Read before processing the page, so the loop test at the bottom knows whether
            // another page exists.
            startToken = response.nextToken;

            for (AmazonResponse.Data item : response.data) {
                if (iProviderTask != null && iProviderTask.isCancelled()) {
                    break;
                }

                // Parses modifiedDate as UTC with milliseconds; parse(String) stops at the end of
                // the pattern, so a value such as 2015-03-01T12:00:00.000Z gives 1425211200000. A
                // value without the .SSS part throws ParseException and ends the whole listing.
                SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long dateAdded = 0;
                long size = 0;
                dateAdded = iso8601Format.parse(item.modifiedDate).getTime();

                // Nodes without contentProperties, which the code expects for folders, keep size
                // 0.
                if (item.contentProperties != null)
                    size = item.contentProperties.size;

                ProviderFile file = new ProviderFile();
                file.setProviderId(_ProviderAccount.Id);
                file.setParent(path);
                file.setParentId(id);
                file.setFileName(item.name);
                file.setId(item.id);
                // Only kind "FOLDER" becomes a directory; every other kind is listed as a file.
                file.setDirectory(item.kind.equals("FOLDER"));
                file.setFileSize(size);
                file.setDate(dateAdded);

                listFiles.add(file);
            }

            // Leaves after the last page, or after a cancelled page, without requesting more.
            if (startToken == null || (iProviderTask != null && iProviderTask.isCancelled())) {
                break;
            }
        }

        return listFiles;
    }

    /**
     * Depth-first walk that appends into the shared files list. It passes a null task to
     * listChildren, so it can't be cancelled midway. When sortOrder is given, each folder's own
     * listing is sorted before the walk descends, so the order holds at every level.
     */
    private void collectFiles(Context context, String folderId, String folderPath, ArrayList<ProviderFile> files, boolean foldersFirst, SortOptions sortOrder) throws Exception {
        ArrayList<ProviderFile> children = listChildren(context, folderId, folderPath, null);

        if (sortOrder != null)
            FileSorter.sort(children, sortOrder.sortBy, sortOrder.sortDirection);

        // When foldersFirst is false, a folder's descendants are added before the folder
        // itself. When it is true, the folder comes first. listSubtree places the starting folder in
        // the same way.
        for (ProviderFile file : children) {
            // For folder A holding B (with c) and d, sorted B before d: foldersFirst yields A, B,
            // c, d; otherwise c, B, d, A, with A added by listSubtree.
            if (!foldersFirst && file.isDirectory())
                collectFiles(context, file.getUniqueId(), file.getFullPath(), files, foldersFirst, sortOrder);

            files.add(file);

            if (foldersFirst && file.isDirectory())
                collectFiles(context, file.getUniqueId(), file.getFullPath(), files, foldersFirst, sortOrder);
        }
    }

    /**
     * Reports matches through iProviderTask.onFileFound one folder at a time, instead of returning
     * a list. Each level is one listDirectory call.
     */
    @Override
    public void searchFiles(Context context, ProviderPath path, String extension, boolean listSubfolders, IProviderTask iProviderTask) throws Exception {
        ensureToken(context);
        ProviderResult providerResult = listDirectory(context, path, listSubfolders, iProviderTask);

        for (ProviderFile providerFile : providerResult.Files) {
            if (iProviderTask != null && iProviderTask.isCancelled())
                break;

            // Only the file name is lowercased, and the match is a substring anywhere in it: "pdf"
            // matches Report.PDF and pdf-notes.txt, while "PDF" matches nothing. A null extension
            // reports every entry.
            if (extension == null || providerFile.getFileName().toLowerCase().contains(extension)) {
                // Gives each hit the searched folder as path and parent, so callers know where it
                // was found.
                providerFile.setPath(path);
                providerFile.setParent(path.getFullPath());
                iProviderTask.onFileFound(providerFile);
            }

            // With listSubfolders set, the walk recurses depth-first into every folder it finds,
            // passing a copy of the path extended by that folder.
            if (listSubfolders && providerFile.isDirectory()) {
                ProviderPath subpath = new ProviderPath(path);
                subpath.addFile(providerFile);
                // Cancellation ends this level's loop and, through the same check, every deeper
                // level.
                searchFiles(context, subpath, extension, listSubfolders, iProviderTask);
            }
        }
    }

    @Override
    public ProviderResult listDirectory(Context context, ProviderPath path, boolean listSubfolders, IProviderTask iProviderTask) throws Exception {
        // The last path element's unique id is the node to list, and the full path becomes each
        // child's parent label; the result carries no second value.
        return new ProviderResult(listChildren(context, path.getLast().getUniqueId(), path.getFullPath(), iProviderTask), null);
    }

    @Override
    public void saveAccount() {
    }

    @Override
    public void loadAccount() {
    }

    @Override
    public void signOut(Context context) {
        (new AccountStore()).deleteAccount(context, (long) _ProviderAccount.Id);
    }

    @Override
    public void clearCache() {
    }

    @Override
    public String getCategory() {
        // Groups this provider with the other remote ones.
        return "cloud";
    }

    @Override
    public ProviderAccount getAccount() {
        return _ProviderAccount;
    }

    @Override
    public boolean isConnected() {
        // Reports a connection without any network check.
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public void disconnect() {
    }

    // Refreshes the access token and the account endpoints once the token has expired
    private void ensureToken(Context context) throws Exception {
        // Serializes refreshes: a caller that waits here while another refreshes then sees the new
        // Expiration and skips the block.
        synchronized (_Lock) {
            // Expiration is epoch milliseconds, so the refresh runs at or after that instant.
            if (Calendar.getInstance().getTime().getTime() >= _ProviderAccount.Expiration) {
                // The refresh token is exchanged through the backend service rather than directly,
                // and the reply passes through checkResponse.
                ApiResponse response = DriveServiceFactory.createDriveService(context).getAmazonResource().refresh(_ProviderAccount.RefreshToken).execute();
                TokenResponse tokenResponse = new Gson().fromJson(checkResponse(response), TokenResponse.class);

                // Set before the endpoint request because that request is authorized with the new
                // token.
                _ProviderAccount.Token = tokenResponse.access_token;
                HttpResult result = HttpUtil.requestSafely("GET",
                        "https://drive.amazonaws.com/drive/v1/account/endpoint",
                        "Bearer " + _ProviderAccount.Token);
                // Raw endpoint JSON, stored as account Data below.
                String accountData = checkResult(result);

                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
                Calendar calender = Calendar.getInstance();
                // Example: expires_in 3600 gives now + 3,600,000 - 60,000 = now + 3,540,000 ms, so
                // refreshing starts one minute before the server's expiry.
                long expiration = calender.getTime().getTime() + (tokenResponse.expires_in * 1000) - 60000;

                _ProviderAccount.Token = tokenResponse.access_token;
                _ProviderAccount.Expiration = expiration;
                _ProviderAccount.Data = accountData;

                // Persists the new token, expiry and Data, so providers built later from the store
                // start from them.
                new AccountStore().save(context, _ProviderAccount);
            }
        }
    }

    @Override
    public String getName() {
        return "Amazon";
    }

    @Override
    public int getProviderId() {
        return _ProviderAccount.Id;
    }

    @Override
    public String getAccountName() {
        return _ProviderAccount.Name;
    }

    @Override
    public int getIconResId() {
        return R.drawable.provider_amazon;
    }

    @Override
    public String getSignInUrl(Context context) throws Exception {
        try {
            // The sign-in URL comes from the backend; any failure is rethrown as a plain Exception
            // with ServiceException's message.
            return DriveServiceFactory.createDriveService(context).getAmazonResource().registerUrl().execute().getData();
        } catch (Exception ex) {
            throw new Exception(ServiceException.getErrorMessage(ex));
        }
    }

    @Override
    public void setAccountName(String name) {
        // Changes only the in-memory account; saveAccount does nothing here.
        _ProviderAccount.Name = name;
    }

    @Override
    public String pollChanges(Context context, String cursor) {
        // Returns null for every cursor; no change feed is read.
        return null;
    }

    /**
     * Looks up fileEntry by exact name under its parent. It answers FolderFound, FileFound or
     * NotFound, and on a hit it writes the remote id and date into the transfer.
     */
    @Override
    public FileState getFileState(Context context, FileTask transfer, ProviderFile fileEntry) throws Exception {
        FileState transferResult = FileState.NotFound;
        ensureToken(context);

        // Escape characters that have a meaning in the filter query syntax
        String fileName = "";
        for (int i = 0; i < fileEntry.getFileName().length(); ++i) {
            char currentChar = fileEntry.getFileName().charAt(i);

            // Every character from this set gets a backslash, so "a b(1).txt" becomes a\
            // b\(1\).txt; the dot is not in the set.
            if (" +-&|:!(){}[]^'\"~*?\\".contains(String.valueOf(currentChar)))
                fileName += "\\" + currentChar;
            else
                fileName += currentChar;
        }

        // The filter's own spaces are already %20; only the escaped name is URL-encoded, e.g.
        // a%5C+b%5C%281%5C%29.txt for the example above.
        HttpResult result = HttpUtil.requestSafely("GET",
                _Data.metadataUrl + "nodes/" + fileEntry.getParentKey() + "/children?filters=status:AVAILABLE%20AND%20name:" +
                        URLEncoder.encode(fileName, "UTF-8"),
                "Bearer " + _ProviderAccount.Token);
        String jsonResult = checkResult(result);
        AmazonResponse response = new Gson().fromJson(jsonResult, AmazonResponse.class);
        // Only the first returned node decides the state and supplies the id.
        if (response.count > 0) {
            transferResult = response.data.get(0).kind.equals("FOLDER") ? FileState.FolderFound : FileState.FileFound;

            if (transfer != null) {
                transfer.getTarget().setId(response.data.get(0).id);
                SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
                transfer.getTarget().setDate(iso8601Format.parse(response.data.get(0).modifiedDate).getTime());

                // Every non-DELETE operation whose target parent path equals this folder's full
                // path gets the remote id as its parentId, so later creates and uploads inside it
                // point at the right node.
                for (TaskOperation transferItem : transfer.getOperations()) {
                    if (transferItem.type == TaskAction.DELETE)
                        continue;

                    if (transferItem.target.getParent().equals(transfer.getTarget().getFullPath()))
                        transferItem.target.setParentId(response.data.get(0).id);
                }
            }
        }

        return transferResult;
    }

    @Override
    public ProviderData getAccountData(Context context) throws Exception {
        // Two requests: the profile call gives the email, the quota call gives the numbers. Used
        // is derived, e.g. quota 5368709120 and available 1073741824 give Used 4294967296.
        ensureToken(context);

        ProviderData providerData = new ProviderData();
        HttpResult result = HttpUtil.requestSafely("GET",
                "https://api.amazon.com/user/profile",
                "Bearer " + _ProviderAccount.Token);
        String jsonResult = checkResult(result);
        AmazonInfo amazonInfo = new Gson().fromJson(jsonResult, AmazonInfo.class);
        providerData.setEMail(amazonInfo.email);

        result = HttpUtil.requestSafely("GET",
                _Data.metadataUrl + "account/quota",
                "Bearer " + _ProviderAccount.Token);
        jsonResult = checkResult(result);
        amazonInfo = new Gson().fromJson(jsonResult, AmazonInfo.class);
        providerData.addItem("Quota", amazonInfo.quota);
        providerData.addItem("Available", amazonInfo.available);
        providerData.addItem("Used", amazonInfo.quota - amazonInfo.available);

        return providerData;
    }

    @Override
    public ArrayList<ProviderFile> listSubtree(Context context, ProviderFile file, boolean foldersFirst, String filter, SortOptions sortOrder) throws Exception {
        // Refreshed once up front; collectFiles' listChildren calls check again per page.
        ensureToken(context);

        ArrayList<ProviderFile> files = new ArrayList<ProviderFile>();

        if (foldersFirst)
            files.add(file);

        collectFiles(context, file.getUniqueId(), file.getFullPath(), files, foldersFirst, sortOrder);

        if (!foldersFirst)
            files.add(file);

        return files;
    }

    /**
     * Creates the folder under the target's parent key, then stores the returned id and date on
     * the target. Pending operations inside this folder are re-parented with the same rule
     * getFileState uses.
     */
    @Override
    public void createDirectory(Context context, FileTask transfer) throws Exception {
        ensureToken(context);

        AmazonItem file = new AmazonItem();
        file.name = transfer.getTarget().getFileName();
        file.kind = "FOLDER";
        file.parents.add(transfer.getTarget().getParentKey());

        HttpResult result = HttpUtil.requestSafely("POST",
                _Data.metadataUrl + "nodes",
                "Bearer " + _ProviderAccount.Token,
                "application/json; charset=utf-8", new Gson().toJson(file));
        String jsonData = checkResult(result);

        AmazonResponse.Data data = new Gson().fromJson(jsonData, AmazonResponse.Data.class);
        transfer.getTarget().setId(data.id);
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        transfer.getTarget().setDate(iso8601Format.parse(data.modifiedDate).getTime());

        for (TaskOperation transferItem : transfer.getOperations()) {
            if (transferItem.type != TaskAction.DELETE && transferItem.target.getParent().equals(transfer.getTarget().getFullPath()))
                transferItem.target.setParentId(data.id);
        }
    }

    /**
     * Streams one file as a multipart upload. This thread writes the metadata part and the content
     * part's headers, then hands the connection and streams to an AmazonCallable on a worker
     * thread. It watches for completion, user cancel or a stall, and rethrows the worker's error.
     * On failure the target is marked overwrite.
     */
    @Override
    public void saveFile(Context context, BufferedInputStream inputStream, FileTask transfer) throws Exception {
        ensureToken(context);

        StringBuilder body = new StringBuilder();
        AmazonItem file = new AmazonItem();
        file.name = transfer.getTarget().getFileName();
        file.kind = "FILE";
        file.parents.add(transfer.getTarget().getParentKey());

        // "*****" must match the boundary in the Content-Type header below; each part opens with
        // "--" and that boundary.
        body.append("--*****").append("\r\n");
        body.append("Content-Disposition: form-data; name=\"metadata\"").append("\r\n");
        body.append("\r\n");
        body.append(new Gson().toJson(file)).append("\r\n");
        body.append("--*****").append("\r\n");
        // The header's filename is URL-encoded, e.g. "my file.txt" becomes my+file.txt, while the
        // metadata JSON above carries the name unencoded.
        body.append("Content-Disposition: form-data; name=\"content\"; filename=\"" + URLEncoder.encode(transfer.getTarget().getFileName(), "UTF-8") + "\"").append("\r\n");
        // The MIME type is guessed from the source file's name, not the target's.
        body.append("Content-Type: " + URLConnection.guessContentTypeFromName(transfer.getSource().getFileName())).append("\r\n");
        body.append("\r\n");

        String urlString = "";
        HttpURLConnection conn = null;
        // Overwrite sends a PUT to the existing node's content by the target's unique id;
        // otherwise a POST creates a new node, with suppress=deduplication in the query.
        if (transfer.getTarget().isOverwrite()) {
            urlString = _Data.contentUrl + "nodes/" + transfer.getTarget().getUniqueId() + "/content";
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
        } else {
            urlString = _Data.contentUrl + "nodes?suppress=deduplication";
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
        }

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        // Chunked streaming stops HttpURLConnection from buffering the whole body; the chunk
        // length is the configured cache size.
        conn.setChunkedStreamingMode(Settings.getCacheSize(context));

        BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

        // Written before the worker starts, so the file bytes the worker writes follow these
        // headers on the same stream.
        bos.write(body.toString().getBytes("UTF-8"));

        ExecutorService executor = Executors.newCachedThreadPool();
        AmazonCallable callable = new AmazonCallable(transfer, conn, inputStream, bos, Settings.getCacheSize(context));
        final Future future = executor.submit(callable);
        // shutdown only stops new submissions; the submitted upload keeps running.
        executor.shutdown();

        transfer.setCancelListener(new FileTask.CancelListener() {
            @Override
            public void onCancel() {
                // Interrupts the worker; the wait loop then sees isCancelled, leaves, and the
                // connection is dropped below.
                future.cancel(true);
            }
        });

        // Abort the upload when no progress was made within the configured timeout
        long timeout = 0;
        long progress = 0;
        // The loop polls every 100 ms. Once the accumulated time passes Settings.getTimeout,
        // the transferred byte count is compared with the last snapshot. If nothing moved, the
        // upload is cancelled, marked failed and ends with TimeoutException. Otherwise a new
        // snapshot is taken and a new window starts. With a timeout of 30000 this check happens
        // about every 30.1 s.
        while (!future.isCancelled() && !callable.isComplete()) {
            if (timeout > Settings.getTimeout(context)) {
                if (transfer.getProgress().bytesTransferred == progress) {
                    future.cancel(true);
                    conn.disconnect();
                    // Marks the target so that another saveFile call for this transfer takes the
                    // PUT branch.
                    transfer.getTarget().setOverwrite(true);
                    throw new TimeoutException();
                } else {
                    progress = transfer.getProgress().bytesTransferred;
                }

                timeout = 0;
            }

            Thread.sleep(100);
            timeout += 100;
        }

        if (future.isCancelled())
            conn.disconnect();

        // The worker's failure is thrown on the caller's thread, after marking the target for
        // overwrite.
        if (callable.getError() != null) {
            transfer.getTarget().setOverwrite(true);
            throw callable.getError();
        }
    }

    /**
     * Downloads the source node's content with a GET; the returned stream wraps the connection's
     * input, and the caller reads and closes it.
     */
    @Override
    public BufferedInputStream openInputStream(Context context, FileTask transfer) throws Exception {
        ensureToken(context);
        URL url = new URL(_Data.contentUrl + "nodes/" + transfer.getSource().getUniqueId() + "/content");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        conn.setRequestMethod("GET");
        return new BufferedInputStream(conn.getInputStream());
    }

    /**
     * Same GET as openInputStream, but for a ProviderFile and wrapped as a DataInputStream.
     */
    @Override
    public DataInputStream openDataStream(Context context, ProviderFile providerFile) throws Exception {
        ensureToken(context);
        URL url = new URL(_Data.contentUrl + "nodes/" + providerFile.getUniqueId() + "/content");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
        conn.setRequestMethod("GET");
        return new DataInputStream(conn.getInputStream());
    }

    /**
     * Does nothing; sign-in runs through getSignInUrl and finishSignIn.
     */
    @Override
    public void startSignIn(Activity parentActivity, ProviderAccount providerAccount) {
    }

    @Override
    public void finishSignIn(final Activity activity, final String authorizationUrl, final ProviderAccount providerAccount) {
        // Created on the calling thread, so the toasts and finish posted through it run there.
        final Handler handler = new Handler();
        if (authorizationUrl.startsWith("http://localhost")) {
            if (authorizationUrl.contains("error=")) {
                handler.post(new Runnable() {
                    public void run() {
                        String errorMessage = "An unknown error has occured";
                        try {
                            // "error_description=" is 18 characters, so the text up to "&error" is
                            // decoded: ?error_description=Access%20denied&error=x gives "Access
                            // denied". If parsing fails, the generic message stays.
                            errorMessage = URLDecoder.decode(authorizationUrl.substring(authorizationUrl.indexOf("error_description=") + 18, authorizationUrl.indexOf("&error")), "UTF-8");
                        } catch (Exception ex) { }
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String code = "";
                            // "?code=" is six characters, so start + 6 begins the value:
                            // ?code=XYZ&scope=s gives XYZ. Without "?code" the code stays empty
                            // and is still sent.
                            int start = authorizationUrl.indexOf("?code");
                            if (start > 0) {
                                int end = authorizationUrl.indexOf("&", start);
                                code = authorizationUrl.substring(start + 6, end);
                            }

                            ApiResponse response = DriveServiceFactory.createDriveService(activity).getAmazonResource().authenticate(code).execute();
                            TokenResponse tokenResponse = (new Gson()).fromJson(checkResponse(response), TokenResponse.class);

                            DateFormat dateFormat = DateFormat.getDateTimeInstance();
                            dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
                            Calendar calender = Calendar.getInstance();
                            // Same one-minute margin as ensureToken.
                            long expiration = calender.getTime().getTime() + (tokenResponse.expires_in * 1000) - 60000;
                            long authenticated = Calendar.getInstance().getTimeInMillis();

                            HttpResult result = HttpUtil.requestSafely("GET",
                                    "https://drive.amazonaws.com/drive/v1/account/endpoint",
                                    "Bearer " + tokenResponse.access_token);
                            String accountData = checkResult(result);

                            // The endpoints just fetched give the metadata URL for the root
                            // lookup; the id of the first node with isRoot true becomes the root
                            // id.
                            Data amazonData = new Gson().fromJson(accountData, Data.class);
                            result = HttpUtil.requestSafely("GET",
                                    amazonData.metadataUrl + "nodes?filters=isRoot:true",
                                    "Bearer " + tokenResponse.access_token);
                            String jsonData = checkResult(result);
                            AmazonResponse.Data data = (new Gson()).fromJson(jsonData, AmazonResponse.class).data.get(0);
                            String rootPathId = data.id;

                            AccountStore accountManager = new AccountStore();
                            // A re-authorized account gets new tokens, Data and times, is marked
                            // mounted and saved, and keeps its RootPathId. A new account gets a
                            // unique name, a record, reloaded providers and a shortcut to its
                            // root.
                            if (providerAccount != null) {
                                providerAccount.Token = tokenResponse.access_token;
                                providerAccount.RefreshToken = tokenResponse.refresh_token;
                                providerAccount.Expiration = expiration;
                                providerAccount.Data = accountData;
                                providerAccount.Authenticated = authenticated;
                                providerAccount.Mounted = true;

                                accountManager.save(activity, providerAccount);
                            } else {
                                String accountName = LocalProviderList.getInstance().generateUniqueName(activity, getName(), accountManager);
                                // insert returns a long id, which is narrowed to int here.
                                int accountId = (int) accountManager.insert(activity, getName(), accountName, rootPathId, null, tokenResponse.access_token, tokenResponse.refresh_token, expiration, accountData, authenticated, null, true);

                                LocalProviderList.getInstance().initProviders(activity);
                                LocalProviderList.getInstance().addShortcut(activity, accountId, rootPathId, accountName);
                            }

                            activity.finish();
                        } catch (final Exception ex) {
                            // Failures in any step above are reported on the handler's thread with
                            // the ServiceException message.
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, ServiceException.getErrorMessage(ex), Toast.LENGTH_LONG).show();
                                    activity.finish();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Sends a PATCH for the source node with the target's name and parent key; only checkResult's
     * error handling uses the reply.
     */
    @Override
    public void moveFile(Context context, FileTask transfer) throws Exception {
        ensureToken(context);

        AmazonItem file = new AmazonItem();
        file.name = transfer.getTarget().getFileName();
        file.parents.add(transfer.getTarget().getParentKey());

        HttpResult result = HttpUtil.requestSafely("PATCH",
                _Data.metadataUrl + "nodes/" + transfer.getSource().getUniqueId(),
                "Bearer " + _ProviderAccount.Token,
                "application/json; charset=utf-8", new Gson().toJson(file));
        checkResult(result);
    }

    /**
     * Sends a PUT to trash/ with the source node's id; the reply is only checked for errors.
     */
    @Override
    public void deleteFile(Context context, FileTask transfer) throws Exception {
        ensureToken(context);

        HttpResult result = HttpUtil.requestSafely("PUT",
                _Data.metadataUrl + "trash/" + transfer.getSource().getUniqueId(),
                "Bearer " + _ProviderAccount.Token);
        checkResult(result);
    }

    /**
     * Instance field initializers run before any constructor body, so the lock exists although it
     * is declared last; each provider instance has its own lock, so two instances for one account
     * don't block each other.
     */
    private Object _Lock = new Object();
}
