/*
 * Supplies the OAuth 2 client with Facebook's token endpoint and login address, both read from
 * public static settings at the moment of the call. Everything must be set before a service is
 * built from this provider, because nothing here supplies a value.
 */
package com.norratia.android.share;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;

/*
The SDK's Facebook provider for the OAuth client. The app key and secret and both endpoints are
settings: none is set until the host (or a test) sets it.
*/
public final class FacebookProvider extends DefaultApi20 {
    /** The Facebook app key. */
    public static String apiKey = null;
    /** The Facebook app secret. */
    public static String apiSecret = null;
    /** The login dialog's address. */
    public static String authorizeUrl = null;
    /** The access-token endpoint, answering "access_token=...&expires=...". */
    public static String accessTokenUrl = null;

    @Override
    public String getAccessTokenEndpoint() {
        return accessTokenUrl;
    }

    @Override
    public String getAuthorizationUrl(OAuthConfig config) {
        // No extra parameters are passed, so the login address carries only the client id, the
        // redirect and, when configured, the scope.
        return WebLoginUrl.build(authorizeUrl, config, "");
    }
}
