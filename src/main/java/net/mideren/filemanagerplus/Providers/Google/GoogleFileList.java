/*
 * One page of a Drive file listing as parsed by Gson; the times are kept as strings and parsed by
 * the callers, and a nextPageToken marks further pages.
 */
package net.mideren.filemanagerplus.Providers.Google;

import java.util.List;

public class GoogleFileList {

    public String nextPageToken;
    public List<File> files;

    public class File {
        public String id;
        public String name;
        public String mimeType;
        public long size;
        public String modifiedTime;
        public String createdTime;
    }
}
