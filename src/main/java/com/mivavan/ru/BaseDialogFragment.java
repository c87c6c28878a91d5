package com.mivavan.ru;

import android.support.v4.app.DialogFragment;

/**
 * Base of the dialogs of this package: a support-library DialogFragment, so they open in any
 * support FragmentActivity.
 */
public class BaseDialogFragment extends DialogFragment {
}
