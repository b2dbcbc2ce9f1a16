/*
 * Reads exactly buffer.length bytes into the caller's buffer. readFully blocks until the buffer is
 * full and throws EOFException if the stream ends first. call never throws, so the caller must
 * check getException after it runs.
 */
package net.mideren.filemanagerlib.Providers;

import java.io.DataInputStream;
import java.util.concurrent.Callable;

/**
 * Fills one verification block from a stream; a failure is kept for the caller to throw.
 */
public class ValidateCallable implements Callable<Void>
{
    private DataInputStream _InputStream;
    private byte[] _Buffer;
    private Exception _Exception;

    public ValidateCallable(DataInputStream in, byte[] buffer)
    {
        _InputStream = in;
        _Buffer = buffer;
    }

    @Override
    public Void call()
    {
        try
        {
            _InputStream.readFully(_Buffer);
        }
        catch (Exception e)
        {
            _Exception = e;
        }

        return null;
    }

    public Exception getException()
    {
        return _Exception;
    }
}
