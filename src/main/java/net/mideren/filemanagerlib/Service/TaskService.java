/*
 * Android service that owns the task list and runs file tasks on request. Clients bind through
 * LocalBinder to reach the service object directly, while start requests carry a TaskId extra;
 * onStartCommand finds that task in the list and posts it to a handler on a dedicated
 * maximum-priority thread, which starts a FileOperationTask for it on a new cached thread pool. It
 * also caches file icons per extension and tells windows to redraw them when that cache is
 * cleared.
 */
package net.mideren.filemanagerlib.Service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskList;
import net.mideren.filemanagerlib.Task.TaskManager;

public class TaskService extends Service {

    /**
     * Starts at 0, so the first id handed out by nextTaskId is 1.
     */
    private int idCounter;
    private final IBinder binder = new LocalBinder();
    private TaskList taskList;
    private TaskHandler handler;
    private Hashtable<String, Drawable> iconCache;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public int nextTaskId() {
        idCounter += 1;
        return idCounter;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        taskList = new TaskList(this, 0);
        iconCache = new Hashtable<String, Drawable>();

        HandlerThread thread = new HandlerThread("File Service Handler", Thread.MAX_PRIORITY);
        thread.start();

        handler = new TaskHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due be handled before the handler thread stops.
        handler.getLooper().quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which is
        // ignored here.
        if (intent != null) {
            Message message = handler.obtainMessage();

            for (int i = 0; i < taskList.getCount(); i++) {
                // A missing TaskId extra defaults to 0, so it matches only a task whose id is 0;
                // when nothing matches, no message is sent.
                if (taskList.getItem(i).getId() == intent.getIntExtra("TaskId", 0)) {
                    message.obj = taskList.getItem(i);
                    handler.sendMessage(message);
                }
            }
        }

        return START_STICKY;
    }

    public android.graphics.drawable.Drawable getFileIcon(String file) {
        try {
            int index = file.lastIndexOf(".");

            // icons are cached per extension; files without one get the generic icon
            if (index > 0) {
                String extension = file.substring(index + 1);

                if (!iconCache.containsKey(extension)) {
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(file)), type);

                    // When no activity resolves, info is null and the resulting exception falls
                    // through to the generic icon below.
                    ResolveInfo info = getApplicationContext().getPackageManager().resolveActivity(intent, 0);

                    // A match value of 0 caches the generic icon; otherwise the icon of the app
                    // that would open the file is cached for that extension.
                    if (info.match == 0) {
                        iconCache.put(extension, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_insert_drive_file_black_48dp, null));
                    } else {
                        iconCache.put(extension, getPackageManager().getApplicationIcon(info.activityInfo.packageName));
                    }
                }

                return iconCache.get(extension);
            }
        } catch (Exception e) {
        }

        return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_insert_drive_file_black_48dp, null);
    }

    public TaskList getTaskList() {
        return taskList;
    }

    public void clearIconCache() {
        iconCache.clear();

        Intent intent = new Intent("WindowNotify");
        intent.putExtra("Action", "UpdateIcons");

        // Windows listening for local WindowNotify broadcasts get the UpdateIcons action so they
        // can fetch icons again.
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    public class TaskHandler extends Handler {
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            final FileTask task = (FileTask) message.obj;

            // Runs on the handler thread; the task manager is prepared before each task's worker
            // is created.
            TaskManager.getInstance().prepare();

            // The worker is stored on the task, giving other code a handle to the running
            // operation.
            task.worker = new FileOperationTask();
            task.worker.executeOnExecutor(Executors.newCachedThreadPool(), getBaseContext(), task);
        }
    }

    // binder that gives bound clients access to the service
    public class LocalBinder extends Binder {

        public TaskService getService() {
            return TaskService.this;
        }
    }
}
