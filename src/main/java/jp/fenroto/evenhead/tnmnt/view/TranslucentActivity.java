/*
 * Handles a request to open a file while the editor may already hold other data. Depending on that
 * data, it finishes, passes the request on to TnmntActivity, or first offers to save. Saving runs
 * through a chain of dialog fragments: an optional file chooser and version check, then SaveTask
 * on a worker thread. Alongside it, SaveProgressDlgFragment starts a ProgressTask that is handed
 * SavedHandler and FileErrRunnable for the result. The shared DataMgr from TnmntApp holds the
 * data, its file, its version and the StateOfProgress. The number returned by
 * StateOfProgress.clear() ties one save to the dialogs and tasks that follow it.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.TnmntApp;
import jp.fenroto.evenhead.tnmnt.data.DataMgr;
import jp.fenroto.evenhead.tnmnt.excep.ControlException;

/**
 * 半透過アクティビティ
 */
public class TranslucentActivity extends FragmentActivity {

    /** File選択 */
    private static final int REQUEST_FILE_SAVE = 0;

    /** OnResult制御 Handler */
    private final ConcretePauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();

    /** 保存時の進捗管理 */
    private ProgressTask m_progress_task = null;


    //region LifeCycle

    /**
     * 生成
     * @param savedInstanceState 状態保存Bundle
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is the task root, no editor sits behind it, so the request goes
        // straight to TnmntActivity. Otherwise the shared DataMgr decides whether the current data
        // has to be dealt with first. On recreation the dialogs restore themselves instead.
        if (savedInstanceState != null) {
            return;
        } else if (isTaskRoot()) {
            // Forwarding from here leaves nothing of this activity behind, because
            // openTnmntActivity finishes it right after starting TnmntActivity.
            openTnmntActivity();
        } else {
            // The intent's data URI is wrapped as a FileContract so it can be compared with the
            // file the shared DataMgr has open.
            FileContract file = FileContract.getInstance(this, getIntent().getData());
            @NonNull DataMgr data = ((TnmntApp)getApplication()).getData();

            // The requested file is already the open one, so there is nothing to save or open and
            // this activity just closes over the existing editor.
            if (file.equals(data.getFile())) {
                // ファイルが開かれている
                finish();
            } else if (data.isModify()) {
                // 未保存の変更あり
                SaveCheckPreDataDlgFragment.show(getSupportFragmentManager());
            } else {
                // 未保存の変更なし
                openTnmntActivity();
            }
        }
    }

    /**
     * OnResult
     * @param requestCode  Request Code
     * @param resultCode  Result Code
     * @param data Intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result goes to m_on_result_handler, whose pauseOnActivityResult below acts on it.
        // onPause and onResume relay pause and resume to the same handler so it knows the
        // activity's state.
        super.onActivityResult(requestCode, resultCode, data);
        m_on_result_handler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 停動
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the ProgressTask here ends only that watcher and does not touch SaveTask, which
        // nothing here keeps a reference to. SaveProgressDlgFragment.onResume starts a fresh
        // ProgressTask with the same state number when the activity comes back.
        m_on_result_handler.pause();
        if (m_progress_task != null) {
            m_progress_task.stopThread();
        }
    }

    /**
     * 復帰
     */
    @Override
    protected void onResume() {
        super.onResume();
        m_on_result_handler.resume();
    }

    //endregion

    /**
     * メインアクティビティを開く
     */
    private void openTnmntActivity() {
        // Builds a forwarding intent for TnmntActivity that carries this intent's action and data
        // URI, then finishes so the translucent activity does not stay in the back stack.
        Intent this_intent = getIntent();
        Intent tnmnt_intent = new Intent(this, TnmntActivity.class);
        tnmnt_intent.setAction(this_intent.getAction());
        tnmnt_intent.setData(this_intent.getData());
        // Only the two lowest bits of the incoming intent's flags are carried over; all its other
        // flags are dropped.
        tnmnt_intent.addFlags(this_intent.getFlags() & 0x3);
        // CLEAR_TOP brings an existing TnmntActivity in this task to the front and closes the
        // activities above it, instead of stacking a second copy.
        tnmnt_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tnmnt_intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(tnmnt_intent);
        finish();
    }

    /**
     * 保存
     */
    private void save() {
        // Three cases. With no file yet, it goes to the chooser through saveAs. With a file whose
        // data version is below NEWEST_VER, VerCheckADlgFragment asks first. Otherwise it saves at
        // once in the current version; for example, a version of 130 shows the dialog whenever
        // NEWEST_VER is larger.
        @NonNull DataMgr data = ((TnmntApp)getApplication()).getData();
        FileContract file = data.getFile();
        if (file == null) {
            saveAs();
        } else {
            int ver = data.getDataVersion();
            if (ver < DataMgr.NEWEST_VER) {
                VerCheckADlgFragment.show(getSupportFragmentManager(), file, ver);
            } else {
                save(file, ver);
            }
        }
    }

    /**
     * 上書き保存
     * @param file ファイル
     * @param ver バージョン
     */
    private void save(final FileContract file, final int ver) {
        // SaveTask's constructor calls clear() on the StateOfProgress and keeps the returned
        // number in m_no. The task must therefore exist before the progress dialog is shown, since
        // the dialog is given that number. The thread is started first; the dialog only follows
        // it.
        final SaveTask save_task = new SaveTask(file, ver);
        save_task.start();
        SaveProgressDlgFragment.show(getSupportFragmentManager(), save_task.m_no, file, ver);
    }

    /**
     * 上書き保存
     * @param dlg 進捗ダイアログ
     * @param no 状態番号
     * @param file ファイル
     * @param ver バージョン
     */
    private void save(@NonNull final ProgressDlg dlg, final int no, final FileContract file, final int ver) {
        // Called from SaveProgressDlgFragment.onResume, so it can run several times for one save.
        // Each call replaces m_progress_task with a new ProgressTask that follows the same state
        // number no on the shared StateOfProgress. The Handler is bound to the main looper so
        // SavedHandler's callback runs on the UI thread. FileErrRunnable keeps file and version so
        // a retry can repeat exactly this save.
        @NonNull DataMgr data = ((TnmntApp)getApplication()).getData();
        StateOfProgress sta = data.getStateOfProgress();

        m_progress_task = new ProgressTask(dlg, no, sta,
                new Handler(Looper.getMainLooper(), new SavedHandler()),
                new FileErrRunnable(no, file, ver));
        m_progress_task.start();
    }

    /**
     * 名前を付けて保存
     */
    private void saveAs() {
        // Opens SelFileDlg in save mode with no preset file, the version filters from VerFilter,
        // and index 0 preselected. The result returns as REQUEST_FILE_SAVE to
        // pauseOnActivityResult.
        Intent intent = new Intent(this, SelFileDlg.class);

        // ファイル
        intent.putExtra(getString(R.string.SelFileIntentFile), (Parcelable)null);

        // 種別
        intent.putExtra(getString(R.string.SelFileIntentFilter), VerFilter.getFilterList());
        intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);

        // モード
        intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.SAVE);

        startActivityForResult(intent, REQUEST_FILE_SAVE);
    }


    //region ConcretePauseOnResultHandler

    /**
     * OnResult制御
     */
    private class ConcretePauseOnResultHandler extends PauseOnResultHandler {

        /**
         * 停動後のOnResult処理
         */
        @Override
        protected void pauseOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // Any other request code is ignored, since this activity starts only the file chooser
            // for a result.
            if (requestCode == REQUEST_FILE_SAVE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The URI and the filter index are read back under the same string-resource
                    // keys that saveAs used for its extras.
                    Uri uri = DeprecationClass.getUri(data, getString(R.string.SelFileIntentFile));
                    FileContract file = FileContract.getInstance(TranslucentActivity.this, uri);
                    // The chosen filter index picks the format. VerFilter.getVersion maps index 0
                    // to NEWEST_VER and, for example, index 2 to 130, which then goes through
                    // VerCheckBDlgFragment before saving.
                    int fil_idx = data.getIntExtra(getString(R.string.SelFileIntentFilterIndex), 0);
                    int ver = VerFilter.getVersion(fil_idx);
                    if (ver < DataMgr.NEWEST_VER) {
                        VerCheckBDlgFragment.show(getSupportFragmentManager(), file, ver);
                    } else {
                        save(file, ver);
                    }
                } else {
                    // A cancelled chooser, or any result other than OK, abandons the request: the
                    // task moves to the back and this activity finishes without opening anything.
                    moveTaskToBack(true);
                    finish();
                }
            }
        }
    }

    //endregion


    //region DialogFragment

    /**
     * 未保存ファイル確認ダイアログ
     *
     * Dialog --------------------------------------------------
     *
     * +- 確認 ------------------------------------------------+
     * |                                                        |
     * | 保存していないデータが開かれています。保存しますか？   |
     * |                                                        |
     * |                                    ( はい ) (いいえ)   |
     * |                                                        |
     * +--------------------------------------------------------+
     *
     *
     * Activity ------------------------------------------------
     *
     *                          ( TranslucentActivity )
     *
     */
    public static class SaveCheckPreDataDlgFragment extends DialogFragment {

        /**
         * ダイアログ生成
         * @param savedInstanceState 状態保存Bundle
         * @return ダイアログ
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Yes calls save(), which may still go through the chooser or a version check. No
            // skips saving and forwards the pending request to TnmntActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("確認");
            builder.setMessage("保存していないデータが開かれています。保存しますか？");
            builder.setPositiveButton("はい", new OnSavePreDataOk());
            builder.setNegativeButton("いいえ", new OnSavePreDataNo());
            return builder.create();
        }

        /**
         * 終了処理
         * @param dialog ダイアログ
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            // Dismissing with back or an outside tap abandons the request: the whole task moves to
            // the back and the activity finishes. The other dialogs' onCancel methods do the same.
            Activity activity = getActivity();
            activity.moveTaskToBack(true);
            activity.finish();
        }

        /**
         * 表示
         * @param manager FragmentManager
         */
        private static void show(final FragmentManager manager) {
            // The class's simple name is the fragment tag, so this dialog can be found by the
            // FragmentManager after recreation.
            new SaveCheckPreDataDlgFragment().show(manager, SaveCheckPreDataDlgFragment.class.getSimpleName());
        }


        /**
         * [はい]
         */
        private class OnSavePreDataOk implements DialogInterface.OnClickListener {
            /**
             * As an inner class of the fragment, it reaches the fragment's current activity
             * through getActivity() at click time, not the one that existed when the dialog was
             * built.
             */
            @Override
            public void onClick(final DialogInterface d, final int w) {
                ((TranslucentActivity)getActivity()).save();
            }
        }

        /**
         * [いいえ]
         */
        private class OnSavePreDataNo implements DialogInterface.OnClickListener {
            /**
             * No leaves the unsaved data unsaved and forwards the open request to TnmntActivity.
             */
            @Override
            public void onClick(final DialogInterface d, final int w) {
                ((TranslucentActivity)getActivity()).openTnmntActivity();
            }
        }
    }

    /**
     * 旧バージョンファイル保存確認ダイアログ
     *
     * Dialog --------------------------------------------------
     *
     * +- バージョン確認 -----------------------------------------------+
     * |                                                                |
     * | 古いファイル形式です。最新のファイル形式に更新しますか？       |
     * |                                                                |
     * | ・更新する場合は[はい]をタップします。                         |
     * | ・既存のファイル形式で保存する場合は[いいえ]をタップします。   |
     * |                                                                |
     * |                                ( はい ) (いいえ) (キャンセル)  |
     * |                                                                |
     * +----------------------------------------------------------------+
     *
     *
     * Activity ------------------------------------------------
     *
     *                           ( TranslucentActivity )
     *
     */
    public static class VerCheckADlgFragment extends DialogFragment {

        private static final String KEY_FILE    = "file";
        private static final String KEY_VERSION = "version";

        /**
         * ダイアログ生成
         * @param savedInstanceState 状態保存Bundle
         * @return ダイアログ
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // File URI and version come from the arguments rather than fields, so the dialog
            // rebuilds itself after recreation. The button listeners are created anew on each
            // call.
            Bundle args = getArguments();
            int ver = args.getInt(KEY_VERSION);
            FragmentActivity activity = getActivity();
            FileContract file = FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("バージョン確認");
            builder.setMessage("古いファイル形式です。最新のファイル形式に更新しますか？\n\n・更新する場合は[はい]をタップします。\n・既存のファイル形式で保存する場合は[いいえ]をタップします。");
            // Yes saves with the fixed version 150, and No keeps the file's own version ver. Both
            // call save(file, ver) directly, so no further version check follows.
            builder.setPositiveButton("はい", new OnSaveVerA(150, file));
            builder.setNeutralButton("いいえ", new OnSaveVerA(ver, file));
            builder.setNegativeButton("キャンセル", new OnSaveVerACancel());
            return builder.create();
        }

        /**
         * 終了処理
         * @param dialog ダイアログ
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            Activity activity = getActivity();
            activity.moveTaskToBack(true);
            activity.finish();
        }

        /**
         * 表示
         * @param manager FragmentManager
         */
        private static void show(final FragmentManager manager, final FileContract file, final int ver) {
            // Only the file's URI goes into the arguments; onCreateDialog rebuilds the
            // FileContract from it with FileContract.getInstance.
            VerCheckADlgFragment dlg = new VerCheckADlgFragment();
            Bundle args = new Bundle();
            args.putParcelable(KEY_FILE, file.getUri());
            args.putInt(KEY_VERSION, ver);
            dlg.setArguments(args);
            dlg.show(manager, VerCheckADlgFragment.class.getSimpleName());
        }


        /**
         * [はい][いいえ]
         */
        private class OnSaveVerA implements DialogInterface.OnClickListener {

            private final int m_ver;
            private final FileContract m_file;

            private OnSaveVerA(final int ver, final FileContract file) {
                m_ver  = ver;
                m_file = file;
            }

            @Override
            public void onClick(final DialogInterface d, final int w) {
                ((TranslucentActivity)getActivity()).save(m_file, m_ver);
            }
        }

        /**
         * [キャンセル]
         */
        private class OnSaveVerACancel implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface d, final int w) {
                // Cancel ends the request the same way as dismissing the dialog in onCancel.
                Activity activity = getActivity();
                activity.moveTaskToBack(true);
                activity.finish();
            }
        }
    }

    /**
     * 旧バージョンファイル保存確認ダイアログ
     *
     * Dialog --------------------------------------------------
     *
     * +- バージョン確認 -------------------------------------------+
     * |                                                          |
     * | 古いファイル形式です。                                   |
     * |                                                          |
     * | ・このまま保存する場合は[はい]をタップします。           |
     * | ・最新のファイル形式で保存する場合は[いいえ]をタップします。 |
     * |                                                          |
     * |                                    ( はい ) (いいえ)  (キャンセル)  |
     * |                                                          |
     * +----------------------------------------------------------+
     *
     *
     * Activity ------------------------------------------------
     *
     *                          ( TranslucentActivity )
     *
     */
    public static class VerCheckBDlgFragment extends DialogFragment {

        private static final String KEY_FILE    = "file";
        private static final String KEY_VERSION = "version";

        /**
         * ダイアログ生成
         * @param savedInstanceState 状態保存Bundle
         * @return ダイアログ
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Bundle args = getArguments();
            int ver = args.getInt(KEY_VERSION);
            FragmentActivity activity = getActivity();
            FileContract file = FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("バージョン確認");
            builder.setMessage("古いファイル形式です。\n\n・このまま保存する場合は[はい]をタップします。\n・最新のファイル形式で保存する場合は[いいえ]をタップします。");
            // Same layout as VerCheckADlgFragment, but the buttons are swapped: here Yes keeps the
            // chosen version ver and No saves with the fixed version 150.
            builder.setPositiveButton("はい", new OnSaveVerB(ver, file));
            builder.setNeutralButton("いいえ", new OnSaveVerB(150, file));
            builder.setNegativeButton("キャンセル", new OnSaveVerBCancel());
            return builder.create();
        }

        /**
         * 終了処理
         * @param dialog ダイアログ
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            Activity activity = getActivity();
            activity.moveTaskToBack(true);
            activity.finish();
        }

        /**
         * 表示
         * @param manager FragmentManager
         */
        private static void show(final FragmentManager manager, final FileContract file, final int ver) {
            // The chooser's result path calls this with the version picked through the filter
            // index, not the version of the loaded data.
            VerCheckBDlgFragment dlg = new VerCheckBDlgFragment();
            Bundle args = new Bundle();
            args.putParcelable(KEY_FILE, file.getUri());
            args.putInt(KEY_VERSION, ver);
            dlg.setArguments(args);
            dlg.show(manager, VerCheckBDlgFragment.class.getSimpleName());
        }


        /**
         * [はい][いいえ]
         */
        private class OnSaveVerB implements DialogInterface.OnClickListener {

            private final int m_ver;
            private final FileContract m_file;

            private OnSaveVerB(final int ver, final FileContract file) {
                m_ver  = ver;
                m_file = file;
            }

            @Override
            public void onClick(final DialogInterface d, final int w) {
                ((TranslucentActivity)getActivity()).save(m_file, m_ver);
            }
        }

        /**
         * [キャンセル]
         */
        private class OnSaveVerBCancel implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface d, final int w) {
                Activity activity = getActivity();
                activity.moveTaskToBack(true);
                activity.finish();
            }
        }
    }

    /**
     * 保存中ダイアログ
     *
     * Dialog --------------------------------------------------
     *
     * +------------+
     * |            |
     * | 保存中     |
     * |            |
     * +------------+
     *
     *
     * Activity ------------------------------------------------
     *
     *                          ( TranslucentActivity )
     *
     */
    public static class SaveProgressDlgFragment extends DialogFragment {

        private static final String KEY_STATE_NO    = "state_no";
        private static final String KEY_FILE    = "file";
        private static final String KEY_VERSION = "version";

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // setCancelable(false) stops back presses and outside taps from closing the dialog
            // while SaveTask runs. This fragment has no onCancel.
            ProgressDlg dialog = new ProgressDlg(getActivity());
            dialog.setMessage("保存中");
            setCancelable(false);
            return dialog;
        }

        @Override
        public void onResume() {
            // On every resume, including the first after show and any after recreation, it passes
            // the live ProgressDlg and the saved state number to the activity so a new
            // ProgressTask follows the running save.
            super.onResume();
            Bundle args = getArguments();
            TranslucentActivity activity = (TranslucentActivity)getActivity();
            FileContract file = FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE));
            activity.save((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), file, args.getInt(KEY_VERSION));
        }

        /**
         * 表示
         * @param manager ManagerFragment
         * @param no 状態番号
         * @param ver バージョン
         */
        private static void show(final FragmentManager manager, final int no, final FileContract file, final int ver) {
            // The state number is stored with the file and version so a recreated fragment can
            // attach to the same save.
            SaveProgressDlgFragment dialog = new SaveProgressDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, no);
            args.putParcelable(KEY_FILE, file.getUri());
            args.putInt(KEY_VERSION, ver);
            dialog.setArguments(args);
            dialog.show(manager, SaveProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * 保存メッセージ表示ダイアログ
     *
     * Dialog --------------------------------------------------
     *
     * +- エラー ----------------------------------------+
     * |                                                  |
     * | エラーメッセージ。                               |
     * |                                                  |
     * |                             ( 再試行 ) (キャンセル) |
     * |                                                  |
     * +--------------------------------------------------+
     *
     *
     * Activity ------------------------------------------------
     *
     *                          ( TranslucentActivity )
     *
     */
    public static class ShowSaveMsgDlgFragment extends DialogFragment {

        private static final String KEY_MESSAGE = "message";
        private static final String KEY_FILE = "file";
        private static final String KEY_VERSION = "version";

        /**
         * ダイアログ生成
         * @param savedInstanceState 状態保存Bundle
         * @return ダイアログ
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            Bundle args = getArguments();
            builder.setTitle("エラー");
            // The error text was built by SaveTask as the file's display path followed by the
            // exception message. FileErrRunnable fetched it from StateOfProgress by state number.
            builder.setMessage(args.getString(KEY_MESSAGE));
            FileContract file = FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE));
            int ver = args.getInt(KEY_VERSION);
            // Retry calls save(file, ver) again with the same version and skips any version
            // prompt. Cancel gives up on saving and forwards the pending open request to
            // TnmntActivity.
            builder.setPositiveButton("再試行", new OnSaveMsgOk(file, ver));
            builder.setNegativeButton("キャンセル", new OnSaveMsgNo());
            return builder.create();
        }

        /**
         * 終了処理
         * @param dialog ダイアログ
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            Activity activity = getActivity();
            activity.moveTaskToBack(true);
            activity.finish();
        }

        /**
         * 表示
         * @param manager FragmentManager
         * @param msg メッセージ
         */
        private static void show(final FragmentManager manager, final FileContract file, final String msg, final int ver) {
            // Called only from FileErrRunnable, after the ProgressTask for the failed save has
            // been dropped.
            ShowSaveMsgDlgFragment dlg = new ShowSaveMsgDlgFragment();
            Bundle args = new Bundle();
            args.putString(KEY_MESSAGE, msg);
            args.putParcelable(KEY_FILE, file.getUri());
            args.putInt(KEY_VERSION, ver);
            dlg.setArguments(args);
            dlg.show(manager, ShowSaveMsgDlgFragment.class.getSimpleName());
        }


        /**
         * [再試行]
         */
        private class OnSaveMsgOk implements DialogInterface.OnClickListener {

            private final FileContract m_file;
            private final int m_ver;

            private OnSaveMsgOk(final FileContract file, final int ver) {
                m_file = file;
                m_ver  = ver;
            }

            @Override
            public void onClick(final DialogInterface d, final int w) {
                ((TranslucentActivity)getActivity()).save(m_file, m_ver);
            }
        }

        /**
         * [キャンセル]
         */
        private class OnSaveMsgNo implements DialogInterface.OnClickListener {
            @Override
            public void onClick(final DialogInterface d, final int w) {
                ((TranslucentActivity)getActivity()).openTnmntActivity();
            }
        }
    }

    /**
     * ファイル保存
     */
    private class SaveTask extends Thread {

        /** ファイル */
        private final FileContract m_file;

        /** バージョン */
        private final int m_ver;

        /** 状態番号 */
        private final int m_no;


        /**
         * コンストラクタ
         *
         * @param file ファイル
         * @param ver バージョン
         */
        private SaveTask(final FileContract file, final int ver) {
            m_file = file;
            m_ver = ver;
            // clear() on the shared StateOfProgress is called on the thread that builds the task,
            // before start. The returned number identifies this save for SaveTask, ProgressTask
            // and the dialogs.
            m_no = ((TnmntApp)getApplication()).getData().getStateOfProgress().clear();
        }

        /**
         * 保存
         */
        @Override
        public void run() {
            // Runs on the worker thread and writes the shared DataMgr's tabs and current tab to
            // m_file in format m_ver.
            @NonNull DataMgr data = ((TnmntApp)getApplication()).getData();
            StateOfProgress sta = data.getStateOfProgress();

            // 保存
            try {
                data.save(m_file, m_ver, data.getTab(), data.getCurrentTab());
            } catch (ControlException e) {
                // On failure the message is stored under m_no and the thread returns, so end and
                // the message reset below run only for a save that succeeded.
                sta.setError(m_no, m_file.getDisplayPath() + e.getMessage());
                return;
            }

            // cmp
            sta.end(m_no);

            // Progress表示停止
            sta.setMessage(m_no, 0, 0, null);
        }
    }

    /**
     * 保存完了Handler
     */
    private class SavedHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(final Message msg) {

            // 保存進捗終了
            m_progress_task = null;

            // m_progress_task is cleared first, so a later onPause does not stop a task that has
            // already finished. The saved data is then left behind and the requested file is
            // opened.
            openTnmntActivity();

            return true;
        }
    }

    /**
     * 保存エラーHandler
     */
    private class FileErrRunnable implements Runnable {

        private final int m_no;

        private final FileContract m_file;

        private final int m_ver;


        /**
         * コンストラクタ
         * @param no 状態番号
         * @param file ファイル
         * @param ver バージョン
         */
        private FileErrRunnable(final int no, final FileContract file, final int ver) {
            // File and version are the ones the failed save used, so the error dialog's retry
            // repeats it unchanged.
            m_no = no;
            m_file = file;
            m_ver = ver;
        }

        /**
         * 保存エラーHandler
         */
        @Override
        public void run() {

            // 保存進捗終了
            m_progress_task = null;

            // Bundle
            @NonNull DataMgr data = ((TnmntApp)getApplication()).getData();
            // The message is looked up by the same state number the failed SaveTask wrote it
            // under.
            StateOfProgress sta = data.getStateOfProgress();
            ShowSaveMsgDlgFragment.show(getSupportFragmentManager(), m_file, sta.getErrorMessage(m_no), m_ver);
        }
    }

    //endregion

}
