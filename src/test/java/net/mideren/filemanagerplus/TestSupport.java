/*
 * Holds what the provider tests share. It gives the application context and rebuilds the
 * ProviderList registry as the app starts it, and it stores accounts and builds ProviderFile and
 * TaskOperation values. It also runs FileTasks through a TaskService built by Robolectric, runs
 * searches through SearchExecutor, and waits for conditions while idling the main looper. The
 * registry is reset on every start, so it always reflects the accounts and volumes registered so
 * far. lastService ties runAgain to the service that last ran a task.
 */
package net.mideren.filemanagerplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.StorageVolumeBuilder;

import net.mideren.filemanagerlib.Data.AccountStore;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Search.SearchExecutor;
import net.mideren.filemanagerlib.Search.SearchTask;
import net.mideren.filemanagerlib.Service.TaskService;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerplus.Providers.LocalProviderList;

/**
 * What the tests share: the app's context, the provider registry as the app starts it, accounts,
 * and file tasks run through TaskService.
 */
public final class TestSupport
{
    /**
     * Set by run(); runAgain uses it, so runAgain must follow a run of the same task. It is null
     * before any run.
     */
    private static ServiceController<TaskService> lastService;

    public static Application context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device's primary storage volume ("Internal Storage", provider 0) at root, and a fresh
     * registry.
     */
    public static ProviderList mountVolume(String root)
    {
        // The volume is registered as primary, with a null fsUuid, before the registry starts, so
        // the local provider list finds it while initializing.
        shadowOf(context().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", new File(root), "Internal Storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setFsUuid(null).build());
        return startProviders();
    }

    /**
     * A fresh registry, started as LocalMainActivity.initProviders starts it.
     */
    public static ProviderList startProviders()
    {
        // The instance is reset before initializing, so providers from earlier mounts are dropped
        // and rebuilt from what is stored now.
        ProviderList.resetInstance();
        LocalProviderList.getInstance().initialize(context());
        return ProviderList.getInstance();
    }

    /**
     * Stores a mounted account and returns the provider that the registry builds from it.
     */
    public static IProvider mountAccount(String provider, String name, String rootPathId, String token, String refreshToken, long expiration, String data)
    {
        // The inserted row id is cast to int and used as the provider id when looking the provider
        // up in the rebuilt registry.
        int id = (int) new AccountStore().insert(context(), provider, name, rootPathId, null, token, refreshToken, expiration, data, System.currentTimeMillis(), null, true);
        return startProviders().getProviderById(id);
    }

    /**
     * The Google account and the Contacts permission that DriveServiceFactory needs to reach the
     * sign-in backend.
     */
    public static void addGoogleAccount()
    {
        shadowOf(context()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(context())).addAccount(new Account("tester@example.com", "com.google"));
    }

    public static ProviderFile file(int providerId, String parent, String name, boolean directory)
    {
        // Only provider, parent, name and the directory flag are set; size and ids stay unset
        // unless a caller sets them.
        ProviderFile file = new ProviderFile();
        file.setProviderId(providerId);
        file.setParent(parent);
        file.setFileName(name);
        file.setDirectory(directory);
        return file;
    }

    public static TaskOperation operation(TaskAction type, ProviderFile source, ProviderFile target)
    {
        TaskOperation operation = new TaskOperation();
        operation.type = type;
        operation.source = source;
        operation.target = target;
        return operation;
    }

    /**
     * Puts the operations in a task of TaskService's list, starts it with its "TaskId" and waits
     * until it has run.
     */
    public static FileTask runTask(boolean verify, TaskOperation... operations) throws Exception
    {
        // Each runTask builds a new service, created but not yet started, which also supplies the
        // task id.
        ServiceController<TaskService> controller = Robolectric.buildService(TaskService.class).create();
        TaskService service = controller.get();
        FileTask task = new FileTask(service.nextTaskId());
        task.verify = verify;
        for (TaskOperation operation : operations)
        {
            task.getOperations().add(operation);
        }
        return run(controller, task);
    }

    /**
     * Starts the task again, as after the user's answer, through the TaskService it last ran in.
     */
    public static FileTask runAgain(FileTask task) throws Exception
    {
        return run(lastService, task);
    }

    /**
     * Starts a task (again) through TaskService and waits until its worker is done.
     */
    public static FileTask run(ServiceController<TaskService> controller, final FileTask task) throws Exception
    {
        lastService = controller;
        TaskService service = controller.get();
        // The task is added only if the list lacks it, so a second run does not add it twice.
        if (service.getTaskList().getPosition(task) < 0)
        {
            service.getTaskList().add(task);
        }
        // The worker is cleared, so the wait below only ends once this start has made a new
        // worker.
        task.worker = null;
        // The intent carries the task id as "TaskId", and the same id is used as the start id.
        controller.withIntent(new Intent(context(), TaskService.class).putExtra("TaskId", task.getId())).startCommand(0, task.getId());
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return task.worker != null;
            }
        });
        // Waits up to 60 seconds for the worker to finish; if get throws, run throws too.
        task.worker.get(60, TimeUnit.SECONDS);
        return task;
    }

    /**
     * Searches the folder (and its subfolders if asked) through a SearchExecutor, as the search
     * window does, and returns the full paths of the hits, sorted; fails unless the search finished.
     */
    public static List<String> search(IProvider provider, ProviderPath path, String filter, boolean includeSubFolders)
    {
        // The list is synchronized in case the listener is called off the test thread.
        final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
        final boolean[] finished = new boolean[1];
        SearchExecutor search = new SearchExecutor();
        search.setListener(new SearchTask.SearchListener()
        {
            public void onFileFound(ProviderFile file)
            {
                hits.add(file.getFullPath());
            }

            public void onSearchFinished()
            {
                finished[0] = true;
            }
        });
        search.execute(context(), provider, path, filter, includeSubFolders);
        // finished is read right after execute returns, so a search that ends later fails this
        // check.
        if (!finished[0])
            throw new AssertionError("the search did not finish");
        // Sorted, so the result does not depend on the order in which hits arrive.
        Collections.sort(hits);
        return hits;
    }

    /**
     * Waits up to 30 s for the condition, running the main looper meanwhile.
     */
    public static void await(Callable<Boolean> condition) throws Exception
    {
        // The deadline is 30000 ms; each pass idles the main looper so posted work can run, then
        // sleeps 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
