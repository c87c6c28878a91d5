/*
 * Shows one theme prototype image full screen. The image comes either from a ThemeInfo extra,
 * resolved through ThemeFactory from the theme's package, or, when no ThemeInfo is present, from a
 * drawable resource id extra.
 */
package com.mivavan.theme.adapter.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivavan.theme.adapter.R;
import com.mivavan.theme.adapter.ThemeFactory;
import com.mivavan.theme.adapter.model.ThemeInfo;

public class ThemePrototypeViewActivity extends Activity{
    private ImageView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags are set before setContentView, which
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_theme_prototype_view);
        mView = (ImageView) findViewById(R.id.image_prototype);
        ThemeInfo info = getIntent().getParcelableExtra(ThemeManagerActivity.THEME_INFO);
        if (info != null) {
            Drawable proto = ThemeFactory.getPrototype(this, info.packageName, info.prototype);
            // When no prototype is found, the image view keeps whatever its layout gives it.
            if (proto != null) {
                mView.setImageDrawable(proto);
            }
        } else {
            // Falls back to default_prototype when the Intent carries no image id.
            int imageId = getIntent().getIntExtra(ThemeManagerActivity.IMAGE_ID, R.drawable.default_prototype);
            mView.setImageResource(imageId);
        }
    }
}
