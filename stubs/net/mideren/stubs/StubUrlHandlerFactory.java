// Stand-in for the network: sends every https request to the loopback StubServer
// (https://host/path becomes http://127.0.0.1:PORT/host/path); other protocols keep the JDK default.
package net.mideren.stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Sends each https URL as plain http to the loopback server, with the host as the first path
 * segment, and ignores any proxy passed in.
 */
public class StubUrlHandlerFactory implements URLStreamHandlerFactory {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", StubServer.get().port(), "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return openConnection(u);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        };
    }
}
