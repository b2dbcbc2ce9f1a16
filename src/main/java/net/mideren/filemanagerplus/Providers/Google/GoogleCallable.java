/*
 * Uploads one file to Google Drive as a single multipart request, on whatever thread runs it.
 * saveFile submits it to an executor and polls isComplete and getError from another thread. upload
 * first writes a JSON metadata part, then streams the source in chunks of the cache size, updating
 * the task's byte count through TaskManager after each chunk. It then closes the multipart body
 * and copies the returned id, size and modified time onto the task's target. Failures are stored
 * rather than thrown, the input stream is always closed, and _Complete is set last.
 */
package net.mideren.filemanagerplus.Providers.Google;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

/**
 * A Callable so it can be submitted to an ExecutorService; the returned value carries no result,
 * since the outcome is read through isComplete and getError.
 */
public class GoogleCallable implements Callable {

    private FileTask _TaskData;
    private ProviderAccount _ProviderAccount;
    private BufferedInputStream _InputStream;
    private int _CacheSize;
    /**
     * Volatile because the worker thread writes these and the thread polling in saveFile reads
     * them.
     */
    private volatile Exception _Error;
    private volatile boolean _Complete;

    public GoogleCallable(FileTask taskData, ProviderAccount providerAccount, BufferedInputStream inputStream, int cacheSize) {
        _TaskData = taskData;
        _InputStream = inputStream;
        _ProviderAccount = providerAccount;
        _CacheSize = cacheSize;
    }

    public boolean isComplete() {return _Complete;}
    public Exception getError() {return _Error;}

    /**
     * Always returns 0; a caller must check getError once isComplete turns true to learn whether
     * the upload worked.
     */
    public Integer upload() {
        try {
            // The boundary must match the one named in the Content-Type header below and in the
            // closing delimiter, or the server cannot split the parts.
            String boundary = "*****";
            long read = 0;
            byte[] buffer = new byte[_CacheSize];
            StringBuilder response = new StringBuilder();
            StringBuilder metadata = new StringBuilder();
            HttpURLConnection conn;

            // build our file metadata
            Gson gson = new Gson();
            String mediaType = URLConnection.guessContentTypeFromName(_TaskData.getTarget().getFileName());

            GoogleItem googleItem =  new GoogleItem();
            googleItem.name = _TaskData.getTarget().getFileName();
            googleItem.parents.add(_TaskData.getTarget().getParentKey());

            // build our request
            metadata.append("--" + boundary).append("\r\n");
            metadata.append("Content-Type: application/json; charset=UTF-8").append("\r\n");
            metadata.append("\r\n");
            // The JSON part carries the name and parent only for a new file; when overwriting,
            // that part is left empty and the file is addressed by its id in the URL instead.
            if (!_TaskData.getTarget().isOverwrite())
                metadata.append(gson.toJson(googleItem)).append("\r\n");
            metadata.append("--" + boundary).append("\r\n");
            // The file part's Content-Type line is written only when the file name maps to a known
            // type.
            if (mediaType != null)
                metadata.append("Content-Type: " + URLConnection.guessContentTypeFromName(_TaskData.getTarget().getFileName())).append("\r\n");
            metadata.append("\r\n");

            // set up our connection string
            if (!_TaskData.getTarget().isOverwrite())
                conn = (HttpURLConnection) new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id%2CmodifiedTime%2Csize").openConnection();
            else {
                // Overwriting targets the existing file id, so the target's unique id must already
                // be set when isOverwrite is true.
                conn = (HttpURLConnection) new URL("https://www.googleapis.com/upload/drive/v3/files/" + _TaskData.getTarget().getUniqueId() + "?uploadType=multipart&fields=id%2CmodifiedTime%2Csize").openConnection();
                // HttpURLConnection refuses PATCH as a request method, so a POST is sent with this
                // override header instead.
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            }

            // set up our connection for the upload
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
            conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
            // Chunked streaming sends each block as it is written, so the whole file is never
            // buffered in memory to compute a Content-Length.
            conn.setChunkedStreamingMode(_CacheSize);
            BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(metadata.toString().getBytes("UTF-8"));

            // write our file into the upload stream
            int iRead = 1;

            // A read of -1 at end of stream, or of 0, falls into the else branch and ends the
            // loop.
            while (iRead != 0) {
                iRead = _InputStream.read(buffer);
                if (iRead > 0) {
                    out.write(buffer, 0, iRead);
                    read = read + iRead;
                    _TaskData.getProgress().bytesTransferred = read;
                    TaskManager.getInstance().update(_TaskData);
                    // The short sleep is an interruption point: when saveFile cancels the future
                    // with interruption, this throws InterruptedException, which is stored as the
                    // error.
                    Thread.sleep(1);
                }
                else
                    iRead = 0;
            }

            // complete our request
            out.write(("\r\n").getBytes("UTF-8"));
            out.write(("--" + boundary + "--").getBytes("UTF-8"));
            out.close();

            // if we received an error response, parse it and throw an exception
            if (conn.getResponseCode() >= 400) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null)
                    response.append(line);

                reader.close();

                GoogleError apiError;

                try {
                    apiError = gson.fromJson(response.toString(), GoogleError.class);
                }
                catch (Exception ex) {
                    throw new Exception(response.toString());
                }

                // Gson returns null for an empty body, so the bare HTTP status is used as the
                // message in that case.
                if (apiError != null)
                    throw new Exception(apiError.error.message);
                throw new Exception("Http Error " + conn.getResponseCode());
            }
            else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null)
                    response.append(line);

                reader.close();
                GoogleFileList.File newFile = gson.fromJson(response.toString(), GoogleFileList.File.class);
                _TaskData.getTarget().setId(newFile.id);
                _TaskData.getTarget().setFileSize(newFile.size);
                // The pattern has no fractional seconds or zone suffix; parse(String) reads only
                // the leading part, so the trailing text of the returned timestamp is ignored and
                // UTC is applied.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                _TaskData.getTarget().setDate(formatter.parse(newFile.modifiedTime).getTime());
                _TaskData.setComplete(true);
                TaskManager.getInstance().update(_TaskData);
            }
        }
        catch (Exception ex) {
            // The error is kept for saveFile to rethrow on its own thread.
            _Error = ex;
        }
        finally {
            // close our stream, whether the upload worked or not
            try {
                // The input stream is closed here whether the upload failed or not, so a caller
                // must not read from it after submitting this task.
                _InputStream.close();
            }
            catch (Exception ex) {
            }
        }

        // Set only after the stream is closed, so a poller that sees true also sees any stored
        // error.
        _Complete = true;
        return 0;
    }

    @Override
    public Object call() {
        return upload();
    }
}
