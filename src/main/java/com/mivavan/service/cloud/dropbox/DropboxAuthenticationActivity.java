/*
 * Runs the Dropbox OAuth2 sign-in and saves its result. onCreate starts authentication, which
 * leaves this screen. When the user returns, onResume completes the session and calls
 * postAuthenDropbox. That method fetches account details on a background task. Its callback stores
 * a DropboxAuthentication through SyncDatabase, rebuilds the shared DropboxConnection, and
 * finishes with RESULT_OK. Failures show an error dialog and leave the activity open.
 */
package com.mivavan.service.cloud.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivavan.service.cloud.db.SyncDatabase;
import com.mivavan.store.util.BaseTask;
import com.mivavan.store.util.TaskCallBack;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

public class DropboxAuthenticationActivity extends Activity {
    private DropboxAPI<AndroidAuthSession> mAuthenApi;
    /**
     * onResume also runs straight after onCreate, before sign-in ends; authenticationSuccessful is
     * false then, so nothing happens until the user comes back.
     */
    private boolean mAuthenRequested = false;

    private void postAuthenDropbox() {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "Please wait...");
        TaskCallBack.SimpleTaskCallback<DropboxAPI.Account> callback = new TaskCallBack.SimpleTaskCallback<DropboxAPI.Account>() {

            @Override
            public void onFail(Throwable t) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(DropboxAuthenticationActivity.this);
                builder.setMessage(t.getMessage())
                        .setTitle("ERROR");
                builder.create().show();
            }

            @Override
            public void onSuccess(DropboxAPI.Account result) {
                // Errors from dismissing are only logged, so saving the account still goes ahead.
                try {
                    dialog.dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                AndroidAuthSession session = mAuthenApi.getSession();
                // The OAuth2 token is what gets stored as the credential. An empty token goes down
                // the same failure path as a task error.
                String secretKey = session.getOAuth2AccessToken();
                if (TextUtils.isEmpty(secretKey)) {
                    onFail(new Exception("Login failed"));
                    return;
                }

                DropboxAuthentication authenticate;

                // doInBackground returns null when accountInfo fails, so the account is still
                // saved with user id "0" and the name "Linked", as long as a token exists.
                if (result == null) {
                    authenticate = new DropboxAuthentication(String.valueOf(0),
                            "Linked", secretKey, " ");
                } else {
                    authenticate = new DropboxAuthentication(String.valueOf(result.uid),
                            result.displayName, secretKey, " ");
                }
                SyncDatabase db = SyncDatabase.getInstance(getApplicationContext());
                db.insertAuthentication(authenticate);
                // Must follow the insert because the DropboxConnection constructor reads the
                // stored row. Rebuilding earlier would load the previous account, or throw if none
                // was stored.
                DropboxConnection.reinstance(DropboxAuthenticationActivity.this);
                setResult(RESULT_OK);
                finish();
            }
        };

        BaseTask.SimpleTask<Void, DropboxAPI.Account> task = new BaseTask.SimpleTask<Void, DropboxAPI.Account>(this) {

            @Override
            protected DropboxAPI.Account doInBackground(Void... params) {
                try {
                    // Any DropboxException becomes a null result, which onSuccess handles with the
                    // fallback account above.
                    return mAuthenApi.accountInfo();
                } catch (DropboxException e) {
                    return null;
                }
            }
        };
        task.setCallback(callback).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidAuthSession session = new AndroidAuthSession(
                DropboxConnection.getAppKey(this));
        mAuthenApi = new DropboxAPI<>(session);
        session = mAuthenApi.getSession();
        // The result of this call is picked up in onResume when the user returns.
        session.startOAuth2Authentication(DropboxAuthenticationActivity.this);
        mAuthenRequested = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAuthenRequested) {
            if (mAuthenApi != null) {
                AndroidAuthSession session = mAuthenApi.getSession();
                if (session.authenticationSuccessful()) {
                    Log.e("CLOUDSYNC", "AUTHEN SUCCESS!!!!!!!!!!!");
                    try {
                        // Completes the session so that onSuccess can later read the access token
                        // from it.
                        session.finishAuthentication();
                        postAuthenDropbox();

                    } catch (IllegalStateException e) {
                        Toast.makeText(this, "Couldn't authenticate with Dropbox:"
                                + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        // Finishing without setResult reports the default cancelled result to the
                        // caller.
                        finish();
                    }
                }
            }
        }
    }
}
