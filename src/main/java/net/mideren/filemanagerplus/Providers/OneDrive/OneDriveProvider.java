package net.mideren.filemanagerplus.Providers.OneDrive;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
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
import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Providers.ProviderResult;
import net.mideren.filemanagerlib.Settings;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerlib.Window.FileSorter;
import net.mideren.filemanagerlib.Window.SortOptions;
import net.mideren.filemanagerplus.Providers.LocalProviderList;
import net.mideren.filemanagerplus.R;

/**
 * IProvider backed by the OneDrive REST API. Each request is preceded by refreshAccessToken so the
 * bearer token is current.
 */
public class OneDriveProvider implements IProvider
{
	private ProviderAccount _ProviderAccount;
	private String _RootPathId;
	private Object _Lock = new Object();
	
	public OneDriveProvider()
	{
		
	}
	
	public OneDriveProvider(ProviderAccount providerAccount)
	{
		_ProviderAccount = providerAccount;
	}
	
	/**
	 * Reads token-service errors of the form {"error_description": ...}. If the error text is not
	 * that JSON, it is thrown as is. If it parses but has no error_description, the data is
	 * returned as if there were no error.
	 */
	private String extractBody(ApiResponse response) throws Exception
	{
		String message = null;
		Gson gson = new Gson();
		
		// Check for error flag
		if (response.getError() != null)
		{
			try
			{
				OneDriveShortError error = gson.fromJson(response.getError(), OneDriveShortError.class);
				message = error.error_description;
			}
			catch (Exception err2)
			{
				throw new Exception(response.getError());
			}
		}
		
		// If an error occured, throw an exception
		if (message != null)
			throw new Exception(message);
		
		// Return the body
		return response.getData();
	}
	
	/**
	 * Reads API errors of the form {"error":{"message": ...}}. A missing "error" object fails
	 * inside the try, so the raw error message is thrown. A null message lets the body through.
	 */
	String extractBody(HttpResult response) throws Exception
	{
		String message = null;
		Gson gson = new Gson();
		
		// Check for error status
		if (response.failed)
		{
			try
			{
				OneDriveError error = gson.fromJson(response.errorMessage, OneDriveError.class);
				message = error.error.message;
			}
			catch (Exception err2)
			{
				throw new Exception(response.errorMessage);
			}
		}
		
		// If an error occured, throw an exception
		if (message != null)
			throw new Exception(message);
		
		// Return the body
		return response.body;
	}
	
	private ArrayList<ProviderFile> listChildren(Context context, String parentId, String parentPath, IProviderTask task) throws Exception
	{
		ArrayList<ProviderFile> files = new ArrayList<ProviderFile>();
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// %2C is an encoded comma; select limits the response to the fields read below.
		String endPoint = "https://api.onedrive.com/v1.0/drive/items/" + parentId + "/children?top=1000&select=id%2Cfolder%2Cname%2Csize%2ClastModifiedDateTime";
		OneDriveData odData;
		
		// Loop through until all files have been queried
		do
		{
			// Refresh the token, if necessary
			refreshAccessToken(context);
			
			// Get the list of drive children
			HttpResult result = HttpUtil.requestSafely("GET", endPoint, "Bearer " + _ProviderAccount.Token);
			Gson gson = new Gson();
			odData = gson.fromJson(extractBody(result), OneDriveData.class);
			List<OneDriveItem> data = odData.value;
			// The next link is used as the full endpoint of the next request. It is null on the
			// last page.
			endPoint = odData.nextLink;
			
			// Process all data
			for (OneDriveItem item : data)
			{
				// Check if task was canceled
				if (task != null && task.isCancelled())
					break;
				
				// Create folder container
				ProviderFile driveFile = new ProviderFile();
				driveFile.setProviderId(_ProviderAccount.Id);
				driveFile.setParent(parentPath);
				driveFile.setParentId(parentId);
				driveFile.setFileName(item.name);
				
				if (item.folder == null)
					driveFile.setFileSize(item.size);
				
				driveFile.setDate(timeFormat.parse(item.lastModifiedDateTime).getTime());
				driveFile.setId(item.id);
				driveFile.setDirectory(item.folder != null);
				
				files.add(driveFile);
			}
		}
		while (odData.nextLink != null && (task == null || !task.isCancelled()));
		
		return files;
	}
	
	/**
	 * Flattens a folder tree depth first into result. With addFoldersFirst a folder precedes its
	 * contents, otherwise it follows them. The filter only decides what is added: every folder is
	 * descended into. Sorting applies per level.
	 */
	private void collectFiles(Context context, String id, String path, ArrayList<ProviderFile> result, boolean addFoldersFirst, String filter, SortOptions sortOrder) throws Exception
	{
		// Get the list of files
		ArrayList<ProviderFile> files = listChildren(context, id, path, null);
		
		// Sort the list of files
		if (sortOrder != null)
			FileSorter.sort(files, sortOrder.sortBy, sortOrder.sortDirection);
		
		// Loop through and add folders
		for (ProviderFile file : files)
		{
			// Add folders
			if (!addFoldersFirst && file.isDirectory())
				collectFiles(context, file.getUniqueId(), file.getFullPath(), result, addFoldersFirst, filter, sortOrder);
			
			// Add file to the list
			if (filter == null || file.getFileName().contains(filter))
				result.add(file);
			
			// Add folders first, if specified
			if (addFoldersFirst && file.isDirectory())
				collectFiles(context, file.getUniqueId(), file.getFullPath(), result, addFoldersFirst, filter, sortOrder);
		}
	}
	
	/**
	 * This takes the token as an argument because during sign-in the account does not hold the new
	 * token yet.
	 */
	private String fetchRootId(String accessToken) throws Exception
	{
		// Get the id of the user's OneDrive root folder
		HttpResult result = HttpUtil.requestSafely("GET", "https://api.onedrive.com/v1.0/drive/root", "Bearer " + accessToken);
		Gson gson = new Gson();
		OneDriveItem item = gson.fromJson(extractBody(result), OneDriveItem.class);
		
		return item.id;
	}
	
	@Override
	public void signOut(Context context)
	{
		
	}
	
	@Override
	public BufferedInputStream openInputStream(Context context, FileTask task) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Open input stream
		HttpURLConnection connection = (HttpURLConnection)new URL("https://api.onedrive.com/v1.0/drive/items/" + task.getSource().getUniqueId() + "/content").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
		connection.setRequestMethod("GET");
		
		return new BufferedInputStream(connection.getInputStream());
	}
	
	@Override
	public DataInputStream openDataStream(Context context, ProviderFile file) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Open the data stream
		HttpURLConnection connection = (HttpURLConnection)new URL("https://api.onedrive.com/v1.0/drive/items/" + file.getUniqueId() + "/content").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + _ProviderAccount.Token);
		connection.setRequestMethod("GET");
		
		return new DataInputStream(connection.getInputStream());
	}
	
	@Override
	public String getName()
	{
		return "OneDrive";
	}
	
	@Override
	public int getProviderId()
	{
		return _ProviderAccount.Id;
	}
	
	@Override
	public int getIconResId()
	{
		return R.drawable.provider_onedrive;
	}
	
	@Override
	public void clearCache()
	{
		
	}
	
	@Override
	public String getSignInUrl(Context context) throws Exception
	{
		try
		{
			return net.mideren.filemanagerlib.Service.DriveServiceFactory.createDriveService(context).getOneDriveResource().registerUrl().execute().getData();
		}
		catch (Exception err)
		{
			throw new Exception(net.mideren.filemanagerlib.Service.ServiceException.getErrorMessage(err));
		}
	}
	
	@Override
	public String pollChanges(Context context, String cursor)
	{
		// Not supported
		return null;
	}
	
	/**
	 * The parent is placed first or last to match the folder ordering that collectFiles uses.
	 */
	@Override
	public ArrayList<ProviderFile> listSubtree(Context context, ProviderFile parentFile, boolean addFoldersFirst, String filter, SortOptions sortOrder) throws Exception
	{
		ArrayList<ProviderFile> result = new ArrayList<ProviderFile>();
		
		// Refresh the token if necessary
		refreshAccessToken(context);
		
		// Create a parent file object, if applicable
		if (addFoldersFirst)
			result.add(parentFile);
		
		// Lookup the parent file on OneDrive
		collectFiles(context, parentFile.getUniqueId(), parentFile.getFullPath(), result, addFoldersFirst, filter, sortOrder);
		
		// Create a parent file object, if applicable
		if (!addFoldersFirst)
			result.add(parentFile);
		
		return result;
	}
	
	@Override
	public ProviderResult listDirectory(Context context, ProviderPath parentPath, boolean includeSubFolders, IProviderTask task) throws Exception
	{
		ArrayList<ProviderFile> results = listChildren(context, parentPath.getLast().getUniqueId(), parentPath.getFullPath(), task);
		
		return new ProviderResult(results, null);
	}
	
	/**
	 * Looks an item up by path under the drive root and stores its id on the file. HTTP 5xx
	 * responses are retried up to five times. After that, the last failed result reaches
	 * extractBody and is thrown. An "Item does not exist" error yields NotFound.
	 */
	@Override
	public FileState getFileState(Context context, FileTask task, ProviderFile file) throws Exception
	{
		FileState result = FileState.NotFound;
		HttpResult httpResult = null;
		
		// Get the id of the item, retrying up to five times on server errors
		int tries = 0;
		
		while (true)
		{
			tries++;
			
			try
			{
				if (tries <= 5)
				{
					// Refresh the token, if necessary
					refreshAccessToken(context);
					
					// Try to get the item
					httpResult = HttpUtil.requestSafely("GET", "https://api.onedrive.com/v1.0/drive/root:" + URLEncoder.encode(file.getFullPath(), "utf-8").replace("+", "%20"), "Bearer " + _ProviderAccount.Token);
					
					// Check for server error and retry, if necessary
					if (httpResult.failed && httpResult.errorMessage.startsWith("HTTP 5"))
					{
						// The wait grows linearly: 1, 2, 3, 4 and 5 seconds, so 15 seconds at most
						// across the retries.
						Thread.sleep(tries * 1000);
						continue;
					}
				}
				
				// Process the result if no errors occured
				String body = extractBody(httpResult);
				
				if (task != null)
				{
					// Get the file data structure
					Gson gson = new Gson();
					OneDriveItem oneDriveItem = gson.fromJson(body, OneDriveItem.class);
					
					// Use the id in the next task
					file.setId(oneDriveItem.id);
					
					if (oneDriveItem.folder == null)
						result = FileState.FileFound;
					else
						result = FileState.FolderFound;
					
					// Update the parent id of the tasks that target this item
					List<TaskOperation> taskList = task.getOperations();
					
					for (TaskOperation dst : taskList)
					{
						// Tasks queued inside this destination get the found id as their parent id
						// so their own requests can address it.
						if (dst.type != TaskAction.DELETE && dst.target.getParent().equals(task.getTarget().getFullPath()))
							dst.target.setParentId(oneDriveItem.id);
					}
				}
			}
			catch (Exception err)
			{
				if (!err.getMessage().contains("Item does not exist"))
					throw new Exception(err.getMessage());
			}
			
			return result;
		}
	}
	
	@Override
	public boolean isConnected()
	{
		return true;
	}
	
	@Override
	public String getCategory()
	{
		return "cloud";
	}
	
	@Override
	public void setAccountName(String name)
	{
		_ProviderAccount.Name = name;
	}
	
	@Override
	public String getAccountName()
	{
		return _ProviderAccount.Name;
	}
	
	@Override
	public void loadAccount()
	{
		
	}
	
	@Override
	public void saveAccount()
	{
		
	}
	
	@Override
	public ProviderAccount getAccount()
	{
		return _ProviderAccount;
	}
	
	@Override
	public ProviderFile getRootFile(Context context)
	{
		ProviderFile rootFile = new ProviderFile();
		
		rootFile.setProviderId(_ProviderAccount.Id);
		rootFile.setLabel(getAccountName());
		rootFile.setParent("");
		rootFile.setId(_ProviderAccount.RootPathId);
		rootFile.setDirectory(true);
		rootFile.setRoot(true);
		
		return rootFile;
	}
	
	@Override
	public boolean isRefreshable()
	{
		return false;
	}
	
	@Override
	public void disconnect()
	{
		
	}
	
	@Override
	public void startSignIn(Activity activity, ProviderAccount account)
	{
		
	}
	
	/**
	 * Handles the redirect to localhost after sign-in. An error= redirect shows the description;
	 * otherwise the code is exchanged for tokens on a background thread. Other URLs are ignored.
	 */
	@Override
	public void finishSignIn(final Activity activity, final String url, final ProviderAccount providerAccount)
	{
		final Handler handler = new Handler();
		
		if (url.startsWith("http://localhost"))
		{
			// An error has occured
			if (url.contains("error="))
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						String error = "An unknown error has occured";
						
						try
						{
							// 18 is the length of "error_description=". The rest of the URL is
							// decoded, including any later parameters.
							error = URLDecoder.decode(url.substring(url.indexOf("error_description=") + 18), "UTF-8");
						}
						catch (Exception err) { }
						
						Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
						activity.finish();
					}
				});
				
				return;
			}
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String code = "";
						int codeStart = url.indexOf("code=");
						
						// The code runs to the end of the URL. If "code=" is missing, an empty
						// code is sent.
						if (codeStart > 0)
							code = url.substring(codeStart + 5);
						
						ApiResponse tokenResponse = net.mideren.filemanagerlib.Service.DriveServiceFactory.createDriveService(activity).getOneDriveResource().authenticate(code).execute();
						
						Gson gson = new Gson();
						OneDriveTokenResponse oneDriveResponse = gson.fromJson(extractBody(tokenResponse), OneDriveTokenResponse.class);
						
						// Get the expiration time
						DateFormat df = DateFormat.getDateTimeInstance();
						df.setTimeZone(TimeZone.getTimeZone("gmt"));
						Calendar calendar = Calendar.getInstance();
						Date currentdate = calendar.getTime();
						// The token is treated as expired one minute early. For expires_in = 3600,
						// expiration = now + 3,540,000 ms.
						long expiration = currentdate.getTime() + (oneDriveResponse.expires_in * 1000) - 60000;
						long authenticatedTime = Calendar.getInstance().getTimeInMillis();
						
						// Get the id of the user's OneDrive root folder
						String rootId = fetchRootId(oneDriveResponse.access_token);
						
						// Save the new refresh key
						net.mideren.filemanagerlib.Data.AccountStore accountManager = new net.mideren.filemanagerlib.Data.AccountStore();
						
						// Re-authorizing an existing account updates it in place. Otherwise a new
						// account is stored with the root id and a shortcut is added.
						if (providerAccount != null)
						{
							providerAccount.Token = oneDriveResponse.access_token;
							providerAccount.Expiration = expiration;
							providerAccount.RefreshToken = oneDriveResponse.refresh_token;
							providerAccount.Authenticated = authenticatedTime;
							providerAccount.Mounted = true;
							accountManager.save(activity, providerAccount);
						}
						else
						{
							String driveName = LocalProviderList.getInstance().generateUniqueName(activity, getName(), accountManager);
							int accountId = (int)accountManager.insert(activity, getName(), driveName, rootId, null, oneDriveResponse.access_token, oneDriveResponse.refresh_token, expiration, null, authenticatedTime, null, true);
							
							LocalProviderList.getInstance().initProviders(activity);
							LocalProviderList.getInstance().addShortcut(activity, accountId, rootId, driveName);
						}
						
						activity.finish();
					}
					catch (final Exception error)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, net.mideren.filemanagerlib.Service.ServiceException.getErrorMessage(error), Toast.LENGTH_LONG).show();
								activity.finish();
							}
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * Runs the upload on a worker and polls every 100 ms. It fails with a timeout only if no bytes
	 * moved during a whole Settings.getTimeout window; any progress restarts the window. A cancel
	 * ends the loop without an exception.
	 */
	@Override
	public void saveFile(final Context context, BufferedInputStream inputStream, final FileTask task) throws Exception
	{
		// Start the task to create the file
		final ExecutorService executor = Executors.newCachedThreadPool();
		final OneDriveCallable worker = new OneDriveCallable(context, task, this, _ProviderAccount, inputStream, Settings.getCacheSize(context));
		final Future<Integer> future = executor.submit(worker);
		executor.shutdown();
		
		// Add a listener so the task can be canceled
		task.setCancelListener(new FileTask.CancelListener()
		{
			@Override
			public void onCancel()
			{
				future.cancel(true);
			}
		});
		
		// Set the current time for the timeout
		long bytesOld = 0;
		// ticks counts only the sleep time, not the time spent in the loop body.
		long ticks = 0;
		
		// Loop and wait for the task to complete
		while (!future.isCancelled() && !worker.isComplete())
		{
			// Check for timeout error
			if (ticks > Settings.getTimeout(context))
			{
				if (task.getProgress().bytesTransferred == bytesOld)
				{
					future.cancel(true);
					// The destination is marked failed before the throw so callers see the failure
					// even if they catch the exception.
					task.getTarget().setOverwrite(true);
					
					throw new TimeoutException();
				}
				else
				{
					bytesOld = task.getProgress().bytesTransferred;
					ticks = 0;
				}
			}
			
			Thread.sleep(100);
			ticks += 100;
		}
		
		// Test to see if an error occured
		if (worker.getError() != null)
		{
			task.getTarget().setOverwrite(true);
			throw worker.getError();
		}
	}
	
	/**
	 * Walks the OneDrive folder tree and adds matching items to the task. Names are lowercased
	 * before the filter is applied, so only a lowercase filter can match uppercase letters. With
	 * includeSubFolders set, every folder is descended into whether or not it matches.
	 */
	@Override
	public void searchFiles(Context context, ProviderPath localFolder, String fileFilter, final boolean includeSubFolders, final IProviderTask task) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Get all files and subfolders for this folder
		ArrayList<ProviderFile> results = listChildren(context, localFolder.getLast().getUniqueId(), localFolder.getLast().getFileName(), task);
		
		// Process all results
		for (ProviderFile file : results)
		{
			// Check if the task was canceled
			if (task != null && task.isCancelled())
				break;
			
			if (fileFilter == null || file.getFileName().toLowerCase().contains(fileFilter))
			{
				// Set the new path for this folder
				file.setPath(localFolder);
				file.setParent(localFolder.getFullPath());
				task.onFileFound(file);
			}
			
			// Recurse down
			if (includeSubFolders && file.isDirectory())
			{
				// The copy of localFolder gets this folder appended, so the path grows by one
				// level per recursion.
				ProviderPath subFolder = new ProviderPath(localFolder);
				
				subFolder.addFile(file);
				searchFiles(context, subFolder, fileFilter, includeSubFolders, task);
			}
		}
	}
	
	/**
	 * Sends DELETE for the source item's id. extractBody throws if the request failed.
	 */
	@Override
	public void deleteFile(Context context, FileTask task) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Delete the item
		HttpResult result = HttpUtil.requestSafely("DELETE", "https://api.onedrive.com/v1.0/drive/items/" + task.getSource().getUniqueId(), "Bearer " + _ProviderAccount.Token);
		
		// Check for exceptions
		extractBody(result);
	}
	
	@Override
	public ProviderData getAccountData(Context context) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Get the drive information
		HttpResult result = HttpUtil.requestSafely("GET", "https://api.onedrive.com/v1.0/drive", "Bearer " + _ProviderAccount.Token);
		Gson gsonDrive = new Gson();
		OneDriveInfo info = gsonDrive.fromJson(extractBody(result), OneDriveInfo.class);
		ProviderData data = new ProviderData();
		
		// Process any data that was returned
		data.addItem("Quota", info.quota.total);
		data.addItem("Available", info.quota.remaining);
		data.addItem("Used", info.quota.used);
		data.setEMail(info.owner.user.id);
		
		return data;
	}
	
	/**
	 * The PATCH carries only the new name, so the item keeps its parent. Gson omits null fields by
	 * default, so folder and conflictBehavior are not sent.
	 */
	@Override
	public void moveFile(Context context, FileTask task) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Create the item to upload
		DriveItem driveItem = new DriveItem();
		driveItem.name = task.getTarget().getFileName();
		
		// Upload the data for the item to rename
		HttpResult result = HttpUtil.requestSafely("PATCH", "https://api.onedrive.com/v1.0/drive/items/" + task.getSource().getUniqueId(), "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", new Gson().toJson(driveItem));
		
		// Check for http error
		extractBody(result);
	}
	
	/**
	 * Creates a folder with the destination name under the destination parent. With
	 * conflictBehavior "rename" the service may choose a different name on a clash. Only the id
	 * and modified time are copied back.
	 */
	@Override
	public void createDirectory(Context context, FileTask task) throws Exception
	{
		// Refresh the token, if necessary
		refreshAccessToken(context);
		
		// Setup the time parser
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Create the folder in OneDrive
		DriveItem driveItem = new DriveItem();
		driveItem.name = task.getTarget().getFileName();
		driveItem.conflictBehavior = "rename";
		// An empty object serializes as {} and marks the new item as a folder.
		driveItem.folder = new Object();
		
		HttpResult httpResult = HttpUtil.requestSafely("POST", "https://api.onedrive.com/v1.0/drive/items/" + task.getTarget().getParentKey() + "/children", "Bearer " + _ProviderAccount.Token, "application/json; charset=utf-8", new Gson().toJson(driveItem));
		Gson gsonCreate = new Gson();
		OneDriveItem hdItem = gsonCreate.fromJson(extractBody(httpResult), OneDriveItem.class);
		
		// Set the file id so it can be used in the next task
		task.getTarget().setId(hdItem.id);
		task.getTarget().setDate(timeFormat.parse(hdItem.lastModifiedDateTime).getTime());
		
		// Update the parent id of the tasks that target this folder
		List<TaskOperation> hdStatus = task.getOperations();
		
		for (TaskOperation dst : hdStatus)
		{
			if (dst.type != TaskAction.DELETE && dst.target.getParent().equals(task.getTarget().getFullPath()))
				dst.target.setParentId(hdItem.id);
		}
	}
	
	/**
	 * Refreshes when now >= Expiration and persists the new tokens. The lock makes concurrent
	 * callers, such as the upload worker and the listing code, refresh once; later callers see the
	 * new expiration and skip it.
	 */
	public void refreshAccessToken(Context context) throws Exception
	{
		synchronized (_Lock)
		{
			// Get the current time
			Date currentdate = Calendar.getInstance().getTime();
			
			// Refresh the token, if necessary
			if (currentdate.getTime() >= _ProviderAccount.Expiration)
			{
				ApiResponse response = net.mideren.filemanagerlib.Service.DriveServiceFactory.createDriveService(context).getOneDriveResource().refresh(_ProviderAccount.RefreshToken).execute();
				
				// Get the new token
				Gson gson = new Gson();
				TokenResponse token = gson.fromJson(extractBody(response), TokenResponse.class);
				_ProviderAccount.Token = token.access_token;
				
				// Get the expiration time
				DateFormat df = DateFormat.getDateTimeInstance();
				df.setTimeZone(TimeZone.getTimeZone("gmt"));
				Calendar calendar = Calendar.getInstance();
				Date currentDate = calendar.getTime();
				long expiration = currentDate.getTime() + (token.expires_in * 1000) - (1000 * 60);
				
				// Save the new token to memory
				_ProviderAccount.Token = token.access_token;
				// The service returns a new refresh token, which replaces the stored one.
				_ProviderAccount.RefreshToken = token.refresh_token;
				_ProviderAccount.Expiration = expiration;
				
				// Save the account
				net.mideren.filemanagerlib.Data.AccountStore accountManager = new net.mideren.filemanagerlib.Data.AccountStore();
				accountManager.save(context, _ProviderAccount);
			}
		}
	}
	
	/*
	 * OneDrive classes for parsing JSON string
	 */
	public class OneDriveError
	{
		public Error error;
		
		public class Error
		{
			public String code;
			public String message;
		}
	}
	
	public class OneDriveUploadSession
	{
		public String expirationDateTime;
		public String uploadUrl;
	}
	
	public class OneDriveShortError
	{
		public String error_description;
	}
	
	public class TokenResponse
	{
		public String token_type;
		public String access_token;
		public String refresh_token;
		public long expires_in;
		public String error;
		public String error_description;
	}
	
	public class DriveItem
	{
		/**
		 * JSON names starting with '@' are not valid Java identifiers, so they are mapped
		 * explicitly.
		 */
		@SerializedName("@name.conflictBehavior")
		public String conflictBehavior;
		
		public String name;
		public Object folder;
	}
	
	public class OneDriveData
	{
		@SerializedName("@odata.nextLink")
		public String nextLink;
		
		public List<OneDriveItem> value;
	}
	
	public class OneDriveInfo
	{
		public Quota quota;
		public Owner owner;
		
		public class Quota
		{
			public long total;
			public long used;
			public long remaining;
			public long deleted;
		}
		
		public class Owner
		{
			public User user;
		}
		
		public class User
		{
			public String id;
		}
	}
	
	public class OneDriveTokenResponse
	{
		public String access_token;
		public String refresh_token;
		public String user_id;
		public int expires_in;
		public String error;
		public String error_description;
	}
	
	public class OneDriveItem
	{
		public String id;
		public String name;
		public String lastModifiedDateTime;
		public long size;
		/**
		 * Only the presence of folder matters: non-null means the item is a folder. Its contents
		 * are never read.
		 */
		public Object folder;
		public OneDriveFile file;
	}
	
	public class OneDriveFile
	{
		public String mimeType;
	}
	
	public class OneDriveDelta
	{
		@SerializedName("@odata.deltaLink")
		public String deltaLink;
		
		public ArrayList<OneDriveDeltaValue> value;
		
		public class OneDriveDeltaValue
		{
			public String id;
			public String name;
			public Object folder;
			public Object file;
			public Object deleted;
		}
	}
	
	public class OneDriveDriveInfo
	{
		public String id;
	}
}
