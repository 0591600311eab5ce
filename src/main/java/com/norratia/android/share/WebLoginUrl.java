/*
 * Builds the browser login address that the OAuth 2 providers here share, from the configured
 * login page and the service's key, callback and scope.
 */
package com.norratia.android.share;

import org.scribe.model.OAuthConfig;
import org.scribe.utils.OAuthEncoder;

/*
The login address of an OAuth 2 provider whose login page is a setting.
*/
public final class WebLoginUrl {
    private WebLoginUrl() {
    }

    /**
     * params go after the redirect, e.g. "&response_type=code"; the scope, when set, comes last.
     */
    public static String build(String authorizeUrl, OAuthConfig config, String params) {
        // For example, page "P", key "k", callback "c", params "&response_type=code" and scope "s"
        // give "P?client_id=k&redirect_uri=c&response_type=code&scope=s". Key, callback and scope
        // are URL-encoded, but params are inserted verbatim.
        String url = authorizeUrl + "?client_id=" + OAuthEncoder.encode(config.getApiKey())
                + "&redirect_uri=" + OAuthEncoder.encode(config.getCallback()) + params;
        if (config.hasScope()) {
            url += "&scope=" + OAuthEncoder.encode(config.getScope());
        }
        return url;
    }
}
