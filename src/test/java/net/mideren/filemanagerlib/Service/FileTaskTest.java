/*
 * Builds file tasks from TaskOperations on a temporary folder mounted as provider 0, runs them,
 * then checks the files on disk and the state written back into each operation: completed,
 * verified and error. runTask takes a flag and the operations and returns the task; runAgain
 * continues a halted task after its answer is set. The tests cover copy, a folder tree copy, a
 * move made of a copy plus a linked delete, and questions about existing targets. They also cover
 * a copy larger than an int can count, rename, delete, create directory and two failure messages.
 */
package net.mideren.filemanagerlib.Service;

import static net.mideren.filemanagerplus.TestSupport.file;
import static net.mideren.filemanagerplus.TestSupport.operation;
import static net.mideren.filemanagerplus.TestSupport.runTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import net.mideren.filemanagerlib.Exceptions.FileExistsException;
import net.mideren.filemanagerlib.Exceptions.OperationException;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Task.FileTask;
import net.mideren.filemanagerlib.Task.TaskAction;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskOperation;
import net.mideren.filemanagerplus.TestSupport;

/**
 * File tasks on the device's storage, each put in TaskService's list and started with its
 * "TaskId": they run through FileOperationTask, FileOperations and AndroidProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTaskTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String root;
    private IProvider storage;

    @Before
    public void setUp()
    {
        root = folder.getRoot().getPath();
        storage = TestSupport.mountVolume(root).getProviderById(0);
    }

    @Test
    public void copiesAFileAndReportsEachStep() throws Exception
    {
        write("a.txt", "hello");
        new File(root, "out").mkdir();
        final AtomicInteger reports = new AtomicInteger();
        ServiceController<TaskService> controller = Robolectric.buildService(TaskService.class).create();
        FileTask task = new FileTask(controller.get().nextTaskId());
        task.getOperations().add(operation(TaskAction.COPY, file(0, root, "a.txt", false), file(0, root + "/out", "a.txt", false)));
        task.setMonitor(new FileTask.Monitor()
        {
            public void refresh()
            {
                reports.incrementAndGet();
            }
        });

        TestSupport.run(controller, task);

        assertTrue(task.getOperation().completed);
        assertEquals("hello", read("out/a.txt"));
        // Each report makes its task current, so after the run this task is the current one.
        assertSame(task, TaskManager.getInstance().getCurrentTask());
        // At least three reports reached the monitor, each one through refresh.
        assertTrue(reports.get() >= 3);
    }

    @Test
    public void copiesAFolderTreeWithVerification() throws Exception
    {
        new File(root, "src/sub").mkdirs();
        write("src/one.txt", "1");
        write("src/sub/two.txt", "22");
        new File(root, "dest").mkdir();
        ArrayList<TaskOperation> operations = new ArrayList<TaskOperation>();
        // With true, the src folder itself is listed too, so dest/src is created by its own
        // operation.
        for (ProviderFile source : storage.listSubtree(null, file(0, root, "src", true), true, null, null))
        {
            // Trace: root/src/sub/two.txt gives the relative path /src/sub/two.txt and the target
            // root/dest/src/sub/two.txt, whose parent is root/dest/src/sub and whose name is
            // two.txt.
            String relative = source.getFullPath().substring(root.length());
            File target = new File(root + "/dest" + relative);
            // The target keeps the source's directory flag, so folders are copied as folders.
            operations.add(operation(TaskAction.COPY, source, file(0, target.getParent(), target.getName(), source.isDirectory())));
        }

        FileTask task = runTask(true, operations.toArray(new TaskOperation[0]));

        assertEquals("1", read("dest/src/one.txt"));
        assertEquals("22", read("dest/src/sub/two.txt"));
        // Only the last operation's verified flag is checked.
        assertTrue(task.getOperations().get(operations.size() - 1).verified);
    }

    @Test
    public void movesByCopyThenTheLinkedDeleteOnceVerified() throws Exception
    {
        write("a.txt", "moved");
        new File(root, "out").mkdir();
        TaskOperation copy = operation(TaskAction.COPY, file(0, root, "a.txt", false), file(0, root + "/out", "a.txt", false));
        TaskOperation delete = operation(TaskAction.DELETE, file(0, root, "a.txt", false), null);
        // Linking the delete to the copy makes the pair a move.
        delete.linkedOperation = copy;

        runTask(true, copy, delete);

        assertTrue(copy.verified);
        assertEquals("moved", read("out/a.txt"));
        // Once the task ends, the copy is verified and the source is gone.
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void anAnswerIsForTheOperationThatStoppedTheTask() throws Exception
    {
        write("a.txt", "1");
        write("b.txt", "new");
        write("c.txt", "3");
        new File(root, "out").mkdir();
        write("out/b.txt", "old");
        FileTask task = runTask(false,
                operation(TaskAction.COPY, file(0, root, "a.txt", false), file(0, root + "/out", "a.txt", false)),
                operation(TaskAction.COPY, file(0, root, "b.txt", false), file(0, root + "/out", "b.txt", false)),
                operation(TaskAction.COPY, file(0, root, "c.txt", false), file(0, root + "/out", "c.txt", false)));
        // The existing out/b.txt halts the task at the second operation with a
        // FileExistsException.
        assertTrue(task.getOperation().error instanceof FileExistsException);

        // "N" skips the operation that stopped the task: out/b.txt keeps "old", while c.txt, which
        // comes after it, is still copied.
        task.answer = "N";
        TestSupport.runAgain(task);

        assertEquals("old", read("out/b.txt"));
        assertEquals("3", read("out/c.txt"));
    }

    @Test
    public void aMoveOntoAnExistingFileAnsweredYesReplacesItAndDeletesTheSource() throws Exception
    {
        write("a.txt", "new");
        write("b.txt", "old");
        TaskOperation copy = operation(TaskAction.COPY, file(0, root, "a.txt", false), file(0, root, "b.txt", false));
        TaskOperation delete = operation(TaskAction.DELETE, file(0, root, "a.txt", false), null);
        delete.linkedOperation = copy;
        FileTask task = runTask(true, copy, delete);
        // The copy onto b.txt halts the move before anything is replaced or deleted.
        assertTrue(task.getOperation().error instanceof FileExistsException);
        assertEquals("old", read("b.txt"));

        // "Y" lets the copy replace b.txt, after which the linked delete removes a.txt.
        task.answer = "Y";
        TestSupport.runAgain(task);

        assertEquals("new", read("b.txt"));
        assertTrue(copy.verified && delete.completed);
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void verifiesAFileOfMoreThan2GiB() throws Exception
    {
        // 2^31 + 5 = 2147483653 bytes, past the int range, so sizes and offsets must be longs.
        long size = (1L << 31) + 5;
        RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw");
        // Writing only the last five bytes gives the file its full length without writing the
        // rest.
        big.seek(size - 5);
        big.write(new byte[] { 1, 2, 3, 4, 5 });
        big.close();
        // 64 << 20 gives 67108864-byte blocks: 32 full blocks cover 2147483648 bytes, and a 33rd
        // holds the last 5. commit writes synchronously, so the task reads this value.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putInt("VerifyBlockSize", 64 << 20).commit();
        ProviderFile source = file(0, root, "big.bin", false);
        // The source's size is set explicitly.
        source.setFileSize(size);
        TaskOperation copy = operation(TaskAction.COPY, source, file(0, root, "copy.bin", false));

        runTask(true, copy);

        assertTrue(copy.verified);
        assertEquals(size, new File(root, "copy.bin").length());
    }

    @Test
    public void aFolderCopiedOverAFileFailsWithItsMessage() throws Exception
    {
        new File(root, "dir").mkdir();
        write("taken", "file");

        FileTask task = runTask(false, operation(TaskAction.COPY, file(0, root, "dir", true), file(0, root, "taken", true)));

        assertTrue(task.getOperation().error instanceof OperationException);
        // The message the operation reports when a folder's target name is taken by a file.
        assertEquals("A file exists with the same name", task.getOperation().error.getMessage());
        assertFalse(task.getOperation().completed);
    }

    @Test
    public void renamesDeletesAndCreatesAFolder() throws Exception
    {
        write("a.txt", "x");
        write("gone.txt", "y");

        // One task runs three different actions in order; CREATE_DIRECTORY has no source and
        // DELETE has no target.
        runTask(false,
                operation(TaskAction.RENAME, file(0, root, "a.txt", false), file(0, root, "b.txt", false)),
                operation(TaskAction.DELETE, file(0, root, "gone.txt", false), null),
                operation(TaskAction.CREATE_DIRECTORY, null, file(0, root, "new", true)));

        assertEquals("x", read("b.txt"));
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "gone.txt").exists());
        assertTrue(new File(root, "new").isDirectory());
    }

    @Test
    public void aMissingProviderFailsTheTask() throws Exception
    {
        write("a.txt", "x");

        // Provider 42 is not mounted, so the target's provider can't be found.
        FileTask task = runTask(false, operation(TaskAction.COPY, file(0, root, "a.txt", false), file(42, root, "b.txt", false)));

        assertEquals("The target device has been removed", task.getOperation().error.getMessage());
    }

    private void write(String name, String text) throws Exception
    {
        // These helpers write and read whole files as UTF-8, relative to the temporary root.
        Files.write(new File(root, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }
}
