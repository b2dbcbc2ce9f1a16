/*
 * Builds typed POST requests for a remote file service, grouped by storage provider: amazon, box,
 * dropbox, google, oneDrive and yandex. Callers create a FileServiceBuilder with a transport, a
 * JSON factory and a request initializer, may override the root URL, service path or application
 * name, and then call build(). From the client they fetch a provider group and call one of its
 * factory methods. Each factory constructs a request, fills its path values from the required
 * arguments, runs initialize on it and returns it unsent, with the response typed as ApiResponse.
 * Every group offers registerUrl plus its own subset of authenticate, refresh and revoke, and a
 * static check rejects unsupported google-api-client versions when the class loads.
 */
package net.mideren.fileservice.client;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.util.Preconditions;
import net.mideren.api.model.ApiResponse;

/**
 * Client for the fileService endpoints, grouped by storage provider.
 */
public class FileServiceClient extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient
{

    // Requires google-api-client 1.x with a minor version of at least 15.
    static
    {
        // Runs once, at class initialization, before any client exists. The major version must be
        // exactly 1 and the minor at least 15: 1.15 and 1.22 pass, 1.14 fails, and 2.0 also fails
        // because its major of 2 is not 1. On failure checkArgument throws
        // IllegalArgumentException with the running version placed in the %s slot, and the JVM
        // reports it as an ExceptionInInitializerError the first time the class is used.
        Preconditions.checkArgument(GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15, "You are currently running with version %s of google-api-client. " + "You need at least version 1.15 of google-api-client to run version " + "1.22.0 of the fileService library.", GoogleUtils.VERSION);
    }

    /**
     * Root URL of the service.
     */
    public static final java.lang.String DEFAULT_ROOT_URL = "https://backend.example/_ah/api/";

    /**
     * Service path appended to the root URL.
     */
    public static final String DEFAULT_SERVICE_PATH = "fileService/v1/";

    /**
     * @param builder builder
     */
    FileServiceClient(FileServiceBuilder builder)
    {
        // Package-private, so clients can only be made through FileServiceBuilder.build(). The
        // base constructor takes the transport, JSON factory, root URL, service path and request
        // initializer from the builder.
        super(builder);
    }

    /**
     * Every factory method in the provider groups calls this before returning a request. It adds
     * nothing beyond the base, which passes the request to the client's
     * GoogleClientRequestInitializer when one is configured. Any extra per-request setup placed
     * here should come after the super call.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException
    {
        super.initialize(httpClientRequest);
    }


    /**
     * Returns a new, stateless group on each call. As an inner class, the group holds a reference
     * to this client, and its requests use that client as their owner.
     */
    public AmazonResource getAmazonResource() {
        return new AmazonResource();
    }

    /**
     * The "amazon" collection of methods.
     *
     */
    public class AmazonResource {

        /**
         * Creates and initializes a request for "amazonAuthenticate/{token}".
         */
        public AmazonAuthenticate authenticate(java.lang.String token) throws java.io.IOException {
            // The request is constructed before initialize, so a null token fails in the
            // constructor and the initializer is never reached. An IOException from initialize
            // propagates, and no request is returned.
            AmazonAuthenticate result = new AmazonAuthenticate(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "amazonAuthenticate/{token}".
         */
        public class AmazonAuthenticate extends FileServiceRequest<ApiResponse> {

            /**
             * Resolved relative to the client's base URL, which the library forms as root URL plus
             * service path, so with the defaults it lands under fileService/v1/. The {token}
             * placeholder takes the value of the field with the same name.
             */
            private static final String REST_PATH = "amazonAuthenticate/{token}";

            protected AmazonAuthenticate(java.lang.String token) {
                // Every request in this client passes its owning client, the POST method, its path
                // template, null as the content argument, and ApiResponse as the type the response
                // is parsed into.
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                // Runs after super, so the base request is set up before the field is assigned. A
                // null token throws NullPointerException with this message. An empty string is not
                // rejected here.
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            /**
             * Narrows the return type so that chained set calls keep the concrete request type.
             * The base returns the same object, so the cast always holds.
             */
            @Override
            public AmazonAuthenticate set(String parameterName, Object value) {
                return (AmazonAuthenticate) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "amazonRefresh/{token}".
         */
        public AmazonRefresh refresh(java.lang.String token) throws java.io.IOException {
            // Follows the same pattern as authenticate: construct with the required token,
            // initialize, and return the request unsent.
            AmazonRefresh result = new AmazonRefresh(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "amazonRefresh/{token}".
         */
        public class AmazonRefresh extends FileServiceRequest<ApiResponse> {

            /**
             * Differs from the authenticate path only in its first segment. The token again fills
             * the single placeholder.
             */
            private static final String REST_PATH = "amazonRefresh/{token}";

            protected AmazonRefresh(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                // The token is the only required value, and it is checked for null just as in the
                // authenticate request.
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public AmazonRefresh set(String parameterName, Object value) {
                return (AmazonRefresh) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "amazonRegisterUrl".
         */
        public AmazonRegisterUrl registerUrl() throws java.io.IOException {
            // Takes no arguments because its path has no placeholders, so construction cannot fail
            // on input. Only initialize can throw.
            AmazonRegisterUrl result = new AmazonRegisterUrl();
            initialize(result);
            return result;
        }

        /**
         * POST request to "amazonRegisterUrl".
         */
        public class AmazonRegisterUrl extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "amazonRegisterUrl";

            protected AmazonRegisterUrl() {
                // There is nothing to validate, so the constructor ends once the base request is
                // configured.
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
            }

            @Override
            public AmazonRegisterUrl set(String parameterName, Object value) {
                return (AmazonRegisterUrl) super.set(parameterName, value);
            }
        }

    }

    /**
     * Uses the same stateless pattern as getAmazonResource. This group and the yandex group are
     * the only ones that offer revoke.
     */
    public BoxResource getBoxResource() {
        return new BoxResource();
    }

    /**
     * The "box" collection of methods.
     *
     */
    public class BoxResource {

        /**
         * Creates and initializes a request for "boxAuthenticate/{token}".
         */
        public BoxAuthenticate authenticate(java.lang.String token) throws java.io.IOException {
            // Box requests mirror the amazon ones field for field; only the path prefix differs.
            BoxAuthenticate result = new BoxAuthenticate(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "boxAuthenticate/{token}".
         */
        public class BoxAuthenticate extends FileServiceRequest<ApiResponse> {

            /**
             * The placeholder name must stay equal to the field name below, because values are
             * matched to placeholders by key name.
             */
            private static final String REST_PATH = "boxAuthenticate/{token}";

            protected BoxAuthenticate(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public BoxAuthenticate set(String parameterName, Object value) {
                return (BoxAuthenticate) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "boxRefresh/{token}".
         */
        public BoxRefresh refresh(java.lang.String token) throws java.io.IOException {
            BoxRefresh result = new BoxRefresh(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "boxRefresh/{token}".
         */
        public class BoxRefresh extends FileServiceRequest<ApiResponse> {

            /**
             * Has the same template shape as boxAuthenticate, with a different first segment.
             */
            private static final String REST_PATH = "boxRefresh/{token}";

            protected BoxRefresh(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public BoxRefresh set(String parameterName, Object value) {
                return (BoxRefresh) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "boxRegisterUrl".
         */
        public BoxRegisterUrl registerUrl() throws java.io.IOException {
            // Takes no arguments, like the other registerUrl factories, so its request carries no
            // required values.
            BoxRegisterUrl result = new BoxRegisterUrl();
            initialize(result);
            return result;
        }

        /**
         * POST request to "boxRegisterUrl".
         */
        public class BoxRegisterUrl extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "boxRegisterUrl";

            protected BoxRegisterUrl() {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
            }

            @Override
            public BoxRegisterUrl set(String parameterName, Object value) {
                return (BoxRegisterUrl) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "boxRevoke/{token}".
         */
        public BoxRevoke revoke(java.lang.String token) throws java.io.IOException {
            // Keeps the construct, initialize, return order. A null token fails in the constructor
            // before initialize runs.
            BoxRevoke result = new BoxRevoke(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "boxRevoke/{token}".
         */
        public class BoxRevoke extends FileServiceRequest<ApiResponse> {

            /**
             * Has a single placeholder. Revoke in the box group needs only the token, unlike the
             * yandex revoke, which also needs device values.
             */
            private static final String REST_PATH = "boxRevoke/{token}";

            protected BoxRevoke(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public BoxRevoke set(String parameterName, Object value) {
                return (BoxRevoke) super.set(parameterName, value);
            }
        }

    }

    /**
     * The dropbox group offers only authenticate and registerUrl; it has no refresh or revoke
     * requests.
     */
    public DropboxResource getDropboxResource() {
        return new DropboxResource();
    }

    /**
     * The "dropbox" collection of methods.
     *
     */
    public class DropboxResource {

        /**
         * Creates and initializes a request for "dropboxAuthenticate/{token}".
         */
        public DropboxAuthenticate authenticate(java.lang.String token) throws java.io.IOException {
            // A null token fails in the DropboxAuthenticate constructor before initialize is
            // called.
            DropboxAuthenticate result = new DropboxAuthenticate(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "dropboxAuthenticate/{token}".
         */
        public class DropboxAuthenticate extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "dropboxAuthenticate/{token}";

            protected DropboxAuthenticate(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public DropboxAuthenticate set(String parameterName, Object value) {
                return (DropboxAuthenticate) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "dropboxRegisterUrl".
         */
        public DropboxRegisterUrl registerUrl() throws java.io.IOException {
            // Takes no inputs and performs no validation. The returned request is ready to run
            // once initialize completes.
            DropboxRegisterUrl result = new DropboxRegisterUrl();
            initialize(result);
            return result;
        }

        /**
         * POST request to "dropboxRegisterUrl".
         */
        public class DropboxRegisterUrl extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "dropboxRegisterUrl";

            protected DropboxRegisterUrl() {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
            }

            @Override
            public DropboxRegisterUrl set(String parameterName, Object value) {
                return (DropboxRegisterUrl) super.set(parameterName, value);
            }
        }

    }

    /**
     * The google group holds a single operation, registerUrl.
     */
    public GoogleResource getGoogleResource() {
        return new GoogleResource();
    }

    /**
     * The "google" collection of methods.
     *
     */
    public class GoogleResource {

        /**
         * Creates and initializes a request for "googleRegisterUrl".
         */
        public GoogleRegisterUrl registerUrl() throws java.io.IOException {
            // The only factory in this group. It takes no input, so it cannot fail on input.
            GoogleRegisterUrl result = new GoogleRegisterUrl();
            initialize(result);
            return result;
        }

        /**
         * POST request to "googleRegisterUrl".
         */
        public class GoogleRegisterUrl extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "googleRegisterUrl";

            protected GoogleRegisterUrl() {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
            }

            @Override
            public GoogleRegisterUrl set(String parameterName, Object value) {
                return (GoogleRegisterUrl) super.set(parameterName, value);
            }
        }

    }

    /**
     * The group is called oneDrive in Java, but its paths use the all-lowercase prefix onedrive,
     * as the REST_PATH constants show.
     */
    public OneDriveResource getOneDriveResource() {
        return new OneDriveResource();
    }

    /**
     * The "oneDrive" collection of methods.
     *
     */
    public class OneDriveResource {

        /**
         * Creates and initializes a request for "onedriveAuthenticate/{token}".
         */
        public OneDriveAuthenticate authenticate(java.lang.String token) throws java.io.IOException {
            // Follows the same flow as the other authenticate factories: a null check in the
            // constructor, then initialize.
            OneDriveAuthenticate result = new OneDriveAuthenticate(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "onedriveAuthenticate/{token}".
         */
        public class OneDriveAuthenticate extends FileServiceRequest<ApiResponse> {

            /**
             * The path prefix is all lowercase while the class names use OneDrive. Path strings
             * must match the service exactly, so the mixed casing is not interchangeable.
             */
            private static final String REST_PATH = "onedriveAuthenticate/{token}";

            protected OneDriveAuthenticate(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public OneDriveAuthenticate set(String parameterName, Object value) {
                return (OneDriveAuthenticate) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "onedriveRefresh/{token}".
         */
        public OneDriveRefresh refresh(java.lang.String token) throws java.io.IOException {
            // Built the same way as the amazon and box refresh requests, with only the token
            // required.
            OneDriveRefresh result = new OneDriveRefresh(token);
            initialize(result);
            return result;
        }

        /**
         * POST request to "onedriveRefresh/{token}".
         */
        public class OneDriveRefresh extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "onedriveRefresh/{token}";

            protected OneDriveRefresh(java.lang.String token) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @Override
            public OneDriveRefresh set(String parameterName, Object value) {
                return (OneDriveRefresh) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "onedriveRegisterUrl".
         */
        public OneDriveRegisterUrl registerUrl() throws java.io.IOException {
            // Takes no arguments, like every other registerUrl factory except the yandex one.
            OneDriveRegisterUrl result = new OneDriveRegisterUrl();
            initialize(result);
            return result;
        }

        /**
         * POST request to "onedriveRegisterUrl".
         */
        public class OneDriveRegisterUrl extends FileServiceRequest<ApiResponse> {

            private static final String REST_PATH = "onedriveRegisterUrl";

            protected OneDriveRegisterUrl() {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
            }

            @Override
            public OneDriveRegisterUrl set(String parameterName, Object value) {
                return (OneDriveRegisterUrl) super.set(parameterName, value);
            }
        }

    }

    /**
     * The yandex group is the only one whose requests carry device details, either alongside a
     * token or in place of one.
     */
    public YandexResource getYandexResource() {
        return new YandexResource();
    }

    /**
     * The "yandex" collection of methods.
     *
     */
    public class YandexResource {

        /**
         * Creates and initializes a request for "yandexAuthenticate/{token}/{deviceName}/{deviceId}".
         */
        public YandexAuthenticate authenticate(java.lang.String token, java.lang.String deviceName, java.lang.String deviceId) throws java.io.IOException {
            // The three arguments fill the three placeholders. Argument order matters: all three
            // are strings, so a call with them swapped still compiles.
            YandexAuthenticate result = new YandexAuthenticate(token, deviceName, deviceId);
            initialize(result);
            return result;
        }

        /**
         * POST request to "yandexAuthenticate/{token}/{deviceName}/{deviceId}".
         */
        public class YandexAuthenticate extends FileServiceRequest<ApiResponse> {

            /**
             * Has three placeholders: token, deviceName and deviceId. Each is filled from the
             * field with the same name, not from its position in the constructor.
             */
            private static final String REST_PATH = "yandexAuthenticate/{token}/{deviceName}/{deviceId}";

            protected YandexAuthenticate(java.lang.String token, java.lang.String deviceName, java.lang.String deviceId) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                // The checks run in order and stop at the first null. For example,
                // authenticate("t", null, null) throws with the deviceName message, and deviceId
                // is never checked. Empty strings pass.
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
                this.deviceName = Preconditions.checkNotNull(deviceName, "Required parameter deviceName must be specified.");
                this.deviceId = Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @com.google.api.client.util.Key
            private java.lang.String deviceName;

            @com.google.api.client.util.Key
            private java.lang.String deviceId;

            @Override
            public YandexAuthenticate set(String parameterName, Object value) {
                return (YandexAuthenticate) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "yandexRegisterUrl/{deviceName}/{deviceId}".
         */
        public YandexRegisterUrl registerUrl(java.lang.String deviceName, java.lang.String deviceId) throws java.io.IOException {
            // Unlike the other registerUrl factories, this one needs a device name and a device
            // id, and both must be non-null.
            YandexRegisterUrl result = new YandexRegisterUrl(deviceName, deviceId);
            initialize(result);
            return result;
        }

        /**
         * POST request to "yandexRegisterUrl/{deviceName}/{deviceId}".
         */
        public class YandexRegisterUrl extends FileServiceRequest<ApiResponse> {

            /**
             * Takes no token: the path holds only the device name and id.
             */
            private static final String REST_PATH = "yandexRegisterUrl/{deviceName}/{deviceId}";

            protected YandexRegisterUrl(java.lang.String deviceName, java.lang.String deviceId) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                // deviceName is checked before deviceId, so a call with both null reports
                // deviceName.
                this.deviceName = Preconditions.checkNotNull(deviceName, "Required parameter deviceName must be specified.");
                this.deviceId = Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String deviceName;

            @com.google.api.client.util.Key
            private java.lang.String deviceId;

            @Override
            public YandexRegisterUrl set(String parameterName, Object value) {
                return (YandexRegisterUrl) super.set(parameterName, value);
            }
        }

        /**
         * Creates and initializes a request for "yandexRevoke/{token}/{deviceName}/{deviceId}".
         */
        public YandexRevoke revoke(java.lang.String token, java.lang.String deviceName, java.lang.String deviceId) throws java.io.IOException {
            // Takes the same three arguments, in the same order, as authenticate in this group.
            YandexRevoke result = new YandexRevoke(token, deviceName, deviceId);
            initialize(result);
            return result;
        }

        /**
         * POST request to "yandexRevoke/{token}/{deviceName}/{deviceId}".
         */
        public class YandexRevoke extends FileServiceRequest<ApiResponse> {

            /**
             * Has the same template shape as yandexAuthenticate; only the first segment differs.
             */
            private static final String REST_PATH = "yandexRevoke/{token}/{deviceName}/{deviceId}";

            protected YandexRevoke(java.lang.String token, java.lang.String deviceName, java.lang.String deviceId) {
                super(FileServiceClient.this, "POST", REST_PATH, null, ApiResponse.class);
                // The null checks run in the same order as in YandexAuthenticate, so the first
                // null argument decides the message.
                this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
                this.deviceName = Preconditions.checkNotNull(deviceName, "Required parameter deviceName must be specified.");
                this.deviceId = Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
            }

            @com.google.api.client.util.Key
            private java.lang.String token;

            @com.google.api.client.util.Key
            private java.lang.String deviceName;

            @com.google.api.client.util.Key
            private java.lang.String deviceId;

            @Override
            public YandexRevoke set(String parameterName, Object value) {
                return (YandexRevoke) super.set(parameterName, value);
            }
        }

    }

    /**
     * Builder for {@link FileServiceClient}.
     */
    public static final class FileServiceBuilder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder
    {

        /**
         * Creates a builder that targets the default root URL and service path.
         */
        public FileServiceBuilder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, com.google.api.client.http.HttpRequestInitializer httpRequestInitializer)
        {
            // Only this constructor sets the default root URL and service path, so a client built
            // without calling setRootUrl or setServicePath targets those defaults. The final false
            // is the base builder's legacy data wrapper flag; turning it off means responses are
            // not expected inside an outer data object.
            super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
        }

        /** Builds a new instance of {@link FileServiceClient}. */
        @Override
        public FileServiceClient build()
        {
            // Each call creates a new client from the builder's current settings, so the builder
            // can be adjusted and built again.
            return new FileServiceClient(this);
        }

        /**
         * Narrows the return type for chaining. The base normalizes the value by adding a trailing
         * slash when one is missing, so the service path can be appended directly.
         */
        @Override
        public FileServiceBuilder setRootUrl(String rootUrl)
        {
            return (FileServiceBuilder) super.setRootUrl(rootUrl);
        }

        /**
         * The base also normalizes this value: it adds a trailing slash when absent and removes a
         * leading one, so "/fileService/v2" becomes "fileService/v2/".
         */
        @Override
        public FileServiceBuilder setServicePath(String servicePath)
        {
            return (FileServiceBuilder) super.setServicePath(servicePath);
        }

        /**
         * Narrows the return type for chaining. The base builder keeps the application name and
         * includes it in the User-Agent header of outgoing requests.
         */
        @Override
        public FileServiceBuilder setApplicationName(String applicationName)
        {
            return (FileServiceBuilder) super.setApplicationName(applicationName);
        }
    }
}
