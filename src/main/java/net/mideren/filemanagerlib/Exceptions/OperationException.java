/*
 * The message is passed on unchanged, so getMessage returns the text to show.
 */
package net.mideren.filemanagerlib.Exceptions;

/**
 * An operation that cannot run, with the message for the user.
 */
public class OperationException extends Exception
{
    public OperationException(String message)
    {
        super(message);
    }
}
