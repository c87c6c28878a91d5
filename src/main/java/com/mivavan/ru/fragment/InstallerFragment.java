/*
 * Lists the APK files that AppMan finds in a RecyclerView under a header row, lets the user check
 * files for bulk deletion, and offers a per-row context menu to install, open the market page,
 * copy the file into the system partition with root, or delete it. onViewCreated builds the
 * adapter, registers the fragment as AppMan's APK listener and starts the scan, possibly after a
 * storage permission request; AppMan's callbacks then add, change and remove rows and fill the
 * header. mSelectedSize is shared by checkbox toggles, bulk selection tasks and deletion progress,
 * and it decides whether the delete button is enabled. selectedItem carries the tapped row from
 * onCreateContextMenu to onContextItemSelected.
 */
package com.mivavan.ru.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PrefUtils;
import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.RebootDialogFragment;
import com.mivavan.about.Intents;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.mivavan.ru.util.Logging;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.belrolia.pro.R;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Serves both as AppMan's APK listener and as the click listener of the delete button.
 */
public class InstallerFragment extends BaseFragment implements AppMan.OnApkLoaderListener, View.OnClickListener {

    private Button mButtonDelete;
    private RecyclerView recyclerView;

    private ApkAdapter adapter;
    private AppMan mAm;

    /**
     * Sum of the sizes of the checked files, in the units of FileItem.getSize, which are passed to
     * formatFileSize. Checking files of 2000 and 3000 gives 5000; unchecking the first leaves
     * 3000. It is reset by selecteNone and by both bulk selections.
     */
    long mSelectedSize = 0;
    /**
     * Set by both a tap and onCreateContextMenu, read by onContextItemSelected; it is never
     * cleared, so it keeps the last row whose menu opened.
     */
    private FileItem selectedItem;
    /**
     * Formatted total size of external storage, computed once in onViewCreated and placed in the
     * header's second line by onApkLoaded.
     */
    private String totalStr;


    /**
     * The listener that each ApkViewHolder puts on its row view, so a tap opens that row's context
     * menu.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleOnClick(v);
        }

    };
    /**
     * Assigned in onViewCreated; toasts, size formatting and the view holders read it, so it is
     * null before the view exists.
     */
    Context context;

    /**
     * Attached to every row checkbox; the checkbox tag tells it which file changed.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            handleOnCheckedChanged(buttonView, isChecked);
        }

    };


    /**
     * Does nothing before onViewCreated has built the adapter.
     */
    private void applySorter() {
        if (adapter != null) {
            adapter.sort(getSorter());
        }
    }

    /**
     * Maps the stored preference to an order: 0 is name A–Z, 1 is largest size first, 2 is highest
     * state first. Any other value falls back to name order, for example a stored 7.
     */
    private Comparator<FileItem> getSorter() {
        int sortType = PrefUtils.getInt(getActivity(), R.string.key_sort_apk, 0);
        switch (sortType) {
            case 0:
                return new NameComparatorAz();
            case 1:
                return new SizeComparator90();
            case 2:
                return new StateComparatorP();
        }
        return new NameComparatorAz();
    }

    /**
     * The checkbox tag holds the FileItem bound in ApkViewHolder.bind, so its flag and the running
     * total move together.
     */
    private void handleOnCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Logging.enter(isChecked);
        ((FileItem) buttonView.getTag()).isChecked = isChecked;
        // A file of size 4096 adds 4096 when checked and subtracts 4096 when unchecked.
        mSelectedSize += (isChecked ? 1 : -1) * ((FileItem) buttonView.getTag()).getSize();
        setButtonEnabled();

    }

    /**
     * Remembers the tapped row before opening its menu, the same way a long press is handled
     * through onCreateContextMenu.
     */
    private void handleOnClick(View v) {
        selectedItem = (FileItem) v.getTag();
        v.showContextMenu();
    }


    /**
     * Deletes one file with the same background task as bulk deletion, but with no confirmation
     * dialog.
     */
    private void onDelete(final FileItem item) {
        new ApkFileTask().executeParalel(item);
    }

    private void onInstall(FileItem item) {
        org.dalritro.rootapps.utils.Intents.startInstallIntent(getActivity(), item.getFile());
    }

    /**
     * While AdUtil reports ads, a go-pro dialog is shown instead of the market page for the file's
     * package.
     */
    private void onInstallMarket(FileItem item) {
        if (AdUtil.hasAd()) {
            Dialog dialog = DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package));
            dialog.show();
        } else {

            Intents.startMarketAppActivity(getActivity(), item.getPkg());

        }
    }


    /**
     * Checks every file whose state is 1, which ApkViewHolder shows as the older state. It then
     * rebuilds mSelectedSize from scratch, counting files that were already checked as well.
     */
    private void selectOldApks() {
        new AsyncTaskCompat<Void, FileItem, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The total is zeroed so the loop can rebuild it; the isChecked test below also
                // counts earlier selections.
                mSelectedSize = 0;
                for (FileItem f : mAm.getApks()) {

                    if (f.getState() == 1) {
                        f.isChecked = true;
                        publishProgress(f);
                    }
                    if (f.isChecked) {
                        mSelectedSize += f.getSize();
                    }
                }
                return null;
            }

            // Runs on the main thread for each newly checked file and rebinds all rows and the
            // button state.
            protected void onProgressUpdate(FileItem... values) {
                notifyDataChanged();
            }
        }.executeParalel();
    }

    /**
     * Checks every file whose package name plus version code already appeared earlier in list
     * order; the first file of each group stays as it was. For example, three files of package a
     * at version 5 all give key a5: the first is stored and the second and third are checked.
     */
    private void selectRedundantApks() {
        new AsyncTaskCompat<Void, FileItem, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, FileItem> map = new HashMap<String, FileItem>();
                mSelectedSize = 0;
                for (FileItem f : mAm.getApks()) {
                    String key = f.getPkg() + f.versionCode;
                    if (map.containsKey(key)) {
                        f.isChecked = true;
                        publishProgress(f);
                    } else {
                        map.put(key, f);
                    }

                    if (f.isChecked) {
                        mSelectedSize += f.getSize();
                    }

                }
                return null;
            }

            protected void onProgressUpdate(FileItem... values) {
                notifyDataChanged();
            }
        }.executeParalel();
    }

    /**
     * Unchecks every file and zeroes the total; onDestroyView calls it, so a selection does not
     * survive view recreation.
     */
    private void selecteNone() {
        Collection<FileItem> items = mAm.getApks();
        for (FileItem item : items) {
            item.isChecked = false;
        }
        mSelectedSize = 0;
        adapter.notifyDataSetChanged();
    }


    private void setButtonEnabled() {
        mButtonDelete.setEnabled(mSelectedSize > 0);
    }

    /**
     * Behind the same ad gate, this copies the APK into /system/priv-app/ when that directory
     * exists, and into /system/app/ otherwise, keeping the file name. It then remounts /system
     * read-write and runs chmod 644 (rw-r--r--) through a root shell. doInBackground returns a
     * string resource id that onPostExecute shows.
     */
    private void startSysInstallIntent(final FileItem item) {
        if (AdUtil.hasAd()) {
            Dialog dialog = DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package));
            dialog.show();
            return;
        }
        new AsyncTaskCompat<Void, Void, Integer>() {
            ProgressDialog dialog;

            protected Integer doInBackground(Void... params) {
                if (RootTools.isAccessGiven()) {
                    String path = item.getFile().getAbsolutePath();

                    File f = new File(path);
                    // The existence check goes through RootTools, so a source file that is missing
                    // yields apk_file_not_found instead of a copy attempt.
                    if (RootTools.exists(path)) {
                        String sysPath;
                        // For a file named foo.apk the target becomes /system/priv-app/foo.apk on
                        // devices that have that directory.
                        if (RootTools.exists("/system/priv-app/")) {
                            sysPath = "/system/priv-app/" + f.getName();
                        } else {
                            sysPath = "/system/app/" + f.getName();
                        }

                        try {
                            RootTools.copyFile(path, sysPath, true, true);
                            RootTools.remount("/system/", "rw");

                            // The path is quoted so that spaces or shell characters in the file
                            // name stay one argument to chmod.
                            CommandCapture cmd = new CommandCapture(0, "chmod 644 " + shellQuote(sysPath));
                            RootTools.getShell(true).add(cmd);
                            return R.string.sys_install_succcess;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return R.string.sys_install_fail;
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                            return R.string.sys_install_fail;
                        } catch (RootDeniedException e) {
                            e.printStackTrace();
                            return R.string.su_error;
                        }

                    } else {
                        return R.string.apk_file_not_found;
                    }
                }
                // Reached when root access is not given.
                return R.string.su_error;


            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    if (dialog != null) dialog.dismiss();
                    if (R.string.sys_install_succcess == result) {
                        Toast.makeText(context, getString(result, item.getName()), Toast.LENGTH_LONG)
                             .show();
                        showRebootDialog();

                    } else {
                        Toast.makeText(context, result, Toast.LENGTH_LONG)
                             .show();
                    }

                } catch (Throwable e) {
                    Logging.error(e);
                }
            }

            // Runs on the main thread before the background work and shows an indeterminate
            // progress dialog that onPostExecute dismisses.
            protected void onPreExecute() {
                dialog =
                        ProgressDialog.show(getActivity(), "", getString(R.string.installing), true);
                dialog.show();
            }

        }.executeParalel();
    }


    /**
     * The list becomes an array because the task takes its files as varargs.
     */
    protected void deleteSelectedFiles(ArrayList<FileItem> selectedItems) {
        new ApkFileTask().executeParalel(selectedItems.toArray(new FileItem[0]));
    }


    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_installer_option;
    }

    /**
     * Called after every selection change so the rows and the delete button match the checked
     * flags.
     */
    protected void notifyDataChanged() {
        adapter.notifyDataSetChanged();
        setButtonEnabled();
    }

    @Override
    public void onApkAdded(FileItem item) {
        if (adapter != null)
            adapter.addItem(item);
    }

    @Override
    public void onApkChanged(FileItem item) {
        if (adapter != null)
            adapter.changeItem(item);
    }

    @Override
    public void onApkLoaded() {
        Logging.enter("apk");
        String backupSize =
                Formatter.formatFileSize(getActivity(), mAm.getBackupAppStorageSize());
        String header1 = getString(R.string.apk_, mAm.getApks().size());
        String header2 = getString(R.string.storage_use_total, backupSize, totalStr);
        adapter.setHeaderData(header1, header2);
        adapter.addItems(mAm.getApks());
    }

    @Override
    public void onApkRemoved(FileItem item) {
        if (adapter != null)
            adapter.removeItem(item);

    }


    /**
     * The delete button collects the checked files. With none checked it shows a toast; otherwise
     * deletion waits for OK in the confirmation dialog. Ad points increase on every press, even
     * when nothing is selected.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.action_delete) {
            final ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
            ArrayList<FileItem> items = mAm.getApks();
            for (FileItem apkFileItem : items) {
                if (apkFileItem.isChecked)
                    selectedItems.add(apkFileItem);
            }
            if (selectedItems.size() == 0) {
                Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
            } else {
                DeleteApkDialogFragment.show(getFragmentManager(), selectedItems, new DeleteApkDialogFragment.Callback() {
                    @Override
                    public void onOK() {
                        deleteSelectedFiles(selectedItems);
                    }
                });

            }
            AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL", 3);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Reads the row remembered by onCreateContextMenu. If no row's menu was opened, the selection
        // is ignored.
        FileItem apkItem = selectedItem;
        if (apkItem == null)
            return false;
        if (id == R.id.menu_install) {
            onInstall(apkItem);
            Analytics.sendInstallerAction(getActivity(), "Install");

        } else if (id == R.id.menu_market_install) {
            onInstallMarket(apkItem);
            Analytics.sendInstallerAction(getActivity(), "Install Market");

        } else if (id == R.id.menu_sys_install) {
            Analytics.sendInstallerAction(getActivity(), "Install as sys");

            startSysInstallIntent(apkItem);

        } else if (id == R.id.menu_delete) {
            Analytics.sendInstallerAction(getActivity(), "Delete");

            onDelete(apkItem);
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        new MenuInflater(getActivity()).inflate(R.menu.menu_installer, menu);

        // The row whose menu opens, by a tap or a long press.
        FileItem item = selectedItem = (FileItem) v.getTag();
        if (item != null) {
            menu.setHeaderTitle(item.getName());
            menu.setHeaderIcon(item.getIcon());
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_installer, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selecteNone();
        mAm.removeApkLoadListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_select_redundant) {
            selectRedundantApks();
        } else if (id == R.id.menu_select_old) {
            selectOldApks();
        }

        return true;
    }

    /**
     * Support Fragment 19.1.0 gets no permission result: a host activity that hands its own on
     * starts the scan here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (getContext().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            mAm.loadApk();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    protected void onSearchClose() {
        super.onSearchClose();
        if (adapter != null)
            adapter.setFilter(null);
    }

    @Override
    protected void onSearchQueryTextChange(String newText) {
        if (adapter != null)
            adapter.setFilter(newText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new ItemDividerDecoration(context, RecyclerView.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);



        mButtonDelete = (Button) view.findViewById(R.id.action_delete);
        mButtonDelete.setOnClickListener(this);
        // The layout, shared with the program's installer tab, hides it.
        mButtonDelete.setVisibility(View.VISIBLE);

        mAm = AppMan.get(getActivity());
        totalStr =
                Util.getTotalSize(context, Environment.getExternalStorageDirectory());

        adapter = new ApkAdapter(context);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClick(v);
            }
        });
        recyclerView.setAdapter(adapter);
        mAm.addApkLoadListener(this);

        if (getContext().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    101);
        } else {
            mAm.loadApk();
        }

    }


    @Override
    protected void setSorter(int sorter) {
        PrefUtils.setInt(getActivity(), R.string.key_sort_apk, sorter);
        applySorter();
    }

    protected void showRebootDialog() {
        RebootDialogFragment.showRebootDialog(getFragmentManager());
    }

    /**
     * Wraps the argument in single quotes and turns each inner quote into '\''. For example, it's
     * becomes 'it'\''s', and /sdcard/a b.apk becomes '/sdcard/a b.apk'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }


    /**
     * Orders larger files first by negating the size difference: sizes 10 and 3 give -(7), so the
     * 10 comes first. A null item compares as equal.
     */
    class SizeComparator90 implements Comparator<FileItem> {

        @Override
        public int compare(FileItem f1, FileItem f2) {
            if (f1 == null || f2 == null) {
                return 0;
            }

            return -(int) (f1.getSize() - f2.getSize());

        }

    }

    /**
     * Case-insensitive name order; a null item, or a first item without a name, compares as equal.
     */
    class NameComparatorAz implements Comparator<FileItem> {

        @Override
        public int compare(FileItem f1, FileItem f2) {

            if (f1 == null || f2 == null || f1.getName() == null) {
                return 0;
            }

            return f1.getName().compareToIgnoreCase(f2.getName());

        }

    }

    /**
     * Orders higher states first: states 4 and 2 give 2 - 4 = -2, so the state 4 file comes first.
     */
    class StateComparatorP implements Comparator<FileItem> {

        @Override
        public int compare(FileItem f1, FileItem f2) {
            if (f1 == null || f2 == null) {
                return 0;
            }

            return f2.getState() - f1.getState();
        }

    }

    /**
     * original keeps every file in arrival order and data keeps the filtered, possibly sorted rows
     * on screen. Adapter position 0 is the header, so data index i sits at position i + 1. The
     * methods that touch both lists do so under lock.
     */
    class ApkAdapter extends RecyclerView.Adapter<InstallerFragment.ItemViewHolder> {

        protected LayoutInflater inflater;
        String headerLine1, headerLine2;
        private String filter = null;
        private final Object lock = new Object();
        /**
         * Never reassigned, so every data row gets view type 1, and onCreateViewHolder builds an
         * ApkViewHolder for it.
         */
        private boolean userApp = false;
        View.OnClickListener onClickListener;
        private final ArrayList<FileItem> data;
        private final ArrayList<FileItem> original;

        public ApkAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            original = new ArrayList<FileItem>();
            data = new ArrayList<FileItem>();

        }

        /**
         * Rebuilds data from original: the full copy for an empty or null filter, otherwise only
         * the matching files.
         */
        private void applyFilter() {
            synchronized (lock) {
                if (TextUtils.isEmpty(filter)) {
                    data.clear();
                    data.addAll(original);
                } else {
                    data.clear();
                    for (FileItem f : original) {
                        if (isMatched(f)) {
                            data.add(f);
                        }
                    }
                }
            }
        }

        /**
         * A file matches when its toString contains the filter or any space-separated word starts
         * with it; the comparison is case-sensitive. Filter Cam matches Camera 1.2, but cam does
         * not.
         */
        private boolean isMatched(FileItem f) {
            if (f == null)
                return false;
            if (TextUtils.isEmpty(filter))
                return true;

            String content = f.toString();
            if (content.contains(filter)) return true;
            String[] splited = content.split(" ");
            for (String s : splited) {
                if (s.startsWith(filter)) return true;
            }
            return false;
        }

        /**
         * The file always goes into original; it reaches data only when it matches. The position
         * notified is getItemCount() - 1: with 3 rows before the add, the count becomes 5 and
         * position 4 is data index 3 plus the header.
         */
        public void addItem(FileItem item) {
            synchronized (lock) {
                original.add(item);
                if (isMatched(item)) {
                    data.add(item);
                    notifyItemInserted(getItemCount() - 1);
                }
            }
        }

        public void addItems(ArrayList<FileItem> items) {
            original.addAll(items);
            applyFilter();
            // applyFilter rebuilds every row, filtered and in load order.
            notifyDataSetChanged();

        }

        /**
         * Only a visible row is refreshed, at its data index plus one for the header.
         */
        public void changeItem(FileItem item) {
            synchronized (lock) {
                int position = data.indexOf(item);
                if (position >= 0) {
                    notifyItemChanged(position + 1);
                }
            }
        }

        @Override
        public int getItemCount() {
            return data.size() + 1;
        }

        // Position 0 is the header row; data items are shifted by one
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            return userApp ? 2 : 1;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            if (position == 0) {
                holder.bind(headerLine1, headerLine2);
            } else {
                holder.bind(data.get(position - 1));
            }

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new HeaderViewHolder(inflater.inflate(R.layout.item_header_info, parent, false));
            } else {
                return new ApkViewHolder(inflater.inflate(R.layout.item_installer, parent, false));
            }
        }

        /**
         * The file leaves both lists, and the removal is announced at its shifted position only if
         * it was visible.
         */
        public void removeItem(FileItem item) {
            synchronized (lock) {
                original.remove(item);
                int index = data.indexOf(item);
                if (index >= 0) {
                    data.remove(index);
                    notifyItemRemoved(index + 1);
                }
            }

        }

        /**
         * A null or empty filter shows every file again; the whole list is rebound because any row
         * may appear or vanish.
         */
        public void setFilter(String filter) {
            this.filter = filter;
            applyFilter();
            notifyDataSetChanged();
        }

        /**
         * The header is rebound in place at position 0.
         */
        public void setHeaderData(String line1, String line2) {
            headerLine1 = line1;
            headerLine2 = line2;
            notifyItemChanged(0);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Sorts only the visible rows in place; original keeps arrival order, so a later filter
         * change or bulk add rebuilds the rows unsorted until sort runs again.
         */
        public void sort(Comparator<FileItem> comparator) {
            synchronized (lock) {
                try {
                    Collections.sort(data, comparator);
                    notifyDataSetChanged();
                } catch (Throwable t) {

                }

            }
        }



    }


    /**
     * Base holder with empty bind methods, so onBindViewHolder can call either overload whatever
     * the row type.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(FileItem item) {

        }

        public void bind(String title, String info) {

        }
    }

    /**
     * Listeners are attached once per holder. The tags set in bind tell the shared listeners which
     * file the recycled row now shows.
     */
    class ApkViewHolder extends ItemViewHolder {
        private final ImageView mIcon;
        private final TextView mName;
        private final CheckBox mCheck;
        private final TextView mSize;
        private final TextView mState;

        public ApkViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.item_icon);
            mName = (TextView) itemView.findViewById(R.id.item_name);
            mCheck = (CheckBox) itemView.findViewById(R.id.check);
            // The program's rows, which share the layout, hide it.
            mCheck.setVisibility(View.VISIBLE);

            mSize = (TextView) itemView.findViewById(R.id.item_size);
            mState = (TextView) itemView.findViewById(R.id.item_state);
            // This is the fragment's onClickListener field, not the adapter's, so a tap reaches
            // handleOnClick.
            itemView.setOnClickListener(onClickListener);
            mCheck.setOnCheckedChangeListener(onCheckedChangeListener);
            // Registering the row lets a long press open the same menu as a tap.
            registerForContextMenu(itemView);
        }

        public void bind(FileItem item) {
            // The tags are updated before setChecked, so any check listener call caused by binding
            // sees this file, not the row's previous one.
            itemView.setTag(item);
            mCheck.setTag(item);
            if (item.getIcon() == null) {
                mIcon.setImageResource(R.drawable.ic_app);
            } else {
                mIcon.setImageDrawable(item.getIcon());
            }
            mName.setText(item.getName());
            mSize.setText(Formatter.formatFileSize(context, item.getSize()));
            mSize.setTag(item);

            mCheck.setTag(item);
            mCheck.setChecked(item.isChecked);

            // States 2, 1, 3 and 4 show current, older, newer and not installed, each in its own
            // color.
            switch (item.getState()) {
                case 2:
                    mState.setText(R.string.apk_file_state_current);
                    mState.setTextColor(context.getResources().getColor(R.color.apk_file_state_current));
                    break;
                case 1:
                    mState.setText(R.string.apk_file_state_older);
                    mState.setTextColor(context.getResources().getColor(R.color.apk_file_state_older));
                    break;
                case 3:
                    mState.setText(R.string.apk_file_state_newer);
                    mState.setTextColor(context.getResources().getColor(R.color.apk_file_state_newer));
                    break;
                case 4:
                    mState.setText(R.string.apk_file_state_not_install);
                    mState.setTextColor(context.getResources().getColor(R.color.apk_file_state_not_install));
                    break;
            }
        }
    }

    /**
     * Header row with two text lines and a progress view.
     */
    class HeaderViewHolder extends ItemViewHolder {
        private final TextView text1;
        private final TextView text2;
        private final View progress;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
            progress = itemView.findViewById(R.id.progress);
        }

        @Override
        public void bind(String title, String info) {
            // The progress view stays visible while either line is empty, which is the case before
            // onApkLoaded supplies both lines.
            progress.setVisibility(
                    TextUtils.isEmpty(title) || TextUtils.isEmpty(info) ? View.VISIBLE : View.GONE);
            text1.setText(title);
            text2.setText(info);
        }
    }

    /**
     * Deletes each given file in the background and publishes each file that was actually removed.
     * A failed delete is skipped and not counted: with three files and one failure, the toast
     * reports 2.
     */
    class ApkFileTask extends AsyncTaskCompat<FileItem, FileItem, Integer> {

        @Override
        protected Integer doInBackground(FileItem... files) {
            int count = 0;
            for (FileItem f : files) {

                if (f.getFile().delete()) {
                    publishProgress(f);
                    count++;
                }
            }

            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Skips the toast once the fragment is detached, because getString needs an attached
            // fragment.
            if (isAdded() == false) {
                return;
            }
            Toast.makeText(context, getString(R.string.file_deleted_, result), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(FileItem... values) {

            if (isAdded() == false)
                return;
            try {
                FileItem value = values[0];
                AppMan.get(context).removeApkFile(value);
                if (value.isChecked)
                    mSelectedSize -= value.getSize();
                notifyDataChanged();
            } catch (Throwable t) {

            }
        }

    }
}
