/*
 * Sends the support address, a subject and a system report from Util to an e-mail intent. When no
 * app can handle that intent, a launch_bug toast is shown instead of letting
 * ActivityNotFoundException escape.
 */
package com.mivavan.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Util;

public class Feedback {

    /**
     * Opens an e-mail to the support address with the system report as its body.
     */
    public static void start(Activity activity) {
        try {
            activity.startActivity(Util.sendEmailIntent(activity.getString(R.string.support_email),
                    activity.getString(R.string.contact_email_subject), Util.getSysInfo(activity)));
        } catch (ActivityNotFoundException e) {
            DialogUtil.showToast(activity, R.string.launch_bug);
        }
    }
}
