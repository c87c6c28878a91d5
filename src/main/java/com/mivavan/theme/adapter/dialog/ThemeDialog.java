/*
 * Shows a dialog without a title that lists themes, lets the user pick one, and offers a button
 * that opens a URL taken from resources. Picking an item passes its ThemeInfo to the caller's
 * OnThemeChangeListener, refreshes the adapter and closes the dialog. Cancel only closes the
 * dialog. The installFromNotification flag only chooses which heading and title strings are shown.
 * A properties list is loaded from a raw resource when the dialog is built.
 */
package com.mivavan.theme.adapter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.theme.adapter.R;
import com.mivavan.theme.adapter.model.ThemeInfo;
import com.mivavan.theme.adapter.viewadapter.ThemeAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class ThemeDialog extends Dialog implements View.OnClickListener, OnItemClickListener {
    private Button mCancelButton;
    private ListView mThemeList;

    private Context mContext;
    private OnThemeChangeListener mListener;
    private ThemeAdapter mAdapter;
    private Properties packageProOnly;
    public ThemeDialog(Context context, ArrayList<ThemeInfo> themeInfos, OnThemeChangeListener listener, boolean installFromNotification) {
        super(context);
        // requestWindowFeature must run before setContentView, because Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_theme_dialog);

        // Wrap-content width and height make the window size itself to the layout rather than to
        // the default dialog size.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);

        mListener = listener;
        mContext = context;
        // Java runs field initializers before the constructor body, so mUrl is first set to "" and
        // then replaced here. An empty resource string makes the Get More button show a toast
        // instead of opening anything.
        mUrl = context.getString(R.string.theme_url);

        mThemeList = (ListView)findViewById(R.id.listVThemes);
        mThemeList.setOnItemClickListener(this);

        mAdapter = new ThemeAdapter(context, themeInfos);
        mThemeList.setAdapter(mAdapter);
        View emptyView = findViewById(R.id.txtVThemeEmpty) ;
        // The list shows this view in its place whenever the adapter has no items.
        mThemeList.setEmptyView(emptyView);

        mCancelButton = (Button)findViewById(R.id.btCancel);
        mCancelButton.setOnClickListener(this);

        TextView tvNewThemeNotification = (TextView)findViewById(R.id.txtVNewThemeNotification) ;
        tvNewThemeNotification.setText(installFromNotification ? R.string.new_theme_notification : R.string.theme);

        TextView tvTitle = (TextView)findViewById(R.id.txtTitle) ;
        tvTitle.setText(installFromNotification ? R.string.new_theme_dialog_title : R.string.theme_dialog_title);

        packageProOnly = loadPackageProOnlyList(context);

        findViewById(R.id.btGetMore).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btCancel){
            dismiss();
        } else if(v.getId()== R.id.btGetMore) {
            // An empty URL and a failed launch, such as no app handling the ACTION_VIEW intent,
            // both show the same no-action toast. In every case the dialog then closes.
            if(TextUtils.isEmpty(mUrl)) {
                Toast.makeText(mContext, R.string.no_action, Toast.LENGTH_SHORT).show();
            } else {
                try{
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    mContext.startActivity(viewIntent);
                } catch(Throwable e){
                    Toast.makeText(mContext, R.string.no_action, Toast.LENGTH_SHORT).show();
                }
            }
            dismiss();
        }
    }

    private String mUrl = "";

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is called before dismiss, so it runs while the dialog is still showing.
        if(position != AdapterView.INVALID_POSITION){
            ThemeInfo theme = (ThemeInfo) parent.getItemAtPosition(position);
            mListener.onThemeChange(theme);
            mAdapter.notifyDataSetChanged();
            dismiss();
        }
    }

    /**
     * A null context, or any failure while opening or reading the raw resource, yields an empty
     * Properties instead of an exception. try-with-resources closes the stream.
     */
    private Properties loadPackageProOnlyList(Context context){
        Properties prop = new Properties();
        try{
            if(context != null){
                try (InputStream in = context.getResources().openRawResource(R.raw.packages_pro_only)) {
                    prop.load(in);
                }
            }
        } catch(Throwable e){
        }
        return prop;
    }

    /**
     * Passes the chosen theme out of the dialog. The listener must be non-null, because
     * onItemClick calls it without a check.
     */
    public interface OnThemeChangeListener{
        void onThemeChange(ThemeInfo theme);
    }
}
