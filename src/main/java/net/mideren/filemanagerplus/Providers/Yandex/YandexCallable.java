/*
 * Uploads one file's bytes to Yandex Disk as a background task. upload first asks the disk API for
 * an upload link for the task's target path, then PUTs the input stream to that link in
 * cache-sized chunks, updating the task's transferred byte count after each chunk so a waiting
 * thread can watch progress. Failures are captured rather than thrown, and the completion flag is
 * raised at the end either way; YandexProvider.saveFile polls isComplete and getError from another
 * thread, which is why both fields are volatile.
 */
package net.mideren.filemanagerplus.Providers.Yandex;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

public class YandexCallable implements Callable {

    private FileTask _TaskData;
    private volatile boolean _Complete;
    private volatile Exception _Error;
    private IProvider _Provider;
    private BufferedInputStream _InputStream;
    private ProviderAccount _ProviderAccount;
    /**
     * Size in bytes of the copy buffer and of each chunk in chunked streaming mode.
     */
    private int _CacheSize;


    public YandexCallable(FileTask taskData, IProvider provider, ProviderAccount providerAccount, BufferedInputStream inputStream, int cacheSize) {

        _TaskData = taskData;
        _Provider = provider;
        _InputStream = inputStream;
        _ProviderAccount = providerAccount;
        _CacheSize = cacheSize;
    }

    public boolean isComplete() {
        return _Complete;
    }

    public Exception getError() {
        return _Error;
    }

    /**
     * Always returns 0; the outcome is reported through isComplete and getError, not through the
     * return value or a thrown exception.
     */
    public Integer upload() {
        try {
            // overwrite=true lets the upload replace a file that already exists at the target
            // path.
            String url = "https://cloud-api.yandex.net/v1/disk/resources/upload?overwrite=true&path=" + URLEncoder.encode(_TaskData.getTarget().getFullPath(), "UTF-8");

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
            // The upload-link response carries the link in href, the same shape as a download-link
            // response, so that holder class is reused.
            YandexProvider.YandexDownloadResult result = gson.fromJson(response, YandexProvider.YandexDownloadResult.class);

            con = (HttpURLConnection) new URL(result.href).openConnection();
            con.setRequestProperty("Authorization", "bearer " + _ProviderAccount.Token);

            con.setRequestProperty("Content-Length", String.valueOf(_InputStream.available()));
            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            // Chunked mode sends the body as it is written instead of buffering the whole file in
            // memory first.
            con.setChunkedStreamingMode(_CacheSize);

            BufferedOutputStream outputStream = new BufferedOutputStream(con.getOutputStream());

            byte[] buf = new byte[_CacheSize];
            int len;
            long total = 0;
            boolean complete = false;
            // The loop stops on the first read that returns 0 or -1; for example, a 2500-byte file
            // read through a 1024-byte buffer could go out as 1024, 1024 and 452 bytes, leaving
            // bytesTransferred at 2500.
            while (!complete) {
                len = _InputStream.read(buf);
                if (len > 0) {
                    outputStream.write(buf, 0, len);
                    total += len;
                    _TaskData.getProgress().bytesTransferred = total;
                    TaskManager.getInstance().update(_TaskData);
                    // The sleep gives a cancel point: Future.cancel(true) interrupts this thread,
                    // and sleep then throws InterruptedException, which is stored as the error
                    // below.
                    Thread.sleep(1);
                } else
                    complete = true;
            }

            outputStream.close();

            // Reading the response code completes the request; only 201 Created counts as success.
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_CREATED)
                throw new Exception("Http Error: " + status);

            ((YandexProvider) _Provider).updateFileDetails(_TaskData.getTarget());


            // The task is marked complete only after the server confirmed creation and the
            // target's size and date were refreshed from the server.
            _TaskData.setComplete(true);
            TaskManager.getInstance().update(_TaskData);
        } catch (Exception ex) {
            _Error = ex;
        } finally {
            try {
                // The input stream is closed whether or not the upload succeeded.
                _InputStream.close();
            } catch (Exception ex) {
            }
        }

        // The volatile write comes after any error is stored, so a thread that sees true here also
        // sees that error.
        _Complete = true;
        return 0;
    }

    @Override
    public Object call() {
        return upload();
    }

}
