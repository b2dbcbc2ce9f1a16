/*
 * Holds one request's outcome: status, body, Location header and failure text.
 */
package net.mideren.http;

public class HttpResult {
    public String body;
    public int statusCode;
    public boolean failed;
    public String errorMessage;
    public String location;
}
