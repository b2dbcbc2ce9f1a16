/*
 * Carries only a fixed message, with no cause and no file name.
 */
package net.mideren.filemanagerlib.Exceptions;

/**
 * The target file exists and may not be overwritten without the user's answer.
 */
public class FileExistsException extends Exception
{
    public FileExistsException()
    {
        super("The file already exists");
    }
}
