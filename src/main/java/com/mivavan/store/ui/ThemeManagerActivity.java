/*
 * Shows a two-tab theme screen: installed themes grouped by package, and theme apps offered by the
 * store. changeMode switches tabs, swapping the grid adapter and starting an asynchronous load for
 * that tab; each async callback checks mCurrentMode so results arriving after a tab switch do not
 * touch the grid. Installed themes come from the subclass's getThemeManager on a background task,
 * are sorted, grouped into ThemePackage entries by buildThemePackages, and tapped packages open
 * ThemeSelectorDialog. Long-pressing an installed cell swaps its preview for a control overlay,
 * tracked by mShowingIndex. Store previews are fetched in the background and cached in
 * mStoreThumbMap, keyed by App.
 */
package com.mivavan.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.common.utils.LocaleUtil;
import com.mivavan.store.ImageFetcher;
import com.mivavan.store.R;
import com.mivavan.store.StoreFetcher;
import com.mivavan.store.ThemeInfoSorter;
import com.mivavan.store.model.App;
import com.mivavan.store.model.ThemePackage;
import com.mivavan.store.util.BaseTask;
import com.mivavan.store.util.DialogUtil;
import com.mivavan.store.util.Intents;
import com.mivavan.store.util.TaskCallBack;
import com.mivavan.theme.adapter.ThemeFactory;
import com.mivavan.theme.adapter.ThemeManager;
import com.mivavan.theme.adapter.dialog.ThemeDialog;
import com.mivavan.theme.adapter.model.ThemeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public abstract class ThemeManagerActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ThemeDialog.OnThemeChangeListener {
	/**
	 * The two tab modes; mCurrentMode starts at -1 so the first changeMode call in onCreate is
	 * never skipped as a repeat.
	 */
	private static final int MODE_INSTALLED = 1001;
	private static final int MODE_GET_MORE = 1002;

	private GridView mThemeGrid;

	private ThemeAdapter mThemeAdapter;
	private ThemeStoreAdapter mStoreAdapter;

	private View mGetMoreBtn, mInstalledBtn;

	private Bitmap mDefaultPreview;

	/**
	 * Grid position whose control overlay is currently shown, or -1 when none; at most one cell
	 * shows controls at a time.
	 */
	private int mShowingIndex = -1;
	private int mCurrentMode = -1;
	/**
	 * Screenshot previews received so far for store apps; getPreview(App) falls back to
	 * mDefaultPreview for apps not yet in this map.
	 */
	private HashMap<App, Bitmap> mStoreThumbMap = new HashMap<App, Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LocaleUtil.setLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_manager);
		mThemeGrid = (GridView) findViewById(R.id.grid_themes);
		mThemeGrid.setOnItemClickListener(this);
		mThemeGrid.setOnItemLongClickListener(this);
		// The loading layout stands in while the grid's adapter is empty or unset.
		mThemeGrid.setEmptyView(findViewById(R.id.layout_loading));
		mGetMoreBtn = findViewById(R.id.btn_get_more);
		mGetMoreBtn.setOnClickListener(this);
		mInstalledBtn = findViewById(R.id.btn_installed);
		mInstalledBtn.setOnClickListener(this);

		// Decoded once and shared by every store cell whose preview has not arrived yet.
		mDefaultPreview = BitmapFactory.decodeResource(getResources(), R.drawable.preview_loading);

		changeMode(MODE_INSTALLED);
	}

	private void loadThemes() {
		// A fresh list rebuilds every cell, so any previously opened overlay position no longer
		// applies.
		mShowingIndex = -1;

		TaskCallBack.SimpleTaskCallback<ArrayList<ThemeInfo>> callback = new TaskCallBack.SimpleTaskCallback<ArrayList<ThemeInfo>>() {

			@Override
			public void onSuccess(ArrayList<ThemeInfo> themes) {
				// The load may finish after the user switched to the store tab; installing this
				// adapter then would replace the store list, so the result is dropped.
				if (mCurrentMode == MODE_INSTALLED) {
					Collections.sort(themes, new ThemeInfoSorter());
					mThemeAdapter = new ThemeAdapter(buildThemePackages(themes));
					mThemeGrid.setAdapter(mThemeAdapter);
				}

			}

			@Override
			public void onFail(Throwable exception) {
				if (mCurrentMode == MODE_INSTALLED) {
					DialogUtil.showError(ThemeManagerActivity.this, exception.getMessage());
				}
			}

		};

		new BaseTask.SimpleTask<Void, ArrayList<ThemeInfo>>() {

			@Override
			protected ArrayList<ThemeInfo> doInBackground(Void... params) {
				ArrayList<ThemeInfo> themeList;
				try {
					themeList = getThemeManager().getThemeList();
				} catch (Exception e) {
					// The failure is reported through fail, and the null return is not used by
					// onSuccess.
					fail(e);
					themeList = null;
				}
				return themeList;
			}
		}.setCallback(callback).execute();
	}

	private void loadGetMore() {
		// The store adapter is created once and kept, so switching back to this tab reuses the
		// items already fetched instead of refetching.
		if (mStoreAdapter == null) {
			mStoreAdapter = new ThemeStoreAdapter();
		}
		mThemeGrid.setAdapter(mStoreAdapter);
		mStoreAdapter.loadStore();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_get_more) {
			changeMode(MODE_GET_MORE);
		} else if (v.getId() == R.id.btn_installed) {
			changeMode(MODE_INSTALLED);
		}
	}

	private void changeMode(int newMode) {
		// Tapping the already-active tab does nothing, which avoids reloading the same list.
		if (mCurrentMode == newMode) {
			return;
		}

		if (newMode == MODE_GET_MORE) {
			mInstalledBtn.setBackgroundResource(R.drawable.tab_bg_normal);
			mGetMoreBtn.setBackgroundResource(R.drawable.tab_bg_selected);
			loadGetMore();
		} else {
			mInstalledBtn.setBackgroundResource(R.drawable.tab_bg_selected);
			mGetMoreBtn.setBackgroundResource(R.drawable.tab_bg_normal);
			loadThemes();
		}

		// The mode is assigned after starting the load; the callbacks run later on the UI thread,
		// so they see the new value.
		mCurrentMode = newMode;

		// Setting a background resource can replace a view's padding with the drawable's own, so
		// horizontal padding is reapplied to both tabs; if one_dp resolves to 2 pixels, each side
		// gets 40.
		final int padding = getResources().getDimensionPixelSize(R.dimen.one_dp) * 20;
		mInstalledBtn.setPadding(padding, 0, padding, 0);
		mGetMoreBtn.setPadding(padding, 0, padding, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mCurrentMode == MODE_INSTALLED) {
			// Invalid positions or ids of -1 are ignored before the item is cast to ThemePackage.
			if (position == AdapterView.INVALID_POSITION || id == -1) {
				return;
			}

			final ThemePackage pkg = (ThemePackage) parent.getItemAtPosition(position);
			showPackageThemes(pkg);
		} else {
			// In store mode every item is an App; tapping one opens its market page and closes
			// this screen.
			final App app = (App) parent.getItemAtPosition(position);
			app.launchMarket(this);
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so in store mode, or on the cell already showing
		// controls, nothing further happens.
		if (mCurrentMode != MODE_INSTALLED || mShowingIndex == position) {
			return true;
		}

		if (position == AdapterView.INVALID_POSITION || id == -1) {
			return false;
		}

		// Only a visible previous cell has a view to animate; an off-screen one is reset when
		// getView rebinds it, because mShowingIndex changes below.
		if (mShowingIndex != -1) {
			int first = mThemeGrid.getFirstVisiblePosition();
			int last = mThemeGrid.getLastVisiblePosition();
			if (mShowingIndex >= first && mShowingIndex <= last) {
				// Child views are indexed from the first visible position: with first at 6 and
				// mShowingIndex at 8, the child at index 2 is used.
				final ThemeItemHolder previous = (ThemeItemHolder) mThemeGrid.getChildAt(mShowingIndex - first)
				        .getTag();
				previous.hideControl(this, true);
			}
		}

		final ThemeItemHolder holder = (ThemeItemHolder) view.getTag();
		holder.showControl(this, true);
		mShowingIndex = position;

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity triggers a reload, picking up themes that were installed, removed
		// or changed meanwhile.
		loadThemes();
	}

	private class ThemeAdapter extends ArrayAdapter<ThemePackage> {

		public ThemeAdapter(ArrayList<ThemePackage> themes) {
			super(ThemeManagerActivity.this, 0, themes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ThemeItemHolder holder;
			if (convertView == null) {
				// The grid_item_theme root is assumed to hold the preview as child 0 and the
				// control overlay as child 1.
				final FrameLayout view = (FrameLayout) getLayoutInflater().inflate(R.layout.grid_item_theme, null);
				holder = new ThemeItemHolder();
				holder.preview = view.getChildAt(0);
				holder.control = view.getChildAt(1);
				holder.image = (ImageView) view.findViewById(R.id.image_theme_preview);
				holder.name = (TextView) view.findViewById(R.id.text_theme_name);
				holder.inUse = (TextView) view.findViewById(R.id.text_theme_in_use);
				holder.btn_active = view.findViewById(R.id.btn_active_theme);
				holder.btn_remove = view.findViewById(R.id.btn_remove_theme);
				// The holder itself is the click listener for the cell's buttons, so a click acts
				// on whichever package the holder was last bound to.
				holder.btn_active.setOnClickListener(holder);
				holder.btn_remove.setOnClickListener(holder);
				view.findViewById(R.id.btn_hide_control).setOnClickListener(holder);
				convertView = view;
				convertView.setTag(holder);
			} else {
				holder = (ThemeItemHolder) convertView.getTag();
			}

			final ThemePackage info = getItem(position);
			// The activate button is disabled and hidden for the package already in use.
			holder.btn_active.setEnabled(!info.inUse);
			holder.btn_active.setVisibility(info.inUse ? View.GONE : View.VISIBLE);
			holder.image.setImageDrawable(info.prototype);
			holder.name.setText(info.name);
			// The ribbon shows "in use" first; "NEW" appears only for packages not in use.
			if (info.inUse) {
				holder.inUse.setVisibility(View.VISIBLE);
				holder.inUse.setBackgroundResource(R.drawable.ribbon_blue);
				holder.inUse.setText(R.string.in_use);
			} else if (info.isNew) {
				holder.inUse.setVisibility(View.VISIBLE);
				holder.inUse.setBackgroundResource(R.drawable.ribbon_red);
				holder.inUse.setText("NEW");
			} else {
				holder.inUse.setVisibility(View.INVISIBLE);
			}

			// Recycled views may carry an overlay from another position, so every bind sets the
			// overlay state, without animation, from mShowingIndex.
			if (mShowingIndex == position) {
				holder.showControl(getContext(), false);
			} else {
				holder.hideControl(getContext(), false);
			}

			// Stored last so the button handlers act on the package now bound to this view.
			holder.themePackage = info;
			return convertView;
		}

	}

	private class ThemeItemHolder implements View.OnClickListener {
		View control, preview;
		ImageView image;
		TextView name, inUse;
		View btn_active, btn_remove;

		ThemePackage themePackage;

		/**
		 * Hides the preview and shows the controls at once, then optionally plays slide animations
		 * over that final state.
		 */
		private void showControl(Context context, boolean animation) {
			preview.setVisibility(View.INVISIBLE);
			control.setVisibility(View.VISIBLE);
			if (animation) {
				control.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_show_from_left));
				preview.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_hide_from_left));
			}
		}

		private void hideControl(Context context, boolean animation) {
			// With animation, the visibility swap waits until the hide animation ends, so the
			// controls remain visible while sliding out.
			if (animation) {
				final Animation animShow = AnimationUtils.loadAnimation(context, R.anim.anim_show_from_right);
				final Animation animHide = AnimationUtils.loadAnimation(context, R.anim.anim_hide_from_right);
				animHide.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						preview.setVisibility(View.VISIBLE);
						control.setVisibility(View.GONE);
					}
				});
				control.startAnimation(animHide);
				preview.startAnimation(animShow);
			} else {
				preview.setVisibility(View.VISIBLE);
				control.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			if (v == btn_active) {
				// The activate button opens the theme chooser for this package rather than
				// applying a theme directly.
				showPackageThemes(themePackage);
			} else if (v == btn_remove) {
				// Removal is delegated to the system package detail screen for the package name,
				// and this screen is closed first.
				ThemeManagerActivity.this.finish();
				Intents.showPackageDetail(ThemeManagerActivity.this, themePackage.pkg);
			} else if (v.getId() == R.id.btn_hide_control) {
				hideControl(ThemeManagerActivity.this, true);
				// Clearing the index keeps a later rebind of this position from reopening the
				// overlay.
				mShowingIndex = -1;
			}
		}

	}

	private class ThemeStoreAdapter extends ArrayAdapter<App> {
		/**
		 * Set when a fetch starts and cleared if it fails, so a failed fetch is retried on the next
		 * switch to the store tab. The adapter is reused across tab switches, so items are added
		 * only once.
		 */
		private boolean mIsLoaded = false;

		public ThemeStoreAdapter() {
			super(ThemeManagerActivity.this, 0, new ArrayList<App>());
		}

		public void loadStore() {
			if (!mIsLoaded) {
				TaskCallBack.SimpleTaskCallback<ArrayList<App>> callback = new TaskCallBack.SimpleTaskCallback<ArrayList<App>>() {
					@Override
					public void onSuccess(ArrayList<App> result) {
						// Each fetched app is appended through add, which refreshes the grid, and
						// then screenshot previews are requested for the whole batch.
						for (App app : result) {
							add(app);
						}
						getPreview(result);
					}

					@Override
					public void onFail(Throwable exception) {
						mIsLoaded = false;
						DialogUtil.showToast(getContext(), exception.getMessage());
					}
				};
				// The flag is set before the request returns, so a second tab switch while
				// fetching does not start another fetch.
				mIsLoaded = true;
				StoreFetcher.fetchAppTheme(getContext(), getContext().getPackageName(), callback);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final StoreItemHolder holder;
			if (convertView == null) {
				final FrameLayout view = (FrameLayout) getLayoutInflater().inflate(R.layout.grid_item_theme, null);
				holder = new StoreItemHolder();
				holder.image = (ImageView) view.findViewById(R.id.image_theme_preview);
				holder.name = (TextView) view.findViewById(R.id.text_theme_name);
				holder.inUse = (TextView) view.findViewById(R.id.text_theme_in_use);
				convertView = view;
				convertView.setTag(holder);
			} else {
				holder = (StoreItemHolder) convertView.getTag();
			}

			final App app = getItem(position);

			holder.name.setText(app.name);
			holder.image.setImageBitmap(getPreview(app));

			// status 2: new app; install status 102: outdated, 103: installed
			if (app.status == 2 || app.installStatus == 102 || app.installStatus == 103) {
				holder.inUse.setVisibility(View.VISIBLE);
				if (app.installStatus == 102) {
					holder.inUse.setBackgroundResource(R.drawable.ribbon_red);
					holder.inUse.setText(R.string.updated);
				} else if (app.installStatus == 103) {
					holder.inUse.setBackgroundResource(R.drawable.ribbon_blue);
					holder.inUse.setText(R.string.installed);
				} else if (app.status == 2) {
					holder.inUse.setBackgroundResource(R.drawable.ribbon_red);
					holder.inUse.setText("NEW");
				}
			} else {
				holder.inUse.setVisibility(View.GONE);
			}

			return convertView;
		}

		void getPreview(ArrayList<App> apps) {
			new ImageFetcher(getContext()).execute(apps);
			// The second fetcher requests screenshots and reports each finished bitmap through
			// onReport.
			final ImageFetcher fetcher = new ImageFetcher(getContext(), ImageFetcher.KIND.SCREENSHOT);
			final TaskCallBack<ImageFetcher.AppBitmapPair, Void> callback = new TaskCallBack<ImageFetcher.AppBitmapPair, Void>() {

				@Override
				public void onSuccess(Void result) {
				}

				@Override
				public void onFail(Throwable exception) {
				}

				@Override
				public void onReport(ImageFetcher.AppBitmapPair report) {
					// Each report is cached first, so cells bound later by getView pick up the
					// bitmap through getPreview(App).
					mStoreThumbMap.put(report.getName(), report.getValue());
					// The cell is patched directly only while the store tab is shown and the app's
					// position lies in the visible range; getPosition gives -1 for an app not in
					// the adapter, which fails that range check.
					if (mCurrentMode == MODE_GET_MORE) {
						int firstPos = mThemeGrid.getFirstVisiblePosition();
						int lastPos = mThemeGrid.getLastVisiblePosition();
						int pos = getPosition(report.getName());
						if (pos >= firstPos && pos <= lastPos) {
							final StoreItemHolder holder = (StoreItemHolder) mThemeGrid.getChildAt(pos - firstPos)
							        .getTag();
							holder.image.setImageBitmap(report.getValue());
						}
					}
				}

			};

			fetcher.setCallback(callback);
			fetcher.execute(apps);
		}

		Bitmap getPreview(App app) {
			Bitmap bitmap = mStoreThumbMap.get(app);
			if (bitmap == null) {
				bitmap = mDefaultPreview;
			}

			return bitmap;
		}
	}

	private static class StoreItemHolder {
		ImageView image;
		TextView name, inUse;
	}

	/**
	 * Groups themes by packageName, keeping packages in the order their first theme appears. Name,
	 * versions, new flag and initial preview come from that first theme; a theme marked in use
	 * flags the package and replaces its preview. For A1, A2 in use, B1 the result is [A with
	 * preview A2 and themes A1, A2; B with theme B1].
	 */
	private ArrayList<ThemePackage> buildThemePackages(ArrayList<ThemeInfo> themes) {
		HashMap<String, ThemePackage> pkgMap = new HashMap<String, ThemePackage>();
		ArrayList<ThemePackage> pkgs = new ArrayList<ThemePackage>();

		for (ThemeInfo theme : themes) {
			ThemePackage pkg = pkgMap.get(theme.packageName);
			if (pkg == null) {
				pkg = new ThemePackage();
				pkg.name = theme.themePackageName;
				pkg.pkg = theme.packageName;
				pkg.version = theme.version;
				pkg.supportedVersion = theme.supportedVersion;
				pkg.isNew = theme.isNew;
				pkg.prototype = ThemeFactory.getPrototype(this, theme.packageName, theme.prototype);
				pkgs.add(pkg);
				pkgMap.put(pkg.pkg, pkg);
			}

			if (theme.inUse) {
				pkg.inUse = true;
				pkg.prototype = ThemeFactory.getPrototype(this, theme.packageName, theme.prototype);
			}

			pkg.themes.add(theme);
		}
		return pkgs;
	}

	private void showPackageThemes(ThemePackage pkg) {
		ThemeSelectorDialog.showThemes(this, pkg, this);
	}

	/**
	 * Subclasses supply the ThemeManager that lists installed themes; it is called on a background
	 * thread.
	 */
	protected abstract ThemeManager getThemeManager();
}
