/*
 * Models a JSON reply with a data string and an error string, filled through the Google HTTP
 * client's @Key fields; set and clone are overridden only so that they return ApiResponse rather
 * than GenericJson.
 */
package net.mideren.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ApiResponse extends GenericJson {
    @Key
    private String data;

    @Key
    private String error;

  public String getData() {
    return this.data;
  }

    @Override
    public ApiResponse set(String fieldName, Object value) {
        return (ApiResponse) super.set(fieldName, value);
    }

  public String getError() {
    return this.error;
  }

    @Override
    public ApiResponse clone() {
        return (ApiResponse) super.clone();
    }
}
