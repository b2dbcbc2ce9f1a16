/*
 * Executes the operations of one FileTask in order on a background thread, reporting progress and
 * results to the TaskManager singleton. It first waits until the task stops waiting, then walks
 * the operation list, skipping ones already completed, so a failed task can be run again and
 * resume at the operation that stopped it. The first failure records the error on that operation,
 * calls fail and ends the run without calling complete; interrupts and cancellation end it
 * silently.
 */
package net.mideren.filemanagerlib.Service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Exceptions.OperationException;
import net.mideren.filemanagerlib.Exceptions.ProviderException;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskOperation;

public class FileOperationTask extends AsyncTask<Object, Void, Void> {
    /**
     * params[0] must be a Context and params[1] the FileTask; TaskService passes them in that
     * order.
     */
    protected Void doInBackground(Object... params) {
        Context context = (Context) params[0];
        FileTask task = (FileTask) params[1];
        TaskManager taskManager = TaskManager.getInstance();

        // Polls every 100 ms until the task is released; an interrupt during sleep is ignored and
        // polling continues.
        while (task.isWaiting()) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }

        task.setTotal(task.getOperations().size());

        for (int i = 0; i < task.getOperations().size(); i += 1) {
            // Cancellation is only checked between operations, so the current operation runs to
            // its end.
            if (isCancelled()) {
                return null;
            }

            task.setCurrent(i);

            // The answer is for the operation that stopped the task, the first one not completed:
            // "Y" allows its target to be overwritten; any other answer skips the operation and
            // marks it done with full progress. It is then cleared.
            if (task.answer != null && !task.getOperation().completed) {
                if (task.answer.equals("Y")) {
                    task.getOperation().target.setOverwrite(true);
                } else {
                    task.getProgress().bytesTransferred = task.getOperation().source.getFileSize();
                    task.getOperation().completed = true;
                    taskManager.update(task);
                }
                task.answer = null;
            }

            if (!task.getOperation().completed) {
                try {
                    switch (task.getOperation().type) {
                        case DELETE:
                            TaskOperation linkedOperation = task.getOperation().linkedOperation;

                            // keep the source while its verified copy is still missing
                            if (linkedOperation != null && !linkedOperation.verified && task.verify) {
                                // Breaking out of the switch still reaches the line that marks the
                                // delete completed, so the source is kept and this delete is not
                                // tried again.
                                break;
                            }

                            FileOperations.deleteFile(context, task);
                            taskManager.refresh(task, true, false);

                            break;
                        case RENAME:
                            FileOperations.renameFile(context, task);
                            taskManager.refresh(task, true, false);
                            break;
                        case COPY:
                        case OVERWRITE:
                            FileOperations.copyFile(context, task);

                            // A folder that already existed at the target gets no refresh and no
                            // verification.
                            if (!task.getOperation().alreadyExists) {
                                // The same refresh happens in both branches; only the verification
                                // step depends on task.verify.
                                if (task.verify) {
                                    taskManager.refresh(task, false, true);

                                    FileOperations.copyWithVerification(context, task);
                                } else {
                                    taskManager.refresh(task, false, true);
                                }
                            }

                            break;
                        case CREATE_DIRECTORY:
                            FileOperations.createDirectory(context, task);
                            taskManager.refresh(task, false, true);
                            break;
                    }

                    // Marking completed before update lets a rerun skip this operation.
                    task.getOperation().completed = true;

                    taskManager.update(task);
                } catch (InterruptedException e) {
                    // An interrupt is treated as cancellation: no error is recorded and fail is
                    // not called.
                    return null;
                } catch (OperationException e) {
                    task.getOperation().error = e;
                    taskManager.fail(task);
                    return null;
                } catch (FileExistsException e) {
                    task.getOperation().error = e;
                    taskManager.fail(task);
                    return null;
                } catch (ProviderException e) {
                    task.getOperation().error = e;
                    taskManager.fail(task);
                    return null;
                } catch (TimeoutException e) {
                    // A timeout, such as a verification read running past the configured limit in
                    // copyWithVerification, is replaced by a readable message.
                    task.getOperation().error = new Exception("The operation has timed out");
                    taskManager.fail(task);
                    return null;
                } catch (InterruptedIOException e) {
                    return null;
                } catch (Exception e) {
                    task.getOperation().error = e;
                    taskManager.fail(task);
                    taskManager.update(task);
                    return null;
                }
            }
        }

        // Reached only when every operation finished or was skipped without an error or
        // cancellation.
        taskManager.complete(task);

        return null;
    }
}
