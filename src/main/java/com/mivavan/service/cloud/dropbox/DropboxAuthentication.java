/*
 * Stores the four sign-in values in AuthenHolder's inherited fields, key as authen1 and secret as
 * authen2, and reads them back under their own names.
 */
package com.mivavan.service.cloud.dropbox;

import com.mivavan.service.cloud.AuthenHolder;

/**
 * A linked Dropbox account: its user id and name, and the access key and secret it signs in with.
 */
@SuppressWarnings("serial")
public class DropboxAuthentication extends AuthenHolder {

    public DropboxAuthentication(String userId, String userName, String key, String secret) {
        this.userId = userId;
        this.userName = userName;
        authen1 = key;
        authen2 = secret;
    }

    @Override
    public String getServiceName() {
        // A fixed name that tells this holder's service apart from others.
        return "DROPBOX";
    }

    public String getAccessKey() {
        return authen1;
    }

    public String getAccessSecret() {
        return authen2;
    }
}
