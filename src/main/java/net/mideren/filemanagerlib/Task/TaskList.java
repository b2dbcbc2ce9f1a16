/*
 * An ArrayAdapter over FileTask items; with no getView override, it shows each task's toString in
 * the given row layout.
 */
package net.mideren.filemanagerlib.Task;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The tasks of TaskService, as the adapter of the task window.
 */
public class TaskList extends ArrayAdapter<FileTask>
{
    public TaskList(Context context, int resource)
    {
        super(context, resource);
    }
}
