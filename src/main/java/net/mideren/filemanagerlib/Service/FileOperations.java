/*
 * Implements the individual file actions that FileOperationTask runs, each resolving the source or
 * target provider by the provider id on the task's file and delegating to that IProvider. copyFile
 * checks what already exists at the target before creating a folder or streaming the source into
 * saveFile, and copyWithVerification then re-reads both files in blocks and compares them byte by
 * byte. A conflict raises FileExistsException and a failed comparison sets overwrite on the
 * target, which decides how a retried task treats the existing target.
 */
package net.mideren.filemanagerlib.Service;

import android.content.Context;

import java.io.DataInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.mideren.filemanagerlib.Enums.FileState;
import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Exceptions.OperationException;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ValidateCallable;
import net.mideren.filemanagerlib.Settings;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskManager;

public class FileOperations {
    public static void copyFile(Context context, FileTask task) throws Exception {
        // Both providers are looked up before any check, so a removed device on either side fails
        // with an OperationException before anything is written.
        IProvider source = ProviderList.getInstance().getProviderById(task.getSource().getProviderId());
        IProvider destination = ProviderList.getInstance().getProviderById(task.getTarget().getProviderId());

        if (source == null) {
            throw new OperationException("The source device has been removed");
        }

        if (destination == null) {
            throw new OperationException("The target device has been removed");
        }

        if (task.getSource().isDirectory()) {
            // a folder is created at the destination unless it already exists there
            FileState state = destination.getFileState(context, task, task.getTarget());

            // For a folder, an existing folder is reused and flagged alreadyExists, and a file
            // with the same name is an error. A folder that does not exist yet is made with the
            // destination's createDirectory.
            if (state == FileState.FileFound) {
                throw new OperationException("A file exists with the same name");
            } else if (state == FileState.NotFound) {
                destination.createDirectory(context, task);
            } else {
                task.getOperation().alreadyExists = true;
            }
        } else {
            // Copy the file to the destination provider
            FileState state = destination.getFileState(context, task, task.getTarget());

            if (state == FileState.FolderFound) {
                throw new OperationException("A folder exists with the same name");
            } else if (!task.getTarget().isOverwrite()) {
                if (state != FileState.NotFound) {
                    throw new FileExistsException();
                }
            }

            // The source stream is opened here and handed straight to the destination's saveFile.
            destination.saveFile(context, source.openInputStream(context, task), task);
        }
    }

    public static void copyWithVerification(Context context, FileTask task) throws Exception {
        DataInputStream fromStream = null;
        DataInputStream toStream = null;

        // Cleared first so a failed or interrupted comparison leaves the operation unverified,
        // which keeps a linked delete in FileOperationTask from running.
        task.getOperation().verified = false;

        IProvider source = ProviderList.getInstance().getProviderById(task.getSource().getProviderId());
        IProvider destination = ProviderList.getInstance().getProviderById(task.getTarget().getProviderId());

        // Folders are not compared, so verified stays false for them.
        if (!task.getSource().isDirectory()) {
            fromStream = source.openDataStream(context, task.getSource());
            toStream = destination.openDataStream(context, task.getTarget());
            ExecutorService service = Executors.newCachedThreadPool();

            try {
                long totalSize = task.getSource().getFileSize();

                task.setVerifying(true);

                TaskManager.getInstance().update(task);

                long totalRead = 0;

                // compare source and copy chunk by chunk
                while (totalRead < totalSize) {
                    // Each block is the verify block size or what remains, whichever is smaller;
                    // for a 10,000-byte file with a 4,096-byte block the sizes are 4,096, 4,096
                    // and 1,808. A zero-byte file skips the loop and counts as verified.
                    int comparisonSize = (int) Math.min(Settings.getVerifyBlockSize(context), totalSize - totalRead);

                    byte[] fromBuffer = new byte[comparisonSize];
                    byte[] toBuffer = new byte[comparisonSize];

                    ValidateCallable fromCallable = new ValidateCallable(fromStream, fromBuffer);
                    ValidateCallable toCallable = new ValidateCallable(toStream, toBuffer);

                    // Each read runs on the executor and is waited for with the configured
                    // timeout; a slower read makes get throw TimeoutException, and the finally
                    // block's shutdownNow stops it.
                    Future<?> fromFuture = service.submit(fromCallable);
                    fromFuture.get(Settings.getTimeout(context), TimeUnit.MILLISECONDS);

                    Future<?> toFuture = service.submit(toCallable);
                    toFuture.get(Settings.getTimeout(context), TimeUnit.MILLISECONDS);

                    // ValidateCallable reports read failures through getException, which is
                    // checked here after both reads have returned.
                    if (fromCallable.getException() != null) {
                        // Setting overwrite on any failure lets a rerun copy over the bad target
                        // instead of stopping with FileExistsException.
                        task.getOperation().target.setOverwrite(true);
                        throw fromCallable.getException();
                    }

                    if (toCallable.getException() != null) {
                        task.getOperation().target.setOverwrite(true);
                        throw toCallable.getException();
                    }

                    for (int i = 0; i < comparisonSize; i += 1) {
                        if (fromBuffer[i] != toBuffer[i]) {
                            task.getOperation().target.setOverwrite(true);
                            throw new Exception("Verification failed");
                        }
                    }

                    totalRead += comparisonSize;

                    // verifyProgress counts compared bytes, for example 8,192 after the second
                    // 4,096-byte block.
                    task.getOperation().verifyProgress = totalRead;

                    TaskManager.getInstance().update(task);

                    // brief pause between chunks
                    Thread.sleep(1L);
                }
            } finally {
                // Always clears the verifying state, even when a block fails, and stops any read
                // that is still waiting.
                task.setVerifying(false);
                TaskManager.getInstance().update(task);
                service.shutdownNow();
                fromStream.close();
                toStream.close();
            }

            // Reached only if every block matched, since any mismatch or read failure throws past
            // this line.
            task.getOperation().verified = true;
        }
    }

    public static void deleteFile(Context context, FileTask task) throws Exception {
        IProvider source = ProviderList.getInstance().getProviderById(task.getSource().getProviderId());

        source.deleteFile(context, task);
    }

    public static void renameFile(Context context, FileTask task) throws Exception {
        IProvider source = ProviderList.getInstance().getProviderById(task.getSource().getProviderId());

        // A rename is carried out as a move within the source provider.
        source.moveFile(context, task);
    }

    public static void createDirectory(Context context, FileTask task) throws Exception {
        IProvider destination = ProviderList.getInstance().getProviderById(task.getTarget().getProviderId());

        // Uses the destination provider, like the folder branch of copyFile.
        destination.createDirectory(context, task);
    }
}
