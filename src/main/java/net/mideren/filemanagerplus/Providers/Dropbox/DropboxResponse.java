/*
 * Gson model of one list_folder page: its entries, the cursor to continue from, and has_more
 * saying whether another page follows.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DropboxResponse {
    public class Entry{
        /**
         * Maps the ".tag" key; values handled are "file", "folder" and "deleted".
         */
        @SerializedName(value=".tag")
        public String tag;
        public String name;
        public long size;
        public String client_modified;
        public String path_display;
        public String id;
    }
    public String cursor;
    public List<Entry> entries;
    public boolean has_more;
    public String session_id;
}
