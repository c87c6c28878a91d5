/*
 * Lists the APK files that AppMan reports and lets the user install, system-install, open in the
 * market or delete each one. AppMan calls back through the OnApkLoaderListener methods.
 * onApkLoaded builds and sorts the adapter, and later add, remove and change events update that
 * same adapter. A tap or long press stores the row index in mSelectedPos and opens the context
 * menu, and onContextItemSelected then acts on that stored row. The sort choice is kept in an
 * integer preference that getSorter maps to one of six comparators. System install and delete run
 * on AsyncTaskCompat tasks that report back through toasts.
 */
package com.belrolia.ru.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.common.pref.MCIntegerPreference;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;

public class InstallerFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AppMan.OnApkLoaderListener, CONST {
    public static Fragment newInstance() {
        return new InstallerFragment();
    }

    protected ListView mListView;
    private ProgressBar mEmptyProgressView;
    private TextView mEmptyTextView;
    protected DbHelper mHelper;
    /**
     * Stays null until onApkLoaded runs, so every method that touches it outside the context menu
     * path checks for null first.
     */
    private MyAdapter mAdapter;
    private AppMan mAm;
    /**
     * Shared between the click handlers that set it and onContextItemSelected, which reads it. It
     * holds an adapter position, so it refers to the filtered and sorted order shown at click
     * time.
     */
    private int mSelectedPos;
    /**
     * Application context set in onCreateView. Toasts, the row inflater and colour lookups use it
     * rather than the activity.
     */
    Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        mHelper = DbHelper.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_installer, null);

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setEmptyView(view.findViewById(R.id.empty));
        registerForContextMenu(mListView);

        // On the first creation mAdapter is still null, so the list shows its empty view with the
        // progress bar until onApkLoaded attaches an adapter. If the view is rebuilt after
        // loading, the existing adapter is attached again here.
        mListView.setAdapter(mAdapter);

        mEmptyProgressView = (ProgressBar) view.findViewById(R.id.empty_progress);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);

        mAm = AppMan.get(getActivity());
        // Registration is paired with removal in onDestroyView. Load events that arrive between
        // the two calls touch views created in this method.
        mAm.addApkLoadListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the visible rows from the current FileItem values. It does nothing before the
        // first load.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAm.removeApkLoadListener(this);
    }

    private void applySorter() {
        if (mAdapter != null) {
            mAdapter.sort(getSorter());
        }
    }

    /**
     * Reads the stored sort index, which defaults to 0. Indexes 1 to 5 pick a specific comparator,
     * and 0 or any unknown value falls back to A to Z by name. For example, a stored 3 gives
     * largest size first.
     */
    private Comparator<FileItem> getSorter() {
        MCIntegerPreference sorterPref = new MCIntegerPreference(getActivity(), R.string.key_sort_apk);
        int sorter = sorterPref.getValue(0);
        Comparator comparator;
        switch (sorter) {
            case 1:
                comparator = new NameComparatorZa();
                break;
            case 2:
                comparator = new SizeComparator09();
                break;
            case 3:
                comparator = new SizeComparator90();
                break;
            case 4:
                comparator = new StateComparatorP();
                break;
            case 5:
                comparator = new StateComparatorM();
                break;
            default:
                comparator = new NameComparatorAz();
                break;
        }
        return comparator;
    }

    /**
     * Saves the choice before re-sorting, so the next onApkLoaded, which calls getSorter, keeps
     * the same order.
     */
    protected void setSorter(int sorter) {
        MCIntegerPreference sorterPref = new MCIntegerPreference(getActivity(), R.string.key_sort_apk);
        sorterPref.setValue(sorter);
        applySorter();
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
            com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // hide the sort orders this list doesn't apply
        menu.findItem(R.id.menu_sort_by_install_p).setVisible(false);
        menu.findItem(R.id.menu_sort_by_install_m).setVisible(false);
    }

    /**
     * The sort handlers pass the same indexes getSorter switches on: Az 0, Za 1, size ascending 2,
     * size descending 3, state P 4, state M 5.
     */
    protected void onSortByNameAz() {
        setSorter(0);
    }

    protected void onSortBySize09() {
        setSorter(2);
    }

    protected void onSortByStateP() {
        setSorter(4);
    }

    protected void onSortByNameZa() {
        setSorter(1);
    }

    protected void onSortBySize90() {
        setSorter(3);
    }

    protected void onSortByStateM() {
        setSorter(5);
    }

    protected void onSearchQueryTextChange(String newText) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(newText);
    }

    protected void onSearchClose() {
        super.onSearchClose();
        if (mAdapter != null)
            mAdapter.getFilter().filter(null);
    }

    /**
     * Catches every Throwable, so a missing target activity or a failed start is only logged and
     * never stops the fragment.
     */
    protected void startItemIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (Throwable e) {
            // Intent not found. or unable to start
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions inside the current adapter are accepted. A normal tap then opens the same
        // context menu as a long press, and the menu acts on mSelectedPos.
        if (position >= 0 && position < mAdapter.getCount()) {
            mSelectedPos = position;
            mListView.showContextMenu();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press opens the same menu for the pressed row.
        mSelectedPos = position;
        // Returning false leaves the long press unconsumed, so the list goes on to show the
        // context menu registered in onCreateView.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.menu_installer, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each action works on the row stored by the last onItemClick or onItemLongClick.
        int itemId = item.getItemId();
        // Each branch looks the item up again with getItem(mSelectedPos), so the row must still
        // sit at that position when the menu item is chosen.
        if (itemId == R.id.menu_install) {
            onInstall(mAdapter.getItem(mSelectedPos));
            Analytics.sendInstallerAction(getActivity(), "Install");
        } else if (itemId == R.id.menu_market_install) {
            onInstallMarket(mAdapter.getItem(mSelectedPos));
            Analytics.sendInstallerAction(getActivity(), "Install Market");
        } else if (itemId == R.id.menu_sys_install) {
            Analytics.sendInstallerAction(getActivity(), "Install as sys");
            startSysInstallIntent(mAdapter.getItem(mSelectedPos));
        } else if (itemId == R.id.menu_delete) {
            Analytics.sendInstallerAction(getActivity(), "Delete");
            onDelete(mAdapter.getItem(mSelectedPos));
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletion runs off the UI thread. The list and AppMan are updated only after the task
     * confirms the file is gone.
     */
    private void onDelete(FileItem item) {
        new ApkFileTask(item).executeParalel();
    }

    private void onInstallMarket(FileItem item) {
        // While AdUtil.hasAd() is true, the market action is replaced by the go-pro dialog and
        // nothing else happens. The system install below uses the same check.
        if (AdUtil.hasAd()) {
            DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package)).show();
            return;
        }
        Intents.startMarketAppActivity(getActivity(), item.getPkg());
    }

    private void onInstall(FileItem item) {
        // Uses the app's own Intents helper, written with its full name because the imported
        // Intents class is a different one.
        org.dalritro.rootapps.utils.Intents.startInstallIntent(getActivity(), item.getFile());
    }

    private void startSysInstallIntent(final FileItem item) {
        if (AdUtil.hasAd()) {
            DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package)).show();
            return;
        }

        // The task returns a string resource id, which onPostExecute turns into the user message.
        new AsyncTaskCompat<Void, Void, Integer>() {

            // Created in onPreExecute and dismissed in onPostExecute. It is not cancelable, which
            // blocks the UI while root commands run.
            private ProgressDialog dialog;

            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...",
                        true);
                dialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int limitId ;
                // With no root access granted the task skips all file work and reports su_error.
                if (RootTools.isAccessGiven()) {
                    String src = item.getFile().getAbsolutePath();

                    File fsrc = new File(src);

                    // The source path is checked through RootTools rather than File, so the check
                    // runs with root rights.
                    if (!RootTools.exists(src)) {
                        // the apk file exists?
                        limitId = R.string.apk_file_not_found;
                    } else {
                        String dest;
                        // The target folder depends on the device: priv-app when it exists,
                        // otherwise app. For example, /sdcard/x/Foo.apk becomes
                        // /system/priv-app/Foo.apk.
                        if (RootTools.exists("/system/priv-app/")) {
                            dest = "/system/priv-app/" + fsrc.getName();
                        } else {
                            dest = "/system/app/" + fsrc.getName();
                        }

                        // res starts true and is combined with &= so that a false result from
                        // either the copy or the remount yields the failure message.
                        boolean res = true;
                        try {
                            res &= RootTools.copyFile(src, dest, true, true);
                            res &= RootTools.remount("/system/", "rw");
                            // The destination path is quoted so that spaces or quotes in the file
                            // name reach chmod as one argument.
                            RootTools.getShell(true).add(new CommandCapture(0, "chmod 644 " + shellQuote(dest)));

                            // IOException and TimeoutException report a general failure, while a
                            // refused root shell reports su_error, the same as having no access at
                            // all.
                            limitId = res ? R.string.sys_install_succcess : R.string.sys_install_fail;
                        } catch (IOException e) {
                            e.printStackTrace();
                            limitId = R.string.sys_install_fail;
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                            limitId = R.string.sys_install_fail;
                        } catch (RootDeniedException e) {
                            e.printStackTrace();
                            limitId = R.string.su_error;
                        }
                    }
                } else {
                    limitId = R.string.su_error;
                }
                return limitId;
            }

            protected void onPostExecute(Integer result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // On success the message is formatted with the app name and a reboot is offered.
                // Any other id is shown as its plain string.
                if (R.string.sys_install_succcess == result) {
                    Toast.makeText(mContext, getString(result, item.getName()), Toast.LENGTH_LONG)
                            .show();
                    showRebootDialog();
                } else {
                    Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                }
            }

        }.executeParalel();

    }

    /**
     * Wraps the argument in single quotes and turns each inner quote into '\'' (close, escaped
     * quote, reopen). For example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    protected void showRebootDialog() {
        RebootDialogFragment.showRebootDialog(getFragmentManager());
    }

    public void showToast(int strid) {
        Toast.makeText(mContext, strid, Toast.LENGTH_SHORT).show();
    }

    /* Apk file management */
    @Override
    public void onApkLoaded() {
        // Replaces the empty-view spinner with the no-files text, so that text shows only if the
        // loaded list is empty. The adapter is then rebuilt from AppMan's list and sorted before
        // it is attached.
        mEmptyProgressView.setVisibility(View.GONE);
        mEmptyTextView.setText(R.string.no_backup_file_found);
        mAdapter = new MyAdapter(mAm.getApks());
        mAdapter.sort(getSorter());
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onApkChanged(FileItem item) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApkAdded(FileItem item) {
        if (mAdapter != null) {
            // Added items are appended at the end of the list, without applying the current
            // sorter.
            mAdapter.add(item);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApkRemoved(FileItem item) {
        if (mAdapter != null) {
            // Events that arrive before the first load are ignored, because onApkLoaded then reads
            // the full list from AppMan anyway.
            mAdapter.remove(item);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById calls.
     */
    public static class FileItemHolder {
        public TextView mSize;
        public TextView mPath;
        public TextView mName;
        public ImageView mIcon;
        public TextView mDate;
        public TextView mState;
    }

    class MyAdapter extends ArrayAdapter<FileItem> {

        /**
         * Medium-length date format for the device's default locale, used for each file's
         * last-modified time.
         */
        private DateFormat FORMATTER = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        private LayoutInflater mInflater = LayoutInflater.from(mContext);

        public MyAdapter(ArrayList<FileItem> data) {
            super(getActivity().getApplicationContext(), data);
        }

        public View getView(int position, View v, ViewGroup parent) {
            FileItemHolder holder;
            // A new row is inflated and given a holder only when the list offers no view to reuse.
            // A reused row brings its holder back through getTag.
            if (v == null) {
                v = mInflater.inflate(R.layout.item_installer, null);
                holder = new FileItemHolder();
                holder.mIcon = (ImageView) v.findViewById(R.id.item_icon);
                holder.mName = (TextView) v.findViewById(R.id.item_name);
                holder.mPath = (TextView) v.findViewById(R.id.item_path);
                holder.mSize = (TextView) v.findViewById(R.id.item_size);
                holder.mDate = (TextView) v.findViewById(R.id.item_date);
                holder.mState = (TextView) v.findViewById(R.id.item_state);
                v.setTag(holder);
            } else {
                holder = (FileItemHolder) v.getTag();
            }

            FileItem item = getItem(position);
            Drawable icon = item.getIcon();
            // Falls back to the generic app drawable when the item has no icon.
            if (icon == null) {
                holder.mIcon.setImageResource(R.drawable.app);
            } else {
                holder.mIcon.setImageDrawable(item.getIcon());
            }
            holder.mName.setText(item.getName());

            holder.mPath.setText(item.getFile().getAbsolutePath());

            // New files are drawn in magenta. All others are reset to white, which a recycled row
            // needs.
            if (item.isNew()) {
                holder.mName.setTextColor(Color.MAGENTA);
            } else {
                holder.mName.setTextColor(Color.WHITE);
            }

            holder.mDate.setText(FORMATTER.format(new Date(item.getFile().lastModified())));
            holder.mSize.setText(Formatter.formatFileSize(mContext, item.getSize()));

            // States 1 to 4 map to the older, current, newer and not-installed labels, each with
            // its own colour resource. Other values leave the state view untouched.
            switch (item.getState()) {
                case 1:
                    holder.mState.setText(R.string.apk_file_state_older);
                    holder.mState.setTextColor(mContext.getResources().getColor(
                            R.color.apk_file_state_older));
                    break;

                case 2:
                    holder.mState.setText(R.string.apk_file_state_current);
                    holder.mState.setTextColor(mContext.getResources().getColor(
                            R.color.apk_file_state_current));
                    break;

                case 3:
                    holder.mState.setText(R.string.apk_file_state_newer);
                    holder.mState.setTextColor(mContext.getResources().getColor(
                            R.color.apk_file_state_newer));
                    break;
                case 4:
                    holder.mState.setText(R.string.apk_file_state_not_install);
                    holder.mState.setTextColor(mContext.getResources().getColor(
                            R.color.apk_file_state_not_install));
                    break;
            }

            return v;
        }
    }

    /**
     * Apk file sorting
     */
    class NameComparatorAz implements Comparator<FileItem> {
        /**
         * Compares names without regard to case. If either item or the first item's name is null,
         * the pair counts as equal.
         */
        public int compare(FileItem o1, FileItem o2) {
            if (o1 != null && o2 != null && o1.getName() != null) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            } else {
                return 0;
            }
        }
    }

    class NameComparatorZa implements Comparator<FileItem> {
        public int compare(FileItem o1, FileItem o2) {
            if (o1 != null && o2 != null && o1.getName() != null) {
                return -o1.getName().compareToIgnoreCase(o2.getName());
            } else {
                return 0;
            }
        }
    }

    class SizeComparator09 implements Comparator<FileItem> {
        public int compare(FileItem o1, FileItem o2) {
            if (o1 != null && o2 != null) {
                // Orders by size through the difference of the two sizes. For example, 5000 and
                // 2000 give 3000, so the larger file sorts after the smaller one.
                return (int) (o1.getSize() - o2.getSize());
            } else {
                return 0;
            }
        }
    }

    class SizeComparator90 implements Comparator<FileItem> {
        public int compare(FileItem o1, FileItem o2) {
            if (o1 != null && o2 != null) {
                // The negated difference gives the reverse order, with the largest file first.
                return -(int) (o1.getSize() - o2.getSize());
            } else {
                return 0;
            }
        }
    }

    class StateComparatorP implements Comparator<FileItem> {
        public int compare(FileItem o1, FileItem o2) {
            if (o1 != null && o2 != null) {
                // Subtracts in reverse order, so higher states come first. For example, states 1
                // and 4 give 4 - 1 = 3, which puts the state-4 item ahead.
                return o2.getState() - o1.getState();
            } else {
                return 0;
            }
        }
    }

    class StateComparatorM implements Comparator<FileItem> {
        public int compare(FileItem o1, FileItem o2) {
            if (o1 != null && o2 != null) {
                // The negation of StateComparatorP, so lower states come first.
                return -(o2.getState() - o1.getState());
            } else {
                return 0;
            }
        }
    }

    /**
     * Deletes one APK file in the background. It keeps the item and its message id in fields that
     * onPostExecute reads.
     */
    class ApkFileTask extends AsyncTaskCompat<FileItem, Boolean, Boolean> {

        private FileItem mFile;
        private int limitId;

        public ApkFileTask(FileItem item) {
            mFile = item;
        }

        @Override
        protected Boolean doInBackground(FileItem... params) {
            boolean res;
            // The message id follows the result of delete().
            res = mFile.getFile().delete();
            if (res) {
                limitId = R.string.backup_file_deleted;
            } else {
                limitId = R.string.apk_backup_delete_error;
            }

            // If a regular file is still at the path after the attempt, the task reports failure
            // whatever delete() returned.
            if (mFile.getFile().isFile()) {
                res = false;
                limitId = R.string.apk_backup_delete_error;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The toast is always shown. The adapter and AppMan are updated only when the delete
            // succeeded.
            showToast(limitId);
            if (result) {
                mAdapter.remove(mFile);
                mAdapter.notifyDataSetChanged();
                AppMan.get(mContext).removeApkFile(mFile);
            }
        }

    }
}
