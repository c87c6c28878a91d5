/*
 * Stand-in for ViewFlow's TitleFlowIndicator (vn.lmchanh.lib.widget.viewflow, not served): shows
 * the title of the page the ViewFlow shows.
 */
package vn.lmchanh.lib.widget.viewflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView implements FlowIndicator {
    private TitleProvider mTitleProvider;

    public TitleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleProvider(TitleProvider provider) {
        mTitleProvider = provider;
    }

    @Override
    public void onSwitched(View view, int position) {
        if (mTitleProvider != null) setText(mTitleProvider.getTitle(position));
    }
}
