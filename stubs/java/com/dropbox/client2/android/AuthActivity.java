package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Dropbox Android SDK's AuthActivity (not served): Dropbox's sign-in, a service
 * not rebuilt here. It shows no page: started by AndroidAuthSession.startOAuth2Authentication, it
 * answers at once with a new access token for the account, in result, and finishes.
 */
public class AuthActivity extends Activity {

    static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * The answer of the last sign-in (its token under EXTRA_ACCESS_TOKEN); null while none came.
     */
    public static Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is a random UUID, not one Dropbox issued, and each sign-in makes a new one.
        result = new Intent().putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
        finish();
    }
}
