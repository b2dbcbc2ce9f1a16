/*
 * Streams a file's bytes into an already opened HTTP upload connection for the Amazon provider,
 * finishes the multipart body, and turns the server's JSON reply into either an error or the
 * uploaded file's id, size and modified time on the task's target. Progress goes to TaskManager
 * after every chunk, so listeners see a running byte count. Failures are not thrown out of call
 * but kept in _Error, and _Complete is set once the attempt ends either way, so a poller checks
 * isComplete before reading getError.
 */
package net.mideren.filemanagerplus.Providers.Amazon;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

public class AmazonCallable implements Callable
{
    private FileTask _TaskData;
    private HttpURLConnection _Connection;
    private BufferedInputStream _InputStream;
    private BufferedOutputStream _OutputStream;
    /**
     * Volatile because upload runs on an executor thread while another thread polls isComplete and
     * getError.
     */
    private volatile Exception _Error;
    private volatile boolean _Complete;
    private int _CacheSize;
    private File _File;

    public AmazonCallable(FileTask taskData,
                          HttpURLConnection connection,
                          BufferedInputStream inputStream,
                          BufferedOutputStream outputStream,
                          int cacheSize)
    {
        _TaskData = taskData;
        _Connection = connection;
        _InputStream = inputStream;
        _OutputStream = outputStream;
        _CacheSize = cacheSize;
    }

    public boolean isComplete()
    {
        return _Complete;
    }

    public Exception getError()
    {
        return _Error;
    }

    public Integer upload()
    {
        int response = 0;
        try
        {
            long bytesSent = 0;
            int nRead = 0;
            // _CacheSize sets the chunk size; with a size of zero the buffer is empty, read
            // returns 0, and the loop ends at once without sending any file data.
            byte[] data = new byte[_CacheSize];
            StringBuilder sb = new StringBuilder();

            boolean moreData = true;
            while (moreData)
            {
                nRead = _InputStream.read(data);
                // read returns -1 at end of stream, and both that and 0 end the loop.
                if (nRead > 0)
                {
                    _OutputStream.write(data, 0, nRead);
                    bytesSent += nRead;
                    _TaskData.getProgress().bytesTransferred = bytesSent;
                    TaskManager.getInstance().update(_TaskData);

                    Thread.sleep(1);
                }
                else
                {
                    moreData = false;
                }
            }

            // Close the multipart body
            _OutputStream.write("\r\n".getBytes("UTF-8"));
            // The closing boundary has to match the boundary that opened the body; the CRLF before
            // it and the two trailing dashes mark the end of the last part.
            _OutputStream.write("--*****--".getBytes("UTF-8"));

            _OutputStream.close();

            // getResponseCode finishes sending the request and blocks until the server answers;
            // codes of 400 and above are read from the error stream instead.
            response = _Connection.getResponseCode();
            if (response >= 400)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(_Connection.getErrorStream(), "UTF-8"));
                String line;
                while((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                br.close();

                Gson gson = new Gson();
                AmazonProvider.AmazonError error = gson.fromJson(sb.toString(), AmazonProvider.AmazonError.class);

                // Gson yields null for an empty error body, so in that case only the status code
                // can be reported.
                if (error == null)
                {
                    throw new Exception("Http Error " + response);
                }
                else
                {
                    throw new Exception(error.code + ": " + error.message);
                }
            }
            else
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(_Connection.getInputStream(), "UTF-8"));
                String line;
                while((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                br.close();

                Gson gson = new Gson();
                AmazonProvider.AmazonResponse.Data data2 = gson.fromJson(sb.toString(), AmazonProvider.AmazonResponse.Data.class);

                _TaskData.getTarget().setId(data2.id);
                _TaskData.getTarget().setFileSize(data2.contentProperties.size);

                // Timestamps are read as UTC with milliseconds; DateFormat.parse(String) ignores
                // any text after the matched pattern, such as a trailing zone letter.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                _TaskData.getTarget().setDate(sdf.parse(data2.modifiedDate).getTime());

                _TaskData.setComplete(true);
                TaskManager.getInstance().update(_TaskData);
            }
        }
        catch (Exception ex)
        {
            // This also catches the exceptions thrown above, so callers see the error only through
            // getError.
            _Error = ex;
        }
        finally
        {
            try
            {
                _InputStream.close();
            }
            catch (Exception ex)
            {
            }
        }

        // Reached after both success and failure, and the return value is always 0, so callers
        // must use getError to tell the outcomes apart.
        _Complete = true;

        return 0;
    }

    @Override
    public Object call()
    {
        return upload();
    }

}
