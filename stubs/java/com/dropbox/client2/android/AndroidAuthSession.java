/*
 * The token here is the one this stub's AuthActivity invents, not one issued by a Dropbox sign-in.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * Stand-in for the Dropbox Android SDK's AndroidAuthSession (not served), on the served SDK's
 * AbstractSession: the OAuth2 sign-in through AuthActivity, whose token then signs the requests
 * ("Bearer"), and the server setting. When the System property com.dropbox.client2.server holds a
 * URL (the one stubs/dropbox/DropboxServer.java prints), every request the SDK builds for
 * Dropbox's hosts goes to that server instead.
 */
public class AndroidAuthSession extends AbstractSession {

    public static final String SERVER_PROPERTY = "com.dropbox.client2.server";

    private String mOAuth2AccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        super(appKeyPair, AccessType.APP_FOLDER);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /**
     * Opens the sign-in; finishAuthentication takes its answer once the caller is back.
     */
    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null && AuthActivity.result.hasExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
    }

    /**
     * Links the session with the sign-in's token; IllegalStateException when the sign-in gave none.
     */
    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful()) {
            throw new IllegalStateException("the sign-in did not complete");
        }
        mOAuth2AccessToken = AuthActivity.result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
    }

    public String getOAuth2AccessToken() {
        return mOAuth2AccessToken;
    }

    @Override
    public boolean isLinked() {
        return mOAuth2AccessToken != null || super.isLinked();
    }

    @Override
    public void unlink() {
        mOAuth2AccessToken = null;
        super.unlink();
    }

    @Override
    public void sign(HttpRequest request) {
        if (mOAuth2AccessToken != null) {
            request.addHeader("Authorization", "Bearer " + mOAuth2AccessToken);
        } else {
            super.sign(request);
        }
    }

    @Override
    public synchronized HttpClient getHttpClient() {
        HttpClient client = super.getHttpClient();
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            URI uri = URI.create(server);
            // A URL with no port gives -1, which HttpHost takes as the scheme's default. The
            // planner ignores its target, so every request this client sends goes to this one
            // host, whereas the SDK's client goes to each request's own host.
            final HttpRoute route = new HttpRoute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
            ((AbstractHttpClient) client).setRoutePlanner(new HttpRoutePlanner() {
                @Override
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
                    return route;
                }
            });
        }
        return client;
    }
}
