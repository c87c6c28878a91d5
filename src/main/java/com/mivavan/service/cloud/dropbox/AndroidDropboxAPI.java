/*
 * Dropbox client bound to an Android session that also carries the linked account's user id, which
 * DropboxConnection sets after building it.
 */
package com.mivavan.service.cloud.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

public class AndroidDropboxAPI extends DropboxAPI<AndroidAuthSession> {
    public String uid;

    public AndroidDropboxAPI(AndroidAuthSession session) {
        super(session);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
