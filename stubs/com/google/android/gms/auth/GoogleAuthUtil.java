// Stand-in for Google Play services' token call (GoogleAuthUtil) used by GoogleAccountCredential:
// tokens for the app's backend are issued and revoked by the loopback StubServer.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

import net.mideren.stubs.StubServer;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() { }

    /**
     * Ignores context and scope, unlike Play services; StubServer issues every token.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return StubServer.get().issue("backend", accountName, 3600000);
    }

    public static void invalidateToken(Context context, String token) {
        StubServer.get().revoke(token);
    }
}
