/*
 * Uploads a local stream to Dropbox through the upload-session API: one start request, then append
 * requests as needed, then a finish request that commits the bytes to the target path. Each
 * request streams data from the shared input stream until it runs out or a fixed byte budget is
 * spent, and reports progress to the task manager after every read. The session id returned by
 * start goes into every later cursor, with the offset equal to the bytes sent so far. Failures are
 * caught into the error field rather than thrown, and the complete flag is set after success or a
 * caught exception, so callers poll getComplete and then read getError.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

public class DropboxCallable implements Callable {

    /**
     * Volatile because the upload thread writes it and other threads poll it; it becomes true only
     * as uploadFile is about to return.
     */
    private volatile boolean _Complete;
    /**
     * Holds the exception that ended the upload; it stays null on success.
     */
    private volatile Exception _Error;

    private FileTask _TaskData;
    private BufferedInputStream _InputStream;
    private ProviderAccount _ProviderAccount;
    /**
     * Size of the read buffer and of each streaming chunk; it also scales the per-request byte
     * budget.
     */
    private int _CacheSize;

    public DropboxCallable(FileTask taskData, ProviderAccount providerAccount, BufferedInputStream inputStream, int cacheSize)
    {
        _TaskData = taskData;
        _InputStream = inputStream;
        _ProviderAccount = providerAccount;
        _CacheSize = cacheSize;
    }

    public boolean getComplete()
    {
        return _Complete;
    }

    public Exception getError()
    {
        return _Error;
    }

    /**
     * Always returns 0, so the outcome has to be read from getError and from the task's complete
     * flag.
     */
    public Integer uploadFile()
    {
        try
        {
            HttpURLConnection conn;
            StringBuilder sb = new StringBuilder();
            String sessionID = "";

            byte[] cache = new byte[_CacheSize];
            boolean moreToRead = true;
            boolean startSession;
            long bytesSent = 0;
            int bc;
            long byteCount;
            BufferedOutputStream outputStream;

            // A zero-size source still starts its (empty) session before finish. A source that
            // ends before its listed size is sent as far as it goes.
            while((moreToRead && bytesSent < _TaskData.getSource().getFileSize()) || sessionID.isEmpty()) {
                // Nothing sent yet means a session must be opened; once the start call has carried
                // bytes, every later request appends at offset bytesSent.
                if (bytesSent == 0) {
                    startSession = true;

                    DropboxItem item = new DropboxItem();
                    // Leaving the session open is what allows the appends and the finish that
                    // follow.
                    item.close = false;

                    conn = (HttpURLConnection) new URL("https://content.dropboxapi.com/2/files/upload_session/start").openConnection();
                    conn.setRequestProperty ("Authorization", "Bearer " + _ProviderAccount.Token);
                    conn.setRequestProperty("Dropbox-API-Arg", new Gson().toJson(item));
                }
                else
                {
                    startSession = false;

                    DropboxItemAppend item = new DropboxItemAppend();
                    item.cursor.session_id = sessionID;
                    // The offset must match the bytes Dropbox already holds for this session,
                    // which is everything counted in bytesSent.
                    item.cursor.offset = bytesSent;
                    item.close = false;

                    conn = (HttpURLConnection) new URL("https://content.dropboxapi.com/2/files/upload_session/append_v2").openConnection ();
                    conn.setRequestProperty ("Authorization", "Bearer " + _ProviderAccount.Token);
                    conn.setRequestProperty("Dropbox-API-Arg", new Gson().toJson(item));
                }

                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // Chunked streaming lets the body be written without knowing its length in
                // advance.
                conn.setChunkedStreamingMode (_CacheSize);

                outputStream = new BufferedOutputStream(conn.getOutputStream());

                // Byte budget for one request, for example 8192 × 100 × 128 = 104,857,600 bytes
                // (100 MiB); the last read may overshoot it by up to one buffer.
                byteCount = _CacheSize * 100 * 128;

                // Stops at end of stream, when read returns zero or less, or once the budget is
                // used up; the outer loop then opens the next append request.
                while(moreToRead && byteCount > 0)
                {
                    bc = _InputStream.read(cache);
                    if(bc > 0)
                    {
                        outputStream.write(cache, 0, bc);
                        bytesSent += bc;
                        byteCount -= bc;

                        _TaskData.getProgress().bytesTransferred = bytesSent;

                        TaskManager.getInstance().update(_TaskData);

                        // Short pause between chunks so other threads get time while the buffer is
                        // refilled.
                        Thread.sleep(1);
                    }
                    else
                        moreToRead = false;
                }

                // Closing ends the request body; the response code can only be read after this.
                outputStream.close();

                // The error body becomes the exception message, which the catch below stores in
                // _Error.
                if(conn.getResponseCode() >= 400)
                {
                    sb = new StringBuilder();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();

                    throw new Exception(sb.toString());
                }
                else if(startSession) {

                    sb = new StringBuilder();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();

                    sessionID = new Gson().fromJson(sb.toString(), DropboxResponse.class).session_id;
                }
            }

            // Closed here before finishing, and closed again in finally, where any close error is
            // ignored.
            _InputStream.close();

            //Upload is complete, send finish
            DropboxItemFinish item = new DropboxItemFinish();
            item.cursor.session_id = sessionID;
            // The progress counter holds the same total as bytesSent, so the finish cursor points
            // past the last uploaded byte.
            item.cursor.offset = _TaskData.getProgress().bytesTransferred;
            item.commit.path = _TaskData.getTarget().getFullPath();
            // Replaces any existing file at the target path instead of failing or renaming.
            item.commit.mode = "overwrite";

            conn = (HttpURLConnection) new URL("https://content.dropboxapi.com/2/files/upload_session/finish").openConnection ();
            conn.setRequestProperty ("Authorization", "Bearer " + _ProviderAccount.Token);
            conn.setRequestProperty("Dropbox-API-Arg", new Gson().toJson(item));
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setChunkedStreamingMode (_CacheSize);

            if(conn.getResponseCode() >= 400)
            {
                sb = new StringBuilder();
                BufferedReader rd =  new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();

                throw new Exception(sb.toString());
            }
            else
            {
                sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();

                // The finish response holds the stored file's metadata, which is copied onto the
                // target item.
                DropboxResponse.Entry entry = new Gson().fromJson(sb.toString(), DropboxResponse.Entry.class);

                _TaskData.getTarget().setFileSize(entry.size);

                // parse stops after the seconds field, so any trailing zone letter is not read;
                // the time is taken as UTC.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                _TaskData.getTarget().setDate(format.parse(entry.client_modified).getTime());

                _TaskData.setComplete(true);

                TaskManager.getInstance().update(_TaskData);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including an interrupt during the sleep, ends the upload here without
            // marking the task complete.
            _Error = ex;
        }
        finally
        {
            // Runs on both paths, so the source stream is released even when a request fails.
            try
            {
                _InputStream.close();
            }
            catch (Exception ex)
            {
            }
        }

        _Complete = true;
        return 0;
    }

    /**
     * Lets the upload be submitted to an executor; the returned value is always 0.
     */
    @Override
    public Object call() {
        return uploadFile();
    }
}
