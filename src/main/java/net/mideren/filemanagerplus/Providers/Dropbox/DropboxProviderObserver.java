/*
 * Holds a change cursor, a worker thread and an interrupt flag as private fields.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

public class DropboxProviderObserver {
    private String cursor = null;
    private Thread _Thread;
    private boolean _Interrupt;
}
