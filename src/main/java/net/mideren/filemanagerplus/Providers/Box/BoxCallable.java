/*
 * Uploads one file's bytes to Box as a multipart POST on a worker thread and records the outcome
 * for a caller that polls it. upload refreshes the token, builds the multipart preamble, and picks
 * the new-version endpoint when the target is flagged overwrite or the create endpoint otherwise.
 * It then streams the input in _CacheSize chunks, publishing progress through TaskManager after
 * each chunk, closes the body and reads the reply. A success reply fills in the target's id, size
 * and modified time. Any exception is stored in _Error instead of thrown, and _Complete is set
 * after that, so a caller that sees it true can read _Error.
 */
package net.mideren.filemanagerplus.Providers.Box;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

public class BoxCallable implements Callable {
    private FileTask _TaskData;
    private File _File;
    /**
     * Written by the upload thread and polled from another thread (saveFile loops on it), hence
     * volatile; it turns true only after _Error has been written.
     */
    private volatile boolean _Complete;
    private volatile Exception _Error;
    private Context _Context;
    private IProvider _Provider;
    /**
     * upload closes this stream in its finally block whether the upload succeeds or fails.
     */
    private BufferedInputStream _InputStream;
    /**
     * Used both as the read buffer length and as the chunk length for streaming mode; with a
     * zero-length buffer the first read returns 0, which ends the loop before any file bytes are
     * sent.
     */
    private int _CacheSize;
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    public BoxCallable(Context context, FileTask taskData, IProvider provider,
                       BufferedInputStream inputStream,
                       int cacheSize) {
        _Context = context;
        _TaskData = taskData;
        _Provider = provider;
        _InputStream = inputStream;
        _CacheSize = cacheSize;
    }

    public boolean isComplete() {
        return _Complete;
    }

    public Exception getError() {
        return _Error;
    }

    /**
     * Always returns 0; success or failure is reported only through _Complete, _Error and the
     * task's complete flag.
     */
    public Integer upload() {
        try {
            byte[] buffer = new byte[_CacheSize];
            long totalLength = 0;

            StringBuilder builder = new StringBuilder();
            // The token refresh below runs before the Authorization header is built, so the header
            // carries the current token; the cast requires _Provider to be a BoxProvider.
            StringBuilder requestBuilder = new StringBuilder();
            ((BoxProvider)_Provider).ensureFreshToken(_Context);

            // Multipart header: parent folder id followed by the file part
            requestBuilder.append("--*****").append("\r\n");
            requestBuilder.append("Content-Disposition: form-data; name=\"parent_id\"").append("\r\n");
            requestBuilder.append("Content-Type: " + CONTENT_TYPE).append("\r\n").append("\r\n");
            // The target's parent key is sent as the parent_id form value, naming the folder that
            // receives the upload.
            requestBuilder.append(_TaskData.getTarget().getParentKey()).append("\r\n");
            requestBuilder.append("--*****").append("\r\n");
            // After this part's headers and the blank line, the raw file bytes follow directly in
            // the stream; the part is closed only after the read loop.
            requestBuilder.append("Content-Disposition: form-data; name=\"filename\"; filename=\"" + _TaskData.getTarget().getFileName() + "\"").append("\r\n");
            requestBuilder.append("Content-Type: application/octet-stream").append("\r\n");
            requestBuilder.append("\r\n");

            HttpURLConnection connection = null;

            // Overwrite uploads new content to the existing file addressed by the target's unique
            // id; otherwise a new file is created in the parent folder.
            if(this._TaskData.getTarget().isOverwrite()) {
                URL url = new URL("https://upload.box.com/api/2.0/files/" + _TaskData.getTarget().getUniqueId() + "/content");
                connection = (HttpURLConnection)url.openConnection();
            }
            else {
                URL url = new URL("https://upload.box.com/api/2.0/files/content");
                connection = (HttpURLConnection)url.openConnection();
            }

            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + _Provider.getAccount().Token);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
            connection.setRequestMethod("POST");
            // Chunked streaming sends the body as it is written, so the file is not held in memory
            // and its length need not be known up front.
            connection.setChunkedStreamingMode(_CacheSize);

            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(requestBuilder.toString().getBytes("UTF-8"));

            boolean more = true;

            while(more) {
                // read returns -1 at end of stream; a return of 0 also ends the loop.
                int size = _InputStream.read(buffer);

                if(size > 0) {
                    outputStream.write(buffer, 0, size);
                    totalLength += size;
                    // saveFile compares bytesTransferred between timeout checks to detect a
                    // stalled upload, so it must be updated after every chunk.
                    this._TaskData.getProgress().bytesTransferred = totalLength;
                    TaskManager.getInstance().update(_TaskData);
                    // If the Future is cancelled with interruption, this sleep throws
                    // InterruptedException, which the catch stores in _Error and the upload stops.
                    Thread.sleep(1);
                }
                else {
                    more = false;
                }
            }

            // The CRLF ends the file part before the closing boundary, which carries the trailing
            // "--".
            outputStream.write("\r\n".getBytes("UTF-8"));
            outputStream.write("--*****--".getBytes("UTF-8"));
            outputStream.close();

            // getResponseCode blocks until the reply arrives; for a status of 400 or more the
            // error body text becomes the thrown exception's message.
            if(connection.getResponseCode() >= 400) {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));

                while (true) {
                    String line =errorReader.readLine();

                    if (line == null) {
                        break;
                    }

                    builder.append(line);
                }

                errorReader.close();

                throw new Exception(builder.toString());
            }
            else {
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                while(true) {
                    String line = responseReader.readLine();

                    if(line == null) {
                        break;
                    }

                    builder.append(line);
                }

                responseReader.close();

                BoxProvider.BoxResponse boxResponse = new Gson().fromJson(builder.toString(),
                        BoxProvider.BoxResponse.class);

                // The reply lists the uploaded file as the first element of entries; its id
                // replaces the target's id so later operations address the stored file.
                _TaskData.getTarget().setId(boxResponse.entries.get(0).id);
                _TaskData.getTarget().setFileSize(boxResponse.entries.get(0).size);

                // The XXX pattern reads offsets such as "-08:00", e.g. "2012-12-12T10:53:43-08:00"
                // parses to that instant in UTC milliseconds.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                _TaskData.getTarget().setDate(format.parse(boxResponse.entries.get(0).modified_at).getTime());

                this._TaskData.setComplete(true);
                TaskManager.getInstance().update(_TaskData);
            }
        } catch (Exception ex) {
            // Stored rather than rethrown because the method runs inside an executor; saveFile
            // rethrows it on the caller's thread.
            _Error = ex;
        } finally {
            try {
                // A failure to close is ignored so it cannot replace an error already stored.
                _InputStream.close();
            } catch (Exception ex) {
            }
        }

        _Complete = true;
        return 0;
    }

    /**
     * call delegates to upload so the object can be submitted to an ExecutorService.
     */
    @Override
    public Object call()  {
        return upload();
    }
}
