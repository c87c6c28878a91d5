package com.mivavan.common.dialog;

import org.dalritro.rootapps.utils.DialogUtil;

/**
 * The short toast, under the name the theme module uses: showToast(Context, int).
 */
public class Toast extends DialogUtil {
}
