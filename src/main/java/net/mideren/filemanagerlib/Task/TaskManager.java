/*
 * Keeps one shared instance that remembers the task that last reported, and sends each report to a
 * logger and to the task's monitor. Every public report method funnels into report. That method
 * sets the current task before logging and refreshing, so a monitor already sees its task as
 * current.
 */
package net.mideren.filemanagerlib.Task;

import android.util.Log;

/**
 * Reports the progress of file tasks: each report makes its task the current one, is logged and
 * refreshes the task's monitor.
 */
public class TaskManager
{
    public interface Logger
    {
        void log(String message);
    }

    private static TaskManager _This;
    private FileTask _CurrentTask;
    private Logger _Logger = new Logger()
    {
        @Override
        public void log(String message)
        {
            Log.i("TaskManager", message);
        }
    };

    public static synchronized TaskManager getInstance()
    {
        // Lazy creation under the class lock, so callers on different threads share one instance.
        if (_This == null)
        {
            _This = new TaskManager();
        }

        return _This;
    }

    /**
     * Called before a task starts: no task is current until it reports.
     */
    public void prepare()
    {
        _CurrentTask = null;
    }

    public void update(FileTask task)
    {
        report(task, "updated");
    }

    public void refresh(FileTask task, boolean source, boolean target)
    {
        report(task, "changed its " + (source ? "source" : "") + (target ? "target" : ""));
    }

    public void fail(FileTask task)
    {
        // Reads the error of the current operation; a null error logs as "failed: null".
        report(task, "failed: " + task.getOperation().error);
    }

    public void complete(FileTask task)
    {
        report(task, "completed");
    }

    public FileTask getCurrentTask()
    {
        return _CurrentTask;
    }

    public Logger getLogger()
    {
        return _Logger;
    }

    private void report(FileTask task, String what)
    {
        _CurrentTask = task;
        _Logger.log("Task " + task.getId() + " " + what);
        task.getMonitor().refresh();
    }
}
