/*
 * Holds one account's stored credentials for a cloud service and converts between database rows
 * and holder objects. create reads the user id, user name and two extra columns from the cursor's
 * current row and builds the subclass for the given service. toContentValues writes the fields
 * back out under the same column names, plus a _service column filled from the subclass's
 * getServiceName.
 */
package com.mivavan.service.cloud;

import android.content.ContentValues;
import android.database.Cursor;

import com.mivavan.service.cloud.db.Tables;
import com.mivavan.service.cloud.dropbox.DropboxAuthentication;

@SuppressWarnings("serial")
public abstract class AuthenHolder extends Tables.ACCOUNT {

	public abstract String getServiceName();

	protected String userId, userName, authen1, authen2, authen3;

	/**
	 * The cast is unchecked, so the caller's T must match the subclass actually built or the
	 * assignment fails at the call site.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AuthenHolder> T create(Cursor cursor, String service) {

		String userId, userName, extra1, extra2;

		userId = cursor.getString(cursor.getColumnIndex("_userId"));
		userName = cursor.getString(cursor.getColumnIndex("_userName"));
		extra1 = cursor.getString(cursor.getColumnIndex("_extra1"));
		extra2 = cursor.getString(cursor.getColumnIndex("_extra2"));

		// Only "DROPBOX" yields an object; "BOX", "SKYDRIVE" and any other name fall through to
		// the null result.
		if (service.equals("BOX")) {

		} else if (service.equals("DROPBOX")) {
			return (T) new DropboxAuthentication(userId, userName, extra1, extra2);
		} else if (service.equals("SKYDRIVE")) {

		}
		return null;
	}

	public static ContentValues toContentValues(AuthenHolder holder) {

		ContentValues value = new ContentValues();
		value.put("_userId", holder.userId);
		value.put("_userName", holder.userName);
		value.put("_extra1", holder.authen1);
		value.put("_extra2", holder.authen2);
		value.put("_extra3", holder.authen3);
		value.put("_service", holder.getServiceName());
		return value;
	}

	public String getUserId() {
		return userId;
	}
}
