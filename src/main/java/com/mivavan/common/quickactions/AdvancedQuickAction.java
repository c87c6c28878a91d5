/*
 * Wraps one PopupWindow that is set up once in the constructor and sized to its content view. show
 * anchors it below a view and dismiss closes it, and the same instance can be shown again
 * afterwards.
 */
package com.mivavan.common.quickactions;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * A popup that holds the given view below an anchor; a touch outside closes it.
 */
public class AdvancedQuickAction {
	private PopupWindow mWindow;

	public AdvancedQuickAction(Context context, View content) {
		mWindow = new PopupWindow(context);
		mWindow.setContentView(content);
		mWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// Focus lets the popup take key events such as back, and outside touches reach it so that
		// a tap outside closes it.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		// Dark grey behind the light text of the app's dark theme.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xff303030));
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
