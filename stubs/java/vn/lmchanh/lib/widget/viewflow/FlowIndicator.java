/*
 * Stand-in for ViewFlow's FlowIndicator (vn.lmchanh.lib.widget.viewflow, not served): told by the
 * ViewFlow which page it shows.
 */
package vn.lmchanh.lib.widget.viewflow;

import android.view.View;

public interface FlowIndicator {
    void onSwitched(View view, int position);
}
