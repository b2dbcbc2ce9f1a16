/*
 * Gson shape of a Dropbox error body: a summary string and a tagged error object.
 */
package net.mideren.filemanagerplus.Providers.Dropbox;

import com.google.gson.annotations.SerializedName;

public class DropboxError {

    public class Error {

        @SerializedName(".tag")
        public String tag;
    }

    public Error error;
    public String error_summary;
}
