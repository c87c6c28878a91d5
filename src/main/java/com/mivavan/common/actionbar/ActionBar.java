/*
 * Lays out a horizontal bar with a title that stretches over the spare width, followed by one
 * ImageButton per added action. Each button's click is forwarded to its action's performAction
 * with the clicked view. IntentAction is a ready-made Action that starts a stored intent with a
 * stored context.
 */
package com.mivavan.common.actionbar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar placed in a layout: the title, then one image button per added action.
 */
public class ActionBar extends LinearLayout {
	private TextView mTitle;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mTitle = new TextView(context);
		mTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		// A width of 0 with weight 1 lets the title take all the space the buttons leave, which
		// pushes the buttons to the end.
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	/**
	 * Returns the action's button, an ImageButton showing the action's drawable.
	 */
	public View addAction(final Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		// Each call appends after the earlier buttons, so actions appear in the order they were
		// added.
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	/**
	 * Starts the given intent.
	 */
	public static class IntentAction implements Action {
		/**
		 * Held for as long as the action lives and used to start the intent.
		 */
		private Context mContext;
		private Intent mIntent;
		private int mDrawable;

		public IntentAction(Context context, Intent intent, int drawable) {
			mContext = context;
			mIntent = intent;
			mDrawable = drawable;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}

		@Override
		public void performAction(View view) {
			// Uses the context given at construction, not the clicked view's context.
			mContext.startActivity(mIntent);
		}
	}
}
