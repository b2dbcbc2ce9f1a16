/*
 * Gson target holding a startPageToken string from a Drive response.
 */
package net.mideren.filemanagerplus.Providers.Google;

public class GoogleStartPageToken {
    public String startPageToken;
}
