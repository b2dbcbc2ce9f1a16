/*
 * AndroidProvider.searchFiles calls isCancelled before each entry and onFileFound for each hit.
 */
package net.mideren.filemanagerlib.Providers;

/**
 * Receives the hits of a search and tells the provider when to stop.
 */
public interface IProviderTask
{
    void onFileFound(ProviderFile file);

    boolean isCancelled();
}
