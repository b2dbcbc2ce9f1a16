package net.mideren.filemanagerlib.Exceptions;

/**
 * A failure reported by a provider.
 */
public class ProviderException extends Exception
{
}
