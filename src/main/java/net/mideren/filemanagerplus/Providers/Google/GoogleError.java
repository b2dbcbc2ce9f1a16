/*
 * Gson target for a Google API error body, whose error object carries a code and a message.
 */
package net.mideren.filemanagerplus.Providers.Google;

public class GoogleError {

    public Error error;

    public class Error {
        public int code;
        public String message;
    }

}
