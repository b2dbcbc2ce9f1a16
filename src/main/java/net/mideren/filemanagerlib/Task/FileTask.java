/*
 * Holds a task's list of operations with an index to the current one, which the source, target and
 * progress getters all read through, plus flags a running worker sets and a monitor it refreshes.
 * The default monitor does nothing, so refresh can be called on any task before a view is
 * attached. getOperation needs a current index inside the list: on an empty list, or an index past
 * its end, it throws IndexOutOfBoundsException.
 */
package net.mideren.filemanagerlib.Task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.mideren.filemanagerlib.Providers.ProviderFile;

/**
 * A queued file job: its operations run in order through FileOperationTask, and the current
 * operation gives the source, target and progress.
 */
public class FileTask
{
    /**
     * Called when the task is cancelled, so that a running transfer can stop.
     */
    public interface CancelListener
    {
        void onCancel();
    }

    /**
     * The view that shows the task.
     */
    public interface Monitor
    {
        void refresh();
    }

    public AsyncTask<Object, Void, Void> worker;
    /**
     * Reply to the question that stopped the task; the tests set "Y" or "N" before running it
     * again.
     */
    public String answer;
    public boolean verify;

    private int _Id;
    private List<TaskOperation> _Operations = new ArrayList<TaskOperation>();
    /**
     * Index into _Operations; it starts at 0, the first operation.
     */
    private int _Current;
    private int _Total;
    private boolean _Waiting;
    private boolean _Verifying;
    private boolean _Complete;
    private CancelListener _CancelListener;
    private Monitor _Monitor = new Monitor()
    {
        @Override
        public void refresh()
        {
        }
    };

    public FileTask(int id)
    {
        _Id = id;
    }

    public int getId()
    {
        return _Id;
    }

    public boolean isWaiting()
    {
        return _Waiting;
    }

    public void setTotal(int total)
    {
        _Total = total;
    }

    public void setCurrent(int current)
    {
        _Current = current;
    }

    public List<TaskOperation> getOperations()
    {
        // Returns the live list, not a copy: operations are added to the task through it.
        return _Operations;
    }

    public TaskOperation getOperation()
    {
        return _Operations.get(_Current);
    }

    public ProviderFile getSource()
    {
        return getOperation().source;
    }

    public ProviderFile getTarget()
    {
        return getOperation().target;
    }

    public void setVerifying(boolean verifying)
    {
        _Verifying = verifying;
    }

    public TaskOperation.Progress getProgress()
    {
        return getOperation().progress;
    }

    /**
     * The transfer of the current operation has finished; the operation itself is marked completed
     * by FileOperationTask only after verification.
     */
    public void setComplete(boolean complete)
    {
        _Complete = complete;
    }

    public void setCancelListener(CancelListener listener)
    {
        _CancelListener = listener;
    }

    public void setMonitor(Monitor monitor)
    {
        _Monitor = monitor;
    }

    public Monitor getMonitor()
    {
        return _Monitor;
    }
}
