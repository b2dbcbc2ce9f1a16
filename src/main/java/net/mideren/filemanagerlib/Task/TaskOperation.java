/*
 * A plain mutable record of one step, shared between the worker that runs it and the code that
 * shows or answers it.
 */
package net.mideren.filemanagerlib.Task;

import net.mideren.filemanagerlib.Providers.ProviderFile;

/**
 * One step of a FileTask: its files, its state and its progress.
 */
public class TaskOperation
{
    public static class Progress
    {
        /**
         * Volatile, so a count written by the transfer thread is seen by readers on other threads.
         */
        public volatile long bytesTransferred;
    }

    public ProviderFile source;
    public ProviderFile target;
    public TaskAction type;
    public Progress progress = new Progress();
    public boolean completed;
    public boolean verified;
    public boolean alreadyExists;
    public TaskOperation linkedOperation;
    public Exception error;
    public long verifyProgress;
}
