/*
 * Gson argument for an append call: a session cursor with its byte offset, plus the close flag.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

public class DropboxItemAppend {

    public class Cursor {
        public String session_id;
        public long offset;
    }

    public Cursor cursor;
    public Boolean close;

    public DropboxItemAppend()
    {
        cursor = new Cursor();
    }
}
