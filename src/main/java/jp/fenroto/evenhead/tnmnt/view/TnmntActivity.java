/*
 * Drives the tournament-chart screen: one scrollable GraphicView per tab inside a shared
 * FrameLayout, a toolbar, and a spinner that picks the visible tab, all backed by the DataMgr held
 * by the application object. Opening and saving run on worker threads that report through
 * StateOfProgress. A non-cancellable progress DialogFragment starts a ProgressTask in its
 * onResume, and a completion handler or error runnable then rebuilds the tabs or runs the chosen
 * after-save step. The boolean m_is_dlg_opening is one gate that toolbar buttons, the back key and
 * the dialogs set or clear. Match, team and stage dialogs push Bundles onto m_stage_stack so Back,
 * cancel or OK can reopen the previous one.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Stack;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.ColorPickerDlg;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.TnmntApp;
import jp.fenroto.evenhead.tnmnt.data.ChkTab;
import jp.fenroto.evenhead.tnmnt.data.DataMgr;
import jp.fenroto.evenhead.tnmnt.data.DispMode;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfKind;
import jp.fenroto.evenhead.tnmnt.excep.ControlException;

/***
 * トーナメント表メインアクティビティ
 */
public class TnmntActivity extends FragmentActivity {

    // 状態
    private enum EnumState {
        // 初期状態
        STATE_INIT,
        // 起動直後
        STATE_START,
        // ファイル指定で起動
        STATE_DISIGNATED_FILE,
        // 通常動作中
        STATE_NORMAL
    }

    // 初期化要求
    private static final int REQUEST_INIT = 0;
    // タブ追加要求
    private static final int REQUEST_ADD_TAB = 1;
    // タブ設定要求
    private static final int REQUEST_TAB_ENV = 2;
    // 環境設定要求
    private static final int REQUEST_CONF = 3;
    // ファイル読込要求
    private static final int REQUEST_FILE_LOAD = 4;
    // 保存後に処理無しの保存要求
    private static final int REQUEST_FILE_SAVE_THEN_NONE = 5;
    // 保存後に新規作成する保存要求
    private static final int REQUEST_FILE_SAVE_THEN_NEW = 6;
    // 保存後にファイルを開く保存要求
    private static final int REQUEST_FILE_SAVE_THEN_OPEN = 7;
    // 保存して終了要求
    private static final int REQUEST_FILE_SAVE_THEN_FINISH = 8;

    // 保存してから実行されるもの（保存後オプションモード）
    private enum SaveAfterMode {
        // 保存無し
        NONE_AFTER_SAVE,
        // 新規作成
        NEW_AFTER_SAVE,
        // ファイル選択
        OPEN_AFTER_SAVE,
        // 終了
        FINISH_AFTER_SAVE
    }

    // 位置キー
    private static final String KEY_FNAME_SCROLL_X = "x position of the file name";
    /**
     * Keys into the activity's saved-instance Bundle. The strings only have to be unique within
     * that Bundle; renaming one just drops that piece of state on the next recreation.
     */
    private static final String KEY_TBAR_SCROLL_POS = "position of toolbar";
    private static final String KEY_CMB_TAB_POS = "position of combo of tab";
    private static final String KEY_CMB_TAB_POPUP = "popup for combo of tab";
    /**
     * Read first when onCreate restores. Only when it is true are the tabs rebuilt and the
     * per-tab, combo and stack entries read back, since before a load there are no tabs to restore
     * them into.
     */
    private static final String KEY_HAS_LOADED = "has loaded";
    // タブの情報のキー
    private static final String KEY_TABS_INFO = "information of list of tab";
    // 状態のキー
    private static final String KEY_STATE = "state";
    /**
     * Persists the dialog gate, so a dialog that comes back as a fragment after recreation still
     * blocks the toolbar buttons that test the gate.
     */
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    // スタックのキー
    private static final String KEY_STAGE_STACK = "stack of stage";
    // スタックに積む要素のキー
    private static final String KEY_STACK_TAB_ID = "tab id for stack";
    /**
     * Each stack entry holds the tab id and stage id of the dialog to reopen, plus that dialog's
     * own saved state. Tab id -1 marks the match list, which display(Bundle) turns into a null
     * stage.
     */
    private static final String KEY_STACK_STAGE_ID = "stage id for stack";
    private static final String KEY_STACK_SAVED_INSTANCE_STATE = "saved instance state for stack";

    // ファイル名
    private HorizontalScrollView m_sv_fname;
    // ファイル名
    private TextView m_txt_fname;
    // ツールバーのスクロールビュー（横）
    private HorizontalScrollView m_hsv_tbar;
    // ツールバーのスクロールビュー（縦）
    private ScrollView m_sv_tbar;
    // ツールバー上の保存ボタン
    private Button m_btn_save;
    // ツールバー上の「抽選」ボタン
    private CompoundButton m_btn_lot;
    // ツールバー上のタブ設定ボタン
    private Button m_btn_tab_conf;
    // ツールバー上の文字列追加ボタン
    private CompoundButton m_btn_string_add;
    // ツールバー上の文字列選択ボタン
    private CompoundButton m_btn_string_select;
    // ツールバー上のタブ削除ボタン
    private Button m_btn_tab_del;
    // ツールバー上のタブ位置設定のコンボボックス
    private ExtendSpinner m_cmb_tab;
    // コンボボックス用のアダプター
    private TabAdapter m_adpt_tab;
    // 各タブコンテント
    private FrameLayout m_lout_tab_content;
    // 各タブの情報
    private final ArrayList<TabInfo> m_tab_info = new ArrayList<>();
     // ステージのスタック
    private final Stack<Bundle> m_stage_stack = new Stack<>();
    // プログレス進捗タスク
    private ProgressTask m_progress_task = null;
    // 状態管理
    private EnumState m_state = EnumState.STATE_INIT;
    // 子画面の表示結果ハンドラ
    private final ConcretePauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();
    // ファイルタイトル設定タスク
    private SetTitleTask m_title_task = null;
    // タブ一覧
    private ArrayList<Tab> m_tabs;
    // 既に読み込まれたか
    private boolean m_has_loaded = false;
    // ファイル名スクロール動作中のもの
    private FNameScroll m_run_fname_scroll = null;
    // ツールバースクロール動作中のもの
    private TBarScroll m_run_tbar_scroll = null;
    // ダイアログ表示中か
    private boolean m_is_dlg_opening = false;

    /***
     * 生成時処理
     * @param in_savedInstanceState 保存インスタンス
     */
    @Override
    protected void onCreate(Bundle in_savedInstanceState) {
        super.onCreate(in_savedInstanceState);

        // The action is read once and decides two things: whether a MAIN launch is a duplicate,
        // and whether startup reopens the file DataMgr remembers or opens the URI carried in the
        // intent data.
        Intent intent = getIntent();
        String action = intent.getAction();

        // このアプリにおいて、このアクティビティ以外のスタックへのマージを抑制
        if(Intent.ACTION_MAIN.equals(action)) {
            // ACTION_MAIN &&初期アクティビティ以外：処理中断
            if(!isTaskRoot()) {
                // A MAIN launch into a task whose root is another activity ends here, before
                // setContentView, so none of the startup below runs for it.
                finish();
                return;
            }
        }

        // レイアウト表示
        setContentView(R.layout.main);

        // ファイル名
        m_sv_fname = (HorizontalScrollView)findViewById(R.id.sv_fname);
        m_txt_fname = (TextView)findViewById(R.id.txt_fname);

        // The layout has a horizontal toolbar in portrait and a vertical one otherwise. Exactly
        // one of m_hsv_tbar and m_sv_tbar is set, and each later use picks the view by testing
        // m_hsv_tbar for null.
        int orientation = getResources().getConfiguration().orientation;
        if(Configuration.ORIENTATION_PORTRAIT == orientation) {
            // 縦画面
            m_hsv_tbar = (HorizontalScrollView)findViewById(R.id.hsv_tbar);
            m_sv_tbar = null;

        } else {
            m_hsv_tbar = null;
            m_sv_tbar = (ScrollView)findViewById(R.id.sv_tbar);
        }
        // 新規作成ボタン
        Button btn_new = (Button)findViewById(R.id.btn_new);
        // 開くボタン
        Button btn_open = (Button)findViewById(R.id.btn_open);
        // 保存ボタン
        m_btn_save = (Button)findViewById(R.id.btn_save);
        // 名前を決めて保存ボタン
        Button btn_save_as = (Button)findViewById(R.id.btn_save_as);
        // 環境設定ボタン
        Button btn_env = (Button)findViewById(R.id.btn_env);
        // タブ設定ボタン
        m_btn_tab_conf = (Button)findViewById(R.id.btn_tab_conf);
        // 抽選ボタン
        m_btn_lot = (CompoundButton)findViewById(R.id.btn_lot);
        // タブ追加ボタン
        Button btn_tab_add = (Button)findViewById(R.id.btn_tab_add);
        // タブ削除ボタン
        m_btn_tab_del = (Button)findViewById(R.id.btn_tab_del);
        // 勝ち合わせボタン
        Button btn_match = (Button)findViewById(R.id.btn_match);
        // 順位ボタン
        Button btn_rank = (Button)findViewById(R.id.btn_rank);
        // 文字列追加ボタン
        m_btn_string_add = (CompoundButton)findViewById(R.id.btn_string_add);
        // 文字列選択ボタン
        m_btn_string_select = (CompoundButton)findViewById(R.id.btn_string_select);
        // バージョンボタン
        Button btn_version = (Button)findViewById(R.id.btn_version);
        // 終了ボタン
        Button btn_end = (Button)findViewById(R.id.btn_end);
        // タブ位置設定のコンボボックス
        m_cmb_tab = (ExtendSpinner)findViewById(R.id.cmb_tab);
        // 各タブコンテント
        m_lout_tab_content = (FrameLayout)findViewById(R.id.layout_tab_content);

        // 新規作成ボタン
        btn_new.setOnClickListener(new OnBtnNew());
        // 開くボタン
        btn_open.setOnClickListener(new OnBtnOpen());
        // 保存ボタン
        m_btn_save.setOnClickListener(new OnBtnSave());
        // 名前を決めて保存ボタン
        btn_save_as.setOnClickListener(new OnBtnSaveAs());
        // 環境設定ボタン
        btn_env.setOnClickListener(new OnBtnEnv());
        // タブ設定ボタン
        m_btn_tab_conf.setOnClickListener(new OnBtnTabConf());
        // 抽選ボタン
        m_btn_lot.setOnClickListener(new OnBtnLot());
        // タブ追加ボタン
        btn_tab_add.setOnClickListener(new OnBtnTabAdd());
        // タブ削除ボタン
        m_btn_tab_del.setOnClickListener(new OnBtnTabDel());
        // 勝ち合わせボタン
        btn_match.setOnClickListener(new OnBtnMatch());
        // 順位ボタン
        btn_rank.setOnClickListener(new OnBtnRank());
        // 文字列追加ボタン
        m_btn_string_add.setOnClickListener(new OnBtnStringAdd());
        // 文字列選択ボタン
        m_btn_string_select.setOnClickListener(new OnBtnStringSelect());
        // バージョンボタン
        btn_version.setOnClickListener(new OnBtnVersion());
        // 終了ボタン
        btn_end.setOnClickListener(new OnBtnEnd());

        // タブ位置設定のコンボボックス
        m_adpt_tab = new TabAdapter(this);
        // The adapter holds tab names in the same index order as m_tab_info and m_tabs; addTab,
        // delStage and the REQUEST_TAB_ENV result keep that order.
        m_cmb_tab.setAdapter(m_adpt_tab);
        m_cmb_tab.setOnItemSelectedListener(new OnCmbTab());
        // The spinner is handed open, test and close operations over m_is_dlg_opening through
        // CmbTabClickCheckListener, so its popup can take part in the same one-dialog-at-a-time
        // rule as the buttons.
        m_cmb_tab.setClickCheckListener(new CmbTabClickCheckListener());

        // READ_EXTERNAL_STORAGEパーミッション
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= 32)
        {
            // The storage permission check runs only from API 23 through API 32; on other versions
            // onCreate goes straight on to startup.
            if(ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_DENIED)
            {
                // When no rationale is due, both storage permissions are requested with request
                // code 0 and onCreate returns; startup then continues in
                // pauseOnRequestPermissionsResult. When a rationale is due, nothing is requested
                // and startup carries on below.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                    // 以降の処理は許可結果の受信時に行う
                    return;
                }
            }
        }

        // A null Bundle means a fresh start. Otherwise the activity is being recreated and only
        // view state is restored, over whatever DataMgr, held by the application, currently
        // contains.
        if(in_savedInstanceState == null) {
            // 起動直後の処理
            DataMgr data = ((TnmntApp)getApplication()).getData();

            // MAIN is a normal launch: temporary data and every progress record are cleared, then
            // either the file DataMgr still holds is reopened or the start-selection dialog is
            // shown.
            if(Intent.ACTION_MAIN.equals(action)) {
                // 通常起動
                // 状態更新
                m_state = EnumState.STATE_START;
                // 一時的に利用したものをクリア
                data.clearTmp();
                data.getStateOfProgress().clearAll();

                FileContract file = data.getFile();
                // A file left in DataMgr is loaded again from disk rather than reused, and the
                // tabs are built only when OpenHandler runs after the load.
                if(file != null) {
                    // 開いた物あり
                    // open（Tabへ設定）
                    OpenTask task = new OpenTask(file);
                    task.start();
                    // The state number comes from the OpenTask constructor and is passed to the
                    // progress dialog, whose onResume calls load() to watch that number; the
                    // thread may already be running or even finished by then.
                    OpenProgressDlgFragment.show(
                            getSupportFragmentManager(), task.getStateNo());

                } else {
                    // 開いたもの無し
                    // ファイル選択画面でダイアログ表示
                    m_is_dlg_opening = true;
                    // データクリア
                    data.clear();

                    // The gate was claimed just above so toolbar taps behind the dialog are
                    // ignored, and data.clear() leaves DataMgr empty until New or Open completes.
                    StartSelectDlgFragment.show(getSupportFragmentManager());
                }

            } else {
                // fileから起動
                // 状態更新
                m_state = EnumState.STATE_DISIGNATED_FILE;
                // 読込などの進捗情報をクリア
                data.getStateOfProgress().clearAll();

                // Any other action is treated as a request to open the URI in the intent data.
                // STATE_DISIGNATED_FILE makes ShowMsgDlgFragment finish the activity after a load
                // error instead of offering the start dialog.
                FileContract file = FileContract.getInstance(this, intent.getData());

                // open（Tabへ設定）
                OpenTask task = new OpenTask(file);
                task.start();
                // Same pairing as the normal launch: the thread starts first, then the progress
                // dialog watches its state number.
                OpenProgressDlgFragment.show(
                        getSupportFragmentManager(), task.getStateNo());
            }

        } else {
            // 状態を復元

            // 状態
            m_state = (EnumState)DeprecationClass.getSerializable(in_savedInstanceState, KEY_STATE);

            // ダイアログ表示中か
            m_is_dlg_opening = in_savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);

            // 読込済か
            m_has_loaded = in_savedInstanceState.getBoolean(KEY_HAS_LOADED);
            // Tabs are rebuilt only after a completed load; before that m_tab_info is empty, and
            // the saved per-tab, combo and stack entries are ignored.
            if(m_has_loaded) {
                // The file name offset is handed to display(), which passes it on to the title
                // task, so the scroll is applied only after the title text is set.
                int pos = in_savedInstanceState.getInt(KEY_FNAME_SCROLL_X);
                // display() must run before the loop below: it recreates one TabInfo per DataMgr
                // tab in tab order, and the saved Bundles are matched to them only by index.
                display(pos);
                // 各タブの情報
                ArrayList<Bundle>tab_info_bundle_list = DeprecationClass.getBundleList(
                        in_savedInstanceState, KEY_TABS_INFO);
                int i = 0;
                for(TabInfo tab_info : m_tab_info) {
                    // Precondition: the tab list has the same order and count as when the Bundle
                    // list was saved, otherwise a Bundle is applied to the wrong tab or the index
                    // runs past the list.
                    tab_info.onRestoreInstanceState(tab_info_bundle_list.get(i++));
                }

                // display() left the current tab at -1, so onCmbTab shows the saved tab without
                // hiding another one first.
                onCmbTab(in_savedInstanceState.getInt(KEY_CMB_TAB_POS));

                // スタック
                ArrayList<Bundle>bundle_list = DeprecationClass.getBundleList(
                        in_savedInstanceState, KEY_STAGE_STACK);
                // The saved list was built from the Stack bottom to top, so pushing its entries in
                // list order rebuilds the same stack with the same top entry.
                m_stage_stack.clear();
                for(Bundle bundle : bundle_list) {
                    m_stage_stack.push(bundle);
                }
            }
            // ツールバースクロール
            TBarScroll tbar_scroll = new TBarScroll(in_savedInstanceState.getInt(KEY_TBAR_SCROLL_POS));
            // The scroll is posted instead of applied at once; keeping the Runnable lets
            // onSaveInstanceState reuse its offset and onDestroy remove it if it has not run yet.
            m_run_tbar_scroll = tbar_scroll;
            if(m_hsv_tbar != null) {
                m_hsv_tbar.post(tbar_scroll);
            } else {
                m_sv_tbar.post(tbar_scroll);
            }
        }
    }

    /***
     * ツールバースクロール処理のクラス．
     */
    private class TBarScroll implements Runnable {
        /**
         * Target offset in pixels: X for the portrait toolbar, Y for the vertical one.
         */
        private final int m_pos;

        /***
         * 生成子
         * @param in_pos スクロール位置
         */
        private TBarScroll(int in_pos) {
            m_pos = in_pos;
        }

        /***
         * スクロール処理
         */
        @Override
        public void run() {
            // The pending reference is cleared first, so once this has run onSaveInstanceState and
            // onDestroy fall back to the live scroll offset.
            m_run_tbar_scroll = null;
            if(m_hsv_tbar != null) {
                // 縦画面
                m_hsv_tbar.scrollTo(m_pos, 0);
            } else {
                m_sv_tbar.scrollTo(0, m_pos);
            }
        }
    }

    /***
     * ファイル名スクロール処理のクラス．
     */
    private class FNameScroll implements Runnable {
        private final int m_pos;

        /***
         * 生成子
         * @param in_pos スクロール位置
         */
        private FNameScroll(int in_pos) {
            m_pos = in_pos;
        }

        /***
         * スクロール処理
         */
        @Override
        public void run() {
            // Same pattern as TBarScroll: the pending reference is dropped before scrolling so
            // later saves read getScrollX().
            m_run_fname_scroll = null;
            m_sv_fname.scrollTo(m_pos, 0);
        }
    }

    /***
     *ファイルタイトルを設定する．
     */
    private void setFNameTitle(int in_pos) {
        // 保存ボタン一時無効化，（保存可能か）
        m_btn_save.setEnabled(false);

        // Save stays disabled until SetTitleHandler decides writability. The task is kept so
        // onSaveInstanceState can read its pending offset and onDestroy can cancel it; a negative
        // in_pos means no scroll afterwards.
        m_title_task = new SetTitleTask(in_pos);
        m_title_task.start();
    }

    /***
     * ファイルタイトルを設定するスレッド．
     */
    private class SetTitleTask extends Thread {
        /**
         * Set from the main thread by cancel() and read by run() on the worker thread just before
         * the message is sent.
         */
        private boolean m_is_cancel = false;
        private final Handler m_handler;
        /**
         * Read by onSaveInstanceState while the task is still pending, because the offset has not
         * reached the view yet.
         */
        private final int m_pos;

        /***
         * 生成子
         * @param in_pos スクロール位置
         */
        private SetTitleTask(int in_pos) {
            m_pos = in_pos;
            // The Handler is bound to the main looper, so SetTitleHandler updates the views on the
            // UI thread even though run() executes on the worker thread.
            m_handler = new Handler(Looper.getMainLooper(), new SetTitleHandler(in_pos));
        }

        /***
         * 処理
         */
        @Override
        public void run() {
            // Runs on the worker thread, so the file queries below, getDisplayPath and canWrite,
            // run off the UI thread.
            DataMgr data = ((TnmntApp)getApplication()).getData();

            // タイトル
            FileContract file = data.getFile();
            // Without a file the title is 無題. A modified document gets a trailing asterisk, so a
            // display path X is shown as X followed by a space and an asterisk.
            String title = file == null ? "無題" :
                        file.getDisplayPath();

            if(data.isModify()) {
                title += " *";
            }

            // メッセージ作成
            // arg1 0:書き込み不可   1:書き込み可
            // obj:文字列
            Message msg = m_handler.obtainMessage(0);
            // arg1 is 1 only when a file exists and canWrite() is true; an untitled or read-only
            // document therefore keeps the Save button disabled and only Save As writes it.
            msg.arg1 = file != null ?
                    (file.canWrite() ? 1 : 0) : 0;
            msg.obj = title;

            // After cancel() the flag stops the send; a message already queued is removed by
            // cancel() itself through removeMessages.
            if(!m_is_cancel) {
                m_handler.sendMessage(msg);
            }
        }

        /***
         * キャンセルする
         */
        private void cancel() {
            // Only messages with what 0 are used by this handler, so removing them drops just the
            // pending title update.
            m_is_cancel = true;
            // 送信待ちのメッセージを削除
            m_handler.removeMessages(0);
        }
    }

    /***
     * ファイルタイトルを設定するハンドラ
     */
    private class SetTitleHandler implements Handler.Callback {
        private final int m_pos;

        /***
         * 生成子
         * @param in_pos スクロール位置
         */
        private SetTitleHandler(int in_pos) {
            // The offset decides below whether the file name is scrolled after its text changes.
            m_pos = in_pos;
        }

        /***
         * ハンドリング
         * @param in_msg メッセージ
         * @return true:ハンドリング済 false:未ハンドリング
         */
        @Override
        public boolean handleMessage(Message in_msg) {
            // 実行中タスククリア
            m_title_task = null;

            // arg1 0:書き込み不可   1:書き込み可
            // obj:文字列

            // タイトルを設定
            m_txt_fname.setText((String)in_msg.obj);
            // Callers pass -1 after edits, so only the restore and load paths, which can pass a
            // saved offset, scroll the file name.
            if(m_pos >= 0) {
                // スクロールを行う
                m_run_fname_scroll = new FNameScroll(m_pos);
                // The scroll is posted rather than applied directly, and remembered so
                // onSaveInstanceState and onDestroy can use or remove it.
                m_sv_fname.post(m_run_fname_scroll);
            }

            // 保存ボタンの有効化
            m_btn_save.setEnabled(in_msg.arg1 == 1);

            return true;
        }
    }

    /***
     * 子画面の結果受信
     * @param in_request_code リクエストコード
     * @param in_result_code リザルトコード
     * @param in_data インテント
     */
    @Override
    protected void onActivityResult(int in_request_code, int in_result_code, Intent in_data) {
        // Every request code is handled by m_on_result_handler, which is paused in onPause and
        // resumed in onResume; the switch over the codes lives in its pauseOnActivityResult.
        super.onActivityResult(in_request_code, in_result_code, in_data);
        m_on_result_handler.onActivityResult(in_request_code, in_result_code, in_data);
    }

    /***
     * パーミッション要求の結果受信
     * @param in_request_code リクエストコード
     * @param in_permissions パーミッション
     * @param in_grant_results 許可された結果
     */
    @Override
    public void onRequestPermissionsResult(
            int in_request_code, String[] in_permissions, int[] in_grant_results) {
        super.onRequestPermissionsResult(in_request_code, in_permissions, in_grant_results);
        // Permission results take the same route and end in pauseOnRequestPermissionsResult, which
        // finishes the startup that onCreate deferred.
        m_on_result_handler.onRequestPermissionsResult(in_request_code, in_permissions, in_grant_results);
    }

    /***
     * 戻るボタン押下時の処理
     * 終了確認を表示する
     */
    @Override
    public void onBackPressed() {
        // Back shows the exit confirmation only when no other dialog flow holds the gate;
        // otherwise the key does nothing here.
        if(m_is_dlg_opening) {
            return;
        }
        m_is_dlg_opening = true;
        // The gate stays claimed while the confirmation is open; its buttons, its cancel or the
        // save prompt that follows release it.
        FinishCheckDlgFragment.show(getSupportFragmentManager());
    }

    /***
     * 状態保存
     * @param in_outState 保存先
     */
    @Override
    protected void onSaveInstanceState(Bundle in_outState) {
        super.onSaveInstanceState(in_outState);

        // 読込済か
        in_outState.putBoolean(KEY_HAS_LOADED, m_has_loaded);

        // ファイル名スクロール位置（未反映のものがあればそちらを優先）
        int fname_pos;
        // Priority order: a title task still running, then a posted scroll not yet run, then the
        // live offset. Values from the first two have not reached the view yet, so getScrollX()
        // would save the old position.
        if(m_title_task != null) {
            fname_pos = m_title_task.m_pos;
        } else if(m_run_fname_scroll != null) {
            fname_pos = m_run_fname_scroll.m_pos;
        } else {
            fname_pos = m_sv_fname.getScrollX();
        }
        in_outState.putInt(KEY_FNAME_SCROLL_X, fname_pos);

        // ツールバースクロール位置
        int tbar_pos;
        // Same priority for the toolbar: a pending TBarScroll wins over the live offset, which is
        // X in portrait and Y otherwise.
        if(m_run_tbar_scroll != null) {
            tbar_pos = m_run_tbar_scroll.m_pos;
        } else if(m_hsv_tbar != null) {
            tbar_pos = m_hsv_tbar.getScrollX();
        } else {
            tbar_pos = m_sv_tbar.getScrollY();
        }
        in_outState.putInt(KEY_TBAR_SCROLL_POS, tbar_pos);

        // タブ位置設定のコンボボックス
        in_outState.putInt(KEY_CMB_TAB_POS, m_cmb_tab.getSelectedItemPosition());
        // The spinner's popup state is saved here and handed back in onRestoreInstanceState, which
        // runs after onCreate has set the spinner up.
        in_outState.putBundle(KEY_CMB_TAB_POPUP, m_cmb_tab.saveManagedDialogs());

        // 各タブの情報
        ArrayList<Bundle> tab_info_bundle_list = new ArrayList<>();
        for(TabInfo tab_info : m_tab_info) {
            // One Bundle per tab in m_tab_info order; onCreate restores them by the same index
            // after display() rebuilds the tabs.
            tab_info_bundle_list.add(tab_info.onSaveInstanceState());
        }
        in_outState.putParcelableArrayList(KEY_TABS_INFO, tab_info_bundle_list);

        // スタック
        in_outState.putParcelableArrayList(KEY_STAGE_STACK, new ArrayList<Bundle>(m_stage_stack));

        // 状態
        in_outState.putSerializable(KEY_STATE, m_state);
        // The state and gate are written on every save, loaded or not, and read back
        // unconditionally in onCreate.
        in_outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    /***
     * 状態復元
     * @param in_savedInstanceState 保存状態
     */
    @Override
    protected void onRestoreInstanceState(Bundle in_savedInstanceState) {
        super.onRestoreInstanceState(in_savedInstanceState);
        // Restored here rather than in onCreate, after the spinner exists and has its adapter.
        m_cmb_tab.restoreManagedDialogs(in_savedInstanceState.getBundle(KEY_CMB_TAB_POPUP));
    }

    /***
     * 一時停止時処理
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The result handler is paused and the progress watcher stopped. The progress dialog
        // fragments start a new ProgressTask from their onResume, so a load or save in flight is
        // watched again after resume.
        m_on_result_handler.pause();
        if(m_progress_task != null) {
            m_progress_task.stopThread();
        }
    }

    /***
     * 再開時処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Results that arrived while paused are handled only from here on.
        m_on_result_handler.resume();
    }

    /***
     * 終了時処理
     */
    @Override
    protected void onDestroy() {
        // Every pending popup, task and posted scroll is detached before the views go away, so
        // none of them runs against a destroyed activity. A MAIN launch that finished in onCreate
        // has no views.
        if(m_cmb_tab != null) {
            m_cmb_tab.closeDialog();
        }
        if(m_title_task != null) {
            m_title_task.cancel();
        }
        if(m_run_fname_scroll != null) {
            m_sv_fname.removeCallbacks(m_run_fname_scroll);
        }
        if(m_run_tbar_scroll != null) {
            // 登録したビューから解除する
            if(m_hsv_tbar != null) {
                // The toolbar Runnable was posted to whichever toolbar view exists, so it must be
                // removed from that same view.
                m_hsv_tbar.removeCallbacks(m_run_tbar_scroll);
            } else {
                m_sv_tbar.removeCallbacks(m_run_tbar_scroll);
            }
        }
        for(TabInfo tab_info : m_tab_info) {
            // Each TabInfo removes its own pending MainScroll from its scroll container.
            tab_info.onDestroy();
        }
        super.onDestroy();
    }

    /***
     * メニュー項目追加
     * @param in_items 表示項目
     * @param in_item 追加する表示項目
     * @param in_means 項目の意味
     * @param in_mean 追加する項目の意味
     */
    private static void addMenuItem(ArrayList<String> in_items, String in_item,
                                    ArrayList<MenuMean> in_means, MenuMean in_mean) {
        // items and means grow together, so the index a dialog reports for a click picks the
        // matching MenuMean: items 編集 and 削除 with means EDIT and DEL map index 1 to DEL.
        in_items.add(in_item);
        in_means.add(in_mean);
    }

    /***
     * インテントからタブを生成する
     * @param in_data インテント
     * @return タブ
     */
    private Tab getTab(Intent in_data) {
        // Defaults apply when an extra is missing: 2 teams and a black default colour.
        int team_num = in_data.getIntExtra(getString(R.string.TEnvIntentExtraTeamNum), 2);
        String tab_name = in_data.getStringExtra(getString(R.string.TEnvIntentExtraTabName));
        // デフォルト色
        int color = in_data.getIntExtra(getString(R.string.TEnvIntentExtraNormColor), Color.BLACK);
        // Only the red, green and blue components are kept; the alpha of the ARGB int is dropped.
        RgbColor rgb_color = new RgbColor(Color.red(color), Color.green(color), Color.blue(color));
        DataMgr data = ((TnmntApp)getApplication()).getData();
        // The tab is created with the data holder, team count, name and default colour; setTabInfo
        // then applies the other extras and marks the data modified.
        Tab tab = new Tab(data.getHolder(), team_num, tab_name, rgb_color);
        setTabInfo(in_data, tab);
        return tab;
    }

    /***
     * インテントの内容をタブに設定する
     * @param in_data インテント
     * @param in_tab タブ
     */
    private void setTabInfo(Intent in_data, Tab in_tab) {
        // タブ名
        in_tab.setName(in_data.getStringExtra(getString(R.string.TEnvIntentExtraTabName)));
        // タイトル
        String title = in_data.getStringExtra(getString(R.string.TEnvIntentExtraTitle));
        // Title colour defaults to black and each style flag to false when the extra is absent;
        // together they form the title's Embel.
        int title_color = in_data.getIntExtra(getString(R.string.TEnvIntentExtraColor), Color.BLACK);
        RgbColor rgb_title_color = new RgbColor(
                Color.red(title_color), Color.green(title_color), Color.blue(title_color));
        boolean bold = in_data.getBooleanExtra(getString(R.string.TEnvIntentExtraBold), false);
        boolean italic = in_data.getBooleanExtra(getString(R.string.TEnvIntentExtraItalic), false);
        boolean underline = in_data.getBooleanExtra(getString(R.string.TEnvIntentExtraUnderline), false);
        // The setWidth call below turns cell counts into pixels at 16 per cell: team name width is
        // cells*16+8, so the default 10 cells give 168 pixels, and each stage width of 5 cells
        // gives 80. setTabEnv divides them back.
        in_tab.setTitle(title, new Embel(bold, italic, underline, rgb_title_color));
        // 表示モード
        in_tab.setDispMode((DispMode)DeprecationClass.getSerializable(
                in_data, getString(R.string.TEnvIntentExtraDispMode)));
        // 抽選実施ステージ
        in_tab.setLot(in_data.getByteExtra(getString(R.string.TEnvIntentExtraLot), (byte)0));
        // 表示幅（コマ数から変換）
        in_tab.setWidth(
                in_data.getIntExtra(getString(R.string.TEnvIntentExtraTeamSize), 10) * 16 + 8,
                in_data.getIntExtra(getString(R.string.TEnvIntentExtraR1StageSize), 5) * 16,
                in_data.getIntExtra(getString(R.string.TEnvIntentExtraStageSize), 5) * 16);
        // 色
        ArrayList<ColorInf> team_color = ((ColorInfInfoList)DeprecationClass.getSerializable(
                in_data, getString(R.string.TEnvIntentExtraTeamColor))).getColorInfList();
        // The team colour extra just above is cast without a null check, so every intent reaching
        // here must carry a ColorInfInfoList. The three colours below fall back to white, black
        // and red.
        int back_color = in_data.getIntExtra(getString(R.string.TEnvIntentExtraBackColor), Color.WHITE);
        int norm_color = in_data.getIntExtra(getString(R.string.TEnvIntentExtraNormColor), Color.BLACK);
        int win_color = in_data.getIntExtra(getString(R.string.TEnvIntentExtraWinColor), Color.RED);
        // Each ARGB int is split into an RgbColor the same way as the default colour, dropping
        // alpha.
        in_tab.setColor(team_color,
                new RgbColor(Color.red(back_color), Color.green(back_color), Color.blue(back_color)),
                new RgbColor(Color.red(norm_color), Color.green(norm_color), Color.blue(norm_color)),
                new RgbColor(Color.red(win_color), Color.green(win_color), Color.blue(win_color)));
        // データ変更
        ((TnmntApp)getApplication()).getData().setModify();
    }

    /***
     * 初期値でタブ設定画面を表示する
     * @param in_request_code リクエストコード（REQUEST_INIT/REQUEST_ADD_TAB）
     */
    private void init(int in_request_code) {
        // Prefills TabEnvActivity for a brand-new tab; TEnvIntentExtraInit true tells it apart
        // from setTabEnv, which sends false with the current tab's values.
        Intent intent = new Intent(this, TabEnvActivity.class);
        intent.putExtra(getString(R.string.TEnvIntentExtraInit), true);
        intent.putExtra(getString(R.string.TEnvIntentExtraTabName), "");
        intent.putExtra(getString(R.string.TEnvIntentExtraTitle), "");
        intent.putExtra(getString(R.string.TEnvIntentExtraColor), Color.BLACK);
        intent.putExtra(getString(R.string.TEnvIntentExtraBold), false);
        intent.putExtra(getString(R.string.TEnvIntentExtraItalic), false);
        intent.putExtra(getString(R.string.TEnvIntentExtraUnderline), false);
        // A new document starts with 4 teams and max stage 2; an added tab starts with 2 teams and
        // max stage 1.
        if(in_request_code == REQUEST_INIT) {
            intent.putExtra(getString(R.string.TEnvIntentExtraTeamNum), 4);
            intent.putExtra(getString(R.string.TEnvIntentExtraMaxStage), 2);
        } else {
            intent.putExtra(getString(R.string.TEnvIntentExtraTeamNum), 2);
            intent.putExtra(getString(R.string.TEnvIntentExtraMaxStage), 1);
        }
        // Layout and lot start at HORZ_ONE_SIDE with no lot rounds and a result round limit of 0.
        intent.putExtra(getString(R.string.TEnvIntentExtraDispMode), DispMode.HORZ_ONE_SIDE);
        intent.putExtra(getString(R.string.TEnvIntentExtraLot), 0);
        intent.putExtra(getString(R.string.TEnvIntentExtraMaxResultRound), 0);
        // One default team colour entry is sent, built from ColorInfFactory.DEFAULT with a default
        // Embel, so the colour extra that setTabInfo casts is always present on this path.
        ArrayList<ColorInf> team_color = new ArrayList<>();
        team_color.add(new ColorInf(ColorInfFactory.DEFAULT, new Embel()));
        intent.putExtra(getString(R.string.TEnvIntentExtraTeamColor), new ColorInfInfoList(team_color));
        // Widths are sent in cells (10, 5, 5), the units setTabInfo multiplies by 16.
        intent.putExtra(getString(R.string.TEnvIntentExtraTeamSize), 10);
        intent.putExtra(getString(R.string.TEnvIntentExtraR1StageSize), 5);
        intent.putExtra(getString(R.string.TEnvIntentExtraStageSize), 5);
        intent.putExtra(getString(R.string.TEnvIntentExtraBackColor), Color.WHITE);
        intent.putExtra(getString(R.string.TEnvIntentExtraNormColor), Color.BLACK);
        intent.putExtra(getString(R.string.TEnvIntentExtraWinColor), Color.RED);
        // The request code comes back in pauseOnActivityResult and decides whether the result
        // initialises the document or appends a tab.
        startActivityForResult(intent, in_request_code);
    }

    /***
     * 環境設定画面を表示する
     */
    private void setConf() {
        // Sends one TabNameInfo per tab built with DataMgr; it iterates m_tabs, which display()
        // fills. The returned result updates only the rank information.
        Intent intent = new Intent(this, ConfActivity.class);
        DataMgr data = ((TnmntApp)getApplication()).getData();
        TabNameInfoList list = new TabNameInfoList();
        for(Tab tab : m_tabs) {
            list.add(new TabNameInfo(tab, data));
        }
        intent.putExtra(getString(R.string.ConfIntentExtraTabNameInfoList), list);
        startActivityForResult(intent, REQUEST_CONF);
    }

    /***
     * 現在のタブの設定画面を表示する
     */
    private void setTabEnv() {
        // Edits the tab at DataMgr's current index, which onCmbTab keeps equal to the visible tab.
        DataMgr data = ((TnmntApp)getApplication()).getData();
        Tab tab = m_tabs.get(data.getCurrentTab());
        Intent intent = new Intent(this, TabEnvActivity.class);
        intent.putExtra(getString(R.string.TEnvIntentExtraTabName), tab.getName());
        intent.putExtra(getString(R.string.TEnvIntentExtraTitle), tab.getTitle());
        Embel title_color = tab.getTitleColor();
        RgbColor color = title_color.getColor();
        // Init false makes TabEnvActivity treat the extras as an existing tab's values rather than
        // defaults.
        intent.putExtra(getString(R.string.TEnvIntentExtraInit), false);
        intent.putExtra(getString(R.string.TEnvIntentExtraColor),
                Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
        intent.putExtra(getString(R.string.TEnvIntentExtraBold), title_color.isBold());
        intent.putExtra(getString(R.string.TEnvIntentExtraItalic), title_color.isItalic());
        intent.putExtra(getString(R.string.TEnvIntentExtraUnderline), title_color.isUnderline());
        intent.putExtra(getString(R.string.TEnvIntentExtraTeamNum), tab.getTeamNum());
        intent.putExtra(getString(R.string.TEnvIntentExtraDispMode), tab.getDispMode());
        // 抽選実施ラウンド（ラウンド2以降をビットで表す）
        int max_round = tab.getMaxRound();
        byte lot = 0;
        for(int i = 2; i < max_round; i++) {
            if(tab.isLotRound(i)) {
                lot |= (byte)(1 << (i - 2));
            }
        }
        intent.putExtra(getString(R.string.TEnvIntentExtraLot), lot);
        intent.putExtra(getString(R.string.TEnvIntentExtraMaxResultRound), tab.getMaxResultRound());
        // The tab's round count is sent as the max stage, the same extra init fills with 2 or 1.
        intent.putExtra(getString(R.string.TEnvIntentExtraMaxStage), max_round);
        intent.putExtra(getString(R.string.TEnvIntentExtraTeamColor), new ColorInfInfoList(tab.getTeamColor()));
        // 表示幅（コマ数に変換）
        intent.putExtra(getString(R.string.TEnvIntentExtraTeamSize), (tab.getTeamNameWidth() - 8) / 16);
        intent.putExtra(getString(R.string.TEnvIntentExtraR1StageSize), tab.getRound1StageWidth() / 16);
        intent.putExtra(getString(R.string.TEnvIntentExtraStageSize), tab.getStageWidth() / 16);
        // Colours go back as opaque ints rebuilt by Color.rgb from the stored components.
        RgbColor back_color = tab.getBackColor();
        intent.putExtra(getString(R.string.TEnvIntentExtraBackColor),
                Color.rgb(back_color.getRed(), back_color.getGreen(), back_color.getBlue()));
        RgbColor default_color = tab.getDefaultColor();
        intent.putExtra(getString(R.string.TEnvIntentExtraNormColor),
                Color.rgb(default_color.getRed(), default_color.getGreen(), default_color.getBlue()));
        RgbColor win_color = tab.getWinColor();
        intent.putExtra(getString(R.string.TEnvIntentExtraWinColor),
                Color.rgb(win_color.getRed(), win_color.getGreen(), win_color.getBlue()));
        startActivityForResult(intent, REQUEST_TAB_ENV);
    }

    /***
     * 全タブを作り直して表示する
     * @param in_pos ファイル名スクロール位置
     */
    private void display(int in_pos) {
        // Rebuilds the whole tab UI from DataMgr: the three index-aligned structures are emptied
        // before addTab refills them in tab order.
        m_tab_info.clear();
        m_lout_tab_content.removeAllViews();
        m_adpt_tab.clear();
        DataMgr data = ((TnmntApp)getApplication()).getData();
        // m_tabs is the list DataMgr returns; REQUEST_ADD_TAB appends to it and delStage removes
        // from it directly.
        m_tabs = data.getTab();
        for(int i = 0; i < m_tabs.size(); i++) {
            addTab(m_tabs.get(i));
        }
        // タブ削除ボタンの有効/無効
        m_btn_tab_del.setEnabled(m_tabs.size() > 1);
        // -1 means no visible tab, so the next onCmbTab shows its tab without hiding one; each
        // caller in this class follows display() with onCmbTab.
        data.setCurrentTab(-1);
        // ファイルタイトル設定
        setFNameTitle(in_pos);
    }

    /***
     * タブ追加
     * @param in_tab タブ
     */
    private void addTab(Tab in_tab) {
        // The TabInfo constructor adds the tab's scroll view to m_lout_tab_content, so view index,
        // m_tab_info index and adapter index stay equal.
        TabInfo info = new TabInfo(in_tab);
        m_tab_info.add(info);
        m_adpt_tab.add(in_tab.getName());
    }

    /***
     * ステージのスタックをクリアする
     */
    void clearStageStack() {
        // Empties the dialog navigation stack without touching the gate.
        m_stage_stack.clear();
    }

    /***
     * ダイアログ表示中か確認し，表示中でなければ表示中にする
     * @return true:表示中だった false:表示中でなかった
     */
    boolean isDialogOpening() {
        // Test-and-set on the gate: returns true and changes nothing if a dialog flow is active,
        // otherwise claims the gate and returns false, so a caller opens its dialog only on false.
        if(m_is_dlg_opening) {
            return true;
        }
        m_is_dlg_opening = true;
        return false;
    }

    /***
     * ステージに応じたダイアログを表示する
     * @param in_stage ステージ（null:試合一覧）
     * @param in_savedInstanceState 保存状態
     */
    void display(Stage in_stage, Bundle in_savedInstanceState) {
        // A null stage shows the match list, stage level 0 is a team and gets TeamDlg, and any
        // other level gets StageDlg. A non-null Bundle restores the reopened dialog's state.
        if(in_stage == null) {
            MatchDlgFragment.show(getSupportFragmentManager(), in_savedInstanceState);
        } else if(in_stage.getStage() == 0) {
            // チームの場合
            TeamDlgFragment.show(getSupportFragmentManager(), in_stage, in_savedInstanceState);
        } else {
            StageDlgFragment.show(getSupportFragmentManager(), in_stage, in_savedInstanceState);
        }
    }

    /***
     * スタックから取り出した内容でダイアログを表示する
     * @param in_head スタックの要素
     */
    private void display(Bundle in_head) {
        // The target is rebuilt from ids rather than objects, because the entry may have come back
        // from a saved-instance Bundle.
        int tab_id = in_head.getInt(KEY_STACK_TAB_ID);
        int stage_id = in_head.getInt(KEY_STACK_STAGE_ID);
        Stage stage;
        if(tab_id >= 0) {
            // The tab is found with indexOf on a ChkTab built from the id, so the lookup relies on
            // Tab and ChkTab comparing equal by id; the stage is then looked up by id within that
            // tab.
            stage = m_tabs.get(m_tabs.indexOf(new ChkTab(tab_id))).getStage(stage_id);
        } else {
            stage = null;
        }
        display(stage, in_head.getBundle(KEY_STACK_SAVED_INSTANCE_STATE));
    }

    /***
     * 現在のタブを削除する
     */
    private void delStage() {
        DataMgr data = ((TnmntApp)getApplication()).getData();
        int current_tab = data.getCurrentTab();
        // Removal keeps the parallel lists aligned. The Tab, the TabInfo, its view in the
        // FrameLayout and its combo entry all sit at current_tab.
        m_tab_info.get(current_tab).onDestroy();
        m_tab_info.remove(current_tab);
        data.releaseTab(m_tabs.remove(current_tab));
        m_lout_tab_content.removeViewAt(current_tab);
        m_adpt_tab.remove(current_tab);
        // When the last tab was removed the selection moves back one: with 3 tabs and index 2
        // removed the size is 2 and index 1 is shown. Delete is enabled only with more than one
        // tab, so one always remains.
        if(current_tab >= m_tab_info.size()) {
            current_tab--;
        }
        // The new current tab is set before the spinner is moved, so OnCmbTab sees no change and
        // does not switch a second time.
        data.setCurrentTab(current_tab);
        m_cmb_tab.setSelection(current_tab);
        // The removed tab was the visible one, so the replacement is shown directly without hiding
        // anything.
        m_tab_info.get(current_tab).display();
        // タブ削除ボタンの有効/無効
        m_btn_tab_del.setEnabled(data.getTabNum() > 1);
        // ファイルタイトル設定
        setFNameTitle(-1);
    }

    /***
     * ステージメニューを表示する
     * @param in_stage ステージ
     */
    public void showMenu(Stage in_stage) {
        if(m_is_dlg_opening) {
            return;
        }
        m_is_dlg_opening = true;
        // Only ids go into the fragment arguments, so MenuDlgFragment can find the stage again
        // after recreation.
        MenuDlgFragment.show(getSupportFragmentManager(), in_stage.getTab().getId(), in_stage.getId());
    }

    /***
     * 抽選確認を表示する
     * @param in_stage ステージ
     */
    public void showLotConfirm(int in_stage) {
        // Unlike the other show methods this one neither checks nor sets the gate.
        LotConfirmDlgFragment.show(getSupportFragmentManager(), in_stage);
    }

    /***
     * 抽選結果を確定する
     * @param in_stage ステージ
     */
    private void setLotResult(int in_stage) {
        DataMgr data = ((TnmntApp)getApplication()).getData();
        int current_tab = data.getCurrentTab();
        // The lot is applied on the visible tab's view; the tab then returns to DEFAULT gesture
        // mode and the toolbar is restored: settings enabled, lot unchecked and lot enabled by
        // view.hasLot().
        GraphicView view = m_tab_info.get(current_tab).getView();
        view.setLotResult(in_stage);
        // The data is marked modified before the title refresh at the end, so the asterisk appears
        // at once.
        data.setModify();
        m_tab_info.get(current_tab).setGestureMode(GestureMode.DEFAULT);
        m_btn_tab_conf.setEnabled(true);
        m_btn_lot.setChecked(false);
        m_btn_lot.setEnabled(view.hasLot());
        // ファイルタイトル設定
        setFNameTitle(-1);
    }

    /***
     * 抽選をキャンセルする
     */
    private void cancelLot() {
        DataMgr data = ((TnmntApp)getApplication()).getData();
        // Leaves the data untouched and only resets the gesture mode and toolbar; the lot button's
        // enabled state stays as it was.
        m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.DEFAULT);
        m_btn_tab_conf.setEnabled(true);
        m_btn_lot.setChecked(false);
    }

    /***
     * 自由文字列追加ダイアログを表示する
     * @param in_x X位置
     * @param in_y Y位置
     */
    public void showFreeStrEditDlgForAdd(int in_x, int in_y) {
        // The coordinates are carried in the fragment arguments and later passed to addFreeString
        // on the visible tab.
        if(m_is_dlg_opening) {
            return;
        }
        m_is_dlg_opening = true;
        FreeStrAddDlgFragment.show(getSupportFragmentManager(), in_x, in_y);
    }

    /***
     * 自由文字列メニューを表示する
     */
    public void showFreeStrMenuDlg() {
        // The menu acts on the string the visible tab's view has selected; the fragment itself
        // carries no arguments.
        if(m_is_dlg_opening) {
            return;
        }
        m_is_dlg_opening = true;
        FreeStrMenuDlgFragment.show(getSupportFragmentManager());
    }

    /***
     * 保存する
     * ファイル未指定の場合は名前を決めて保存する
     * @param in_mode 保存後モード
     */
    private void save(SaveAfterMode in_mode) {
        // Three routes: no file goes to Save As, a document in an older format asks
        // VerCheckADlgFragment first, and otherwise the current file is written in the current
        // version.
        DataMgr data = ((TnmntApp)getApplication()).getData();
        FileContract file = data.getFile();
        if(file == null) {
            saveAs(in_mode);
        } else {
            int version = data.getDataVersion();
            if(version < DataMgr.NEWEST_VER) {
                // 古い形式の場合はファイル形式確認を挟む
                if(m_is_dlg_opening) {
                    return;
                }
                m_is_dlg_opening = true;
                VerCheckADlgFragment.show(getSupportFragmentManager(), file, version, in_mode);
                return;
            }
            // The file version equals the newest here, so no format question is asked.
            save(version, file, in_mode);
        }
    }

    /***
     * 表示タブの切替
     * @param in_position タブ位置
     */
    private void onCmbTab(int in_position) {
        DataMgr data = ((TnmntApp)getApplication()).getData();
        int current_tab = data.getCurrentTab();
        // -1 right after display() means nothing is shown yet, so nothing is hidden.
        if(current_tab != -1) {
            m_tab_info.get(current_tab).undisplay();
        }
        data.setCurrentTab(in_position);
        // Only visibility changes; the other tabs' views stay in the FrameLayout, invisible,
        // keeping their scroll positions.
        m_tab_info.get(in_position).display();
    }

    /***
     * 読込ファイル選択画面を表示する
     */
    private void selectFile() {
        Intent intent = new Intent(this, SelFileDlg.class);
        intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.LOAD);
        FileContract file = ((TnmntApp)getApplication()).getData().getFile();
        if(file == null) {
            // The cast to Parcelable picks the Parcelable overload of putExtra for the null value.
            intent.putExtra(getString(R.string.SelFileIntentFile), (Parcelable)null);
        } else {
            intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
        }
        SelFileDlg.FilterList filter_list = new SelFileDlg.FilterList();
        // Filter index 0, the .tnm filter, is preselected; the second entry uses * as its pattern.
        filter_list.addFilter(new SelFileDlg.Filter("トーナメント表ファイル", "tnm"));
        filter_list.addFilter(new SelFileDlg.Filter("全てのファイル", "*"));
        intent.putExtra(getString(R.string.SelFileIntentFilter), filter_list);
        intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
        // The picked URI comes back under SelFileIntentFile and is opened by the REQUEST_FILE_LOAD
        // branch.
        startActivityForResult(intent, REQUEST_FILE_LOAD);
    }

    /***
     * 保存実行モード
     * @param in_mode ファイル保存用のモード
     * @param in_file 現在選択しているファイル
     * @param in_ver 保存指定したファイル形式のバージョン
     */
    private void save(int in_ver, FileContract in_file, SaveAfterMode in_mode) {
        // 現在選択しているファイルで保存
        SaveTask task = new SaveTask(in_file, in_ver);
        // The thread starts before the progress dialog exists. SaveProgressDlgFragment carries the
        // state number, mode, file URI and version, so it can start watching from its onResume,
        // also after recreation.
        task.start();
        SaveProgressDlgFragment.show(getSupportFragmentManager(), task.m_no, in_mode, in_file, in_ver);
    }

    /***
     * 保存の進捗監視を開始する
     * @param in_dlg プログレスダイアログ
     * @param in_no 状態番号
     * @param in_mode 保存後モード
     * @param in_file ファイル
     * @param in_ver ファイル形式バージョン
     */
    private void save(ProgressDlg in_dlg, int in_no, SaveAfterMode in_mode,
                      FileContract in_file, int in_ver) {
        StateOfProgress state = ((TnmntApp)getApplication()).getData().getStateOfProgress();
        // SavedHandler, bound to the main looper, and SaveErrorRunnable, which holds what a retry
        // needs, are both given to the watcher; m_progress_task is kept so onPause can stop it.
        m_progress_task = new ProgressTask(in_dlg, in_no, state,
                new Handler(Looper.getMainLooper(), new SavedHandler(in_mode)),
                new SaveErrorRunnable(in_no, in_mode, in_file, in_ver));
        m_progress_task.start();
    }

    /***
     * 名前を決めて保存する
     * @param in_mode 保存後モード
     */
    private void saveAs(SaveAfterMode in_mode) {
        Intent intent = new Intent(this, SelFileDlg.class);
        intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.SAVE);
        FileContract file = ((TnmntApp)getApplication()).getData().getFile();
        if(file == null) {
            intent.putExtra(getString(R.string.SelFileIntentFile), (Parcelable)null);
        } else {
            intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
        }
        // The format filters come from VerFilter; the chosen filter index returns as
        // SelFileIntentFilterIndex and is mapped back to a version in the result handler.
        intent.putExtra(getString(R.string.SelFileIntentFilter), VerFilter.getFilterList());
        intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
        // The after-save mode travels through the file picker in the request code and is decoded
        // again in the REQUEST_FILE_SAVE_THEN_* branch.
        switch(in_mode) {
            case NONE_AFTER_SAVE: {
                startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_NONE);
                break;
            }

            case NEW_AFTER_SAVE: {
                startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_NEW);
                break;
            }

            case OPEN_AFTER_SAVE: {
                startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_OPEN);
                break;
            }

            case FINISH_AFTER_SAVE: {
                startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_FINISH);
                break;
            }
        }
    }

    /***
     * 保存後モードの実行
     * @param in_mode 保存後モード
     */
    private void execAfterSave(SaveAfterMode in_mode) {
        // NONE_AFTER_SAVE falls to default and does nothing; the others start a new document, open
        // the file picker or finish the activity.
        switch(in_mode) {
            case NEW_AFTER_SAVE: {
                init(REQUEST_INIT);
                break;
            }

            case OPEN_AFTER_SAVE: {
                selectFile();
                break;
            }

            case FINISH_AFTER_SAVE: {
                finish();
                break;
            }

            default:
                break;
        }
    }

    /***
     * 読込の進捗監視を開始する
     * @param in_dlg プログレスダイアログ
     * @param in_no 状態番号
     * @param in_pos ファイル名スクロール位置
     */
    private void load(ProgressDlg in_dlg, int in_no, int in_pos) {
        StateOfProgress state = ((TnmntApp)getApplication()).getData().getStateOfProgress();
        // OpenHandler receives the file name offset so the title can scroll after the tabs are
        // rebuilt, and OpenErrRunnable shows the stored error for the same state number.
        m_progress_task = new ProgressTask(in_dlg, in_no, state,
                new Handler(Looper.getMainLooper(), new OpenHandler(in_pos)), new OpenErrRunnable(in_no));
        m_progress_task.start();
    }

    /***
     * 画面密度取得
     * @return 画面密度
     */
    float getDensity() {
        // Density is read from the resources on each call.
        return getResources().getDisplayMetrics().density;
    }

    /***
     * オレンジ色取得
     * @return 色
     */
    int getOrangeColor() {
        return getResources().getColor(R.color.orange);
    }

    /***
     * 自由文字列移動開始
     */
    void startFreeStrMove() {
        DataMgr data = ((TnmntApp)getApplication()).getData();
        // Turns on child scrolling in the visible tab's scroll container; endFreeStrMove turns it
        // off again.
        m_tab_info.get(data.getCurrentTab()).startFreeStrMove();
    }

    /***
     * 自由文字列移動終了
     */
    void endFreeStrMove() {
        DataMgr data = ((TnmntApp)getApplication()).getData();
        // Finishing a move marks the data modified and refreshes the title, so the moved string
        // counts as an unsaved change.
        data.setModify();
        m_tab_info.get(data.getCurrentTab()).endFreeStrMove();
        // ファイルタイトル設定
        setFNameTitle(-1);
    }

    /***
     * アクティビティ再開ハンドラ
     */
    private class ConcretePauseOnResultHandler extends PauseOnResultHandler {

        /***
         * 結果を保持して一時停止し，
         * 再開時に再度実行するメソッド
         * @param in_request_code リクエストコード
         * @param in_result_code リザルトコード
         * @param in_data インテント
         */
        @Override
        protected void pauseOnActivityResult(
                int in_request_code, int in_result_code, Intent in_data) {
            // Every child activity returns here, so the gate is released for any request and any
            // result before branching.
            m_is_dlg_opening = false;

            // Only RESULT_OK applies changes. A non-OK result for REQUEST_INIT or
            // REQUEST_FILE_LOAD finishes the activity while still in STATE_START, since the start
            // dialog was cancelled into New or Open and DataMgr was cleared.
            if(in_result_code == RESULT_OK) {
                DataMgr data = ((TnmntApp)getApplication()).getData();

                // Each branch below reads the extras its child activity sent back; the
                // TabEnvActivity branches share the keys that init and setTabEnv wrote.
                switch(in_request_code){
                    case REQUEST_INIT: {
                        //-------------------------------------------------
                        // 初期化要求
                        //-------------------------------------------------
                        // タブ名
                        // 色
                        // 太字
                        // 斜体
                        // 下線
                        // 総チーム数
                        // 総ステージ数
                        // 表示モード
                        // 抽選実施ステージ
                        // 結果表示の最大チーム数
                        // チーム色情報
                        // 総チーム数の表示幅：チーム名幅
                        // 第一ステージの表示幅：コマ数
                        // 第二以降のステージの表示幅：コマ数
                        // 背景色
                        // デフォルト色
                        // 勝者色

                        // 状態更新
                        m_state = EnumState.STATE_NORMAL;
                        // タブ生成
                        int team_num = in_data.getIntExtra(
                                getString(R.string.TEnvIntentExtraTeamNum), 2);
                        String tab_name = in_data.getStringExtra(
                                getString(R.string.TEnvIntentExtraTabName));
                        // デフォルト色
                        int color = in_data.getIntExtra(
                                getString(R.string.TEnvIntentExtraNormColor), Color.BLACK);
                        // data.init replaces the document with one new tab; setTabInfo fills the
                        // remaining settings from the same intent and marks the data modified.
                        Tab tab = data.init(team_num, tab_name,
                                new RgbColor(
                                        Color.red(color),
                                        Color.green(color),
                                        Color.blue(color)));
                        setTabInfo(in_data, tab);
                        // 表示開始設定
                        display(-1);
                        // display(-1) rebuilds without scrolling the file name, onCmbTab(0) shows
                        // the first tab, and setSelection(0) only syncs the spinner because
                        // OnCmbTab ignores an unchanged position.
                        onCmbTab(0);
                        m_cmb_tab.setSelection(0);
                        // ファイル読込済設定
                        m_has_loaded = true;
                        break;
                    }

                    case REQUEST_ADD_TAB: {
                        //-------------------------------------------------
                        // タブ追加要求
                        //-------------------------------------------------
                        // タブ名
                        // 色
                        // 太字
                        // 斜体
                        // 下線
                        // 総チーム数
                        // 総ステージ数
                        // 表示モード
                        // 抽選実施ステージ
                        // 結果表示の最大チーム数
                        // チーム色情報
                        // 総チーム数の表示幅：チーム名幅
                        // 第一ステージの表示幅：コマ数
                        // 第二以降のステージの表示幅：コマ数
                        // 背景色
                        // デフォルト色
                        // 勝者色

                        // タブを追加する
                        Tab tab = getTab(in_data);
                        // The new tab goes to m_tabs and the UI via addTab; moving the spinner to
                        // the last index then lets OnCmbTab switch to it, since it differs from
                        // the current tab.
                        m_tabs.add(tab);
                        addTab(tab);

                        // 選択位置を末に移動
                        // 新しく追加されたものを選択する
                        m_cmb_tab.setSelection(data.getTabNum() - 1);
                        // タブ削除ボタンの有効/無効
                        m_btn_tab_del.setEnabled(true);
                        // ファイルタイトル設定
                        setFNameTitle(-1);

                        break;
                    }

                    case REQUEST_TAB_ENV: {
                        //-------------------------------------------------
                        // タブ環境設定要求
                        //-------------------------------------------------
                        // タブ名
                        // 色
                        // 太字
                        // 斜体
                        // 下線
                        // 総チーム数
                        // 総ステージ数
                        // 表示モード
                        // 抽選実施ステージ
                        // 結果表示の最大チーム数
                        // チーム色情報
                        // 総チーム数の表示幅：チーム名幅
                        // 第一ステージの表示幅：コマ数
                        // 第二以降のステージの表示幅：コマ数
                        // 背景色
                        // デフォルト色
                        // 勝者色

                        // 選択しているタブ設定を変更
                        // タブの環境設定を行う
                        int current_tab = data.getCurrentTab();
                        // Settings apply to the tab at the current index, the one setTabEnv sent;
                        // its spinner name, drawing and lot button availability are then
                        // refreshed.
                        Tab tab = m_tabs.get(current_tab);
                        setTabInfo(in_data, tab);
                        // 各タブ表示
                        TabInfo info = m_tab_info.get(current_tab);
                        // タブ名
                        m_adpt_tab.setName(current_tab, tab.getName());
                        // 再表示
                        info.paint();
                        // 抽選項目活性・非活性
                        m_btn_lot.setEnabled(tab.hasLot());

                        // ファイルタイトル設定
                        setFNameTitle(-1);

                        break;
                    }

                    // The environment screen returns only rank information to store; the tabs are
                    // not rebuilt.
                    case REQUEST_CONF: {
                        //-------------------------------------------------
                        // 環境設定要求
                        //-------------------------------------------------
                        // 順位
                        data.setRankInfo(((RankInfoInfoList)DeprecationClass.getSerializable(
                                in_data, getString(R.string.ConfIntentExtraRankInfo))).getRankInfoList());

                        // ファイルタイトル設定
                        setFNameTitle(-1);
                        break;
                    }

                    case REQUEST_FILE_LOAD: {
                        //-------------------------------------------------
                        // 読込ファイル指定要求
                        //-------------------------------------------------
                        FileContract file = FileContract.getInstance(TnmntActivity.this,
                                DeprecationClass.getUri(
                                        in_data, getString(R.string.SelFileIntentFile)));

                        // open（tab再生成）
                        OpenTask task = new OpenTask(file);
                        // Loading replaces the document: OpenHandler rebuilds every tab from
                        // DataMgr when the thread finishes.
                        task.start();
                        OpenProgressDlgFragment.show(
                                getSupportFragmentManager(), task.getStateNo());
                        break;
                    }

                    case REQUEST_FILE_SAVE_THEN_NONE:
                    case REQUEST_FILE_SAVE_THEN_NEW:
                    case REQUEST_FILE_SAVE_THEN_OPEN:
                    case REQUEST_FILE_SAVE_THEN_FINISH: {
                        //-------------------------------------------------
                        // 保存ファイル指定要求
                        // 設定された名前で保存
                        //-------------------------------------------------
                        // 選択ファイル名
                        // 指定ファイル形式
                        // 実行モード
                        FileContract file = FileContract.getInstance(TnmntActivity.this,
                                DeprecationClass.getUri(
                                        in_data, getString(R.string.SelFileIntentFile)));
                        // The filter index chosen in the picker maps to a file-format version
                        // through VerFilter, for example index 0 to the first filter's version.
                        int file_fmt = in_data.getIntExtra(
                                getString(R.string.SelFileIntentFilterIndex), 0);
                        file_fmt = VerFilter.getVersion(file_fmt);

                        // The switch below turns the request code back into the after-save mode;
                        // NONE_AFTER_SAVE is only the starting value.
                        SaveAfterMode mode = SaveAfterMode.NONE_AFTER_SAVE;
                        switch(in_request_code) {
                            case REQUEST_FILE_SAVE_THEN_NONE: {
                                mode = SaveAfterMode.NONE_AFTER_SAVE;
                                break;
                            }

                            case REQUEST_FILE_SAVE_THEN_NEW: {
                                mode = SaveAfterMode.NEW_AFTER_SAVE;
                                break;
                            }

                            case REQUEST_FILE_SAVE_THEN_OPEN: {
                                mode = SaveAfterMode.OPEN_AFTER_SAVE;
                                break;
                            }

                            case REQUEST_FILE_SAVE_THEN_FINISH: {
                                mode = SaveAfterMode.FINISH_AFTER_SAVE;
                                break;
                            }
                        }

                        // An older target format asks VerCheckBDlgFragment first, whose Yes keeps
                        // that format; the newest format saves at once.
                        if(file_fmt < DataMgr.NEWEST_VER) {
                            // 昔の形式で保存するのでファイル形式確認を挟む
                            VerCheckBDlgFragment.show(getSupportFragmentManager(), file, file_fmt, mode);

                        } else {
                            // 最新版
                            // ファイル保存
                            save(file_fmt, file, mode);
                        }

                        break;
                    }
                }

            } else if(in_result_code != RESULT_OK
                    && (in_request_code == REQUEST_INIT
                    || in_request_code == REQUEST_FILE_LOAD)) {
                // 編集キャンセル
                if(m_state == EnumState.STATE_START){
                    // 起動直後の選択がキャンセルされた場合はアプリケーションを終了する
                    finish();
                }
            }
        }

        /***
         * 結果を保持して一時停止し，
         * 再開時に再度実行するメソッド
         * @param in_request_code リクエストコード
         * @param in_permissions パーミッション
         * @param in_grant_results 許可された結果
         */
        @Override
        protected void pauseOnRequestPermissionsResult(
                int in_request_code, String[] in_permissions, int[] in_grant_results) {
            // Startup continues for any non-empty result, granted or denied; the branches repeat
            // the fresh-start path of onCreate.
            if(in_grant_results.length > 0) {
                Intent intent = getIntent();

                DataMgr data = ((TnmntApp)getApplication()).getData();

                // 目的情報
                String action = intent.getAction();

                // An intent without an action finishes the activity.
                if(action == null) {
                    // ありえない事
                    finish();

                } else if(Intent.ACTION_MAIN.equals(action)) {
                    // 通常起動
                    // 状態更新
                    m_state = EnumState.STATE_START;
                    // 一時的に利用したものをクリア
                    data.clearTmp();
                    data.getStateOfProgress().clearAll();

                    // As in onCreate, a file still held by DataMgr is reopened; otherwise the
                    // start-selection dialog appears with the gate claimed.
                    FileContract file = data.getFile();
                    if(file != null) {
                        // 開いた物あり
                        // open（Tabへ設定）
                        OpenTask task = new OpenTask(file);
                        task.start();
                        OpenProgressDlgFragment.show(
                                getSupportFragmentManager(), task.getStateNo());

                    } else {
                        // 開いたもの無し
                        // ファイル選択画面でダイアログ表示
                        m_is_dlg_opening = true;
                        // データクリア
                        data.clear();

                        StartSelectDlgFragment.show(getSupportFragmentManager());
                    }

                } else {
                    // fileから起動
                    // 状態更新
                    m_state = EnumState.STATE_DISIGNATED_FILE;
                    // 読込などの進捗情報をクリア
                    data.getStateOfProgress().clearAll();

                    // Any other action opens the intent's data URI, as in onCreate, with a load
                    // error finishing the activity.
                    FileContract file = FileContract.getInstance(
                            TnmntActivity.this, intent.getData());

                    // open（Tabへ設定）
                    OpenTask task = new OpenTask(file);
                    task.start();
                    OpenProgressDlgFragment.show(
                            getSupportFragmentManager(), task.getStateNo());

                }
            }
        }
    }

    /***
     * 各タブの情報クラス．
     */
    private class TabInfo {
        /**
         * The drawing view for one tab; gesture modes, lots and free strings all go through it.
         */
        private final GraphicView m_view;
        private MainScroll m_run_main_scroll = null;
        /**
         * The scroll container for m_view; it is the child of m_lout_tab_content that is shown or
         * hidden, and its scroll offset is what onSaveInstanceState stores.
         */
        private final ObservableWholeScrollView m_content_view = new ObservableWholeScrollView(TnmntActivity.this);

        /**
         * Dirty flag: set on creation and by update(), cleared when display() invalidates the
         * view, so edits made on another tab repaint this one only when it is next shown.
         */
        private boolean m_is_update;

        // スクロールX
        private static final String KEY_SCROLL_X = "scroll x";
        // スクロールY
        private static final String KEY_SCROLL_Y = "scroll y";

        /***
         * 生成子
         * @param in_tab タブクラス
         */
        private TabInfo(Tab in_tab) {
            // The view gets the scroll container, and the container's scroll listener is created
            // by the view itself.
            m_view = new GraphicView(TnmntActivity.this, m_content_view, in_tab);
            m_content_view.setFillViewport(true);
            m_content_view.addView(m_view);
            m_content_view.setOnScrollViewListener(m_view.createOnScrollChange());
            // Each tab's container is added to the shared FrameLayout at creation but starts
            // invisible; onCmbTab makes one visible.
            m_lout_tab_content.addView(m_content_view);
            m_content_view.setVisibility(View.INVISIBLE);

            m_is_update = true;
        }

        /***
         * ビュー取得
         * @return ビュー
         */
        private GraphicView getView() {
            return m_view;
        }

        /***
         * 表示
         */
        private void display() {
            if(m_is_update) {
                m_view.invalidate();
                m_is_update = false;
            }

            m_content_view.setVisibility(View.VISIBLE);

            // The toolbar buttons are shared by all tabs, so showing a tab resynchronises them
            // with its gesture mode: settings disabled during LOT, and each toggle checked only
            // for its own mode.
            GestureMode mode = m_view.getGestureMode();

            // 設定ボタンの有効/無効
            m_btn_tab_conf.setEnabled(mode != GestureMode.LOT);
            // 抽選ボタン
            m_btn_lot.setChecked(mode == GestureMode.LOT);
            // 抽選有効化
            m_btn_lot.setEnabled(m_view.hasLot());
            // 文字列追加ボタン
            m_btn_string_add.setChecked(mode == GestureMode.ADD_STRING);
            // 文字列選択ボタン
            m_btn_string_select.setChecked(mode == GestureMode.SELECT_STRING);
        }

        /***
         * 表示解除
         */
        private void undisplay() {
            // Only visibility changes; the view keeps its gesture mode and scroll offset for when
            // it is shown again.
            m_content_view.setVisibility(View.INVISIBLE);
        }

        /***
         * 自由文字列移動開始
         * 二重スクロールを抑制
         */
        private void startFreeStrMove() {
            m_content_view.setChildScroll(true);
        }

        /***
         * 自由文字列移動終了
         * 二重スクロールを抑制解除
         */
        private void endFreeStrMove() {
            m_content_view.setChildScroll(false);
        }

        /***
         * ジェスチャーモード設定
         * @param in_mode ジェスチャーモード
         */
        private void setGestureMode(GestureMode in_mode) {
            // The container is passed along with the mode, so the view can adjust it for the new
            // mode.
            m_view.setGestureMode(in_mode, m_content_view);
        }

        /***
         * ビュー再表示
         */
        private void paint() {
            // paint() is used after structural changes such as deleting or moving a stage, whereas
            // result edits use invalidate() on the view.
            m_view.paint();
        }

        /***
         * ビュー更新
         */
        private void update() {
            // Only marks the tab; the repaint happens in display() the next time this tab is
            // shown.
            m_is_update = true;
        }

        /***
         * 状態保存
         * @return 保存した状態
         */
        private Bundle onSaveInstanceState() {
            // The view writes its own entries into the same Bundle, and the scroll offsets are
            // added under KEY_SCROLL_X and KEY_SCROLL_Y.
            Bundle bundle = new Bundle();
            // ビュー
            m_view.onSaveInstanceState(bundle);
            // スクロール
            if(m_run_main_scroll != null) {
                // スクロールが設定されているのに、まだ反映されていない場合
                bundle.putInt(KEY_SCROLL_X, m_run_main_scroll.m_x);
                // A MainScroll that has not run yet holds the intended offset; the live offset
                // would still be the value from before the restore.
                bundle.putInt(KEY_SCROLL_Y, m_run_main_scroll.m_y);
            } else {
                // そうでない場合
                bundle.putInt(KEY_SCROLL_X, m_content_view.getScrollX());
                bundle.putInt(KEY_SCROLL_Y, m_content_view.getScrollY());
            }

            return bundle;
        }

        /***
         * 状態復元
         * @param in_bundle 取り込む状態
         */
        private void onRestoreInstanceState(Bundle in_bundle) {
            // ビュー
            m_view.onRestoreInstanceState(in_bundle);
            // スクロール
            MainScroll main_scroll = new MainScroll(
                    in_bundle.getInt(KEY_SCROLL_X), in_bundle.getInt(KEY_SCROLL_Y));
            // Posted rather than applied immediately, and remembered so a save or destroy before
            // it runs still reads or removes it.
            m_run_main_scroll = main_scroll;
            m_content_view.post(main_scroll);
        }

        /**
         * メインスクロールクラス
         */
        private class MainScroll implements Runnable {
            private final int m_x;
            private final int m_y;

            private MainScroll(int in_x, int in_y) {
                m_x = in_x;
                m_y = in_y;
            }

            @Override
            public void run() {
                // The pending reference is dropped first, so later saves read the live scroll
                // offset.
                m_run_main_scroll = null;
                m_content_view.scrollTo(m_x, m_y);
            }
        }

        /***
         * 終了
         */
        private void onDestroy() {
            // スクロールがまだ反映されていない場合は解除する
            if(m_run_main_scroll != null) {
                m_content_view.removeCallbacks(m_run_main_scroll);
            }
        }
    }

    /***
     * 開始選択ダイアログのフラグメント
     */
    public static class StartSelectDlgFragment extends DialogFragment {
        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            // Item index 0 is 新規作成 and index 1 is 開く, matched by the switch in OnStartSelectClick.
            builder.setTitle("開始選択");
            builder.setItems(new String[] { "新規作成", "開く" },
                    new OnStartSelectClick());
            builder.setNegativeButton("キャンセル", new OnClickBtnCancel());
            return builder.create();
        }

        /***
         * 表示項目クリック処理
         */
        private class OnStartSelectClick implements DialogInterface.OnClickListener {
            /***
             * クリック処理
             * @param in_dialog ダイアログ
             * @param in_which クリック位置
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                // New goes to TabEnvActivity with REQUEST_INIT and Open to the file picker;
                // cancelling either comes back through pauseOnActivityResult, which finishes the
                // activity while still in STATE_START.
                switch(in_which) {
                    case 0: {
                        // 新規作成
                        ((TnmntActivity)getActivity()).init(REQUEST_INIT);
                        break;
                    }

                    case 1:{
                        // 開く
                        ((TnmntActivity)getActivity()).selectFile();
                        break;
                    }
                }
            }
        }

        private class OnClickBtnCancel implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no document chosen there is nothing to show, so the Cancel button finishes
                // the whole activity, the same as cancelling the dialog.
                getActivity().finish();
            }
        }

        /***
         * キャンセル時処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            // 開始選択がされなかったのでアプリを終了する
            getActivity().finish();

            super.onCancel(in_dialog);
        }

        private static void show(FragmentManager in_mgr) {
            StartSelectDlgFragment dlg_fragment = new StartSelectDlgFragment();
            dlg_fragment.show(in_mgr, StartSelectDlgFragment.class.getSimpleName());
        }
    }

    /***
     * 抽選確認ダイアログフラグメントの生成
     */
    public static class LotConfirmDlgFragment extends DialogFragment {
        private static final String KEY_LOT_STAGE = "LOT STAGE";

        /***
         * 生成時処理
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setTitle("抽選結果");
            builder.setMessage("これでいいですか？");

            // 引数取得
            Bundle args = getArguments();

            // Yes confirms the lot for the stage number stored in the arguments; No and touching
            // outside both call cancelLot.
            builder.setPositiveButton("はい",
                    new OnLotConfirmYes(args.getInt(KEY_LOT_STAGE)));
            builder.setNeutralButton("いいえ",
                    new OnLotConfirmNo());
            return builder.create();
        }

        /***
         * ダイアログ外領域が選択された時の処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).cancelLot();
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_stage ステージ
         */
        private static void show(FragmentManager in_manager, int in_stage) {
            LotConfirmDlgFragment dlg_fragment = new LotConfirmDlgFragment();
            // 引数設定
            Bundle args = new Bundle();
            // The stage number travels in the arguments, so a recreated fragment still confirms
            // the same stage.
            args.putInt(KEY_LOT_STAGE, in_stage);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, LotConfirmDlgFragment.class.getSimpleName());
        }

        /***
         * 抽選確定
         */
        private class OnLotConfirmYes implements DialogInterface.OnClickListener {
            private final int m_stage;

            /***
             * 生成子
             * @param in_stage ステージ
             */
            private OnLotConfirmYes(int in_stage) {
                m_stage = in_stage;
            }

            /***
             * クリック処理
             * @param in_dialog ダイアログ
             * @param in_which クリック位置
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).setLotResult(m_stage);
            }
        }

        /***
         * 抽選キャンセル
         */
        private class OnLotConfirmNo implements DialogInterface.OnClickListener {
            /***
             * クリック処理
             * @param in_dialog ダイアログ
             * @param in_which クリック位置
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).cancelLot();
            }
        }
    }

    /***
     * 変更保存確認のダイアログフラグメントの生成
     */
    public static class SaveCheckDlgFragment extends DialogFragment {
        /***
         * 保存して行う処理のモードのキー
         */
        private static final String KEY_SAVE_AFTER_MODE = "save after mode";

        /***
         * 生成時処理
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            builder.setTitle("確認");
            builder.setMessage("変更があります。保存しますか？");

            // 引数取得
            Bundle args = getArguments();
            // The after-save mode travels in the arguments, so a recreated dialog still knows
            // whether it guards New, Open or Finish.
            SaveAfterMode mode = (SaveAfterMode)DeprecationClass.getSerializable(
                    args, KEY_SAVE_AFTER_MODE);

            // Yes saves and then runs the mode, No runs the mode without saving, and Cancel only
            // releases the gate and leaves everything as it was.
            builder.setPositiveButton("はい",
                    new OnSaveOk(mode));
            builder.setNeutralButton("いいえ",
                    new OnSaveNo(mode));
            builder.setNegativeButton("キャンセル",
                    new OnCancelClickListener());
            return builder.create();
        }

        /***
         * キャンセル処理
         * @param in_dialog キャンセルされたダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_mode 処理のモード
         */
        private static void show(FragmentManager in_manager,
                                 SaveAfterMode in_mode) {
            SaveCheckDlgFragment dlg_fragment = new SaveCheckDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putSerializable(KEY_SAVE_AFTER_MODE, in_mode);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, SaveCheckDlgFragment.class.getSimpleName());
        }

        /***
         * 保存してからモードの処理
         */
        private class OnSaveOk implements DialogInterface.OnClickListener {
            private final SaveAfterMode m_mode;

            /***
             * 生成子
             * @param in_mode 処理モード
             */
            private OnSaveOk(SaveAfterMode in_mode) {
                m_mode = in_mode;
            }

            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // The gate is released before save() because save() may need to claim it again for
                // the version dialog; if it were still set, that save would be dropped.
                activity.m_is_dlg_opening = false;
                activity.save(m_mode);
            }
        }

        /***
         * 処理後モードの実行。
         * （保存しない）
         * （キャンセルとの違い）
         * 処理後モードを実行する
         */
        private class OnSaveNo implements DialogInterface.OnClickListener {
            private final SaveAfterMode m_mode;

            /***
             * 生成子
             * @param in_mode 処理モード
             */
            private OnSaveNo(SaveAfterMode in_mode) {
                m_mode = in_mode;
            }

            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // Discards the changes only in the sense that nothing is saved: DataMgr is not
                // touched here, and execAfterSave starts the new document, opens the picker or
                // finishes.
                activity.m_is_dlg_opening = false;
                activity.execAfterSave(m_mode);
            }
        }

        /***
         * キャンセル。
         * 何もしない（以前の動作を何もなかったように戻す）
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /***
     * 保存エラーメッセージダイアログのフラグメント
     */
    public static class ShowSaveMsgDlgFragment extends DialogFragment {
        /***
         * 状態値
         */
        private static final String ARGS_MESSAGE = "message";
        private static final String ARGS_SAVE_AFTER_MODE = "save after mode";
        private static final String ARGS_VERSION = "version";
        private static final String ARGS_FILE = "file";

        // 処理モード
        private SaveAfterMode m_mode;

        /***
         * 生成時処理．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            // 引数取得
            Bundle args = getArguments();

            builder.setTitle("エラー");
            builder.setMessage(args.getString(ARGS_MESSAGE));
            // 処理モード
            m_mode = (SaveAfterMode)DeprecationClass.getSerializable(args, ARGS_SAVE_AFTER_MODE);
            // The file was stored as its URI, so a FileContract is rebuilt from it for the retry.
            int version = args.getInt(ARGS_VERSION);
            FileContract file = FileContract.getInstance(
                    getActivity(), DeprecationClass.getUri(args, ARGS_FILE));

            builder.setPositiveButton("再試行",
                    new OnSaveMsgRetry(version, file));
            builder.setNegativeButton("キャンセル",
                    new OnSaveMsgCancel());
            return builder.create();
        }

        /***
         * キャンセル時処理
         * ダイアログ外のエリアが選択された時の処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            // Touching outside counts as giving up: the after-save mode still runs, so with
            // FINISH_AFTER_SAVE the activity closes even though the save failed.
            TnmntActivity activity = (TnmntActivity)getActivity();
            activity.m_is_dlg_opening = false;
            // 保存後モード
            activity.execAfterSave(m_mode);
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_message メッセージ
         * @param in_mode 保存後モード
         * @param in_version ファイル形式バージョン
         * @param in_file ファイル
         */
        private static void show(FragmentManager in_manager,
                                 String in_message, SaveAfterMode in_mode,
                                 int in_version, FileContract in_file) {
            ShowSaveMsgDlgFragment dlg_fragment = new ShowSaveMsgDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putString(ARGS_MESSAGE, in_message);
            // 処理モード
            args.putSerializable(ARGS_SAVE_AFTER_MODE, in_mode);
            // ファイル形式バージョン
            args.putInt(ARGS_VERSION, in_version);
            // ファイル
            args.putParcelable(ARGS_FILE, in_file.getUri());
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, ShowSaveMsgDlgFragment.class.getSimpleName());
        }

        /***
         * 再試行処理．
         */
        private class OnSaveMsgRetry implements DialogInterface.OnClickListener {
            private final FileContract m_file;
            private final int m_ver;

            /***
             * 生成子
             * @param in_ver ファイル形式バージョン
             * @param in_file ファイル
             */
            private OnSaveMsgRetry(int in_ver, FileContract in_file) {
                m_ver = in_ver;
                m_file = in_file;
            }

            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.m_is_dlg_opening = false;
                // Retries with the same version, file and mode, starting a new SaveTask and a new
                // progress dialog.
                activity.save(m_ver, m_file, m_mode);
            }
        }

        /***
         * 処理後モードの実行
         * （＝キャンセル）
         */
        private class OnSaveMsgCancel implements DialogInterface.OnClickListener {
            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.m_is_dlg_opening = false;
                // Cancel behaves like touching outside and still runs the after-save mode.
                activity.execAfterSave(m_mode);
            }
        }
    }

    /***
     * ファイル上書き警告Aのダイアログフラグメントの生成クラス．
     * （現在のバージョンに変更して保存）
     */
    public static class VerCheckADlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_VERSION = "VERSION";
        private static final String KEY_FILE = "FILE";
        private static final String KEY_SAVE_AFTER_MODE = "save after mode";

        /***
         * 生成時処理．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            FragmentActivity parent = getActivity();
            AlertDialog.Builder  builder =
                            new AlertDialog.Builder(parent);

            // 引数取得
            Bundle args = getArguments();

            // The version stored here is the document's current, older format; it becomes the No
            // choice.
            int version = args.getInt(KEY_VERSION);
            FileContract file = FileContract.getInstance(
                    parent, DeprecationClass.getUri(args, KEY_FILE));

            // 画面作成
            builder.setTitle("バージョン確認");
            builder.setMessage("古いファイル形式です。最新のファイル形式に" +
                    "更新しますか？\n" +
                    "\n" +
                    "・更新する場合は[はい]をタップします。\n" +
                    "・既存のファイル形式で保存する場合は[いいえ]をタップします。");
            // 処理モード
            SaveAfterMode mode = (SaveAfterMode)DeprecationClass.getSerializable(args, KEY_SAVE_AFTER_MODE);

            // Yes upgrades to DataMgr.NEWEST_VER and No keeps the loaded format; both write to the
            // file the document came from.
            builder.setPositiveButton("はい", new OnSaveVerA(
                    DataMgr.NEWEST_VER, file, mode));
            builder.setNeutralButton("いいえ", new OnSaveVerA(version,
                    file, mode));
            builder.setNegativeButton("キャンセル",
                    new OnCancelClickListener());
            return builder.create();
        }

        /***
         * キャンセル時処理
         * @param in_dialog キャンセルされたダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_version 現在のバージョン
         * @param in_file 保存ファイル
         * @param in_mode 保存後処理モード
         */
        private static void show(FragmentManager in_manager,
                                 FileContract in_file, int in_version, SaveAfterMode in_mode) {
            VerCheckADlgFragment dlg_fragment = new VerCheckADlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putParcelable(KEY_FILE, in_file.getUri());
            args.putInt(KEY_VERSION, in_version);
            // 処理モード
            args.putSerializable(KEY_SAVE_AFTER_MODE, in_mode);

            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, VerCheckADlgFragment.class.getSimpleName());
        }

        /***
         * 指定のバージョンで保存する
         */
        private class OnSaveVerA implements DialogInterface.OnClickListener {
            private final FileContract m_file;
            private final int m_ver;
            private final SaveAfterMode m_mode;

            /***
             * 生成子
             * @param in_version ファイル形式バージョン
             * @param in_file ファイル
             * @param in_mode 保存後処理モード
             */
            private OnSaveVerA(
                    int in_version, FileContract in_file,
                    SaveAfterMode in_mode) {
                m_ver = in_version;
                m_file = in_file;
                m_mode = in_mode;
            }

            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // Releases the gate before save(ver, file, mode), which goes straight to the save
                // task without asking again.
                activity.m_is_dlg_opening = false;
                activity.save(m_ver, m_file, m_mode);
            }
        }

        /***
         * 処理モードを実行しない
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /***
     * ファイル上書き警告Bのダイアログフラグメントの生成クラス．
     * （指定されたバージョンに変更して保存）
     */
    public static class VerCheckBDlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_VERSION = "VERSION";
        private static final String KEY_FILE = "FILE";
        private static final String KEY_SAVE_AFTER_MODE = "save after mode";

        /***
         * 生成時処理．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            FragmentActivity parent = getActivity();
            AlertDialog.Builder  builder =
                    new AlertDialog.Builder(parent);

            // 引数取得
            Bundle args = getArguments();

            int version = args.getInt(KEY_VERSION);
            FileContract file = FileContract.getInstance(
                    parent, DeprecationClass.getUri(args, KEY_FILE));

            // 画面作成
            builder.setTitle("バージョン確認");
            builder.setMessage("古いファイル形式です。\n" +
                    "\n" +
                    "・このまま保存する場合は[はい]をタップします。\n" +
                    "・最新のファイル形式で保存する場合は[いいえ]" +
                    "をタップします。");
            // 処理モード
            SaveAfterMode mode = (SaveAfterMode)DeprecationClass.getSerializable(args, KEY_SAVE_AFTER_MODE);

            // Mirror of VerCheckADlgFragment with the answers swapped: Yes keeps the older format
            // chosen in the file picker, No saves in DataMgr.NEWEST_VER.
            builder.setPositiveButton("はい", new OnSaveVerB(version,
                    file, mode));
            builder.setNeutralButton("いいえ", new OnSaveVerB(
                    DataMgr.NEWEST_VER, file, mode));
            builder.setNegativeButton("キャンセル",
                    new OnCancelClickListener());
            return builder.create();
        }

        /***
         * キャンセル時処理
         * @param in_dialog キャンセルされたダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_version 現在のバージョン
         * @param in_file 保存ファイル
         * @param in_mode 保存後処理モード
         */
        private static void show(FragmentManager in_manager,
                                 FileContract in_file, int in_version, SaveAfterMode in_mode) {
            VerCheckBDlgFragment dlg_fragment = new VerCheckBDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putParcelable(KEY_FILE, in_file.getUri());
            args.putInt(KEY_VERSION, in_version);
            // 処理モード
            args.putSerializable(KEY_SAVE_AFTER_MODE, in_mode);

            dlg_fragment.setArguments(args);

            dlg_fragment.show(
                    in_manager, VerCheckBDlgFragment.class.getSimpleName());
        }

        /***
         * 指定されたバージョンで保存する．
         */
        private class OnSaveVerB implements DialogInterface.OnClickListener {
            private final FileContract m_file;
            private final int m_ver;
            private final SaveAfterMode m_mode;

            /***
             * 生成子
             * @param in_version ファイル形式バージョン
             * @param in_file ファイル
             * @param in_mode 保存後処理モード
             */
            private OnSaveVerB(
                    int in_version, FileContract in_file,
                    SaveAfterMode in_mode) {
                m_ver = in_version;
                m_file = in_file;
                m_mode = in_mode;
            }

            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.m_is_dlg_opening = false;
                // Like OnSaveVerA, the chosen version is written without another format question.
                activity.save(m_ver, m_file, m_mode);
            }
        }

        /***
         * 処理モードを実行しない
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            /***
             * クリック処理
             * @param in_dialog 選択された対話相手
             * @param in_which 選択状況
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /***
     * 試合一覧ダイアログのフラグメントクラス．
     */
    public static class MatchDlgFragment extends DialogFragment {
        /***
         * 保存ステートのキー
         */
        private static final String KEY_SAVED_INSTANCE_STATE = "saved instance state";

        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TnmntActivity activity = (TnmntActivity) getActivity();
            DataMgr data = ((TnmntApp)activity.getApplication()).getData();
            // The match list is computed from all tabs each time the dialog is created.
            MatchDlg sub_dlg = new MatchDlg(activity, data.getMatchList(activity.m_tabs));
            sub_dlg.setNextDlgListener(new NextDlgFromMatchListener());

            // 引数取得
            Bundle args = getArguments();
            // 保存ステート取得
            Bundle bundle = args.getBundle(KEY_SAVED_INSTANCE_STATE);
            // A Bundle is present only when the list is reopened from the stack; a fresh open
            // passes null.
            if(bundle != null) {
                sub_dlg.onRestoreInstanceState(bundle);
            }

            return sub_dlg;
        }

        /***
         * キャンセル処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログの生成処理
         * @param in_manager フラグメントマネージャ
         * @param in_savedInstanceState 保存状態
         */
        private static void show(FragmentManager in_manager, Bundle in_savedInstanceState) {
            MatchDlgFragment dlg_fragment = new MatchDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            // ステート設定
            args.putBundle(KEY_SAVED_INSTANCE_STATE, in_savedInstanceState);

            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, MatchDlgFragment.class.getSimpleName());
        }

        /***
         * 次の画面を開く
         */
        private class NextDlgFromMatchListener implements NextDlgListener {
            /***
             * 次の画面を開く
             * @param in_stage ステージ
             */
            @Override
            public void nextDlg(Stage in_stage) {
                // スタックに積む
                // 前の画面引数
                Bundle head = new Bundle();
                // もとはタブ
                head.putInt(KEY_STACK_TAB_ID, -1);
                // もとはステージ番号
                head.putInt(KEY_STACK_STAGE_ID, -1);
                // ステート
                head.putBundle(KEY_STACK_SAVED_INSTANCE_STATE,
                        ((MatchDlg)getDialog()).onSaveInstanceState(false));

                // The match list's own state goes onto the stack with the -1 ids, so popping this
                // entry reopens the list with that state before the next stage is shown.
                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.m_stage_stack.push(head);

                activity.display(in_stage, null);
            }
        }
    }

    /***
     * チームのダイアログフラグメントの生成
     */
    public static class TeamDlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_TAB_ID = "tab id";
        private static final String KEY_STAGE_ID = "stage id";
        private static final String KEY_SAVED_INSTANCE_STATE = "saved instance state";

        /***
         * ダイアログ生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // 引数
            Bundle args = getArguments();
            // アクティビティ
            TnmntActivity activity = (TnmntActivity)getActivity();
            // ステージ
            int tab_id = args.getInt(KEY_TAB_ID);
            int stage = args.getInt(KEY_STAGE_ID);
            // The stage is resolved from ids each time the dialog is built, so it works after
            // recreation as long as the tab and stage still exist.
            Tab tab = activity.m_tabs.get(activity.m_tabs.indexOf(new ChkTab(tab_id)));
            Stage team = tab.getStage(stage);

            TeamDlg sub_dlg = new TeamDlg(activity, team);
            sub_dlg.setOnOkClickListener(new OnOkClickListener());
            sub_dlg.setNextDlgListener(new NextDlgFromTeamListener());
            // A back action is offered only while some dialog is waiting on the stack.
            if(!activity.m_stage_stack.empty()) {
                // スタックにまだ残ってる時
                sub_dlg.setBackDlgListener(new BackDlgFromTeamListener());
            }
            // 保存ステート取得
            Bundle bundle = args.getBundle(KEY_SAVED_INSTANCE_STATE);
            if(bundle != null) {
                sub_dlg.onRestoreInstanceState(bundle);
            }

            return sub_dlg;
        }

        /***
         * キャンセル
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログ生成
         * @param in_manager マネージャ
         * @param in_stage ステージ
         * @param in_savedInstanceState 保存状態
         */
        private static void show(FragmentManager in_manager, Stage in_stage,
                                 Bundle in_savedInstanceState) {
            TeamDlgFragment dlg_fragment = new TeamDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            // タブID
            args.putInt(KEY_TAB_ID, in_stage.getTab().getId());
            // ステージ
            args.putInt(KEY_STAGE_ID, in_stage.getId());
            // ステート設定
            args.putBundle(KEY_SAVED_INSTANCE_STATE, in_savedInstanceState);

            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, TeamDlgFragment.class.getSimpleName());
        }

        /***
         * 次の画面を開く
         */
        private class NextDlgFromTeamListener implements NextDlgListener {
            /***
             * 次の画面を開く
             * @param in_stage 次のステージ
             */
            @Override
            public void nextDlg(Stage in_stage) {
                // スタックに積む
                // 前の画面引数
                Bundle args = getArguments();
                Bundle head = new Bundle();
                // もとはタブ
                head.putInt(KEY_STACK_TAB_ID, args.getInt(KEY_TAB_ID));
                // もとはステージ
                head.putInt(KEY_STACK_STAGE_ID, args.getInt(KEY_STAGE_ID));
                // ステート
                head.putBundle(KEY_STACK_SAVED_INSTANCE_STATE,
                        ((TeamDlg)getDialog()).onSaveInstanceState(false));

                TnmntActivity activity = (TnmntActivity)getActivity();
                // This dialog's ids and state are pushed before the next one opens, so Back on the
                // next dialog reopens this one.
                activity.m_stage_stack.push(head);
                activity.display(in_stage, null);
            }
        }

        /***
         * 前の画面を開く
         */
        private class BackDlgFromTeamListener implements BackDlgListener {
            /***
             * 前の画面を開く
             */
            @Override
            public void back() {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // Pops the previous entry and reopens it; the stack shrinks by one, so the dialog
                // at the bottom of a chain gets no back action.
                activity.display(activity.m_stage_stack.pop());
            }
        }

        /***
         * OKボタンが選択された時の処理
         */
        private class OnOkClickListener implements View.OnClickListener {
            /***
             * クリック処理
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                TeamDlg dlg = (TeamDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
                // Dialogを閉じる
                dlg.dismiss();
            }
        }
    }

    /***
     * ステージのダイアログフラグメントの生成クラス
     */
    public static class StageDlgFragment extends DialogFragment {
        private static final String KEY_TAB_ID = "tab id";
        private static final String KEY_STAGE_ID = "stage_id";
        private static final String KEY_SAVED_INSTANCE_STATE = "saved instance state";

        /***
         * ダイアログ生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // 引数
            Bundle args = getArguments();
            // アクティビティ
            TnmntActivity activity = (TnmntActivity)getActivity();
            // ステージ
            Stage stage = activity.m_tabs.get(activity.m_tabs.indexOf(
                    new ChkTab(args.getInt(KEY_TAB_ID)))).getStage(
                            args.getInt(KEY_STAGE_ID));

            // StageDlg gets next, edit and, when the stack is not empty, back listeners, each
            // routed through the activity's m_stage_stack.
            StageDlg sub_dlg = new StageDlg(activity, stage);
            sub_dlg.setOnOkClickListener(new OnOkClickListener());
            sub_dlg.setNextDlgListener(new NextDlgFromStageListener());
            sub_dlg.setEditDlgListener(new EditDlgFromStageListener());
            if(!activity.m_stage_stack.empty()) {
                // スタックにまだ残ってる場合
                sub_dlg.setBackDlgListener(new BackDlgFromStageListener());
            }
            // 保存ステート取得
            Bundle bundle = args.getBundle(KEY_SAVED_INSTANCE_STATE);
            if(bundle != null) {
                sub_dlg.onRestoreInstanceState(bundle);
            }
            return sub_dlg;
        }

        /***
         * キャンセル
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager マネージャ
         * @param in_stage ステージ
         * @param in_savedInstanceState 保存状態
         */
        private static void show(FragmentManager in_manager, Stage in_stage,
                                 Bundle in_savedInstanceState) {
            StageDlgFragment dlgFragment = new StageDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            // タブID
            args.putInt(KEY_TAB_ID, in_stage.getTab().getId());
            // ステージ
            args.putInt(KEY_STAGE_ID, in_stage.getId());
            // ステート設定
            args.putBundle(KEY_SAVED_INSTANCE_STATE, in_savedInstanceState);

            dlgFragment.setArguments(args);

            dlgFragment.show(in_manager, StageDlgFragment.class.getSimpleName());
        }

        /**
         * ステージのダイアログからステージを開く．
         */
        private class NextDlgFromStageListener implements NextDlgListener {
            /**
             * 次のステージを開く．
             * @param in_stage ステージ
             */
            @Override
            public void nextDlg(Stage in_stage) {
                // スタックに積む
                // 前の画面引数
                Bundle args = getArguments();
                Bundle head = new Bundle();
                // もとはタブ
                head.putInt(KEY_STACK_TAB_ID, args.getInt(KEY_TAB_ID));
                // もとはステージ
                head.putInt(KEY_STACK_STAGE_ID, args.getInt(KEY_STAGE_ID));
                // ステート
                head.putBundle(KEY_STACK_SAVED_INSTANCE_STATE,
                        ((StageDlg)getDialog()).onSaveInstanceState(false));

                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.m_stage_stack.push(head);
                activity.display(in_stage, null);
            }
        }

        /**
         * ステージ編集ダイアログを開く．
         */
        private class EditDlgFromStageListener implements StageDlg.EditDlgListener {
            /**
             * ステージ編集ダイアログを開く．
             */
            @Override
            public void edit() {
                // スタックに積む
                // 前の画面引数
                Bundle args = getArguments();
                // The stage dialog pushes itself before opening the editor, so OK or cancel in
                // StageEditDlgFragment pops back to it.
                Bundle head = new Bundle();
                // もとはタブ
                int tab_id = args.getInt(KEY_TAB_ID);
                head.putInt(KEY_STACK_TAB_ID, tab_id);
                // もとはステージ
                int stage_id = args.getInt(KEY_STAGE_ID);
                head.putInt(KEY_STACK_STAGE_ID, stage_id);
                // ステート
                head.putBundle(KEY_STACK_SAVED_INSTANCE_STATE,
                        ((StageDlg)getDialog()).onSaveInstanceState(false));
                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.m_stage_stack.push(head);

                // ステージ編集ダイアログを開く
                Stage stage = activity.m_tabs.get(activity.m_tabs.indexOf(new ChkTab(tab_id))).getStage(stage_id);
                StageEditDlgFragment.show(activity.getSupportFragmentManager(), stage);
            }
        }

        /**
         * 前の画面を開く．
         */
        private class BackDlgFromStageListener implements BackDlgListener {
            /**
             * 前の画面を開く．
             */
            @Override
            public void back() {
                TnmntActivity activity = (TnmntActivity)getActivity();
                activity.display(activity.m_stage_stack.pop());
            }
        }

        /**
         * OKボタンが選択された時の処理．
         */
        private class OnOkClickListener implements View.OnClickListener {
            /**
             * リスナー処理．
             * OKボタンが選択された時の処理．
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                StageDlg dlg = (StageDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
                // Dialogを閉じる
                dlg.dismiss();
            }
        }
    }

    /***
     * ステージ編集ダイアログのフラグメントの生成
     */
    public static class StageEditDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {

        /***
         * 状態のキー
         */
        private static final String KEY_TAB_ID = "tab id";
        private static final String KEY_STAGE_ID = "stage id";

        /**
         * ダイアログ生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // 引数
            Bundle args = getArguments();
            // アクティビティ
            TnmntActivity activity = (TnmntActivity)getActivity();
            // ステージ
            int tab_id = args.getInt(KEY_TAB_ID);
            int stage_id = args.getInt(KEY_STAGE_ID);
            Stage stage = activity.m_tabs.get(activity.m_tabs.indexOf(
                    new ChkTab(tab_id))).getStage(stage_id);

            // OK applies the edit, the colour button opens a child picker, and the cancel check
            // opens a confirmation in this fragment's child manager.
            StageEditDlg stage_edit_dlg = new StageEditDlg(activity, stage);
            stage_edit_dlg.setOnOkClickListener(new OnOkClickListener());
            stage_edit_dlg.setOnBtnLineCommentClickListener(new OnBtnLineCommentColorListener());
            stage_edit_dlg.setCancelCheckListener(new ShowCancelStageEditCheckListener());

            return stage_edit_dlg;
        }

        /***
         * キャンセル
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            TnmntActivity activity = (TnmntActivity)getActivity();
            // Cancelling returns to the dialog that opened the editor when there is one; opened
            // from the stage menu the stack was cleared, so the gate is released instead.
            if(!activity.m_stage_stack.empty()) {
                activity.display(activity.m_stage_stack.pop());
            } else {
                activity.m_is_dlg_opening = false;
            }

            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログ生成
         * @param in_manager マネージャ
         * @param in_stage ステージ
         */
        private static void show(FragmentManager in_manager, Stage in_stage) {
            StageEditDlgFragment dlg_fragment = new StageEditDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            // タブID
            args.putInt(KEY_TAB_ID, in_stage.getTab().getId());
            // ステージ
            args.putInt(KEY_STAGE_ID, in_stage.getId());

            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, StageEditDlgFragment.class.getSimpleName());
        }

        /***
         * キャンセル確認ダイアログの表示．
         */
        private class ShowCancelStageEditCheckListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            /***
             * 確認ダイアログ
             */
            @Override
            public void show() {
                // The confirmation is a child fragment; its answer comes back through
                // cancelCancelDialog or applyCancelDialog on this fragment.
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }

        /**
         * 線横コメント色を選択時に呼ばれるリスナー．
         */
        private class OnBtnLineCommentColorListener implements View.OnClickListener {
            /**
             * ダイアログ表示．
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                StageEditDlg dlg = (StageEditDlg)getDialog();
                // The editor tracks its own open child, so a second tap on the colour button while
                // the picker is open does nothing.
                if(dlg.isChildDlgOpening()) {
                    return;
                }

                // ダイアログ表示
                ColorPickerForLineCommentColorDlgFragment.show(getChildFragmentManager(),
                        dlg.getColor());
            }
        }

        /****
         * 線横コメントの色を編集する．
         * @param in_color 色
         */
        private void setLineCommentColor(int in_color){
            ((StageEditDlg)getDialog()).setLineCommentColor(in_color);
        }

        /**
         * 子のダイアログクローズ．
         */
        private void closeChildDialog(){
            ((StageEditDlg)getDialog()).closeChildDialog();
        }

        /***
         * キャンセル処理
         */
        @Override
        public void cancelCancelDialog() {
            ((StageEditDlg)getDialog()).closeChildDialog();
        }

        /***
         * キャンセル確認後の終了処理
         */
        @Override
        public void applyCancelDialog() {
            // Yes in the confirmation closes the confirmation, dismisses the editor and then
            // navigates back exactly as onCancel does.
            StageEditDlg stage_edit_dlg = (StageEditDlg)getDialog();

            stage_edit_dlg.closeChildDialog();

            stage_edit_dlg.dismiss();

            // 前の画面があれば戻る
            TnmntActivity activity = (TnmntActivity)getActivity();
            if(!activity.m_stage_stack.empty()) {
                activity.display(activity.m_stage_stack.pop());
            } else {
                activity.m_is_dlg_opening = false;
            }
        }

        /**
         * OKボタン選択時の処理．
         */
        private class OnOkClickListener implements View.OnClickListener {
            /**
             * リスナ処理．
             * OKボタン選択時の処理．
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                StageEditDlg dlg = (StageEditDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                // 保存
                // 引数
                Bundle args = getArguments();
                int tab_id = args.getInt(KEY_TAB_ID);
                int stage_id = args.getInt(KEY_STAGE_ID);
                TnmntActivity activity = (TnmntActivity)getActivity();
                DataMgr data = ((TnmntApp)activity.getApplication()).getData();
                Stage stage = activity.m_tabs.get(activity.m_tabs.indexOf(
                        new ChkTab(tab_id))).getStage(stage_id);
                Result result = dlg.getResult();
                Stage win_stage = null;
                // UP_STAGE_WIN and DOWN_STAGE_WIN pick the winning side; any other result leaves
                // win_stage null, which is passed to setResult as is.
                switch(result) {
                    case UP_STAGE_WIN: {
                        win_stage = stage.getUpStage();
                        break;
                    }

                    case DOWN_STAGE_WIN: {
                        win_stage = stage.getDownStage();
                        break;
                    }
                }
                String line_comment = dlg.getLineComment();
                int color = dlg.getColor();
                stage.setResult(win_stage, line_comment,
                        new Embel(dlg.isBold(), dlg.isItalic(), dlg.isUnderline(), new RgbColor(
                                Color.red(color), Color.green(color), Color.blue(color)
                        )), dlg.getComment());

                // 表示
                data.setModify();
                TabInfo info = activity.m_tab_info.get(data.getCurrentTab());
                // The visible tab is invalidated at once; every other tab is only marked dirty and
                // repaints when next shown.
                for(TabInfo tab_info : activity.m_tab_info) {
                    if(tab_info == info) {
                        tab_info.getView().invalidate();
                    } else {
                        tab_info.update();
                    }
                }
                activity.m_lout_tab_content.invalidate();
                // ファイルタイトル設定
                activity.setFNameTitle(-1);

                // Navigation happens before dismiss, so the previous dialog is already being shown
                // when this one closes, and the gate stays claimed in that case.
                if(!activity.m_stage_stack.empty()) {
                    activity.display(activity.m_stage_stack.pop());
                } else {
                    activity.m_is_dlg_opening = false;
                }

                // Dialogを閉じる
                dlg.dismiss();
            }
        }
    }

    /***
     * チーム編集ダイアログのフラグメント
     */
    public static class TeamEditDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {
        private static final String KEY_TAB_ID = "TAB_ID";
        private static final String KEY_STAGE = "STAGE";
        /**
         * Kept from onCreateDialog so OnOk writes to the same stage the dialog was built for.
         */
        private Stage m_stage;

        /**
         * 生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TnmntActivity activity = (TnmntActivity)getActivity();
            Bundle args = getArguments();
            int tab_id = args.getInt(KEY_TAB_ID);
            Tab tab = activity.m_tabs.get(activity.m_tabs.indexOf(new ChkTab(tab_id)));
            m_stage = tab.getStage(args.getInt(KEY_STAGE));
            TeamEditDlg dlg = new TeamEditDlg(activity, m_stage,
                    tab.getDefaultColor());
            dlg.setOnOkClickListener(new OnOk());
            dlg.setOnCancelClickListener(new OnCancel());
            dlg.setOnLvColorClickListener(new OnLvColorForTeamItemClick());
            dlg.setCancelCheckListener(new CancelCheckForTeamEditListener());
            return dlg;
        }

        /**
         * キャンセル．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /**
         * 新規ダイアログの生成.
         * @param in_manager フラグメントマネージャ
         * @param in_tab_id TAB ID
         * @param in_stage_no ステージ
         */
        private static void show(FragmentManager in_manager, int in_tab_id, int in_stage_no) {
            TeamEditDlgFragment dlg_fragment = new TeamEditDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putInt(KEY_TAB_ID, in_tab_id);
            args.putInt(KEY_STAGE, in_stage_no);

            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, TeamEditDlgFragment.class.getSimpleName());
        }

        /**
         * キャンセル確認で「いいえ」が選択された時の処理．
         */
        @Override
        public void cancelCancelDialog() {
            closeChildDialog();
        }

        /**
         * キャンセル確認で「はい」が選択された時の処理．
         */
        @Override
        public void applyCancelDialog() {
            // Confirmed cancel closes the confirmation, dismisses the editor and releases the
            // gate; the team editor is opened from the stage menu and returns to no earlier
            // dialog.
            closeChildDialog();

            getDialog().dismiss();

            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
        }

        private class OnLvColorForTeamItemClick implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> in_adapter_view, View in_view,
                                    int in_position, long in_id) {
                TeamEditDlg dlg = (TeamEditDlg) getDialog();
                // The team editor tracks its open child; openDialog marks it before the colour
                // list fragment appears, and closeChildDialog clears it.
                if(dlg.isDlgOpening()) {
                    return;
                }

                dlg.openDialog();
                // ダイアログ表示
                TeamColorDlgForTeamFragment.show(getChildFragmentManager());
            }
        }

        /**
         * チーム色情報リスト取得．
         * @return チーム色情報リスト
         */
        private ArrayList<ColorInf> getInfo() {
            return ((TeamEditDlg) getDialog()).getColorInf();
        }

        /**
         * チーム色情報リスト設定．
         * @param in_info チーム色情報リスト
         */
        private void setTeamColor(ArrayList<ColorInf> in_info) {
            ((TeamEditDlg) getDialog()).setTeamColor(in_info);
        }

        /**
         * 子画面を閉じる．
         */
        private void closeChildDialog() {
            ((TeamEditDlg) getDialog()).closeDialog();
        }

        /**
         * キャンセルボタン選択時の処理．
         */
        private class OnCancel implements View.OnClickListener {
            /**
             * キャンセルボタン選択時の処理．
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                TeamEditDlg dlg = (TeamEditDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
                // Dialogを閉じる
                dlg.dismiss();
            }
        }

        /**
         * OKボタン選択時の処理．
         */
        private class OnOk implements View.OnClickListener {
            /**
             * OKボタン選択時の処理．
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                TeamEditDlg dlg = (TeamEditDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                TnmntActivity activity = (TnmntActivity)getActivity();
                // 保存
                m_stage.setTeamName(dlg.getTeamName(), dlg.getNote(), dlg.getColorInf());
                DataMgr data = ((TnmntApp)activity.getApplication()).getData();
                data.setModify();
                // 表示
                TabInfo info = activity.m_tab_info.get(data.getCurrentTab());
                for(TabInfo tab_info : activity.m_tab_info) {
                    if(tab_info == info) {
                        tab_info.getView().invalidate();
                    } else {
                        tab_info.update();
                    }
                }
                // ファイルタイトル設定
                activity.setFNameTitle(-1);

                activity.m_is_dlg_opening = false;
                // Dialogを閉じる
                dlg.dismiss();
            }
        }

        /**
         * キャンセル確認ダイアログの表示.
         */
        private class CancelCheckForTeamEditListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * キャンセル確認ダイアログを表示する。
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }
    }

    /**
     * チーム色編集ダイアログのフラグメント
     */
    public static class TeamColorDlgForTeamFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {

        /**
         * 生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TeamEditDlgFragment parent = (TeamEditDlgFragment)getParentFragment();
            // Starts from the parent dialog's colour list; changes are handed back to the parent
            // through setTeamColor only when OK is pressed.
            TeamColorDlg sub_dlg = new TeamColorDlg(getActivity(), parent.getInfo());
            sub_dlg.setOnLvColorItemClickListener(new OnLvColorItemClick());
            sub_dlg.setOnOkClickListener(new OnOk());
            sub_dlg.setShowCancelCheckListener(new ShowCancelCheckForTeamColorOfTeam());
            return sub_dlg;
        }

        /**
         * キャンセル．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TeamEditDlgFragment)getParentFragment()).closeChildDialog();
            // Cancelling releases the parent's child marker, so its colour list can be tapped
            // again.
            super.onCancel(in_dialog);
        }

        /**
         * 新規ダイアログの生成.
         * @param in_manager フラグメントマネージャ
         */
        private static void show(FragmentManager in_manager) {
            TeamColorDlgForTeamFragment dlg_fragment = new TeamColorDlgForTeamFragment();
            dlg_fragment.show(in_manager, TeamColorDlgForTeamFragment.class.getSimpleName());
        }

        /**
         * キャンセル確認ダイアログの表示。
         */
        private class ShowCancelCheckForTeamColorOfTeam implements CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * キャンセル確認ダイアログを表示する。
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }

        /***
         * キャンセル確認で「いいえ」が選択された時の処理．
         */
        @Override
        public void cancelCancelDialog() {
            ((TeamColorDlg)getDialog()).closeChildDialog();
        }

        /***
         * キャンセル確認で「はい」が選択された時の処理．
         */
        @Override
        public void applyCancelDialog() {
            ((TeamColorDlg)getDialog()).closeChildDialog();

            getDialog().dismiss();

            ((TeamEditDlgFragment)getParentFragment()).closeChildDialog();
        }

        /**
         * チーム色取得．
         * @return チーム色
         */
        private ArrayList<ColorInf> getTeamColor() {
            return ((TeamColorDlg)getDialog()).getTeamColor();
        }

        /**
         * チーム色追加．
         * @param in_position 位置
         * @param in_kind 種類
         * @param in_embel 装飾
         */
        private void addTeamColor(int in_position, ColorInfKind in_kind, Embel in_embel) {
            ((TeamColorDlg)getDialog()).addTeamColor(in_position, in_kind, in_embel);
        }

        /**
         * チーム色編集．
         * @param in_position 位置
         * @param in_kind 種類
         * @param in_embel 装飾
         */
        private void editTeamColor(int in_position, ColorInfKind in_kind, Embel in_embel) {
            ((TeamColorDlg)getDialog()).editTeamColor(in_position, in_kind, in_embel);
        }

        /**
         * チーム色削除．
         * @param in_position 位置
         */
        private void delTeamColor(int in_position) {
            ((TeamColorDlg)getDialog()).delTeamColor(in_position);
        }

        /**
         * 子画面を閉じる．
         */
        private void closeChildDialog() {
            ((TeamColorDlg)getDialog()).closeChildDialog();
        }

        /**
         * チーム色一覧選択時の処理．
         * メニューを表示。
         */
        private class OnLvColorItemClick implements AdapterView.OnItemClickListener {
            /***
             * チーム色一覧選択時の処理．
             * メニューを表示。
             * @param in_parent アダプタビュー
             * @param in_view ビュー
             * @param in_position 位置
             * @param in_id ID
             */
            @Override
            public void onItemClick(AdapterView<?> in_parent, View in_view, int in_position, long in_id) {
                TeamColorDlg dlg = (TeamColorDlg)getDialog();
                // The menu opens only when no child dialog of this one is open.
                if(dlg.isChildDlgOpening()) {
                    return;
                }

                // メニューダイアログ表示
                MenuDlgForTeamColorFragment.show(getChildFragmentManager(), in_position);
            }
        }

        /**
         * OKボタン選択時の処理．
         * ダイアログを閉じる。
         */
        private class OnOk implements View.OnClickListener {
            /***
             * OKボタン選択時の処理．
             * ダイアログを閉じる。
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                TeamColorDlg dlg = (TeamColorDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                TeamEditDlgFragment parent = (TeamEditDlgFragment)getParentFragment();
                // The parent receives the list and its child marker is released before this dialog
                // is dismissed.
                parent.setTeamColor(dlg.getTeamColor());
                parent.closeChildDialog();
                // Dialogを閉じる
                dlg.dismiss();
            }
        }
    }

    /**
     * チーム色メニューダイアログのフラグメント．
     */
    public static class MenuDlgForTeamColorFragment extends DialogFragment {
        /**
         * キー．
         */
        private static final String KEY_POSITION = "position";
        /**
         * Meaning of each menu row, filled in the same order as the labels in onCreateDialog;
         * OnMenuClick looks up the click index here.
         */
        private final ArrayList<MenuDlgForTeamColorFragment.ENUM_ITEM_MEAN> m_mean =
                new ArrayList<>();

        /**
         * チーム色アイテムの意味．
         */
        private enum ENUM_ITEM_MEAN {
            ITEM_ADD,   // 追加
            ITEM_EDIT,  // 編集
            ITEM_DEL    // 削除
        }

        /**
         * 生成時処理．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // 引数取得（選択したアイテムの位置）
            int position = getArguments().getInt(KEY_POSITION);

            // 画面作成
            TnmntActivity activity = (TnmntActivity)getActivity();
            AlertDialog.Builder  builder = new AlertDialog.Builder(activity);
            builder.setTitle("メニュー");
            builder.setCancelable(true);

            // アイテム
            ArrayList<String> items = new ArrayList<>();
            // チーム色アイテム数
            int color_cnt = ((TeamColorDlgForTeamFragment)getParentFragment()).getTeamColor().size();

            // Add is offered only while fewer than ColorInfFactory.NUM colors exist.
            if(color_cnt < ColorInfFactory.NUM) {
                // 最大値未満の場合
                // 追加ボタン設定
                items.add("追加");
                m_mean.add(ENUM_ITEM_MEAN.ITEM_ADD);
            }

            // 編集ボタン設定
            items.add("編集");
            m_mean.add(ENUM_ITEM_MEAN.ITEM_EDIT);

            // Delete is offered for every entry except the last: with 3 colours, positions 0 and 1
            // get 削除 and position 2 does not.
            if(position + 1 < color_cnt) {
                // 最後のアイテム以外は削除可能
                items.add("削除");
                m_mean.add(ENUM_ITEM_MEAN.ITEM_DEL);
            }

            builder.setItems(items.toArray(new String[items.size()]), new OnMenuClick(position));
            builder.setNegativeButton("キャンセル", new OnCancelClickListener());

            return builder.create();
        }

        /**
         * キャンセル時処理．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            // 子画面を閉じた状態にする
            ((TeamColorDlgForTeamFragment)getParentFragment()).closeChildDialog();

            // Closing the menu without a choice releases the colour list dialog's child marker.
            super.onCancel(in_dialog);
        }

        /**
         * ダイアログの生成．
         * @param in_manager フラグメントマネージャ
         * @param in_position 選択したアイテムの位置
         */
        private static void show(FragmentManager in_manager, int in_position) {
            MenuDlgForTeamColorFragment dlg_fragment= new MenuDlgForTeamColorFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, in_position);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, MenuDlgForTeamColorFragment.class.getSimpleName());
        }

        /***
         * メニューが選択された時の処理．
         */
        private class OnMenuClick implements DialogInterface.OnClickListener {
            private final int m_sel_pos;

            /**
             * コンストラクタ．
             * @param in_sel_pos 選択したアイテムの位置
             */
            private OnMenuClick(int in_sel_pos) {
                m_sel_pos = in_sel_pos;
            }

            /**
             * メニューが選択された時の処理．
             * 指定のダイアログを表示する。
             * @param in_dialog 選択されたダイアログ
             * @param in_which クリック位置
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                // The add and edit dialogs are shown in the parent's child manager, so their
                // getParentFragment is TeamColorDlgForTeamFragment and they can call addTeamColor
                // or editTeamColor on it.
                switch(m_mean.get(in_which)) {
                    case ITEM_ADD: {
                        // 追加の場合
                        // チーム色設定ダイアログを表示する
                        TeamColorSetForTeamAddDlgFragment.show(
                                getParentFragment().getChildFragmentManager(), m_sel_pos);
                        break;
                    }

                    case ITEM_EDIT: {
                        // 編集の場合
                        // チーム色設定ダイアログを表示する
                        TeamColorSetForTeamEditDlgFragment.show(
                                getParentFragment().getChildFragmentManager(), m_sel_pos);

                        break;
                    }

                    case ITEM_DEL: {
                        // 削除の場合
                        // 削除
                        TeamColorDlgForTeamFragment parent = (TeamColorDlgForTeamFragment)getParentFragment();
                        // Deletion needs no further dialog, so the parent's child marker is
                        // released right away.
                        parent.delTeamColor(m_sel_pos);

                        // 子画面を閉じた状態にする
                        parent.closeChildDialog();

                        break;
                    }
                }
            }
        }

        /***
         * キャンセル処理．
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            /***
             * キャンセル処理．
             * @param in_dialog ダイアログ
             * @param in_which クリック位置
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                // 子画面を閉じた状態にする
                ((TeamColorDlgForTeamFragment)getParentFragment()).closeChildDialog();
            }
        }
    }

    /**
     * チーム色設定ダイアログのフラグメント．
     */
    public static class TeamColorSetForTeamDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {
        /***
         * 色ボタンが選択された時の処理
         */
        protected class OnBtnColor implements View.OnClickListener {
            @Override
            public void onClick(View in_view) {
                ColorSetDlg sub_dlg = (ColorSetDlg)getDialog();
                // The colour picker opens only when this dialog has no child open; its result
                // comes back through setColor.
                if(sub_dlg.isChildDlgOpening()) {
                    return;
                }

                // カラーピッカーダイアログ表示
                ColorPickerForTeamDlgFragment.show(
                        getChildFragmentManager(), sub_dlg.getColor());
            }
        }

        /**
         * 指定された色を設定する．
         * @param in_color 色
         */
        protected void setColor(int in_color){
            ((ColorSetDlg)getDialog()).setColor(in_color);
        }

        /**
         * ダイアログクローズ．
         */
        private void closeChildDialog(){
            ((ColorSetDlg)getDialog()).closeChildDialog();
        }

        protected class ShowCancelCheckTeamColorSetForTeamListener implements
                CancelCheckDlgFragment.ShowCancelCheckListener {
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }

        /***
         * キャンセル処理．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TeamColorDlgForTeamFragment)getParentFragment()).closeChildDialog();
            // Cancelling hands control back to the colour list dialog by releasing its child
            // marker.
            super.onCancel(in_dialog);
        }

        /***
         * キャンセル確認で「いいえ」が選択された時の処理．
         */
        @Override
        public void cancelCancelDialog() {
            ((ColorSetDlg)getDialog()).closeChildDialog();
        }

        /***
         * キャンセル確認で「はい」が選択された時の処理．
         */
        @Override
        public void applyCancelDialog() {
            // Confirmed cancel closes the confirmation, dismisses this dialog and then tells the
            // colour list dialog its child is gone.
            ColorSetDlg dlg = (ColorSetDlg)getDialog();
            dlg.closeChildDialog();

            dlg.dismiss();

            ((TeamColorDlgForTeamFragment)getParentFragment()).closeChildDialog();
        }
    }

    /**
     * チーム色追加設定ダイアログのフラグメント．
     */
    public static class TeamColorSetForTeamAddDlgFragment extends TeamColorSetForTeamDlgFragment {
        /**
         * キー．
         */
        private static final String KEY_POSITION = "position";

        /**
         * 生成時処理．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            ColorSetDlg sub_dlg = new ColorSetDlg(getActivity());
            // A null current entry marks this as an add; the existing list is passed along with
            // it.
            sub_dlg.init(
                    ((TeamColorDlgForTeamFragment)getParentFragment()).getTeamColor(), null);
            sub_dlg.setOnBtnColorClickListener(new OnBtnColor());
            sub_dlg.setOnOkClickListener(new OnOk());
            sub_dlg.setShowCancelCheckListener(new ShowCancelCheckTeamColorSetForTeamListener());
            return sub_dlg;
        }

        /**
         * OKボタン選択時の処理．
         * チーム色設定の完了。
         */
        private class OnOk implements View.OnClickListener {
            /***
             * OKボタン選択時の処理．
             * チーム色設定の完了。
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                ColorSetDlg dlg = (ColorSetDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                TeamColorDlgForTeamFragment parent =
                        (TeamColorDlgForTeamFragment)getParentFragment();
                // addTeamColor receives the position of the row whose menu was used, with the kind
                // and decoration picked here.
                parent.addTeamColor(getArguments().getInt(KEY_POSITION),
                        dlg.getKind(), dlg.getEmbel());

                // 子画面を閉じた状態にする
                parent.closeChildDialog();

                // Dialogを閉じる
                dlg.dismiss();
            }
        }

        /**
         * ダイアログの生成．
         * @param in_manager フラグメントマネージャ
         * @param in_position 選択したアイテムの位置
         */
        private static void show(FragmentManager in_manager, int in_position) {
            TeamColorSetForTeamAddDlgFragment dlg_fragment = new TeamColorSetForTeamAddDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, in_position);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, TeamColorSetForTeamAddDlgFragment.class.getSimpleName());
        }
    }

    /**
     * チーム色編集ダイアログのフラグメント．
     */
    public static class TeamColorSetForTeamEditDlgFragment extends TeamColorSetForTeamDlgFragment {
        /**
         * キー．
         */
        private static final String KEY_POSITION = "position";

        /**
         * 生成時処理．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            ColorSetDlg sub_dlg = new ColorSetDlg(getActivity());
            ArrayList<ColorInf> info = ((TeamColorDlgForTeamFragment)
                    getParentFragment()).getTeamColor();
            // The entry at the chosen position seeds the dialog, so the list must still contain
            // that position when the dialog is rebuilt.
            sub_dlg.init(info, info.get(getArguments().getInt(KEY_POSITION)));
            sub_dlg.setOnBtnColorClickListener(new OnBtnColor());
            sub_dlg.setOnOkClickListener(new OnOk());
            sub_dlg.setShowCancelCheckListener(new ShowCancelCheckTeamColorSetForTeamListener());

            return sub_dlg;
        }

        /**
         * OKボタン選択時の処理．
         * チーム色設定の完了。
         */
        private class OnOk implements View.OnClickListener {
            /***
             * OKボタン選択時の処理．
             * チーム色設定の完了。
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                ColorSetDlg dlg = (ColorSetDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                TeamColorDlgForTeamFragment parent =
                        (TeamColorDlgForTeamFragment)getParentFragment();
                // The edited entry replaces the one at the same position through editTeamColor.
                parent.editTeamColor(getArguments().getInt(KEY_POSITION),
                        dlg.getKind(), dlg.getEmbel());

                // 子画面を閉じた状態にする
                parent.closeChildDialog();

                // Dialogを閉じる
                dlg.dismiss();
            }
        }

        /**
         * ダイアログの生成．
         * @param in_manager フラグメントマネージャ
         * @param in_position 選択したアイテムの位置
         */
        private static void show(FragmentManager in_manager, int in_position) {
            TeamColorSetForTeamEditDlgFragment dlg_fragment = new TeamColorSetForTeamEditDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, in_position);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, TeamColorSetForTeamEditDlgFragment.class.getSimpleName());
        }
    }

    /**
     * カラーピッカーダイアログ
     */
    public static class ColorPickerForTeamDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {

        /***
         * キー
         */
        private static final String KEY_COLOR = "color";

        /**
         * 生成時
         * @param in_savedInstanceState 保存状態
         * @return 色選択ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            ColorPickerDlg dlg = new ColorPickerDlg(getActivity());
            // 設定色取得
            Bundle args = getArguments();
            // The picker starts from the colour the set dialog currently shows.
            dlg.init(args.getInt(KEY_COLOR));

            dlg.setCancelCheckListener(new ShowCancelCheckColorPickerForTeamListener());
            dlg.setOnOkClickListener(new OnOkClickListener());

            return dlg;
        }

        /**
         * キャンセル時処理
         * 親の子画面を閉じた状態にする
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TeamColorSetForTeamDlgFragment)getParentFragment()).closeChildDialog();

            super.onCancel(in_dialog);
        }

        /**
         * 色選択ダイアログを閉じるかの確認。
         */
        private class ShowCancelCheckColorPickerForTeamListener implements
                CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * 色選択ダイアログを閉じるかの確認。
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }

        /**
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_color 色
         */
        private static void show(FragmentManager in_manager, int in_color) {
            ColorPickerForTeamDlgFragment dlg_fragment = new ColorPickerForTeamDlgFragment();
            // 引数設定
            Bundle args = new Bundle();
            args.putInt(KEY_COLOR, in_color);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, ColorPickerForTeamDlgFragment.class.getSimpleName());
        }

        /**
         * OKボタンおされた時の処理
         * 親の持つ色を設定する。
         */
        private class OnOkClickListener implements View.OnClickListener {
            /**
             * OKボタンおされた時の処理
             * 親の持つ色を設定する。
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
                if(dlg.isButtonClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                // 色設定
                TeamColorSetForTeamDlgFragment parent =
                        (TeamColorSetForTeamDlgFragment)getParentFragment();
                // The colour goes to the set dialog, whose child marker is then released before
                // this picker is dismissed.
                parent.setColor(dlg.getColor());
                parent.closeChildDialog();
                // Dialogを閉じる
                dlg.dismiss();
            }
        }

        /**
         * キャンセル確認で「いいえ」が選択された時の処理
         */
        @Override
        public void cancelCancelDialog() {
            ((ColorPickerDlg)getDialog()).closeChildDialog();
        }

        /**
         * キャンセル確認で「はい」が選択された時の処理
         */
        @Override
        public void applyCancelDialog() {
            ColorPickerDlg dlg = ((ColorPickerDlg)getDialog());
            // Confirmed cancel leaves the set dialog's colour unchanged and only releases its
            // child marker.
            dlg.closeChildDialog();

            dlg.dismiss();

            ((TeamColorSetForTeamDlgFragment)getParentFragment()).closeChildDialog();
        }
    }

    /**
     * カラーピッカーダイアログ
     */
    public static class ColorPickerForFreeStrDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {

        /***
         * キー
         */
        private static final String KEY_COLOR = "color";

        /**
         * 生成時処理，初期化．
         * @param in_savedInstanceState 保存状態
         * @return 色選択ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            ColorPickerDlg sub_dlg = new ColorPickerDlg(getActivity());
            sub_dlg.setCancelCheckListener(new CancelCheckColorPickerForFreeStrListener());
            // 色取得
            Bundle args = getArguments();
            sub_dlg.setOnOkClickListener(new OnOkClickListener());
            // The picker starts from the colour the free-string dialog currently shows.
            sub_dlg.init(args.getInt(KEY_COLOR));
            return sub_dlg;
        }

        /**
         * 色選択キャンセル時の処理．
         * 親の子画面を閉じた状態にする。
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            (((FreeStrDlgFragment)getParentFragment())).closeChildDialog();

            super.onCancel(in_dialog);
        }

        /**
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_color 色
         */
        private static void show(FragmentManager in_manager, int in_color) {
            ColorPickerForFreeStrDlgFragment dlg_fragment = new ColorPickerForFreeStrDlgFragment();
            // 引数設定
            Bundle args = new Bundle();
            args.putInt(KEY_COLOR, in_color);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(
                    in_manager, ColorPickerForFreeStrDlgFragment.class.getSimpleName());
        }

        /**
         * 親に色を設定する。
         */
        private class OnOkClickListener implements View.OnClickListener {
            /**
             * 親に色を設定する。
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
                if(dlg.isButtonClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                // Sets the colour on the free-string dialog, dismisses this picker and then
                // releases the parent's child marker.
                FreeStrDlgFragment parent = (FreeStrDlgFragment)getParentFragment();
                parent.setColor(dlg.getColor());
                // Dialogを閉じる
                dlg.dismiss();
                parent.closeChildDialog();
            }
        }

        /**
         * キャンセル確認で「いいえ」が選択された時の処理．
         */
        @Override
        public void cancelCancelDialog() {
            ((ColorPickerDlg)getDialog()).closeChildDialog();
        }

        /**
         * キャンセル確認で「はい」が選択された時の処理．
         */
        @Override
        public void applyCancelDialog() {
            ColorPickerDlg dlg = ((ColorPickerDlg)getDialog());
            dlg.closeChildDialog();

            // After a confirmed cancel the free-string dialog keeps its previous colour.
            dlg.dismiss();

            ((FreeStrDlgFragment)getParentFragment()).closeChildDialog();
        }

        /**
         * キャンセル確認ダイアログの表示.
         */
        private class CancelCheckColorPickerForFreeStrListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * キャンセル確認ダイアログを表示する.
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }
    }

    /***
     * 自由文字列ダイアログ基底のフラグメントの生成クラス．
     */
    public static class FreeStrDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {
        /**
         * Base for the add and edit dialogs: the colour button, cancel confirmation and
         * confirmed-cancel path are shared, while each subclass supplies the dialog and its OK
         * handling.
         */
        @Override
        public void cancelCancelDialog() {
            ((FreeStrEditDlg)getDialog()).closeChildDialog();
        }

        @Override
        public void applyCancelDialog() {
            // A confirmed cancel abandons the string and releases the activity's gate, because the
            // free-string dialogs are opened straight from the activity.
            FreeStrEditDlg dlg = ((FreeStrEditDlg)getDialog());
            dlg.closeChildDialog();

            dlg.dismiss();

            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
        }

        /***
         * 色ボタンが選択された時の処理
         */
        protected class OnBtnColorClickListener implements View.OnClickListener {
            @Override
            public void onClick(View in_view) {
                FreeStrEditDlg sub_dlg = (FreeStrEditDlg)getDialog();
                // The colour picker opens only when the free-string dialog has no child open.
                if(sub_dlg.isDlgOpening()) {
                    return;
                }

                // カラーピッカーダイアログ表示
                ColorPickerForFreeStrDlgFragment.show(
                        getChildFragmentManager(), sub_dlg.getColor());
            }
        }

        /**
         * 色設定．
         * @param in_color 色
         */
        void setColor(int in_color){
            ((FreeStrEditDlg)getDialog()).setColor(in_color);
        }

        /**
         * 子ダイアログクローズ．
         */
        private void closeChildDialog(){
            ((FreeStrEditDlg)getDialog()).closeChildDialog();
        }

        /**
         * リスナ処理．
         * 確認ダイアログを表示する。
         */
        protected class ShowCancelCheckForFreeStrDlgListener implements
                CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * 確認ダイアログを表示する。
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }
    }

    /**
     * 自由文字列追加ダイアログのフラグメントの生成クラス．
     */
    public static class FreeStrAddDlgFragment extends FreeStrDlgFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_X = "x";
        private static final String KEY_Y = "y";

        // X位置
        private int m_x;
        // Y位置
        private int m_y;

        /***
         * ダイアログの生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // A new string starts empty, not vertical and in plain black.
            FreeStrEditDlg sub_dlg = new FreeStrEditDlg(getActivity(),
                    "", false,
                    new Embel(false, false, false, new RgbColor(0, 0, 0)));
            sub_dlg.setOnBtnColorClickListener(new OnBtnColorClickListener());
            sub_dlg.setShowCancelCheckListener(new ShowCancelCheckForFreeStrDlgListener());
            sub_dlg.setOnOkClickListener(new OnOkClickListener());

            // 位置取得
            Bundle args = getArguments();
            // The tap position is kept in fields for OnOkClickListener and read again from the
            // arguments each time the dialog is created.
            m_x = args.getInt(KEY_X);
            m_y = args.getInt(KEY_Y);

            return sub_dlg;
        }

        /***
         * ダイアログの表示
         * @param in_manager フラグメントマネージャ
         * @param in_x X位置
         * @param in_y Y位置
         */
        private static void show(FragmentManager in_manager, int in_x, int in_y) {
            FreeStrAddDlgFragment dlg_fragment = new FreeStrAddDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            // X位置
            args.putInt(KEY_X, in_x);
            // Y位置
            args.putInt(KEY_Y, in_y);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, FreeStrAddDlgFragment.class.getSimpleName());
        }

        /**
         * キャンセル処理．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * OKボタンが選択された時の処理．
         */
        private class OnOkClickListener implements View.OnClickListener {
            @Override
            public void onClick(View in_view) {
                FreeStrEditDlg sub_dlg = (FreeStrEditDlg)getDialog();
                if(sub_dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                // The string is added at the stored position on the visible tab; the dialog is
                // dismissed before the gate is released and the title refreshed.
                TnmntActivity activity = (TnmntActivity)getActivity();
                DataMgr data = ((TnmntApp)activity.getApplication()).getData();
                // 文字列の追加
                activity.m_tab_info.get(data.getCurrentTab()).getView().
                        addFreeString(m_x, m_y,
                                sub_dlg.getString(),
                                sub_dlg.isVertical(),
                                sub_dlg.getEmbel());
                // ダイアログ終了
                sub_dlg.dismiss();
                // データ変更
                data.setModify();
                // 他のダイアログを選択不可から選択可能にする
                activity.m_is_dlg_opening = false;
                // ファイルタイトル設定
                activity.setFNameTitle(-1);
            }
        }
    }

    /**
     * 自由文字列編集ダイアログのフラグメントの生成クラス．
     */
    public static class FreeStrEditDlgFragment extends FreeStrDlgFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {
        /***
         * ダイアログの生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TnmntActivity activity = (TnmntActivity)getActivity();
            DataMgr data = ((TnmntApp)activity.getApplication()).getData();
            // The dialog instance comes from the visible tab's view, which holds the selected
            // string; this fragment only attaches listeners to it.
            FreeStrEditDlg sub_dlg = activity.m_tab_info.get(data.getCurrentTab()).getView().getFreeStrEditDlg();
            sub_dlg.setShowCancelCheckListener(new ShowCancelCheckForFreeStrDlgListener());
            sub_dlg.setOnBtnColorClickListener(new OnBtnColorClickListener());
            sub_dlg.setOnOkClickListener(new OnOkClickListener());

            return sub_dlg;
        }

        /**
         * ダイアログキャンセル時処理．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;

            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの実行
         * @param in_manager マネージャー
         */
        private static void show(FragmentManager in_manager) {
            FreeStrEditDlgFragment dlg_fragment = new FreeStrEditDlgFragment();

            // Tagged with a fixed string rather than the class name; no code in this class looks
            // the tag up.
            dlg_fragment.show(in_manager, "FreeStrEditDlg");
        }

        /***
         * OKボタンが選択された時の処理．
         */
        private class OnOkClickListener implements View.OnClickListener {
            @Override
            public void onClick(View in_view) {
                FreeStrEditDlg sub_dlg = (FreeStrEditDlg)getDialog();
                if(sub_dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                TnmntActivity activity = (TnmntActivity)getActivity();
                // editFreeString applies to the string the view has selected, so no position is
                // needed.
                DataMgr data = ((TnmntApp)activity.getApplication()).getData();
                // 文字列の編集
                activity.m_tab_info.get(data.getCurrentTab()).getView().
                        editFreeString(
                                sub_dlg.getString(),
                                sub_dlg.isVertical(),
                                sub_dlg.getEmbel());
                // ダイアログ終了
                sub_dlg.dismiss();
                // データ変更
                data.setModify();
                // 他のダイアログを選択不可から選択可能にする
                activity.m_is_dlg_opening = false;
                // ファイルタイトル設定
                activity.setFNameTitle(-1);
            }
        }
    }

    /***
     * 線横コメント色編集ダイアログのフラグメントの生成．
     */
    public static class ColorPickerForLineCommentColorDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {
        private static final String KEY_COLOR = "color";

        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            ColorPickerDlg dlg = new ColorPickerDlg(getActivity());
            Bundle args = getArguments();
            // The picker starts from the colour the stage editor currently shows for the line
            // comment.
            dlg.init(args.getInt(KEY_COLOR));

            dlg.setOnOkClickListener(new OnOkClickListener());
            dlg.setCancelCheckListener(new CancelCheckForLineCommentListener());

            return dlg;
        }

        /**
         * Cancelling only releases the stage editor's child marker; the editor itself stays open.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((StageEditDlgFragment)getParentFragment()).closeChildDialog();
        }

        /***
         * キャンセル処理
         */
        @Override
        public void cancelCancelDialog() {
            ((ColorPickerDlg)getDialog()).closeChildDialog();
        }

        /**
         * 編集処理を終了させる．
         */
        @Override
        public void applyCancelDialog() {
            ColorPickerDlg dlg = ((ColorPickerDlg)getDialog());
            dlg.closeChildDialog();
            dlg.dismiss();

            ((StageEditDlgFragment)getParentFragment()).closeChildDialog();
        }

        private static void show(FragmentManager in_manager, int in_color) {
            ColorPickerForLineCommentColorDlgFragment dlg_fragment = new ColorPickerForLineCommentColorDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putInt(KEY_COLOR, in_color);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(
                    in_manager, ColorPickerForLineCommentColorDlgFragment.class.getSimpleName());
        }

        /**
         * リスナ処理．
         */
        private class OnOkClickListener implements View.OnClickListener {
            /**
             * リスナ処理.
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
                if(dlg.isButtonClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                // 色設定
                StageEditDlgFragment parent = (StageEditDlgFragment)getParentFragment();
                // The editor stores the colour, and OK in StageEditDlgFragment reads it later
                // through getColor.
                parent.setLineCommentColor(dlg.getColor());
                // Dialogを閉じる
                dlg.dismiss();

                parent.closeChildDialog();
            }
        }

        /**
         * リスナ処理．
         * 閉じるかの確認。
         */
        private class CancelCheckForLineCommentListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * 閉じるかの確認。
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }
    }

    /***
     * 自由文字列メニューダイアログのフラグメントの生成
     */
    public static class FreeStrMenuDlgFragment extends DialogFragment {

        /***
         * ダイアログの生成．
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setTitle("自由文字列");
            builder.setCancelable(true);

            ArrayList<String> items = new ArrayList<>();
            // The meanings list is local and handed to the listener, whereas
            // MenuDlgForTeamColorFragment keeps its list in a field.
            ArrayList<MenuMean> m_mean = new ArrayList<>();

            addMenuItem(items, "編集", m_mean, MenuMean.EDIT);
            addMenuItem(items, "削除", m_mean, MenuMean.DEL);

            builder.setItems(items.toArray(new String[items.size()]),
                    new OnFreeStrMenuClick(m_mean));
            builder.setNegativeButton("キャンセル",
                    new OnCancelClickListener());

            return builder.create();
        }

        /***
         * キャンセル処理
         * @param in_dialog キャンセルされたダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         */
        private static void show(FragmentManager in_manager) {
            FreeStrMenuDlgFragment dlg_fragment = new FreeStrMenuDlgFragment();

            dlg_fragment.show(in_manager, FreeStrMenuDlgFragment.class.getSimpleName());
        }

        /***
         * 自由文字列メニュー選択時の処理
         */
        private class OnFreeStrMenuClick implements DialogInterface.OnClickListener {
            private final ArrayList<MenuMean> m_mean;

            private OnFreeStrMenuClick(ArrayList<MenuMean> in_mean) {
                m_mean = in_mean;
            }

            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                // Edit opens FreeStrEditDlgFragment and leaves the gate claimed for it; Delete
                // removes the selected string, releases the gate and marks the data modified.
                switch(m_mean.get(in_which)) {
                    case EDIT: {
                        // 編集ダイアログを開く
                        FreeStrEditDlgFragment.show(getActivity().getSupportFragmentManager());

                        break;
                    }

                    case DEL: {
                        TnmntActivity activity = (TnmntActivity)getActivity();
                        DataMgr data = ((TnmntApp)activity.getApplication()).getData();
                        // 文字列を削除する
                        activity.m_tab_info.get(data.getCurrentTab()).getView().
                                delFreeString();
                        // 他のダイアログを選択不可から選択可能にする
                        activity.m_is_dlg_opening = false;
                        // データ変更
                        data.setModify();

                        // ファイルタイトル設定
                        activity.setFNameTitle(-1);
                    }
                }
            }
        }

        /***
         * キャンセル
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /***
     * 順位ダイアログのフラグメントの生成クラス
     */
    public static class RankDlgFragment extends DialogFragment {
        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TnmntActivity activity = (TnmntActivity) getActivity();
            DataMgr data = ((TnmntApp)activity.getApplication()).getData();
            // Ranks are computed from all tabs each time the dialog is created.
            return new RankDlg(activity, data.getRankList(activity.m_tabs));
        }

        /***
         * キャンセル処理（ダイアログ外選択時の処理）
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの実行
         * @param in_manager フラグメントマネージャ
         */
        private static void show(FragmentManager in_manager) {
            RankDlgFragment dlg_fragment = new RankDlgFragment();

            dlg_fragment.show(in_manager, RankDlgFragment.class.getSimpleName());
        }
    }

    /***
     * バージョン情報ダイアログフラグメントの生成
     */
    public static class VersionDlgFragment extends DialogFragment {
        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // The version dialog takes no arguments, so recreation needs no saved data.
            return new VersionDlg(getActivity());
        }

        /***
         * キャンセル処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの実行
         * @param in_manager フラグメントマネージャ
         */
        private static void show(FragmentManager in_manager) {
            VersionDlgFragment dlg_fragment = new VersionDlgFragment();

            dlg_fragment.show(in_manager, VersionDlgFragment.class.getSimpleName());
        }
    }

    /***
     * 終了確認ダイアログのフラグメント
     */
    public static class FinishCheckDlgFragment extends DialogFragment {
        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setTitle("確認");
            builder.setMessage("終了しますか？");
            builder.setPositiveButton("はい",
                    new OnFinishOk());
            builder.setNeutralButton("いいえ",
                    new OnFinishNo());
            return builder.create();
        }

        /***
         * キャンセル処理（ダイアログ外選択時の処理）
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの実行
         * @param in_manager フラグメントマネージャ
         */
        public static void show(FragmentManager in_manager) {
            FinishCheckDlgFragment dlg_fragment = new FinishCheckDlgFragment();

            dlg_fragment.show(in_manager, FinishCheckDlgFragment.class.getSimpleName());
        }

        /***
         * はい選択時の処理
         * 変更がある場合は、保存確認をしてから終了
         */
        private class OnFinishOk implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // With unsaved changes the gate stays claimed and SaveCheckDlgFragment takes over
                // with FINISH_AFTER_SAVE; otherwise the gate is released and the activity
                // finishes.
                if(((TnmntApp)activity.getApplication()).getData().isModify()) {
                    // 変更あり
                    SaveCheckDlgFragment.show(activity.getSupportFragmentManager(), SaveAfterMode.FINISH_AFTER_SAVE);

                } else {
                    // 変更対象無し
                    activity.m_is_dlg_opening = false;
                    activity.finish();
                }
            }
        }

        /***
         * いいえ選択時の処理
         * アプリ待機状態（＝キャンセル）
         */
        private class OnFinishNo implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /***
     * 順序番号固定で、表示変更無しの
     * メニュー構造体クラス。
     */
    private enum MenuMean {
        /**
         * Shared by both menu builders; a menu lists only the meanings its conditions allow, so a
         * click index is always looked up through the built list rather than used as an ordinal.
         */
        DISP,           // 表示
        EDIT,           // 編集
        DEL,            // 削除
        UP_STAGE,       // ステージ上へ
        DOWN_STAGE,     // ステージ下へ
        SET_TEAM_NAME,  // チーム名設定
        SET_REAPPEAR,   // 既存チーム再登場設定
    }

    /***
     * ステージメニューダイアログフラグメントの生成
     */
    public static class MenuDlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_TAB_ID = "TAB_ID";
        private static final String KEY_STAGE = "STAGE";

        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TnmntActivity activity = (TnmntActivity)getActivity();

            // 画面作成
            AlertDialog.Builder  builder = new AlertDialog.Builder(activity);

            // 引数取得
            Bundle args = getArguments();

            // ステージ取得
            int tab_id = args.getInt(KEY_TAB_ID);
            Tab tab = activity.m_tabs.get(activity.m_tabs.indexOf(new ChkTab(tab_id)));
            Stage stage = tab.getStage(args.getInt(KEY_STAGE));
            // ステージ
            byte cut_num = stage.getStage();

            // Level 0 is a team, titled by its name; any other level is a match, titled by its
            // stage name and offered Edit.
            if(cut_num == 0) {
                // チームの場合
                builder.setTitle(stage.getName());

            } else {
                // 試合の場合
                builder.setTitle(stage.getStageName());
            }

            builder.setCancelable(true);

            // 項目
            ArrayList<String> items = new ArrayList<>();
            ArrayList<MenuMean> m_mean = new ArrayList<>();

            addMenuItem(items, "表示", m_mean, MenuMean.DISP);
            if(cut_num > 0) {
                // チーム以外の場合
                addMenuItem(items, "編集", m_mean, MenuMean.EDIT);
            }

            // Each capability test on the stage decides one row, so the menu offers only the
            // operations that stage allows.
            if(stage.canDel()) {
                // 削除可能の場合
                addMenuItem(items, "削除", m_mean, MenuMean.DEL);
            }

            if(stage.canUpStage()) {
                // 「ステージ上へ」可能の場合
                addMenuItem(items, "ステージ上へ", m_mean, MenuMean.UP_STAGE);
            }

            if(stage.canDownStage()) {
                // 「ステージ下へ」可能の場合
                addMenuItem(items, "ステージ下へ", m_mean, MenuMean.DOWN_STAGE);
            }

            if(stage.canSetTeamName()) {
                // 「チーム名設定」可能の場合
                addMenuItem(items, "チーム名設定", m_mean, MenuMean.SET_TEAM_NAME);
            }

            // The reappearance test needs all tabs, while the other tests look only at the stage.
            if(stage.canSetReappear(activity.m_tabs)) {
                // 「既存チーム再登場設定」可能の場合
                addMenuItem(items, "既存チーム再登場設定", m_mean, MenuMean.SET_REAPPEAR);
            }

            // The listener gets the meaning list and the stage object; the stage was resolved from
            // ids, so a recreated menu still acts on the same stage.
            builder.setItems(items.toArray(new String[items.size()]),
                    new OnMenuClick(m_mean, stage));
            builder.setNegativeButton("キャンセル",
                    new OnCancelClickListener());

            return builder.create();
        }

        /***
         * キャンセル時処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの生成
         * @param in_manager マネージャ
         * @param in_tab_id タブID
         * @param in_stage_no ステージ番号
         */
        private static void show(FragmentManager in_manager, int in_tab_id, int in_stage_no) {
            MenuDlgFragment dlg_fragment = new MenuDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putInt(KEY_TAB_ID, in_tab_id);
            args.putInt(KEY_STAGE, in_stage_no);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, MenuDlgFragment.class.getSimpleName());
        }

        /**
         * ステージメニュー選択時の処理．
         */
        private class OnMenuClick implements DialogInterface.OnClickListener {
            private final ArrayList<MenuMean> m_mean;
            private final Stage m_stage;

            /**
             * コンストラクタ．
             * @param in_mean 各項目の意味
             * @param in_stage ステージ
             */
            private OnMenuClick(ArrayList<MenuMean> in_mean, Stage in_stage) {
                m_mean = in_mean;
                m_stage = in_stage;
            }

            /**
             * メニューが選択された時の処理．
             * 指定のダイアログを表示する。
             * @param in_dialog 選択されたダイアログ
             * @param in_which クリック位置
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // The gate is released first and claimed again only by the branches that open
                // another dialog; delete and the moves finish right here.
                activity.m_is_dlg_opening = false;

                DataMgr data = ((TnmntApp)activity.getApplication()).getData();

                switch(m_mean.get(in_which)) {
                    case DISP: {
                        // 表示の場合
                        // スタッククリア
                        activity.m_is_dlg_opening = true;
                        // Display and Edit start a new navigation chain, so the stack is emptied
                        // and back actions lead to nothing older.
                        activity.m_stage_stack.clear();
                        // 項目表示
                        activity.display(m_stage, null);
                        break;
                    }

                    case EDIT: {
                        // 編集の場合
                        // スタッククリア
                        activity.m_is_dlg_opening = true;
                        activity.m_stage_stack.clear();
                        // ステージの編集ダイアログを起動
                        StageEditDlgFragment.show(activity.getSupportFragmentManager(), m_stage);
                        break;
                    }

                    // Deleting or moving a stage changes the data directly, marks it modified,
                    // repaints the visible tab through paint() and refreshes the title with its
                    // asterisk.
                    case DEL: {
                        // ステージ削除
                        m_stage.delStage();
                        // データ変更
                        data.setModify();
                        // 再表示
                        activity.m_tab_info.get(data.getCurrentTab()).paint();
                        // ファイルタイトル
                        activity.setFNameTitle(-1);

                        break;
                    }

                    case UP_STAGE: {
                        // ステージ上へ
                        m_stage.upStage();
                        // データ変更
                        data.setModify();
                        // 再表示
                        activity.m_tab_info.get(data.getCurrentTab()).paint();
                        // ファイルタイトル
                        activity.setFNameTitle(-1);

                        break;
                    }

                    case DOWN_STAGE: {
                        // ステージ下へ
                        m_stage.downStage();
                        // データ変更
                        data.setModify();
                        // 再表示
                        activity.m_tab_info.get(data.getCurrentTab()).paint();
                        // ファイルタイトル
                        activity.setFNameTitle(-1);

                        break;
                    }

                    case SET_TEAM_NAME: {
                        // チーム編集ダイアログを起動
                        activity.m_is_dlg_opening = true;
                        TeamEditDlgFragment.show(
                                getActivity().getSupportFragmentManager(),
                                m_stage.getTab().getId(), m_stage.getId());
                        break;
                    }

                    case SET_REAPPEAR: {
                        // 既存チーム再登場設定ダイアログを起動
                        activity.m_is_dlg_opening = true;
                        ReappearDlgFragment.show(
                                getActivity().getSupportFragmentManager(),
                                m_stage.getTab().getId(), m_stage.getId());
                        break;
                    }
                }
            }
        }

        /**
         * キャンセル処理．
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            /**
             * キャンセル処理．
             * @param in_dialog ダイアログ
             * @param in_which クリック項目
             */
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /**
     * 既存チーム再登場ダイアログフラグメント．
     */
    public static class ReappearDlgFragment extends DialogFragment
            implements CancelCheckDlgFragment.CloseCancelDialog {
        /***
         * 状態のキー
         */
        private static final String KEY_TAB_ID = "TAB_ID";
        private static final String KEY_STAGE = "STAGE";
        private Stage m_stage;

        /**
         * 生成時処理．
         * @param in_savedInstanceState 保存インスタンス
         * @return 既存チーム再登場ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            // タブID
            Bundle args = getArguments();
            int tab_id = args.getInt(KEY_TAB_ID);

            // タブリスト
            TnmntActivity activity = (TnmntActivity)getActivity();

            // ステージ
            m_stage = activity.m_tabs.get(activity.m_tabs.indexOf(
                    new ChkTab(tab_id))).getStage(args.getInt(KEY_STAGE));

            // 編集ダイアログ設定
            ReappearDlg sub_dlg = new ReappearDlg(activity, m_stage, activity.m_tabs);
            sub_dlg.setOnOkClickListener(new OnOkClickListener());
            sub_dlg.setShowCancelCheckListener(new ShowCancelCheckReappearDlgListener());

            return sub_dlg;
        }

        /**
         * キャンセル時処理．
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_tab_id タブID
         * @param in_stage_no ステージ番号
         */
        private static void show(FragmentManager in_manager, int in_tab_id, int in_stage_no) {
            ReappearDlgFragment dlg_fragment = new ReappearDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            // TAB ID
            args.putInt(KEY_TAB_ID, in_tab_id);
            // ステージ番号
            args.putInt(KEY_STAGE, in_stage_no);

            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, ReappearDlgFragment.class.getSimpleName());
        }

        /**
         * リスナ処理．
         */
        private class ShowCancelCheckReappearDlgListener implements
                CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * リスナ処理．
             * 確認ダイアログの表示。
             */
            @Override
            public void show() {
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }

        /**
         * OKボタン選択時の処理．
         */
        private class OnOkClickListener implements View.OnClickListener {
            /***
             * OKボタン選択時の処理．
             * @param in_view ビュー
             */
            @Override
            public void onClick(View in_view) {
                ReappearDlg dlg = (ReappearDlg)getDialog();
                if(dlg.isClicked()) {
                    // OK，キャンセルボタンが何度も選択されないようにする
                    return;
                }

                // チーム名保存
                m_stage.setTeamName(dlg.getStage());
                // ダイアログを閉じる
                dlg.dismiss();

                TnmntActivity activity = (TnmntActivity)getActivity();
                DataMgr data = ((TnmntApp)activity.getApplication()).getData();
                // データ変更
                data.setModify();
                // 再表示
                activity.m_tab_info.get(data.getCurrentTab()).getView().invalidate();
                // ファイル名表示
                activity.setFNameTitle(-1);

                // Only the visible tab is invalidated after the reappearance is stored; the gate
                // is released last.
                activity.m_is_dlg_opening = false;
            }
        }

        /**
         * キャンセル処理．
         */
        @Override
        public void cancelCancelDialog() {
            ((ReappearDlg)getDialog()).closeChildDialog();
        }

        /***
         * 既存チーム再登場ダイアログのキャンセル処理．
         */
        @Override
        public void applyCancelDialog() {
            // Confirmed cancel leaves the stage unchanged, dismisses the dialog and releases the
            // gate.
            ReappearDlg dlg = ((ReappearDlg)getDialog());
            dlg.closeChildDialog();

            dlg.dismiss();

            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
        }
    }

    /***
     * 削除確認ダイアログのフラグメント
     */
    public static class DelCheckDlgFragment extends DialogFragment {
        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setTitle("確認");
            builder.setMessage("削除していいですか？");
            builder.setPositiveButton("はい",
                    new OnDelOk());
            builder.setNeutralButton("いいえ",
                    new OnDelNo());
            return builder.create();
        }

        /***
         * キャンセル処理（ダイアログ外選択時の処理）
         * @param in_dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface in_dialog) {
            ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(in_dialog);
        }

        /***
         * ダイアログの実行
         * @param in_manager フラグメントマネージャ
         */
        private static void show(FragmentManager in_manager) {
            DelCheckDlgFragment dlg_fragment = new DelCheckDlgFragment();

            dlg_fragment.show(in_manager, DelCheckDlgFragment.class.getSimpleName());
        }

        /***
         * はい選択時の処理
         * 削除
         */
        private class OnDelOk implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                TnmntActivity activity = (TnmntActivity)getActivity();
                // Removes the tab at the current index through delStage before the gate is
                // released.
                activity.delStage();
                activity.m_is_dlg_opening = false;
            }
        }

        /***
         * いいえ選択時の処理
         * アプリ待機状態（＝キャンセル）
         */
        private class OnDelNo implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface in_dialog, int in_which) {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    /***
     * ファイルを読み込むスレッドクラス．
     */
    private class OpenTask extends Thread {
        private final FileContract m_file;
        private final int m_no;

        /***
         * 生成子
         * @param in_file ファイル
         */
        private OpenTask(FileContract in_file) {
            m_file = in_file;
            // clear() on StateOfProgress yields the state number this load reports under; the
            // progress dialog watches the same number.
            m_no = ((TnmntApp)getApplication()).getData().getStateOfProgress().clear();
        }

        /***
         * 状態番号取得
         * @return 状態番号
         */
        private int getStateNo() {
            return m_no;
        }

        /***
         * 処理
         */
        @Override
        public void run() {
            DataMgr data = ((TnmntApp)getApplication()).getData();
            StateOfProgress state = data.getStateOfProgress();

            // On ControlException the error text is stored with the display path in front and
            // run() returns without end(); on success end() is recorded and the message reset.
            try {
                // ファイル読込
                data.load(m_file);

            } catch(ControlException in_e) {
                // 例外処理
                // ファイル名を追加
                state.setError(m_no, m_file.getDisplayPath() + in_e.getMessage());

                return;
            }

            state.end(m_no);
            state.setMessage(m_no, 0, 0, null);
        }

        private void sleep() {
            try{
                // Calls Thread.sleep(long), pausing the current thread for 10 * 1000 ms, that is
                // 10 seconds; an interruption is swallowed.
                sleep(10 * 1000);
            }catch(Exception in_e) {
                // 処理なし
            }
        }
    }

    /***
     * 保存スレッドクラス．
     */
    private class SaveTask extends Thread {
        private final FileContract m_file;
        private final int m_ver;
        private final int m_no;

        /***
         *生成子
         * @param in_file 保存ファイル
         * @param ver ファイル形式バージョン
         */
        private SaveTask(FileContract in_file, int ver) {
            m_file = in_file;
            m_ver = ver;
            m_no = ((TnmntApp)getApplication()).getData().getStateOfProgress().clear();
        }

        /***
         * 処理
         */
        @Override
        public void run() {
            DataMgr data = ((TnmntApp)getApplication()).getData();
            StateOfProgress state = data.getStateOfProgress();

            // The current tab index is read on this worker thread and saved together with the tab
            // list.
            int current_tab = data.getCurrentTab();

            // Errors follow the same pattern as OpenTask: path-prefixed message and no end() for
            // this state number.
            try {
                // ファイル保存
                data.save(m_file, m_ver, data.getTab(), current_tab);

            } catch (ControlException in_e) {
                // 例外処理
                // ファイル名を追加
                state.setError(m_no, m_file.getDisplayPath() + in_e.getMessage());

                return;
            }

            state.end(m_no);
            state.setMessage(m_no, 0, 0, null);
        }
    }

    /***
     * 保存完了時のハンドラ
     */
    private class SavedHandler implements Handler.Callback {
        /**
         * Runs on the main looper once the save succeeds: it clears the watcher reference,
         * refreshes the title and Save button, then carries out the stored after-save mode.
         */
        private final SaveAfterMode m_mode;

        /***
         * 生成子
         * @param in_mode 処理モード
         */
        private SavedHandler(SaveAfterMode in_mode) {
            m_mode = in_mode;
        }

        /***
         * ハンドリング
         * @param in_msg メッセージ
         * @return true:ハンドリング済 false:未ハンドリング
         */
        @Override
        public boolean handleMessage(Message in_msg) {

            // タスク実行中クリア
            m_progress_task = null;

            // ファイル名表示
            setFNameTitle(-1);

            // 保存後モード
            execAfterSave(m_mode);
            return true;
        }
    }

    /***
     * 読込完了時のハンドラ
     */
    private class OpenHandler implements Handler.Callback {
        private final int m_pos;

        /***
         * 生成子
         * @param in_pos スクロール位置
         */
        private OpenHandler(int in_pos) {
            m_pos = in_pos;
        }

        /***
         * ハンドリング
         * @param in_msg メッセージ
         * @return true:ハンドリング済 false:未ハンドリング
         */
        @Override
        public boolean handleMessage(Message in_msg) {
            // A finished load switches to STATE_NORMAL, marks the document loaded for saved-state
            // handling, rebuilds every tab and shows the first one.
            m_state = EnumState.STATE_NORMAL;
            m_progress_task = null;
            // ファイル読込済
            m_has_loaded = true;
            display(m_pos);
            onCmbTab(0);
            // setSelection(0) only syncs the spinner; onCmbTab(0) already made tab 0 current, so
            // OnCmbTab does nothing more.
            m_cmb_tab.setSelection(0);
            return true;
        }
    }

    /***
     * 読込中プログレスダイアログのフラグメントの生成クラス
     */
    public static class OpenProgressDlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_STATE_NO = "state_no";
        /**
         * Saved with the activity's file name offset, so a load that outlives a recreation can
         * scroll the title back once it finishes; the default -1 means no scroll.
         */
        private static final String KEY_ACTIVITY_FNAME_SCROLL_POS = "position of file name for activity";

        // ファイル名のスクロール位置
        private int m_fname_pos = -1;

        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            TnmntActivity activity = (TnmntActivity)getActivity();
            ProgressDlg dlg = new ProgressDlg(activity);
            dlg.setMessage("読込中");
            // キャンセル不可
            setCancelable(false);

            if(in_savedInstanceState != null) {
                m_fname_pos = in_savedInstanceState.getInt(KEY_ACTIVITY_FNAME_SCROLL_POS);
            }

            return dlg;
        }

        /***
         * 表示状態にするメソッド
         */
        @Override
        public void onResume() {
            super.onResume();
            Bundle args = getArguments();
            TnmntActivity activity = (TnmntActivity)getActivity();
            // Called on every resume and creates a fresh ProgressTask each time; onPause stops the
            // previous one, so one watcher runs at a time.
            activity.load(
                    (ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), m_fname_pos);
        }

        /***
         * 状態情報を保持するメソッド
         * @param in_outState アウトステート
         */
        @Override
        public void onSaveInstanceState(Bundle in_outState) {
            super.onSaveInstanceState(in_outState);
            // The offset is read from the activity's live file name view at save time.
            in_outState.putInt(
                    KEY_ACTIVITY_FNAME_SCROLL_POS, ((TnmntActivity)getActivity()).m_sv_fname.getScrollX());
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_no 状態番号
         */
        private static void show(FragmentManager in_manager, int in_no) {
            OpenProgressDlgFragment dlg_fragment = new OpenProgressDlgFragment();
            // 引数設定
            Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, in_no);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(
                    in_manager, OpenProgressDlgFragment.class.getSimpleName());
        }
    }

    /***
     * 保存中プログレスダイアログのフラグメントの生成クラス
     */
    public static class SaveProgressDlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String ARGS_STATE_NO = "state_no";
        private static final String ARGS_SAVE_AFTER_MODE = "save after mode";
        private static final String ARGS_FILE = "file";
        private static final String ARGS_VERSION = "version";

        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            ProgressDlg dlg = new ProgressDlg(getActivity());
            dlg.setMessage("保存中");
            // キャンセル不可
            setCancelable(false);
            return dlg;
        }

        /***
         * 表示状態にするメソッド
         */
        @Override
        public void onResume() {
            // Everything save() needs is in the arguments, so after recreation the watcher
            // restarts with the same state number, mode, file and version.
            super.onResume();
            Bundle args = getArguments();
            ((TnmntActivity)getActivity()).save(
                    (ProgressDlg)getDialog(), args.getInt(ARGS_STATE_NO),
                    (SaveAfterMode)DeprecationClass.getSerializable(args, ARGS_SAVE_AFTER_MODE),
                    FileContract.getInstance(getActivity(), DeprecationClass.getUri(args, ARGS_FILE)),
                    args.getInt(ARGS_VERSION));
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_no 状態番号
         * @param in_mode 処理モード
         * @param in_file ファイル
         * @param in_version バージョン
         */
        private static void show(FragmentManager in_manager,
                                 int in_no, SaveAfterMode in_mode, FileContract in_file, int in_version) {
            SaveProgressDlgFragment dlg_fragment = new SaveProgressDlgFragment();
            // 引数設定
            Bundle args = new Bundle();
            args.putInt(ARGS_STATE_NO, in_no);
            args.putSerializable(ARGS_SAVE_AFTER_MODE, in_mode);
            args.putParcelable(ARGS_FILE, in_file.getUri());
            args.putInt(ARGS_VERSION, in_version);
            dlg_fragment.setArguments(args);
            dlg_fragment.show(
                    in_manager, SaveProgressDlgFragment.class.getSimpleName());
        }
    }

    // 保存時のエラーメッセージのダイアログ
    private class SaveErrorRunnable implements Runnable {
        private final int m_no;
        private final SaveAfterMode m_mode;
        private final FileContract m_file;
        private final int m_ver;

        private SaveErrorRunnable(int in_no, SaveAfterMode in_mode,
                                  FileContract in_file, int in_ver) {
            m_no = in_no;
            m_mode = in_mode;
            m_file = in_file;
            m_ver = in_ver;
        }

        @Override
        public void run() {
            // タスク実行中クリア
            m_progress_task = null;

            DataMgr data = ((TnmntApp)getApplication()).getData();
            StateOfProgress state = data.getStateOfProgress();
            // The error dialog claims the gate; its retry, cancel and outside-touch paths release
            // it again.
            m_is_dlg_opening = true;
            ShowSaveMsgDlgFragment.show(getSupportFragmentManager(), state.getErrorMessage(m_no),
                    m_mode, m_ver, m_file);
        }
    }

    // 開くときのエラーメッセージのダイアログ
    private class OpenErrRunnable implements Runnable {
        private final int m_no;

        private OpenErrRunnable(int in_no) {
            m_no = in_no;
        }

        @Override
        public void run() {
            // タスク実行中クリア
            m_progress_task = null;

            DataMgr data = ((TnmntApp)getApplication()).getData();
            StateOfProgress state = data.getStateOfProgress();
            // ShowMsgDlgFragment decides on dismissal what follows, based on m_state.
            ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", state.getErrorMessage(m_no));
        }
    }

    /***
     * タブ選択時の処理
     */
    private class OnCmbTab implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> in_parent, View in_view, int in_position, long in_id) {
            // The guard skips selections that already match the current tab, such as the
            // setSelection calls made after onCmbTab or delStage.
            if(((TnmntApp)getApplication()).getData().getCurrentTab() != in_position) {
                onCmbTab(in_position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> in_parent) {
        }
    }

    /***
     * バージョンボタン選択時の処理
     */
    private class OnBtnVersion implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            VersionDlgFragment.show(getSupportFragmentManager());
        }
    }

    /***
     * タブ削除ボタン選択時の処理
     */
    private class OnBtnTabDel implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            DelCheckDlgFragment.show(getSupportFragmentManager());
        }
    }

    /***
     * タブ設定ボタン選択時の処理
     */
    private class OnBtnTabConf implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            // Lot mode disables this button in TabInfo.display and OnBtnLot, so the settings
            // screen does not open during a lot.
            setTabEnv();
        }
    }

    /***
     * タブ追加ボタン選択時の処理
     */
    private class OnBtnTabAdd implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            init(REQUEST_ADD_TAB);
        }
    }

    /***
     * 文字列選択ボタン選択時の処理
     */
    private class OnBtnStringSelect implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            DataMgr data = ((TnmntApp)getApplication()).getData();
            // Selecting strings turns the other modes off: lot and add unchecked, tab settings
            // enabled again; unchecking returns the tab to DEFAULT.
            if(m_btn_string_select.isChecked()) {
                m_btn_tab_conf.setEnabled(true);
                m_btn_lot.setChecked(false);
                m_btn_string_add.setChecked(false);
                m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.SELECT_STRING);
            } else {
                m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.DEFAULT);
            }
        }
    }

    /***
     * 文字列追加ボタン選択時の処理
     */
    private class OnBtnStringAdd implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            DataMgr data = ((TnmntApp)getApplication()).getData();
            // Adding strings turns off lot and select the same way; the position for the new
            // string comes later through showFreeStrEditDlgForAdd.
            if(m_btn_string_add.isChecked()) {
                m_btn_tab_conf.setEnabled(true);
                m_btn_lot.setChecked(false);
                m_btn_string_select.setChecked(false);
                m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.ADD_STRING);
            } else {
                m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.DEFAULT);
            }
        }
    }

    /***
     * 名前を決めて保存ボタン選択時の処理
     */
    private class OnBtnSaveAs implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            saveAs(SaveAfterMode.NONE_AFTER_SAVE);
        }
    }

    /***
     * 保存ボタン選択時の処理
     */
    private class OnBtnSave implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            // No gate check here; save() checks the gate only before the version dialog, and the
            // button is enabled only for a writable file.
            save(SaveAfterMode.NONE_AFTER_SAVE);
        }
    }

    /***
     * 順位ボタン選択時の処理
     */
    private class OnBtnRank implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            RankDlgFragment.show(getSupportFragmentManager());
        }
    }

    /***
     * 開くボタン選択時の処理
     * 変更がある場合は保存確認をしてから開く
     */
    private class OnBtnOpen implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            // Unsaved changes route through SaveCheckDlgFragment with OPEN_AFTER_SAVE, which opens
            // the picker after saving or discarding.
            if(((TnmntApp)getApplication()).getData().isModify()) {
                SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.OPEN_AFTER_SAVE);
            } else {
                selectFile();
            }
        }
    }

    /***
     * 新規作成ボタン選択時の処理
     * 変更がある場合は保存確認をしてから新規作成
     */
    private class OnBtnNew implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            // Same pattern with NEW_AFTER_SAVE; without changes TabEnvActivity opens at once for a
            // new document.
            if(((TnmntApp)getApplication()).getData().isModify()) {
                SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.NEW_AFTER_SAVE);
            } else {
                init(REQUEST_INIT);
            }
        }
    }

    /***
     * 勝ち合わせボタン選択時の処理
     */
    private class OnBtnMatch implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            // The match list starts a fresh navigation chain, so any leftover stack entries are
            // dropped.
            m_stage_stack.clear();
            MatchDlgFragment.show(getSupportFragmentManager(), (Bundle) null);
        }
    }

    /***
     * 抽選ボタン選択時の処理
     */
    private class OnBtnLot implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            DataMgr data = ((TnmntApp)getApplication()).getData();
            // Checking lot disables tab settings and both string modes; unchecking re-enables
            // settings. An active lot ends through setLotResult or cancelLot.
            if(m_btn_lot.isChecked()) {
                m_btn_tab_conf.setEnabled(false);
                m_btn_string_add.setChecked(false);
                m_btn_string_select.setChecked(false);
                m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.LOT);
            } else {
                m_btn_tab_conf.setEnabled(true);
                m_tab_info.get(data.getCurrentTab()).setGestureMode(GestureMode.DEFAULT);
            }
        }
    }

    /***
     * 環境設定ボタン選択時の処理
     */
    private class OnBtnEnv implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            if(m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            setConf();
        }
    }

    /***
     * 終了ボタン選択時の処理
     * 変更がある場合は保存確認をしてから終了
     */
    private class OnBtnEnd implements View.OnClickListener {
        @Override
        public void onClick(View in_view) {
            // Without changes the activity finishes at once, even while a dialog holds the gate;
            // only the save prompt is gated.
            if(((TnmntApp)getApplication()).getData().isModify()) {
                if(m_is_dlg_opening) {
                    return;
                }
                m_is_dlg_opening = true;
                SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.FINISH_AFTER_SAVE);
            } else {
                finish();
            }
        }
    }

    /**
     * Exposes the gate to ExtendSpinner as open, test and close operations.
     */
    private class CmbTabClickCheckListener implements ExtendSpinner.ClickCheckListener {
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

    /***
     * メッセージダイアログのフラグメント
     */
    public static class ShowMsgDlgFragment extends DialogFragment {
        /***
         * 状態のキー
         */
        private static final String KEY_TITLE = "TITLE";
        private static final String KEY_MESSAGE = "MESSAGE";

        /***
         * ダイアログの生成
         * @param in_savedInstanceState 保存状態
         * @return ダイアログ
         */
        @Override
        public Dialog onCreateDialog(Bundle in_savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            // 引数取得
            Bundle args = getArguments();

            // 画面作成
            builder.setTitle(args.getString(KEY_TITLE));
            builder.setMessage(args.getString(KEY_MESSAGE));
            // OK has no listener; onDismiss does the follow-up for every way the dialog closes.
            builder.setPositiveButton("OK", null);

            return builder.create();
        }

        /***
         * ダイアログ終了時処理
         * @param in_dialog ダイアログ
         */
        @Override
        public void onDismiss(DialogInterface in_dialog) {
            TnmntActivity activity = (TnmntActivity)getActivity();
            // After a load error: in STATE_START the data is cleared and the start dialog shown
            // again, when launched with a file the activity finishes, and otherwise the gate is
            // released.
            if(activity.m_state == EnumState.STATE_START) {
                // 通常起動の場合
                // 選択アクションを表示
                ((TnmntApp)activity.getApplication()).getData().clear();
                StartSelectDlgFragment.show(activity.getSupportFragmentManager());

            } else if(activity.m_state == EnumState.STATE_DISIGNATED_FILE) {
                // ファイル指定からの場合
                // アプリを終了する
                activity.finish();

            } else {
                ((TnmntActivity)getActivity()).m_is_dlg_opening = false;
            }

            super.onDismiss(in_dialog);
        }

        /***
         * 新規ダイアログの生成
         * @param in_manager フラグメントマネージャ
         * @param in_title タイトル
         * @param in_msg メッセージ
         */
        private static void show(FragmentManager in_manager,
                                 String in_title, String in_msg) {
            ShowMsgDlgFragment dlg_fragment = new ShowMsgDlgFragment();

            // ここで引数を設定する
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, in_title);
            args.putString(KEY_MESSAGE, in_msg);
            dlg_fragment.setArguments(args);

            dlg_fragment.show(in_manager, ShowMsgDlgFragment.class.getSimpleName());
        }
    }
}
