/*
 * Stand-in for ViewFlow (vn.lmchanh.lib.widget.viewflow, a library not served by Maven Central):
 * a horizontal pager that shows one of its adapter's views at a time; a sideways fling goes to the
 * next or the previous one, and the flow indicator is told of each switch.
 */
package vn.lmchanh.lib.widget.viewflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {
    private FlowIndicator mIndicator;
    private int mCurrent;
    private final GestureDetector mGestures;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                setSelection(mCurrent + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    /** Takes one page for each of the adapter's views and shows the first. */
    public void setAdapter(Adapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        setSelection(0);
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        mIndicator = indicator;
        setSelection(mCurrent);
    }

    /** Shows the page at position; a position out of range changes nothing. */
    public void setSelection(int position) {
        if (position < 0 || position >= getChildCount()) return;
        mCurrent = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
        if (mIndicator != null) mIndicator.onSwitched(getChildAt(position), position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        return true;
    }
}
