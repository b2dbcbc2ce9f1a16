/*
 * Sends one blocking HTTP request through HttpURLConnection and reads the whole response as UTF-8
 * text. request throws on connection errors and on any status of 400 or above, with the error body
 * or the status line as the message. The requestSafely variants catch that and return an
 * HttpResult with failed set and errorMessage filled. Bodies are read line by line and joined
 * without separators, so line breaks are lost.
 */
package net.mideren.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * On an exception, returns a new HttpResult with only failed and errorMessage set, so
     * statusCode stays 0 even when the failure came from an HTTP error status.
     */
    public static HttpResult requestSafely(String httpMethod, String path, String authentication) {
        HttpResult lHttpResult = new HttpResult();
        try {
            lHttpResult = request(httpMethod, path, authentication);
        } catch (Exception ex) {
            lHttpResult.failed = true;
            lHttpResult.errorMessage = ex.getMessage();
        }
        return lHttpResult;
    }

    public static HttpResult requestSafely(String httpMethod, String path, String authentication, String contentType, String body) {
        HttpResult lHttpResult = new HttpResult();
        try {
            lHttpResult = request(httpMethod, path, authentication, contentType, body);
        } catch (Exception ex) {
            lHttpResult.failed = true;
            lHttpResult.errorMessage = ex.getMessage();
        }
        return lHttpResult;
    }

    public static HttpResult request(String httpMethod, String path, String authentication) throws Exception {
        return request(httpMethod, path, authentication, null, null);
    }

    /**
     * contentType and body are used together: a non-null contentType with a null body throws
     * NullPointerException at getBytes.
     */
    public static HttpResult request(String httpMethod, String path, String authentication, String contentType, String body) throws Exception {
        HttpResult httpResult = new HttpResult();
        StringBuilder stringBuilder = new StringBuilder();
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // HttpURLConnection's setRequestMethod rejects PATCH, so PATCH is sent as POST with an
        // X-HTTP-Method-Override header for servers that honour it.
        if (httpMethod.equals("PATCH")) {
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            conn.setRequestMethod("POST");
        } else {
            conn.setRequestMethod(httpMethod);
        }

        if (authentication != null) {
            conn.setRequestProperty("Authorization", authentication);
        }

        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
            // The length is counted in the platform default charset, while the body is written as
            // UTF-8; on Android the default is UTF-8, so the two agree.
            conn.setRequestProperty("Content-Length", "" + body.getBytes().length);
        }

        conn.setUseCaches(false);
        // Output is enabled for every method except GET, even when there is no body.
        if (!httpMethod.equals("GET")) {
            conn.setDoOutput(true);
        }

        if (body != null) {
            OutputStream lOutputStream = conn.getOutputStream();
            BufferedWriter lWriter =
                    new BufferedWriter(new OutputStreamWriter(lOutputStream, "UTF-8"));
            lWriter.write(body);
            lWriter.close();
            lOutputStream.close();
        }

        // getResponseCode sends the request if it has not gone yet and blocks until the status
        // line arrives.
        httpResult.statusCode = conn.getResponseCode();

        // For 400 and above the error body becomes the exception message. An empty or missing
        // error body (a response to HEAD has none) gives e.g. "HTTP 404 - Not Found".
        if (httpResult.statusCode >= 400) {
            if (conn.getErrorStream() != null) {
                BufferedReader lErrorReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                String line;
                while ((line = lErrorReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                lErrorReader.close();
            }

            if (stringBuilder.length() > 0)
                throw new Exception(stringBuilder.toString());
            throw new Exception("HTTP " + httpResult.statusCode + " - " + conn.getResponseMessage());
        }

        // Null when the response has no Location header.
        httpResult.location = conn.getHeaderField("Location");

        BufferedReader lReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        while ((line = lReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        lReader.close();

        httpResult.body = stringBuilder.toString();
        return httpResult;
    }
}
