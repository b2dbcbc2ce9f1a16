/*
 * Uploads one file task's source stream to OneDrive on a worker thread and reports byte progress
 * to the task manager as it goes. A zero-length file is created with one empty PUT. Any other file
 * gets a resumable upload session, and its data goes to the session URL in fixed-size blocks, each
 * a separate PUT with a Content-Range header. finish copies the id, date and size from the
 * service's final answer onto the target. Failures are stored rather than thrown, and isComplete
 * becomes true only after the stream is closed, so a poller such as saveFile checks getError once
 * work has stopped.
 */
package net.mideren.filemanagerplus.Providers.OneDrive;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.mideren.http.HttpResult;
import net.mideren.http.HttpUtil;
import net.mideren.filemanagerlib.Exceptions.HttpStatusException;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

public class OneDriveCallable implements Callable
{
	private FileTask _TaskData;
	private BufferedInputStream _InputStream;
	private ProviderAccount _ProviderAccount;
	private IProvider _Provider;
	private Context _Context;
	private int _CacheSize;
	
	/**
	 * Written by the upload thread and read by the thread polling isComplete and getError, hence
	 * volatile.
	 */
	private volatile boolean _Complete;
	private volatile Exception _Error;
	
	/**
	 * The callable takes over inputStream: upload closes it when it ends, whether it succeeded or
	 * failed.
	 */
	public OneDriveCallable(Context context, FileTask taskData, IProvider provider, ProviderAccount account, BufferedInputStream inputStream, int cacheSize)
	{
		_Context = context;
		_TaskData = taskData;
		_Provider = provider;
		_InputStream = inputStream;
		_ProviderAccount = account;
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
		try
		{
			long sent = 0;
			long bufferSent;
			// Each PUT carries at most 12800 reads of _CacheSize bytes; with a cache size of 1000,
			// a 30,000,000-byte file goes up as blocks of 12,800,000, 12,800,000 and 4,400,000
			// bytes.
			int maxBufferSent = 12800 * _CacheSize;
			byte[] buffer = new byte[_CacheSize];
			
			// Refresh the token, if necessary
			((OneDriveProvider)_Provider).refreshAccessToken(_Context);
			
			// Service times are read as UTC, and parse stops after the seconds, so a fractional
			// part or trailing zone letter is ignored.
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// A space is sent as %20, not as the "+" of a form
			String name = URLEncoder.encode(_TaskData.getTarget().getFileName(), "UTF-8").replace("+", "%20");
			OneDriveProvider.OneDriveUploadSession session = null;
			
			// An empty file has no block for an upload session, so one simple upload creates it
			if (_TaskData.getSource().getFileSize() == 0)
				finish(((OneDriveProvider)_Provider).extractBody(HttpUtil.requestSafely("PUT", "https://api.onedrive.com/v1.0/drive/items/" + _TaskData.getTarget().getParentKey() + ":/" + name + ":/content", "Bearer " + _ProviderAccount.Token, "application/octet-stream", "")), timeFormat);
			else
			{
				// Create a new resumable upload session
				HttpResult result = HttpUtil.requestSafely("POST", "https://api.onedrive.com/v1.0/drive/items/" + _TaskData.getTarget().getParentKey() + ":/" + name + ":/upload.createSession", "Bearer " + _ProviderAccount.Token);
				Gson gsonCreate = new Gson();
				session = gsonCreate.fromJson(((OneDriveProvider)_Provider).extractBody(result), OneDriveProvider.OneDriveUploadSession.class);
			}
			
			// Upload the file in chunks
			while (sent < _TaskData.getSource().getFileSize())
			{
				// Refresh the token, if necessary
				((OneDriveProvider)_Provider).refreshAccessToken(_Context);
				
				// Start the web request
				bufferSent = 1;
				// Counts down the bytes still owed for this block, so the body never exceeds the
				// length declared in the headers.
				int bufferRemaining = maxBufferSent;
				long blockStart = sent;
				long blockEnd = Math.min(sent + maxBufferSent, _TaskData.getSource().getFileSize());
				// For the second block in the example above this gives "bytes
				// 12800000-25599999/30000000"; the end is inclusive, hence blockEnd - 1.
				String content_range = "bytes " + blockStart + "-" + (blockEnd - 1) + "/" + _TaskData.getSource().getFileSize();
				HttpURLConnection connection = (HttpURLConnection)new URL(session.uploadUrl).openConnection();
				connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
				connection.setRequestProperty("Content-Length", "" + (blockEnd - blockStart));
				connection.setRequestProperty("Content-Range", content_range);
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");
				// The body is streamed as written instead of buffered whole, and exactly blockEnd
				// - blockStart bytes must be written.
				connection.setFixedLengthStreamingMode((int)(blockEnd - blockStart));
				BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
				
				// Send the block
				while (bufferSent != 0 && bufferRemaining > 0)
				{
					// A read may return fewer bytes than asked, so reading repeats until the
					// block's quota is met or the stream yields nothing.
					int bytesReadCount = _InputStream.read(buffer, 0, Math.min(buffer.length, bufferRemaining));
					
					if (bytesReadCount > 0)
					{
						outputStream.write(buffer, 0, bytesReadCount);
						sent += bytesReadCount;
						bufferRemaining -= bytesReadCount;
						// saveFile's timeout compares this value between checks to detect a
						// stalled upload.
						_TaskData.getProgress().bytesTransferred = sent;
						TaskManager.getInstance().update(_TaskData);
						// The sleep lets an interrupt from future.cancel(true) in saveFile surface
						// as an InterruptedException, ending the upload through the catch below.
						Thread.sleep(1);
					}
					else
						bufferSent = 0;
				}
				
				outputStream.close();
				
				// Check for errors
				int responseCode = connection.getResponseCode();
				
				if (responseCode >= 400)
					throw new HttpStatusException(responseCode);
				
				// Get the response
				StringBuilder responseBody = new StringBuilder();
				String line;
				// Answers to intermediate blocks are read and discarded; only the last block's
				// answer describes the created item.
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				
				while ((line = in.readLine()) != null)
					responseBody.append(line);
				
				in.close();
				
				// Finish up the file if the block was the last buffer
				if (blockEnd == _TaskData.getSource().getFileSize())
					finish(responseBody.toString(), timeFormat);
			}
		}
		catch (Exception err)
		{
			// saveFile learns of the failure through getError, not through the Future.
			_Error = err;
		}
		finally
		{
			try
			{
				_InputStream.close();
			}
			catch (Exception err)
			{
			}
		}
		
		// Set after the stream is closed, so a caller seeing true finds _Error already final.
		_Complete = true;
		
		// The value carries no meaning; the outcome is given by getError.
		return 0;
	}

	/**
	 * Takes the target's id, date and size from the service's answer for the uploaded file.
	 */
	private void finish(String answer, SimpleDateFormat timeFormat) throws Exception
	{
		Gson gson = new Gson();
		OneDriveProvider.OneDriveItem hdItem = gson.fromJson(answer, OneDriveProvider.OneDriveItem.class);
		_TaskData.getTarget().setId(hdItem.id);
		_TaskData.getTarget().setDate(timeFormat.parse(hdItem.lastModifiedDateTime).getTime());
		_TaskData.getTarget().setFileSize(hdItem.size);
		_TaskData.setComplete(true);
		TaskManager.getInstance().update(_TaskData);
	}

	/**
	 * The executor runs this, which simply delegates to upload.
	 */
	@Override
	public Object call()
	{
		return upload();
	}
}
