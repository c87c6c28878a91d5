/*
 * Stand-in for ViewFlow's TitleProvider (vn.lmchanh.lib.widget.viewflow, not served): the title of
 * each page.
 */
package vn.lmchanh.lib.widget.viewflow;

public interface TitleProvider {
    String getTitle(int position);
}
