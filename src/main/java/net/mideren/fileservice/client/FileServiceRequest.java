/*
 * Passes every argument to the Google JSON client request base, and narrows set so that chained
 * calls keep this request type.
 */
package net.mideren.fileservice.client;

/**
 * Base of the fileService requests.
 */
public abstract class FileServiceRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T>
{
    public FileServiceRequest(FileServiceClient client, String method, String uriTemplate, Object content, Class<T> responseClass)
    {
        super(client, method, uriTemplate, content, responseClass);
    }

    @Override
    public FileServiceRequest<T> set(String fieldName, Object value)
    {
        // The unchecked cast holds because super.set returns this.
        return (FileServiceRequest<T>) super.set(fieldName, value);
    }
}
