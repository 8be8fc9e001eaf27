/*
 * An activity that lets the user pick a file to load, a name to save under, or a folder. It
 * browses both plain file paths and Storage Access Framework grants through DocumentFile. onCreate
 * chooses one of three SelectFile strategies from the intent's mode extra, and that strategy's
 * constructor inflates the layout and binds the shared view fields. Every navigation goes through
 * showFileList, which records m_cur_path and starts a ShowFileTask to list the folder on a worker
 * thread; a null path means the top-level listing of the root, the persisted grants and a picker
 * row. The chosen Uri, and in save mode the filter index, goes back through setResult, with
 * RESULT_CANCELED as the default. The dialog fragments and buttons share the m_is_dlg_opening and
 * m_is_clicked flags, so a second dialog or a repeated tap does nothing.
 */
package jp.fenroto.evenhead.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class SelFileDlg extends FragmentActivity {
    /**
     * Bundle keys for the instance state written in onSaveInstanceState. KEY_CMB_FKIND_POPUP holds
     * the spinner's own dialog state, and KEY_URI holds the folder being shown, or null for the
     * top-level listing.
     */
    private static final String KEY_LV_POSITION = "list view position";
    private static final String KEY_LV_Y = "list view Y";
    private static final String KEY_CMB_FKIND = "combo file kind";
    private static final String KEY_CMB_FKIND_POPUP = "popup for combo file kind";
    private static final String KEY_URI = "current uri";
    private static final String KEY_PATH_SCROLL_X = "path scroll-x";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";

    /**
     * Request codes for the three system pickers started by doStorageAccessFramework;
     * ConcretePauseOnResultHandler switches on these values to decide what to do with the result.
     */
    private static final int REQUEST_ACTION_OPEN_DOCUMENT_TREE = 0;
    private static final int REQUEST_ACTION_OPEN_DOCUMENT = 1;
    private static final int REQUEST_ACTION_CREATE_DOCUMENT = 2;

    /**
     * These view fields are bound by whichever SelectFile constructor runs. Fields missing from
     * the chosen layout stay null: m_edit_fname exists only in save mode, m_cmb_fkind only in load
     * and save, and m_btn_new_folder and m_btn_ok only in save and folder. That is why the code
     * tests them for null.
     */
    private HorizontalScrollView m_sv_path;
    private TextView m_txt_path;
    private ProgressBar m_pbar;
    private ListView m_lv_file;
    private ExtendEditText m_edit_fname;
    private Button m_btn_up_folder;
    private Button m_btn_new_folder;
    private ExtendSpinner m_cmb_fkind;
    private Button m_btn_ok;

    /**
     * The folder being shown, set on the main thread by showFileList; null means the top-level
     * listing. Save, folder OK and new-folder all create in or return this folder.
     */
    private DocumentFile m_cur_path;
    /**
     * Runs parallel to the adapter rows, so position i here is row i. A null entry marks the row
     * that opens the system picker. It stays null until the first AdapterClearRunnable runs.
     */
    private ArrayList<DocumentFile> m_file_list;

    /**
     * The mode strategy chosen in onCreate; it decides the layout, whether files are listed, and
     * what file clicks, OK and the picker row do.
     */
    private SelectFile m_state = null;
    private FilterList m_filter;
    /**
     * The filter position the current listing was built with. It starts at -1 before any listing.
     * OnCmbFKind compares against it so that selecting the position already in use does not
     * relist.
     */
    private int m_fkind = -1;

    private FileListAdapter m_adapter;
    /**
     * Readable and writable directories, plus their canonical forms, gathered once by getWritable.
     * addWritablePath uses them to add a route down through folders that do not list those
     * directories themselves.
     */
    private ArrayList<File> m_writable_list;
    /**
     * The file or folder named by the intent, or null. It sets the starting folder and protects
     * the grant that covers it from removal on long click.
     */
    private DocumentFile m_ini_path;

    /**
     * Main-thread handler that every ShowFileTask posts its view updates to, so views are only
     * touched on the UI thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * The listing in progress, or null once FinishShowFileList has run. Callers stop it before
     * starting another, and join it before finishing.
     */
    private ShowFileTask m_task = null;

    /**
     * Set when OK or Cancel is pressed to ignore repeat taps; the message and overwrite dialogs
     * clear it again so OK can be retried.
     */
    private boolean m_is_clicked = false;
    /**
     * True while one of this activity's dialogs or the spinner popup is open; the openers check it
     * so only one dialog is shown at a time. Both flags survive recreation through the saved
     * state.
     */
    private boolean m_is_dlg_opening = false;

    /**
     * onActivityResult, onPause and onResume forward to this handler; the picker results
     * themselves are handled in its pauseOnActivityResult.
     */
    private final PauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        Intent intent = getIntent();

        // The strategy constructor calls setContentView and binds the view fields, so this must
        // run before any view field is used below.
        FMODE mode = (FMODE) getSerializableExtra(intent, getString(R.string.SelFileIntentMode));
        assert mode != null;
        switch (mode) {
        case LOAD:
            m_state = new SelectLoadFile();
            break;
        case SAVE:
            m_state = new SelectSaveFile();
            break;
        case FOLDER:
            m_state = new SelectFolder();
            break;
        }

        // Stretch the window to the full screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // ShowFileTask fills the adapter and m_file_list in step; both click listeners look up
        // m_file_list by the row position they are given.
        m_adapter = new FileListAdapter(this);
        m_lv_file.setAdapter(m_adapter);
        m_lv_file.setOnItemClickListener(new OnFileClick());
        m_lv_file.setOnItemLongClickListener(new OnFileLongClick());

        // Build the writable list before the first listing, because addWritablePath reads it on
        // the worker thread.
        getWritable();

        FilterList filter = (FilterList) getSerializableExtra(intent, getString(R.string.SelFileIntentFilter));

        // Only the load and save layouts have a filter spinner; folder mode keeps m_filter null,
        // so every listing there is unfiltered.
        if (m_cmb_fkind != null) {
            m_filter = filter;

            List<String> list = new ArrayList<>();

            // With no filters, a single catch-all item is shown. m_filter is then null or empty,
            // so ShowFileTask and onOk apply no extension.
            if (m_filter == null || m_filter.isEmpty()) {
                list.add("全てのファイル");
            } else {
                for (Filter f : m_filter.getList()) {
                    list.add(f.getName());
                }
            }

            ArrayAdapter<String> filter_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
            filter_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            m_cmb_fkind.setAdapter(filter_adapter);
            m_cmb_fkind.setOnItemSelectedListener(new OnCmbFKind());
            // The initial filter index comes from the intent and defaults to 0. It is set before
            // showFileList, which reads the selected position.
            m_cmb_fkind.setSelection(intent.getIntExtra(getString(R.string.SelFileIntentFilterIndex), 0));
            m_cmb_fkind.setClickCheckListener(new SpinnerClickCheckListener());
        }

        // The Uri may name a file or a folder; the branches below handle both.
        Uri uri = getUri(intent, getString(R.string.SelFileIntentFile));
        if (uri == null) {
            m_ini_path = null;
        } else {
            m_ini_path = FileContract.buildDocumentFileFromUri(this, uri);
        }

        // A fresh start, not a recreation: pick the starting folder and the initial name from the
        // intent.
        if (saved == null) {
            if (m_ini_path == null) {
                // With no initial path, the first directory that exists and is writable wins. The
                // order is: public external storage root, app external files dir, any entry of
                // getExternalFilesDirs, internal files dir, and finally "/" if even that is null.
                File dir = Environment.getExternalStoragePublicDirectory("");
                if (dir == null || !dir.exists() || !dir.canWrite()) {
                    dir = getExternalFilesDir("");
                }

                if (dir == null || !dir.exists() || !dir.canWrite()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        for (File f : SelFileDlg.this.getExternalFilesDirs(null)) {
                            if (f != null && f.exists() && f.canWrite()) {
                                dir = f;
                                break;
                            }
                        }
                    }
                }

                if (dir == null || !dir.exists() || !dir.canWrite()) {
                    dir = getFilesDir();
                }

                // The last fallback, "/", is only used when getFilesDir returned null.
                showFileList(DocumentFile.fromFile(dir == null ? new File("/") : dir), 0, 0);

                if (m_edit_fname != null) {
                    m_edit_fname.setText("");
                }
            } else if (m_ini_path.isDirectory()) {
                // The initial path is a folder, so list it and leave the name empty.
                showFileList(m_ini_path, 0, 0);

                if (m_edit_fname != null) {
                    m_edit_fname.setText("");
                }
            } else {
                // The initial path is a file, so list its parent. If getParentPath returns null,
                // this becomes the top-level listing.
                showFileList(getParentPath(m_ini_path), 0, 0);

                // Put the file's name in the save field with the cursor at the end, so OK saves
                // over the same name unless the user edits it.
                if (m_edit_fname != null) {
                    String str = m_ini_path.getName();
                    m_edit_fname.setText(str);
                    m_edit_fname.setSelection(str.length());
                }
            }
        } else {
            // Recreated: restore the filter selection first, because showFileList reads it, then
            // relist the saved folder at the saved scroll position.
            if (m_cmb_fkind != null) {
                m_fkind = saved.getInt(KEY_CMB_FKIND);
                m_cmb_fkind.setSelection(m_fkind);
            }

            // A null saved Uri restores the top-level listing.
            uri = getUri(saved, KEY_URI);
            showFileList(uri == null ? null : FileContract.buildDocumentFileFromUri(this, uri),
                    saved.getInt(KEY_LV_POSITION), saved.getInt(KEY_LV_Y));
        }

        // Leaving without a choice reports RESULT_CANCELED; only the load, save, folder-OK and
        // picker paths replace it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        m_on_result_handler.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // In the top-level listing m_cur_path is null, so back is ignored there.
        if (m_cur_path != null) {
            DocumentFile parent = getParentPath(m_cur_path);
            // At a top with no parent, back goes to the top-level listing only in modes where that
            // listing can lead to the system picker; otherwise back does nothing.
            if (parent != null || m_state.hasStorageAccessFramework()) {
                showFileList(parent, 0, 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tell the result handler that the activity is paused; results are then dispatched through
        // pauseOnActivityResult.
        m_on_result_handler.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_on_result_handler.resume();
    }

    @Override
    protected void onDestroy() {
        // Close the spinner popup and stop the listing; stopTask withdraws the pending runnables
        // so none of them touches views after destruction.
        if (m_cmb_fkind != null) {
            m_cmb_fkind.closeDialog();
        }
        // The listing thread is not joined here; once stopped, it posts nothing more.
        if (m_task != null) {
            m_task.stopTask();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null Uri is stored for the top-level listing, and onCreate turns it back into a null
        // path.
        if (m_cur_path == null) {
            outState.putParcelable(KEY_URI, null);
        } else {
            outState.putParcelable(KEY_URI, m_cur_path.getUri());
        }

        // An empty or not yet filled list restores to the top, position 0 with offset 0.
        if (m_file_list == null || m_file_list.isEmpty()) {
            outState.putInt(KEY_LV_POSITION, 0);
            outState.putInt(KEY_LV_Y, 0);
        } else {
            // the list may not be laid out yet while files are still loading
            View first = m_lv_file.getChildAt(0);
            outState.putInt(KEY_LV_POSITION, m_lv_file.getFirstVisiblePosition());
            outState.putInt(KEY_LV_Y, first == null ? 0 : first.getTop());
        }

        // The spinner's popup state is saved so onRestoreInstanceState can hand it back. The key
        // is always written when the spinner exists, which the requireNonNull on restore relies
        // on.
        if (m_cmb_fkind != null) {
            outState.putBundle(KEY_CMB_FKIND_POPUP, m_cmb_fkind.saveManagedDialogs());
            outState.putInt(KEY_CMB_FKIND, m_cmb_fkind.getSelectedItemPosition());
        }

        // The path text scroll offset, replayed later by PathScroll.
        outState.putInt(KEY_PATH_SCROLL_X, m_sv_path.getScrollX());
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);

        if (m_cmb_fkind != null) {
            // The bundle is always present, because onSaveInstanceState writes it whenever the
            // same layout had a spinner.
            Bundle bundle = saved.getBundle(KEY_CMB_FKIND_POPUP);
            Objects.requireNonNull(bundle);
            m_cmb_fkind.restoreManagedDialogs(bundle);
        }

        // Posted rather than applied at once, so the scroll runs after layout, when the path text
        // has its width.
        m_sv_path.post(new PathScroll(saved.getInt(KEY_PATH_SCROLL_X)));

        m_is_clicked = saved.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = saved.getBoolean(KEY_IS_DLG_OPENING);
    }

    private Serializable getSerializableExtra(final Intent intent, final String key) {
        return intent.getSerializableExtra(key);
    }

    private Uri getUri(final Intent intent, final String key) {
        return intent.getParcelableExtra(key);
    }

    private Uri getUri(final Bundle bundle, final String key) {
        return bundle.getParcelable(key);
    }

    /**
     * Collect candidate directories. addWritable drops any that are missing or not both readable
     * and writable, skips duplicates, and also records canonical forms.
     */
    private void getWritable() {
        m_writable_list = new ArrayList<>();

        addWritable(getFilesDir());
        addWritable(getExternalFilesDir(""));
        addWritable(Environment.getExternalStoragePublicDirectory(""));
        addWritable(Environment.getExternalStorageDirectory());

        // The fixed paths are tried as written. addWritable also stores each one's canonical form,
        // so a listing reached by either spelling finds a match.
        addWritable(new File("/sdcard"));
        addWritable(new File("/storage/self/primary"));
        addWritable(new File("/mnt/user/0/primary"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File f : SelFileDlg.this.getExternalFilesDirs(null)) {
                addWritable(f);
            }
        }
    }

    /**
     * Skips null paths and paths that do not exist or are not both readable and writable, since
     * only those can lead the user to a usable folder.
     */
    private void addWritable(final File path) {
        if (path == null || !path.exists() || !path.canRead() || !path.canWrite()) {
            return;
        }

        // File.equals compares path strings, so two spellings of the same directory are both kept.
        // That is intended, so either can be matched.
        if (m_writable_list.contains(path)) {
            return;
        }

        m_writable_list.add(path);

        // The canonical form is checked again and added only if it is new. If resolving it throws,
        // only the path as given is kept.
        try {
            File p = path.getCanonicalFile();
            if (p.exists() && p.canRead() && p.canWrite()) {
                if (!m_writable_list.contains(p)) {
                    m_writable_list.add(p);
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns at once; the rows, the progress bar and the button states change later, when the
     * posted runnables run on the main thread.
     */
    private void showFileList(final DocumentFile path, final int pos, final int top) {
        m_fkind = 0;
        if (m_cmb_fkind != null) {
            m_fkind = m_cmb_fkind.getSelectedItemPosition();
        }

        // Stop the previous listing first, so its pending rows cannot mix into the new listing's
        // adapter.
        if (m_task != null) {
            m_task.stopTask();
        }

        // The top-level listing shows an empty path.
        m_txt_path.setText(path == null ? "" : FileContract.getDisplayName(this, path.getUri()));

        // Set here on the main thread, so m_cur_path follows the newest listing. Null means the
        // top-level listing.
        m_cur_path = path;
        // Each listing gets a new thread; a stopped ShowFileTask is never restarted.
        m_task = new ShowFileTask(path, pos, top);
        m_task.start();
    }

    /**
     * Sorts folders first, then files, then entries that are neither, and inside each group by
     * upper-cased name. Example: folder "b", file "A.txt" and folder "a" sort as a, b, A.txt.
     */
    private static class CmpFile implements Comparator<DocumentFile> {
        @SuppressWarnings("NullableProblems")
        @Override
        public int compare(DocumentFile a, DocumentFile b) {
            if (a.isDirectory()) {
                if (!b.isDirectory()) {
                    return -1;
                }
            } else if (a.isFile()) {
                if (b.isDirectory()) {
                    return 1;
                } else if (!b.isFile()) {
                    return -1;
                }
            } else {
                if (b.isDirectory() || b.isFile()) {
                    return 1;
                }
            }

            // Same group: comparing upper-cased names makes "abc" and "ABC" equal and puts "a"
            // before "B".
            return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
        }
    }

    /**
     * For file: Uris only, adds the next folder on the way to each writable directory lying deeper
     * than the current one, so folders that list nothing useful still offer a route down.
     */
    private void addWritablePath(final ArrayList<DocumentFile> list) {
        if (m_cur_path.getUri().getScheme() == null || !m_cur_path.getUri().getScheme().equals("file")) {
            return;
        }

        if (m_cur_path.getUri().getPath() == null) {
            return;
        }

        // Path segments of the current folder. "/".split("/") yields an empty array, so the root
        // becomes one empty segment.
        String[] cur_path = m_cur_path.getUri().getPath().split("/");
        // Example: "/" becomes [""] (length 1) and "/storage" becomes ["", "storage"] (length 2).
        if (cur_path.length == 0) {
            cur_path = new String[] {""};
        }

        // Only writable directories that FileContract.isParent accepts against the current folder
        // are considered.
        for (File f : m_writable_list) {
            if (FileContract.isParent(this, m_cur_path.getUri(), Uri.fromFile(f))) {
                String[] path = f.getPath().split("/");
                if (path.length == 0) {
                    path = new String[] {""};
                }

                // The segment at the current folder's depth is the child to add. Example: current
                // "/storage" (length 2) and writable "/storage/emulated/0" give path[2] =
                // "emulated", so "/storage/emulated" is added.
                if (path.length > cur_path.length) {
                    Uri uri = Uri.withAppendedPath(m_cur_path.getUri(), path[cur_path.length]);
                    if (uri.getPath() != null) {
                        // Checked by exact Uri, so a child that listFiles already returned, or
                        // that an earlier writable directory added, is not listed twice.
                        if (!findUriFromFileList(list, uri)) {
                            list.add(DocumentFile.fromFile(new File(uri.getPath())));
                        }
                    }
                }
            }
        }
    }

    private boolean findUriFromFileList(final ArrayList<DocumentFile> list, final Uri uri) {
        for (DocumentFile f : list) {
            if (f.getUri().equals(uri)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the folder inside m_cur_path; the new-folder button is only enabled in writable
     * folders, so a current folder is present.
     */
    private void makeFolder(final String name) {
        DocumentFile folder = m_cur_path.createDirectory(name);
        // Creation failed: show the error, unless another dialog is already open.
        if (folder == null) {
            if (m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            MsgDlgFragment.show(getSupportFragmentManager(), "エラー", "フォルダを作成できません。");
        } else {
            // On success, the new folder is opened at once.
            showFileList(folder, 0, 0);
        }
    }

    /**
     * Returns null when there is no parent. For file: Uris that happens at "/", and callers then
     * show the top-level listing.
     */
    private DocumentFile getParentPath(final DocumentFile cur_path) {
        DocumentFile parent = null;

        if (cur_path != null) {
            if (cur_path.getUri().getScheme() == null) {
                return null;
            }

            // DocumentFile.fromFile makes documents without a parent link, so for file: Uris the
            // parent is rebuilt from the path. That lets the user go up past the starting folder.
            if (cur_path.getUri().getScheme().equals("file")) {
                if (cur_path.getUri().getPath() == null) {
                    return null;
                }

                File path = new File(cur_path.getUri().getPath());
                // Example: "/storage/emulated" gives "/storage", and "/" gives null.
                if (path.getParentFile() != null) {
                    parent = DocumentFile.fromFile(path.getParentFile());
                }
            } else {
                // Other schemes rely on the DocumentFile's own parent link, which is null at the
                // document reached first.
                parent = cur_path.getParentFile();
            }
        }

        return parent;
    }

    /**
     * Called from the long-click menu with the row's position. It releases the first persisted
     * grant that matches the row, then drops the row from the adapter and from m_file_list
     * together, so positions stay aligned.
     */
    private void delStorageAccessFramework(final int pos) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        Uri uri = m_file_list.get(pos).getUri();
        ContentResolver resolver = getContentResolver();
        // FileContract.equals matches the grant's Uri against the row's Uri; the matching grant's
        // own Uri is the one released.
        List<UriPermission> lst = resolver.getPersistedUriPermissions();
        for (UriPermission perm : lst) {
            Uri u = perm.getUri();
            if (FileContract.equals(this, uri, u)) {
                resolver.releasePersistableUriPermission(u,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                break;
            }
        }

        // Remove the adapter row and the m_file_list entry in the same step, or later clicks would
        // index the wrong document.
        m_adapter.remove(m_adapter.getItem(pos));
        m_file_list.remove(pos);
    }

    /**
     * Lists one folder on a worker thread and hands every view change to the main-thread handler.
     * When a newer listing starts, stopTask ends this one: m_is_run is checked between steps so
     * the thread gives up early, and runnables it posted that have not yet run are withdrawn. Each
     * row runnable appends to the adapter and to m_file_list together on the main thread, so an
     * adapter position always indexes the matching m_file_list entry. The click handlers rely on
     * this.
     */
    private class ShowFileTask extends Thread {
        /**
         * The folder to list (null for the top-level listing) and the row position and pixel
         * offset restored once the rows are added.
         */
        private final DocumentFile m_path;
        private final int m_pos;
        private final int m_y;
        /**
         * Runnables posted but not yet run. postHandler adds them, each removes itself when it
         * runs, and stopTask withdraws whatever is left.
         */
        private final List<Runnable> m_runnable = Collections.synchronizedList(new ArrayList<Runnable>());
        /**
         * Read on the worker thread and cleared from the main thread, hence volatile.
         */
        private volatile boolean m_is_run = true;

        private ShowFileTask(final DocumentFile path, final int pos, final int y) {
            m_path = path;
            m_pos = pos;
            m_y = y;
        }

        @Override
        public void run() {
            // Show the progress bar while the worker reads the folder.
            postHandler(new ShowProgressBar());

            // Top-level listing: the "/" root, one row per persisted grant, then the picker row
            // whose document is null.
            if (m_path == null) {
                postHandler(new ShowListFile());
                postHandler(new AdapterClearRunnable());

                if (!m_is_run) {
                    return;
                }

                // The root row is labelled with its Uri string.
                DocumentFile root = DocumentFile.fromFile(new File("/"));
                postHandler(new AdapterAddRunnable(new FileList(root.getUri().toString(), root)));

                if (!m_is_run) {
                    return;
                }

                // On Lollipop and later, grants are folder trees; on KitKat they are single
                // documents, hence fromTreeUri versus fromSingleUri. Below KitKat only the root
                // row appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<UriPermission> lst = getContentResolver().getPersistedUriPermissions();
                    for (UriPermission perm : lst) {
                        if (!m_is_run) {
                            return;
                        }

                        Uri uri = perm.getUri();
                        postHandler(new AdapterAddRunnable(new FileList(FileContract.getDisplayName(SelFileDlg.this, uri),
                                DocumentFile.fromTreeUri(SelFileDlg.this, uri))));
                    }

                    if (!m_is_run) {
                        return;
                    }

                    postHandler(new AdapterAddRunnable(new FileList("ストレージアクセスフレームワーク（フォルダ）", null)));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    List<UriPermission> lst = getContentResolver().getPersistedUriPermissions();
                    for (UriPermission perm : lst) {
                        if (!m_is_run) {
                            return;
                        }

                        Uri uri = perm.getUri();
                        postHandler(new AdapterAddRunnable(new FileList(FileContract.getDisplayName(SelFileDlg.this, uri),
                                DocumentFile.fromSingleUri(SelFileDlg.this, uri))));
                    }

                    if (!m_is_run) {
                        return;
                    }

                    postHandler(new AdapterAddRunnable(new FileList("ストレージアクセスフレームワーク（ファイル）", null)));

                    if (!m_is_run) {
                        return;
                    }
                }

                if (!m_is_run) {
                    return;
                }

                // There is no folder to go up from, create in or save to here, so up, new-folder
                // and OK are disabled.
                postHandler(new SetEnableBtnUpFolder(false));
                if (m_btn_new_folder != null) {
                    postHandler(new SetEnabledBtnNewFolder(false));
                }
                if (m_btn_ok != null) {
                    postHandler(new SetEnabledBtnOk(false));
                }
                postHandler(new LvFileSelectionRunnable());
            } else {
                // Enable up when there is a parent, or when a top-level listing reachable from
                // here can lead to the picker.
                DocumentFile parent = getParentPath(m_path);

                if (parent == null) {
                    postHandler(new SetEnableBtnUpFolder(m_state.hasStorageAccessFramework()));
                } else {
                    postHandler(new SetEnableBtnUpFolder(true));
                }

                if (!m_is_run) {
                    return;
                }

                // OK and new-folder need a writable folder. In save mode OK also needs a non-empty
                // name; in folder mode m_edit_fname is null, so OK follows writability alone.
                if (m_path.canWrite()) {
                    if (m_btn_new_folder != null) {
                        postHandler(new SetEnabledBtnNewFolder(true));
                    }
                    if (m_btn_ok != null) {
                        postHandler(new SetEnabledBtnOk(
                                m_edit_fname == null || !m_edit_fname.getText().toString().isEmpty()
                        ));
                    }
                } else {
                    if (m_btn_new_folder != null) {
                        postHandler(new SetEnabledBtnNewFolder(false));
                    }
                    if (m_btn_ok != null) {
                        postHandler(new SetEnabledBtnOk(false));
                    }
                }
                
                if (!m_is_run) {
                    return;
                }

                // A null listing is treated as an empty folder. The writable routes are then
                // added, so an unreadable folder can still show a way down.
                DocumentFile[] list = m_path.listFiles();
                ArrayList<DocumentFile> file_list = new ArrayList<>();
                if (list != null) {
                    file_list.addAll(Arrays.asList(list));
                }
                // m_cur_path is the folder being listed here, because showFileList set it before
                // starting this task.
                addWritablePath(file_list);

                if (!m_is_run) {
                    return;
                }

                // With nothing to show, the rows and m_file_list are cleared so no stale entry can
                // be indexed.
                if (file_list.isEmpty()) {
                    postHandler(new AdapterClearRunnable());
                    postHandler(new ShowListFile());
                    return;
                }

                // Sort on the worker thread; CmpFile may query each document's type.
                DocumentFile[] files = file_list.toArray(new DocumentFile[] {});
                Arrays.sort(files, new CmpFile());

                if (!m_is_run) {
                    return;
                }

                postHandler(new AdapterClearRunnable());
                postHandler(new ShowListFile());

                if (!m_is_run) {
                    return;
                }

                // With no filter list, every file passes. Otherwise the filter at the spinner's
                // current position is used.
                Filter filter = null;
                if (m_cmb_fkind != null && m_filter != null && !m_filter.isEmpty()) {
                    filter = m_filter.get(m_cmb_fkind.getSelectedItemPosition());
                }

                if (!m_is_run) {
                    return;
                }

                // Rows are posted one by one, and the loop stops as soon as a newer listing
                // cancels this one.
                for (DocumentFile f : files) {
                    if (!m_is_run) {
                        return;
                    }

                    // Folders are always listed, with a trailing "/" in the label so they read as
                    // folders.
                    if (f.isDirectory()) {
                        String name = f.getName() + "/";
                        postHandler(new AdapterAddRunnable(new FileList(name, f)));
                    } else if (m_state.isDisplayFile() && f.isFile()) {
                        String name = f.getName();
                        if (filter == null || filter.isFilterFile(name)) {
                            postHandler(new AdapterAddRunnable(new FileList(name, f)));
                        }
                    }
                }

                // Restore the saved scroll after all rows are queued, then mark the listing
                // finished.
                postHandler(new LvFileSelectionRunnable());
                postHandler(new FinishShowFileList());
            }
        }

        /**
         * Posting under the lock keeps stopTask from interleaving: once it has run, nothing more
         * is posted, and everything already posted is in m_runnable, where it can be withdrawn.
         */
        private void postHandler(final Runnable r) {
            synchronized (m_runnable) {
                if (!m_is_run) {
                    return;
                }

                // Recorded before posting, so a runnable that runs at once still finds itself in
                // the list to remove.
                m_runnable.add(r);
                m_handler.post(r);
            }
        }

        /**
         * Only cancels; it does not interrupt or wait for the thread. Callers that finish the
         * activity follow it with join.
         */
        private void stopTask() {
            synchronized (m_runnable) {
                m_is_run = false;
                // Withdraw each runnable that has not yet run, including a pending
                // FinishShowFileList, so a stopped task cannot null out the m_task of a newer one.
                for (Runnable r : m_runnable) {
                    m_handler.removeCallbacks(r);
                }
                m_runnable.clear();
            }
        }

        private class AdapterAddRunnable implements Runnable {
            private final FileList m_file_info;

            private AdapterAddRunnable(final FileList file_info) {
                m_file_info = file_info;
            }

            @Override
            public void run() {
                // Add to the adapter and to m_file_list in the same main-thread step, so each row
                // position matches its document.
                m_runnable.remove(this);
                m_adapter.add(m_file_info);
                m_file_list.add(m_file_info.getFile());
            }
        }

        private class AdapterClearRunnable implements Runnable {
            @Override
            public void run() {
                m_runnable.remove(this);
                // m_file_list is replaced, not cleared. It starts as null, and the first clear is
                // what creates it.
                m_adapter.clear();
                m_file_list = new ArrayList<>();
            }
        }

        private class FinishShowFileList implements Runnable {
            @Override
            public void run() {
                m_runnable.remove(this);
                // Clears the reference only for a listing that ran to the end; a stopped listing's
                // FinishShowFileList was withdrawn.
                m_task = null;
            }
        }

        private class LvFileSelectionRunnable implements Runnable {
            @Override
            public void run() {
                m_runnable.remove(this);
                // For a freshly opened folder these are 0 and 0; on recreation or a filter change
                // they are the saved first visible row and its top offset.
                m_lv_file.setSelectionFromTop(m_pos, m_y);
            }
        }

        private class SetEnableBtnUpFolder implements Runnable {
            private final boolean m_enabled;

            private SetEnableBtnUpFolder(final boolean enabled) {
                m_enabled = enabled;
            }

            @Override
            public void run() {
                m_runnable.remove(this);
                m_btn_up_folder.setEnabled(m_enabled);
            }
        }

        private class SetEnabledBtnNewFolder implements Runnable {
            private final boolean m_enabled;

            private SetEnabledBtnNewFolder(final boolean enabled) {
                m_enabled = enabled;
            }

            @Override
            public void run() {
                m_runnable.remove(this);
                m_btn_new_folder.setEnabled(m_enabled);
            }
        }

        private class SetEnabledBtnOk implements Runnable {
            private final boolean m_enabled;

            private SetEnabledBtnOk(final boolean enabled) {
                m_enabled = enabled;
            }

            @Override
            public void run() {
                m_runnable.remove(this);
                m_btn_ok.setEnabled(m_enabled);
            }
        }

        private class ShowListFile implements Runnable {
            @Override
            public void run() {
                m_runnable.remove(this);
                // INVISIBLE rather than GONE keeps the layout from jumping when the list and the
                // progress bar swap.
                m_pbar.setVisibility(View.INVISIBLE);
                m_lv_file.setVisibility(View.VISIBLE);
            }
        }

        private class ShowProgressBar implements Runnable {
            @Override
            public void run() {
                m_runnable.remove(this);
                m_pbar.setVisibility(View.VISIBLE);
                m_lv_file.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Read from the intent's mode extra in onCreate to choose the SelectFile strategy.
     */
    public enum FMODE {
        LOAD,
        SAVE,
        FOLDER,
    }

    /**
     * What differs between the load, save and folder modes.
     */
    interface SelectFile {
        /**
         * Whether the top-level listing, with its picker row, is reachable through up and back.
         */
        boolean hasStorageAccessFramework();
        /**
         * Called when the picker row, whose document is null, is clicked.
         */
        void doStorageAccessFramework();
        /**
         * False hides files, so only folders are listed.
         */
        boolean isDisplayFile();
        /**
         * Called for a clicked row that is not a folder.
         */
        void onFileClick(final DocumentFile path);
        /**
         * Called from OnOk after the repeat-tap guard.
         */
        void onOk();
    }

    /**
     * Load mode: tapping a file returns it at once, so this layout has no OK, name field or
     * new-folder button.
     */
    private class SelectLoadFile implements SelectFile {
        SelectLoadFile() {
            // Bind the load layout's views; this has to run before onCreate attaches the adapter
            // to m_lv_file.
            setContentView(R.layout.sel_file_load);

            m_sv_path = (HorizontalScrollView) findViewById(R.id.sv_sfl_path);
            m_txt_path = (TextView) findViewById(R.id.txt_sfl_path);
            m_pbar = (ProgressBar) findViewById(R.id.pbar_sfl);
            m_lv_file = (ListView) findViewById(R.id.lv_sfl_file);
            m_cmb_fkind = (ExtendSpinner) findViewById(R.id.cmb_sfl_file_kind);
            m_btn_up_folder = (Button) findViewById(R.id.btn_sfl_up_folder);
            Button btn = (Button) findViewById(R.id.btn_sfl_cancel);

            m_btn_up_folder.setOnClickListener(new OnBtnUpFolder());
            btn.setOnClickListener(new OnCancel());

            setTitle("開く");
        }

        @Override
        public void onFileClick(final DocumentFile path) {
            // Stop the listing and wait for its thread to end before returning. An interrupted
            // wait is ignored.
            if (m_task != null) {
                m_task.stopTask();
                try {
                    m_task.join();
                } catch (InterruptedException e) {
                }
            }

            Intent intent = new Intent();
            intent.putExtra(getString(R.string.SelFileIntentFile), path.getUri());
            setResult(RESULT_OK, intent);
            finish();
        }

        /**
         * Load mode has no OK button.
         */
        @Override
        public void onOk() {}

        @Override
        public boolean isDisplayFile() {
            return true;
        }

        @Override
        public boolean hasStorageAccessFramework() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void doStorageAccessFramework() {
            // On Lollipop and later, a chosen tree is granted and browsed. On KitKat a single
            // document is picked and returned directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_ACTION_OPEN_DOCUMENT);
            }
        }
    }

    /**
     * Save mode: the user types or picks a name, then OK creates the file, or confirms overwriting
     * an existing one.
     */
    private class SelectSaveFile implements SelectFile {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        SelectSaveFile() {
            setContentView(R.layout.sel_file_save);

            m_sv_path = (HorizontalScrollView) findViewById(R.id.sv_sfs_path);
            m_txt_path = (TextView) findViewById(R.id.txt_sfs_path);
            m_pbar = (ProgressBar) findViewById(R.id.pbar_sfs);
            m_lv_file = (ListView) findViewById(R.id.lv_sfs_file);
            m_edit_fname = (ExtendEditText) findViewById(R.id.edit_sfs_fname);
            m_btn_up_folder = (Button) findViewById(R.id.btn_sfs_up_folder);
            m_btn_new_folder = (Button) findViewById(R.id.btn_sfs_add_folder);
            m_cmb_fkind = (ExtendSpinner) findViewById(R.id.cmb_sfs_file_kind);
            m_btn_ok = (Button) findViewById(R.id.btn_sfs_save);
            Button btn = (Button) findViewById(R.id.btn_sfs_cancel);

            m_edit_fname.addTextChangedListener(new OnEditFName());
            m_edit_fname.requestFocus();

            m_btn_ok.setOnClickListener(new OnOk());
            btn.setOnClickListener(new OnCancel());

            m_btn_up_folder.setOnClickListener(new OnBtnUpFolder());
            m_btn_new_folder.setOnClickListener(new OnBtnNewFolder());

            setTitle("名前をつけて保存");
        }

        /**
         * Clicking a file copies its name into the field instead of returning it, so OK still goes
         * through the overwrite check.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onFileClick(final DocumentFile path) {
            String name = path.getName();
            m_edit_fname.setText(name);
            m_edit_fname.setSelection(name.length());
        }

        /**
         * OK is only enabled in a writable folder with a non-empty name, so m_cur_path is present
         * here.
         */
        @Override
        public void onOk() {
            String fname;
            // With filters, the selected filter appends its extension when the name lacks it; for
            // example filter "txt" turns "memo" into "memo.txt".
            if (m_filter == null || m_filter.isEmpty()) {
                fname = m_edit_fname.getText().toString();
            } else {
                fname = m_filter.get(m_cmb_fkind.getSelectedItemPosition()).getFileName(m_edit_fname.getText().toString());
            }

            // An existing file of that name leads to the overwrite dialog; otherwise the file is
            // created.
            DocumentFile file = m_cur_path.findFile(fname);
            if (file == null) {
                file = m_cur_path.createFile("*/*", fname);
                if (file == null) {
                    if (m_is_dlg_opening) {
                        return;
                    }
                    m_is_dlg_opening = true;
                    MsgDlgFragment.show(getSupportFragmentManager(), "エラー", "保存できません");
                } else {
                    // The file has been created; stop and join the listing before returning its
                    // Uri with the filter position.
                    if (m_task != null) {
                        m_task.stopTask();
                        try {
                            m_task.join();
                        } catch (InterruptedException e) {
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
                    intent.putExtra(getString(R.string.SelFileIntentFilterIndex), m_cmb_fkind.getSelectedItemPosition());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // The name exists: ask before overwriting. The file is left as it is here, and the
                // confirmation returns its Uri.
                if (m_is_dlg_opening) {
                    return;
                }
                m_is_dlg_opening = true;
                OverwriteConfirmDlgFragment.show(getSupportFragmentManager(), file, m_cmb_fkind.getSelectedItemPosition());
            }
        }

        @Override
        public boolean isDisplayFile() {
            return true;
        }

        @Override
        public boolean hasStorageAccessFramework() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void doStorageAccessFramework() {
            // On Lollipop and later a folder tree is granted and browsed. On KitKat the
            // create-document picker's result is returned directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_ACTION_CREATE_DOCUMENT);
            }
        }

        class OnEditFName implements TextWatcher {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // The same rule ShowFileTask applies: OK needs a writable current folder and a
                // non-empty name.
                if (m_btn_ok != null) {
                    if (m_cur_path == null || !m_cur_path.canWrite()) {
                        m_btn_ok.setEnabled(false);
                    } else {
                        m_btn_ok.setEnabled(m_edit_fname == null || !m_edit_fname.getText().toString().isEmpty());
                    }
                }
            }
        }
    }

    /**
     * Folder mode: only folders are listed, and OK returns the folder being shown.
     */
    private class SelectFolder implements SelectFile {
        @Override
        public boolean isDisplayFile() {
            // Files are hidden, so onFileClick below is never reached from a listed row.
            return false;
        }

        @Override
        public void onFileClick(final DocumentFile path) {}

        @Override
        public boolean hasStorageAccessFramework() {
            // Needs the tree picker, which exists from Lollipop on; below that the picker row does
            // nothing when clicked.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void doStorageAccessFramework() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE);
            }
        }

        /**
         * OK is disabled in the top-level listing, so m_cur_path is a real folder here.
         */
        @Override
        public void onOk() {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.SelFileIntentFile), m_cur_path.getUri());
            setResult(RESULT_OK, intent);
            finish();
        }

        SelectFolder() {
            setContentView(R.layout.sel_dir);

            m_sv_path = (HorizontalScrollView) findViewById(R.id.sv_sd_path);
            m_txt_path = (TextView) findViewById(R.id.txt_sd_path);
            m_pbar = (ProgressBar) findViewById(R.id.pbar_sd);
            m_lv_file = (ListView) findViewById(R.id.lv_sd_file);
            m_btn_up_folder = (Button) findViewById(R.id.btn_sd_up_folder);
            m_btn_new_folder = (Button) findViewById(R.id.btn_sd_add_folder);
            m_btn_ok = (Button) findViewById(R.id.btn_sd_ok);
            Button btn = (Button) findViewById(R.id.btn_sd_cancel);

            m_btn_ok.setOnClickListener(new OnOk());
            btn.setOnClickListener(new OnCancel());

            m_btn_up_folder.setOnClickListener(new OnBtnUpFolder());
            m_btn_new_folder.setOnClickListener(new OnBtnNewFolder());

            setTitle("フォルダ選択");
        }
    }

    /**
     * One text row per FileList, with a folder or file icon chosen from the document.
     */
    private static class FileListAdapter extends ArrayAdapter<FileList> {
        FileListAdapter(final Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @NonNull
        @Override
        public View getView(final int pos, final @Nullable View view, @NonNull final ViewGroup parent) {
            View v = view;
            // Recycled views are reused, and only the text and the icon are reset.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView text = (TextView) v.findViewById(android.R.id.text1);
            FileList fl = Objects.requireNonNull(getItem(pos));
            text.setText(fl.getText());

            // Rows without a document, which is the picker row, get no icon.
            DocumentFile file = fl.getFile();
            if (file != null) {
                if (file.isDirectory()) {
                    text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tb_folder, 0, 0, 0);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tb_file, 0, 0, 0);
                }
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return v;
        }
    }

    /**
     * A row: its label and its document, where a null document marks the picker row.
     */
    private static class FileList {
        private final String m_text;
        private final DocumentFile m_file;

        private FileList(final String text, final DocumentFile file) {
            m_text = text;
            m_file = file;
        }

        private String getText() {
            return m_text;
        }

        private DocumentFile getFile() {
            return m_file;
        }
    }

    /**
     * Offers removal of a persisted grant. It acts only in the top-level listing and only on rows
     * whose document is not a file: Uri.
     */
    private class OnFileLongClick implements AdapterView.OnItemLongClickListener {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
            // Inside a folder, long clicks do nothing extra.
            if (m_cur_path != null) {
                return false;
            }

            // The picker row has a null document and is skipped.
            DocumentFile file = m_file_list.get(pos);
            if (file == null) {
                return false;
            }

            if (file.getUri().getScheme() == null) {
                return false;
            }

            // The "/" root row uses the file: scheme and is never offered for removal.
            if (file.getUri().getScheme().equals("file")) {
                return false;
            }

            // With no initial path to protect, every grant row gets the menu; returning true
            // consumes the press.
            if (m_ini_path == null) {
                if (m_is_dlg_opening) {
                    return true;
                }

                m_is_dlg_opening = true;
                OpeMenuDlgFragment.show(getSupportFragmentManager(), pos);
                return true;
            }

            // A grant is spared when FileContract.isParent (Lollipop and later) or
            // FileContract.equals (KitKat) matches it against the initial path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!FileContract.isParent(SelFileDlg.this, file.getUri(), m_ini_path.getUri())) {
                    if (m_is_dlg_opening) {
                        return true;
                    }

                    m_is_dlg_opening = true;
                    OpeMenuDlgFragment.show(getSupportFragmentManager(), pos);
                    return true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!FileContract.equals(SelFileDlg.this, file.getUri(), m_ini_path.getUri())) {
                    if (m_is_dlg_opening) {
                        return true;
                    }

                    m_is_dlg_opening = true;
                    OpeMenuDlgFragment.show(getSupportFragmentManager(), pos);
                    return true;
                }
            }

            // Not consumed, so the press acts as a normal long press.
            return false;
        }
    }

    /**
     * A one-item menu whose only entry releases the grant of the row stored in its arguments.
     */
    public static class OpeMenuDlgFragment extends DialogFragment {
        private static final String KEY_SELECT_POSITION = "select position";

        private class OnMenuClick implements DialogInterface.OnClickListener {
            private final int m_sel_pos;

            private OnMenuClick(final int pos) {
                m_sel_pos = pos;
            }

            /**
             * Any item releases the grant, because the menu has a single entry.
             */
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                activity.m_is_dlg_opening = false;
                activity.delStorageAccessFramework(m_sel_pos);
            }
        }

        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                activity.m_is_dlg_opening = false;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle saved) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("メニュー");

            String[] menu = {"削除"};
            // The position comes from the arguments, so it survives recreation of the dialog.
            Bundle bundle = getArguments();
            assert bundle != null;
            int pos = bundle.getInt(KEY_SELECT_POSITION);
            builder.setItems(menu, new OnMenuClick(pos));
            builder.setNegativeButton("キャンセル", new OnCancelClickListener());
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            activity.m_is_dlg_opening = false;
            super.onCancel(dialog);
        }

        /**
         * Storing the position in arguments, not a field, keeps it across configuration changes.
         */
        public static void show(FragmentManager manager, int position) {
            OpeMenuDlgFragment dialog = new OpeMenuDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_SELECT_POSITION, position);
            dialog.setArguments(bundle);
            dialog.show(manager, OpeMenuDlgFragment.class.getSimpleName());
        }
    }

    /**
     * Confirms overwriting. The Uri and filter index travel in the arguments and are read back in
     * onCreateDialog.
     */
    public static class OverwriteConfirmDlgFragment extends DialogFragment {
        private static final String KEY_FILTER_INDEX = "filter index";
        private static final String KEY_URI = "uri";

        private Uri m_uri;
        private int m_filter_index;

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle saved) {
            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            Bundle bundle = getArguments();
            assert bundle != null;
            // Read here, because onCreateDialog always runs before either button can be clicked.
            m_uri = activity.getUri(bundle, KEY_URI);
            m_filter_index = bundle.getInt(KEY_FILTER_INDEX);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("名前をつけて保存");
            builder.setMessage(m_uri.toString() + "は既に存在します。上書きしますか？");
            builder.setPositiveButton("はい", new OnOverwriteOk());
            builder.setNegativeButton("いいえ", new OnOverwriteNo());
            return builder.create();
        }

        /**
         * Dismissing by back clears both flags, so OK can be pressed again.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            activity.m_is_dlg_opening = false;
            activity.m_is_clicked = false;
            super.onCancel(dialog);
        }

        public static void show(FragmentManager manager, final DocumentFile file, final int filter_index) {
            Bundle bundle = new Bundle();
            OverwriteConfirmDlgFragment dialog = new OverwriteConfirmDlgFragment();

            bundle.putParcelable(KEY_URI, file.getUri());
            bundle.putInt(KEY_FILTER_INDEX, filter_index);

            dialog.setArguments(bundle);
            dialog.show(manager, OverwriteConfirmDlgFragment.class.getSimpleName());
        }

        class OnOverwriteOk implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;

                // Stop and join the listing before returning the existing file's Uri with the
                // filter position.
                if (activity.m_task != null) {
                    activity.m_task.stopTask();
                    try {
                        activity.m_task.join();
                    } catch (InterruptedException e) {
                    }
                }

                activity.m_is_dlg_opening = false;
                activity.m_is_clicked = false;

                // The existing file is returned unchanged; nothing is written to it here.
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.SelFileIntentFile), m_uri);
                intent.putExtra(getString(R.string.SelFileIntentFilterIndex), m_filter_index);
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            }
        }

        private class OnOverwriteNo implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                // Declining clears both flags, so the user can edit the name and press OK again.
                activity.m_is_dlg_opening = false;
                activity.m_is_clicked = false;
            }
        }
    }

    /**
     * Dispatches a tapped row by its document, looked up at the same position in m_file_list.
     */
    private class OnFileClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView parent, final View view, final int pos, final long id) {
            DocumentFile path = m_file_list.get(pos);
            // A null document is the picker row, so the mode's system picker is started.
            if (path == null) {
                m_state.doStorageAccessFramework();
            } else if (path.isDirectory()) {
                showFileList(path, 0, 0);
            } else {
                m_state.onFileClick(path);
            }
        }
    }

    /**
     * A null parent opens the top-level listing; the button is disabled there, so it is not
     * pressed from it.
     */
    private class OnBtnUpFolder implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            DocumentFile up = getParentPath(m_cur_path);
            showFileList(up, 0, 0);
        }
    }

    private class OnBtnNewFolder implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Ignore the tap while another dialog is open; the name dialog's buttons and cancel
            // clear the flag.
            if (m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            FolderNameDlgFragment.show(getSupportFragmentManager());
        }
    }

    /**
     * Asks for a new folder name using NewFolderNameDlg, which may open a cancel check as a child
     * dialog.
     */
    public static class FolderNameDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle saved) {
            NewFolderNameDlg dlg = new NewFolderNameDlg(getActivity());

            dlg.setOnOkClickListener(new OnOkClickListener());
            dlg.setShowCancelCheckListener(new ShowCancelCheckDialogListener());

            return dlg;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            activity.m_is_dlg_opening = false;
            super.onCancel(dialog);
        }

        /**
         * The cancel check was declined: close it and keep the name dialog open.
         */
        @Override
        public void cancelCancelDialog() {
            NewFolderNameDlg dlg = (NewFolderNameDlg) getDialog();
            assert dlg != null;
            dlg.closeChildDialog();
        }

        /**
         * Cancel confirmed: close the child and the name dialog, and clear the flag.
         */
        @Override
        public void applyCancelDialog() {
            NewFolderNameDlg dlg = (NewFolderNameDlg) getDialog();
            assert dlg != null;
            dlg.closeChildDialog();
            dlg.dismiss();

            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            activity.m_is_dlg_opening = false;
        }

        public static void show(FragmentManager manager) {
            FolderNameDlgFragment dialog = new FolderNameDlgFragment();
            dialog.show(manager, FolderNameDlgFragment.class.getSimpleName());
        }

        private class ShowCancelCheckDialogListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }

        private class OnOkClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Returns early when dlg.isClicked() reports true.
                NewFolderNameDlg dlg = (NewFolderNameDlg) getDialog();
                if (dlg.isClicked()) {
                    return;
                }

                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                // The flag is cleared before makeFolder, because makeFolder skips its error dialog
                // while the flag is set.
                activity.m_is_dlg_opening = false;
                activity.makeFolder(dlg.getName());
                dlg.dismiss();
            }
        }
    }

    /**
     * An AlertDialog variant of the name prompt with a single-line text field.
     */
    public static class FolderNameDlgFragmentOld extends DialogFragment {
        private ExtendEditText m_edit_folder_name;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle saved) {
            FragmentActivity activity = getActivity();
            assert activity != null;

            m_edit_folder_name = new ExtendEditText(activity);
            m_edit_folder_name.setId(R.id.edit_cmn_folder_name);
            m_edit_folder_name.setSingleLine(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("新フォルダ名");
            builder.setView(m_edit_folder_name);
            builder.setPositiveButton("OK", new OnMakeNewFolder());
            builder.setNegativeButton("キャンセル", new OnCancelClickListener());

            AlertDialog dlg = builder.create();
            m_edit_folder_name.addTextChangedListener(new OnEditFolderName(dlg));

            return dlg;
        }

        /**
         * The positive button exists only once the dialog is shown, so its first enabled state is
         * set here; the text watcher keeps it in sync.
         */
        @Override
        public void onStart() {
            super.onStart();

            AlertDialog dlg = (AlertDialog) getDialog();
            assert dlg != null;

            // OK is enabled only for a non-empty name.
            Button btn = dlg.getButton(Dialog.BUTTON_POSITIVE);
            if (btn != null) {
                btn.setEnabled(!m_edit_folder_name.getText().toString().isEmpty());
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            activity.m_is_dlg_opening = false;
            super.onCancel(dialog);
        }

        public static void show(FragmentManager manager) {
            FolderNameDlgFragmentOld dialog = new FolderNameDlgFragmentOld();
            dialog.show(manager, FolderNameDlgFragmentOld.class.getSimpleName());
        }

        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                activity.m_is_dlg_opening = false;
            }
        }

        class OnEditFolderName implements TextWatcher {
            private final AlertDialog m_dlg;

            OnEditFolderName(AlertDialog dlg) {
                m_dlg = dlg;
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                Button btn = m_dlg.getButton(Dialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setEnabled(!m_edit_folder_name.getText().toString().isEmpty());
                }
            }
        }

        private class OnMakeNewFolder implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                // Cleared before makeFolder, so its error dialog is allowed to open.
                activity.m_is_dlg_opening = false;
                activity.makeFolder(m_edit_folder_name.getText().toString());
            }
        }
    }

    /**
     * Finishes with the RESULT_CANCELED set in onCreate; a second tap is ignored.
     */
    private class OnCancel implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (m_is_clicked) {
                return;
            }

            m_is_clicked = true;

            // Stop the listing so its pending runnables are withdrawn before the activity closes.
            if (m_task != null) {
                m_task.stopTask();
            }

            finish();
        }
    }

    /**
     * Restores the path text's horizontal scroll after layout.
     */
    private class PathScroll implements Runnable {
        private final int m_x;

        private PathScroll(final int x) {
            m_x = x;
        }

        @Override
        public void run() {
            m_sv_path.scrollTo(m_x, 0);
        }
    }

    /**
     * A titled message with an OK button, shown for folder-creation or save failures.
     */
    public static class MsgDlgFragment extends DialogFragment {
        private static final String KEY_TITLE = "title";
        private static final String KEY_MESSAGE = "message";

        private class OnOkClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                SelFileDlg activity = (SelFileDlg) getActivity();
                assert activity != null;
                // Both flags are cleared, so a failed save can be retried with OK.
                activity.m_is_dlg_opening = false;
                activity.m_is_clicked = false;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle saved) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle bundle = getArguments();
            assert bundle != null;
            builder.setTitle(bundle.getString(KEY_TITLE));
            builder.setMessage(bundle.getString(KEY_MESSAGE));

            builder.setPositiveButton("OK", new OnOkClickListener());
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg activity = (SelFileDlg) getActivity();
            assert activity != null;
            activity.m_is_dlg_opening = false;
            activity.m_is_clicked = false;
            super.onCancel(dialog);
        }

        public static void show(FragmentManager manager, String title, String message) {
            DialogFragment dialog = new MsgDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_TITLE, title);
            bundle.putString(KEY_MESSAGE, message);
            dialog.setArguments(bundle);
            dialog.show(manager, MsgDlgFragment.class.getSimpleName());
        }
    }

    /**
     * Guards against a repeat tap before handing OK to the mode.
     */
    private class OnOk implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (m_is_clicked) {
                return;
            }

            // Set before onOk; the message or overwrite dialog clears it again if the activity
            // does not finish.
            m_is_clicked = true;

            m_state.onOk();
        }
    }

    /**
     * Filters in spinner order, so a spinner position indexes this list. It is Serializable so it
     * can travel as an intent extra.
     */
    public static class FilterList implements Serializable {
        private final ArrayList<Filter> m_list = new ArrayList<>();

        public void addFilter(final Filter ext_list) {
            m_list.add(ext_list);
        }

        private boolean isEmpty() {
            return m_list.isEmpty();
        }

        private ArrayList<Filter> getList() {
            return m_list;
        }

        /**
         * pos is a spinner position and must lie inside the list.
         */
        private Filter get(final int pos) {
            return m_list.get(pos);
        }
    }

    /**
     * A label shown in the spinner and an extension without the dot, where "*" means every file.
     */
    public static class Filter implements Serializable {
        private final String m_name;
        private final String m_ext;

        public Filter(final String name, final String ext) {
            m_name = name;
            m_ext = ext;
        }

        public String getName() {
            return m_name;
        }

        /**
         * Appends the extension unless the name already ends with it. The name's extension is
         * lowercased before the comparison.
         */
        private String getFileName(final String name) {
            String fname = name;

            // "*" leaves the name as typed.
            if (!m_ext.equals("*")) {
                int ofs = fname.lastIndexOf('.');
                // Example with ext "txt": "memo" gives "memo.txt", "memo." gives "memo.txt",
                // "memo.TXT" is kept, and "memo.csv" gives "memo.csv.txt".
                if (ofs == -1 || !fname.substring(ofs + 1).toLowerCase().equals(m_ext)) {
                    if (fname.endsWith(".")) {
                        fname += m_ext;
                    } else {
                        fname += "." + m_ext;
                    }
                }
            }

            return fname;
        }

        /**
         * Matches on the text after the last dot, lowercased.
         */
        private boolean isFilterFile(final String name) {
            if (m_ext.equals("*")) {
                return true;
            }

            // Example with ext "txt": "a.TXT" matches, while "README" (no dot) and "a.txt.bak" do
            // not.
            int ofs = name.lastIndexOf('.');
            return ofs != -1 && name.substring(ofs + 1).toLowerCase().equals(m_ext);
        }
    }

    /**
     * Relists the current folder when a different filter is chosen, keeping the scroll position
     * when rows are laid out.
     */
    private class OnCmbFKind implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
            // showFileList already recorded the position in use, so a selection event for the same
            // position starts no second listing.
            if (m_fkind != pos) {
                m_fkind = pos;

                // With no rows, or no laid-out first row, the scroll has nothing to keep, so the
                // list restarts at the top.
                if (m_file_list == null || m_file_list.isEmpty()) {
                    showFileList(m_cur_path, 0, 0);
                } else if (m_lv_file.getChildAt(0) == null) {
                    showFileList(m_cur_path, 0, 0);
                } else {
                    showFileList(m_cur_path, m_lv_file.getFirstVisiblePosition(), m_lv_file.getChildAt(0).getTop());
                }
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    }

    /**
     * Lets ExtendSpinner read and set the shared m_is_dlg_opening flag around its popup, so it and
     * the other dialogs exclude each other.
     */
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
        @Override
        public void openDialog() {
            m_is_dlg_opening = true;
        }

        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog() {
            m_is_dlg_opening = false;
        }
    }

    /**
     * Handles the system picker results; any result other than RESULT_OK leaves the dialog as it
     * is.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class ConcretePauseOnResultHandler extends PauseOnResultHandler {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void pauseOnActivityResult(final int request_code, final int result_code, final Intent extra) {
            // Cancelled pickers change nothing; the user stays in the current listing.
            if (result_code != RESULT_OK) {

                return;
            }

            switch (request_code) {
            case REQUEST_ACTION_OPEN_DOCUMENT_TREE:
                // A folder tree was chosen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = extra.getData();

                    ContentResolver resolver = getContentResolver();
                    List<UriPermission> lst = resolver.getPersistedUriPermissions();
                    // If FileContract.isParent holds for an existing grant over the chosen tree,
                    // the tree is browsed through that grant and no new grant is taken.
                    for (UriPermission perm : lst) {
                        Uri u = perm.getUri();
                        // buildDocumentFile builds the chosen folder from the existing grant u and
                        // the chosen uri.
                        if (FileContract.isParent(SelFileDlg.this, u, uri)) {
                            DocumentFile folder = FileContract.buildDocumentFile(SelFileDlg.this, u, uri);
                            showFileList(folder, 0, 0);
                            return;
                        } else if (FileContract.isParent(SelFileDlg.this, Objects.requireNonNull(uri), u)) {
                            // An existing grant that FileContract.isParent places under the chosen
                            // tree is released, since the new grant taken below takes its place.
                            resolver.releasePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }

                    // Take a persistable read and write grant so the tree stays listed in the
                    // top-level listing, then browse it.
                    resolver.takePersistableUriPermission(Objects.requireNonNull(uri),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    DocumentFile folder = DocumentFile.fromTreeUri(SelFileDlg.this, uri);
                    assert folder != null;
                    showFileList(folder, 0, 0);
                }
                break;
            case REQUEST_ACTION_OPEN_DOCUMENT:
            case REQUEST_ACTION_CREATE_DOCUMENT:
                // A single document was opened or created; it is returned at once rather than
                // browsed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ContentResolver resolver = getContentResolver();
                    Uri uri = extra.getData();

                    boolean is_found = false;
                    List<UriPermission> lst = resolver.getPersistedUriPermissions();
                    // Take a grant only if none is already persisted for this Uri, as matched by
                    // FileContract.equals.
                    for (UriPermission perm : lst) {
                        Uri u = perm.getUri();
                        if (FileContract.equals(SelFileDlg.this, u, uri)) {
                            is_found = true;
                            break;
                        }
                    }

                    // Persisting the grant keeps the document in the top-level listing on later
                    // visits.
                    if (!is_found) {
                        resolver.takePersistableUriPermission(Objects.requireNonNull(uri),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // This result carries only the Uri; it has no filter index.
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.SelFileIntentFile), uri);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
        }
    }
}
