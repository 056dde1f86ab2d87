/*
 * Picks an OAuth sign-in provider from an email address's domain and carries out the exchange of a
 * sign-in code for a token. A caller gets a provider from getProviderForEmail and opens the URL
 * from buildAuthUrl, which also stores a fresh state. After the redirect, the caller passes the
 * code to requestToken. That sends the code, provider name and redirect URI through
 * RefreshTokenRequest and reports one of three OAuthCallback outcomes. Providers are single
 * instances in a static map, so every caller of the same domain shares one state; the two
 * Microsoft domains have separate instances.
 */
package com.cytatec.mypa.util;

import android.content.Context;
import android.net.Uri;

import com.cytatec.mypa.api.RefreshTokenRequest;

import egle.android.rest.RestRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthProviders
{
    static class MicrosoftProvider extends OAuthProvider {

        @Override
        public String buildAuthUrl(String userEmail) {
            return new Uri.Builder()
                    .scheme("https")
                    .authority("login.live.com")
                    .path("/oauth20_authorize.srf")
                    .appendQueryParameter("client_id", getClientId())
                    .appendQueryParameter("redirect_uri", getRedirectUri())
                    .appendQueryParameter("login_hint", userEmail)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", "wl.offline_access,wl.imap,wl.emails")
                    .appendQueryParameter("state", state = UUID.randomUUID().toString())
                    .build()
                    .toString();
        }

        @Override
        String getProviderName() {
            return "microsoft";
        }

        public String getClientId() {
            return "YOUR_MICROSOFT_CLIENT_ID";
        }

        @Override
        public String getRedirectUri() {
            return "http://redirect.example/ping";
        }
    }

    static class GoogleProvider extends OAuthProvider {

        @Override
        public String buildAuthUrl(String userEmail) {
            return new Uri.Builder()
                    .scheme("https")
                    .authority("accounts.google.com")
                    .path("/o/oauth2/auth")
                    .appendQueryParameter("client_id", getClientId())
                    .appendQueryParameter("redirect_uri", getRedirectUri())
                    .appendQueryParameter("login_hint", userEmail)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", "https://mail.google.com https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email")
                    .appendQueryParameter("approval_prompt", "force")
                    .appendQueryParameter("state", state = UUID.randomUUID().toString())
                    .appendQueryParameter("access_type", "offline")
                    .build()
                    .toString();
        }

        @Override
        String getProviderName() {
            return "google";
        }

        public String getClientId() {
            return "YOUR_GOOGLE_CLIENT_ID";
        }

        @Override
        public String getRedirectUri() {
            return "http://localhost:3000/oauth2callback";
        }
    }

    public static abstract class OAuthProvider
    {
        // The random state of the latest sign-in page; its redirect must carry the same value.
        String state;

        /**
         * A failed request gives onError with an empty string. A successful reply with an "error"
         * entry passes that value to onError, and one without "refresh_token" calls
         * onNoRefreshToken. Otherwise onTokenReceived gets the token and the "email" entry, which
         * is null if absent. Nothing is sent until execute().
         */
        public void requestToken(Context context, String authCode, final OAuthCallback callback) {
            RefreshTokenRequest.create(authCode, getProviderName(), getRedirectUri(), context, new RestRequest.ResponseCallback<Map<String, String>>() {
                @Override
                public void onResult(RestRequest.ResultStatus resultStatus, Map<String, String> result) {
                    if (resultStatus == RestRequest.ResultStatus.SUCCESS) {
                        if (result.containsKey("error")) {
                            callback.onError(result.get("error"));
                        } else {
                            String refreshToken = result.get("refresh_token");
                            if (refreshToken == null) {
                                callback.onNoRefreshToken();
                            } else {
                                callback.onTokenReceived(refreshToken, result.get("email"));
                            }
                        }
                    } else {
                        callback.onError("");
                    }
                }
            }).execute();
        }

        /**
         * Subclasses supply the name sent with the token request, the sign-in URL and the redirect
         * URI; OAuth requires the same redirect URI in both steps.
         */
        abstract String getProviderName();

        abstract String buildAuthUrl(String userEmail);

        abstract String getRedirectUri();
    }

    public interface OAuthCallback
    {
        void onNoRefreshToken();
        void onTokenReceived(String refreshToken, String email);
        void onError(String error);
    }

    /**
     * Keys are lower-case domains, and lookups compare them case-sensitively.
     */
    private static Map<String, OAuthProvider> providersByDomain = new HashMap<>();
    static {
        providersByDomain.put("gmail.com", new GoogleProvider());
        providersByDomain.put("hotmail.com", new MicrosoftProvider());
        providersByDomain.put("outlook.com", new MicrosoftProvider());
    }

    /**
     * True when some provider matches under getProviderForEmail's rules.
     */
    public static boolean isSupportedEmail(String email) {
        return getProviderForEmail(email) != null;
    }

    public static OAuthProvider getProviderForEmail(String email) {
        email = email.trim();
        for(String domain : providersByDomain.keySet()) {
            if (email.endsWith("@" + domain)) {
                return providersByDomain.get(domain);
            }
        }
        return null;
    }

}
