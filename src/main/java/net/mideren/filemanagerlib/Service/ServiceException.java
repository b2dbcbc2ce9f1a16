/*
 * Turns an exception into a short message for display: fixed texts for bad arguments and auth
 * failures, the HTTP status for JSON API errors, and otherwise the exception's own message or
 * Unknown error when that is null or empty.
 */
package net.mideren.filemanagerlib.Service;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

public class ServiceException extends Exception {
    public static String getErrorMessage(Exception e) {
        String message;

        if (e instanceof IllegalArgumentException) {
            message = "Illegal Argument";
        } else if (e instanceof GoogleAuthIOException) {
            message = "Access Denied";
        } else if (e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException exception = (GoogleJsonResponseException) e;
            // For example, a 404 response with status message Not Found gives "HTTP 404 - Not
            // Found".
            message = "HTTP " + exception.getStatusCode() + " - " + exception.getStatusMessage();
        } else {
            if (e.getMessage() == null || e.getMessage().equals("")) {
                message = "Unknown error";
            } else {
                message = e.getMessage();
            }
        }

        return message;
    }
}
