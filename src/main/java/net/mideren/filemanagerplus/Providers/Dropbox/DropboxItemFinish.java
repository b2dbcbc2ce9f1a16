/*
 * Gson argument for the finish call: a cursor naming the session and its total uploaded bytes,
 * plus commit settings for the target path and write mode.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

public class DropboxItemFinish {

    public class Commit {
        public String path;
        public String mode;
        public String autorename;
        public String mute;
    }

    public class Cursor {
        public String session_id;
        public long offset;
    }

    public Cursor cursor;
    public Boolean close;
    public Commit commit;

    public DropboxItemFinish()
    {
        cursor = new Cursor();
        commit = new Commit();
    }
}
