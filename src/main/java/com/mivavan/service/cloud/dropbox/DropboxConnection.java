/*
 * Holds one shared Dropbox client, built from the account that SyncDatabase stores under
 * "DROPBOX". It offers folder creation and listing, and turns Dropbox entries into CloudEntry
 * objects. getInstance builds the client lazily and throws IllegalArgumentException when no
 * account is stored. reinstance replaces it after a new sign-in. A boolean resource chooses
 * between app-folder and full Dropbox access. Dropbox errors reach callers as IOException.
 */
package com.mivavan.service.cloud.dropbox;

import android.content.Context;
import android.util.Log;

import com.mivavan.service.cloud.CloudEntry;
import com.mivavan.service.cloud.R;
import com.mivavan.service.cloud.db.SyncDatabase;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxConnection {
    private AndroidDropboxAPI mAPI;
    private static DropboxConnection INSTANCE;

    private DropboxConnection(Context context) {
        DropboxAuthentication authenticate = SyncDatabase
                .getInstance(context).getAuthentication("DROPBOX");
        if (authenticate == null) {
            throw new IllegalArgumentException("Dropbox account is not setup yet");
        }

        boolean useAppFolder = context.getResources().getBoolean(R.bool.dropbox_app_folder);
        Session.AccessType accessType = useAppFolder ? Session.AccessType.APP_FOLDER : Session.AccessType.DROPBOX;

        AndroidAuthSession session = new AndroidAuthSession(getAppKey(context), accessType,
                new AccessTokenPair(authenticate.getAccessKey(), authenticate.getAccessSecret()));
        mAPI = new AndroidDropboxAPI(session);

        mAPI.setUid(authenticate.getUserId());
    }

    public static AppKeyPair getAppKey(Context context) {
        return new AppKeyPair(context.getString(R.string.dropbox_app_key),
                context.getString(R.string.dropbox_app_secret));
    }

    public static DropboxConnection getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DropboxConnection(context);
        }
        return INSTANCE;
    }

    /**
     * Always rebuilds, so newly stored credentials take effect. It throws like the constructor
     * when no account is stored.
     */
    public static void reinstance(Context context) {
        INSTANCE = new DropboxConnection(context);
    }

    /**
     * Goes through getInstance, so it throws if no account was ever stored. It unlinks only the
     * in-memory session; the database row is not deleted here.
     */
    public static void unlink(Context context) {
        DropboxConnection connection = getInstance(context);
        AndroidDropboxAPI api = connection.mAPI;
        Session session = api.getSession();
        if (session != null && session.isLinked()) {
            session.unlink();
        }
    }

    /**
     * Returns the existing folder when metadata finds one at current + "/" + name. For example,
     * "/Photos" and "Trip" look up "/Photos/Trip". A lookup error is only logged and falls through
     * to creating the folder. Any failure during creation is rethrown as an IOException that
     * carries only the message.
     */
    public CloudEntry createFolder(String current, String name) throws IOException {
        CloudEntry entry = new CloudEntry();
        try {
            DropboxAPI.Entry dirEntry = null;
            try {
                // With list set to false, only the folder's own metadata is fetched, not its
                // contents.
                dirEntry = mAPI.metadata(current + "/" + name, 1, null, false, null);
                if (dirEntry != null) {
                    entry.name = dirEntry.fileName();
                    entry.path = dirEntry.path;
                    entry.parent = current;
                    return entry;
                }
            } catch (DropboxException e) {
                e.printStackTrace();

            }
            dirEntry = mAPI.createFolder(current + "/" + name);
            entry.name = dirEntry.fileName();
            entry.path = dirEntry.path;
            entry.parent = current;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException(t.getMessage());
        }
        return entry;
    }

    public AndroidDropboxAPI getAPI() {
        return mAPI;
    }

    public ArrayList<CloudEntry> getChilds(CloudEntry parent) throws IOException {
        try {
            // With list set to true, contents holds the folder's direct children. Each child is
            // copied into a CloudEntry whose parent is the listed folder's path.
            DropboxAPI.Entry entry = mAPI.metadata(parent.path, 0, null, true, null);
            List<DropboxAPI.Entry> entries = entry.contents;
            ArrayList<CloudEntry> childs = new ArrayList<CloudEntry>();
            for (DropboxAPI.Entry childEntry : entries) {
                CloudEntry cloudEntry = new CloudEntry();
                cloudEntry.name = childEntry.fileName();
                cloudEntry.path = childEntry.path;
                cloudEntry.parent = parent.path;
                childs.add(cloudEntry);
            }
            return childs;
        } catch (DropboxServerException e) {
            // A server error 304 is not rethrown, and control then reaches the final return, so
            // callers can get null instead of a list.
            if (e.error != 304) {
                throw new IOException(e.getMessage());
            }
        } catch (DropboxException e) {
            Log.e("CLOUDSYNC", e.getClass().getSimpleName());
            throw new IOException(e.getMessage());
        }
        return null;
    }
}
