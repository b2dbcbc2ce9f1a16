/*
 * Flat Gson argument object for Dropbox requests; the upload start call sets only close.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

public class DropboxItem {
    public String path;
    public Boolean recursive;
    public Boolean include_deleted;
    public String cursor;
    public String from_path;
    public String to_path;
    public String mode;
    public Boolean close;
}
