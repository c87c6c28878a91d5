/*
 * Presents a borderless dialog with a horizontal Gallery of the themes in one ThemePackage. The
 * constructor fills the gallery and preselects the in-use theme; moving the selection shows that
 * theme's name in the label, and tapping a theme closes the dialog and passes the ThemeInfo to the
 * OnThemeChangeListener given to showThemes.
 */
package com.mivavan.store.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.store.R;
import com.mivavan.store.model.ThemePackage;
import com.mivavan.theme.adapter.ThemeFactory;
import com.mivavan.theme.adapter.dialog.ThemeDialog;
import com.mivavan.theme.adapter.model.ThemeInfo;

import java.util.List;

public class ThemeSelectorDialog extends Dialog implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

	private Gallery mThemeGallery;
	private ThemeDialog.OnThemeChangeListener mListener;
	private TextView mThemeName;

	public static void showThemes(Context context, ThemePackage pkg, ThemeDialog.OnThemeChangeListener listener) {
		new ThemeSelectorDialog(context, pkg, listener).show();
	}

	/**
	 * Private so callers go through showThemes, which both builds and shows the dialog.
	 */
	private ThemeSelectorDialog(Context context, ThemePackage pkg, ThemeDialog.OnThemeChangeListener listener) {
		super(context);
		// The no-title feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		setContentView(R.layout.dialog_theme_selector);
		// The window layout is set after the content, stretching the dialog to full width while
		// its height follows the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mThemeGallery = (Gallery) findViewById(R.id.gallery_theme);
		mThemeGallery.setAdapter(new ThemeGalleryAdapter(context, pkg.themes));
		mThemeGallery.setOnItemSelectedListener(this);
		mThemeGallery.setOnItemClickListener(this);

		mThemeName = (TextView) findViewById(R.id.text_theme_name);

		mListener = listener;

		// Scanning from the end selects the last theme marked in use; if none is, the gallery
		// keeps its default selection.
		for (int i = pkg.themes.size() - 1; i >= 0; i--) {
			if (pkg.themes.get(i).inUse) {
				mThemeGallery.setSelection(i);
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is dismissed before the listener runs, so a listener that starts another
		// screen leaves no dialog behind.
		dismiss();
		ThemeInfo theme = (ThemeInfo) parent.getItemAtPosition(position);
		mListener.onThemeChange(theme);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		ThemeInfo theme = (ThemeInfo) parent.getItemAtPosition(position);
		// Keeps the name label in step with whichever theme is centered in the gallery.
		mThemeName.setText(theme.themeName);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private static class ThemeGalleryAdapter extends ArrayAdapter<ThemeInfo> {
		public ThemeGalleryAdapter(Context context, List<ThemeInfo> objects) {
			// The zero resource ids go unused because getView inflates its own layout.
			super(context, 0, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_item_theme, null);
				holder = new ViewHolder();
				holder.preview = (ImageView) convertView.findViewById(R.id.image_theme_preview);
				holder.status = (TextView) convertView.findViewById(R.id.text_theme_status);
				holder.pro = (ImageView) convertView.findViewById(R.id.image_pro_badge);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ThemeInfo theme = getItem(position);
			// The preview drawable is fetched from ThemeFactory on every bind rather than cached
			// per theme.
			holder.preview.setImageDrawable(ThemeFactory
			        .getPrototype(getContext(), theme.packageName, theme.prototype));

			if (theme.inUse) {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setBackgroundResource(R.drawable.ribbon_blue);
				holder.status.setText(R.string.in_use);
			} else {
				holder.status.setVisibility(View.INVISIBLE);
			}

			// The pro badge is shown only for themes flagged proOnly, and kept invisible rather
			// than gone so the cell layout does not shift.
			holder.pro.setVisibility(theme.proOnly ? View.VISIBLE : View.INVISIBLE);

			return convertView;
		}

	}

	private static class ViewHolder {
		ImageView preview, pro;
		TextView status;
	}

}
