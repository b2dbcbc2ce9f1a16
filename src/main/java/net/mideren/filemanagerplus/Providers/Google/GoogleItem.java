/*
 * Request body for creating or renaming a Drive item; parents starts empty so callers can add to
 * it directly.
 */
package net.mideren.filemanagerplus.Providers.Google;

import java.util.ArrayList;

public class GoogleItem {

    public String name;
    public String mimeType;
    public ArrayList<String> parents = new ArrayList<String>();

}
