/*
 * The message is "HTTP " plus the status, for example "HTTP 404".
 */
package net.mideren.filemanagerlib.Exceptions;

/**
 * An HTTP answer with an error status.
 */
public class HttpStatusException extends Exception
{
    public HttpStatusException(int statusCode)
    {
        super("HTTP " + statusCode);
    }
}
