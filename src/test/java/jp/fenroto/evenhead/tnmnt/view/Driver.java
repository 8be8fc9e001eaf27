package jp.fenroto.evenhead.tnmnt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.TnmntApp;
import jp.fenroto.evenhead.tnmnt.data.DataMgr;
import jp.fenroto.evenhead.tnmnt.data.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drives the app as a user does: launcher start, taps, dialogs and child screens. */
class Driver {
    TnmntActivity main;
    ActivityController<TnmntActivity> ctl;
    /** The last child screen that child() started, for recreating it. */
    ActivityController<? extends Activity> child_ctl;
    /** The last TranslucentActivity that translucent() started. */
    static ActivityController<TranslucentActivity> translucent_ctl;

    static DataMgr data() {
        return ((TnmntApp) RuntimeEnvironment.getApplication()).getData();
    }

    /** Launcher start (or a VIEW intent for file), through SplashActivity and TranslucentActivity. */
    TnmntActivity launch(File file) {
        ctl = Robolectric.buildActivity(TnmntActivity.class,
                Shadows.shadowOf(translucent(file, true)).getNextStartedActivity()).setup();
        main = ctl.get();
        settle();
        return main;
    }

    /** Sends the launcher (or VIEW) intent to SplashActivity; the app's task may already run. */
    static Activity translucent(File file, boolean is_task_root) {
        Intent intent = file == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ActivityController<TranslucentActivity> c = Robolectric.buildActivity(
                TranslucentActivity.class, Shadows.shadowOf(splash).getNextStartedActivity());
        translucent_ctl = c;
        Shadows.shadowOf(c.get()).setIsTaskRoot(is_task_root);
        Activity a = c.setup().get();
        settle();
        return a;
    }

    /** Starts the activity that from started, as the system would. */
    static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that main started for a result. */
    <T extends Activity> T child(Class<T> type) {
        Intent next = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        child_ctl = c;
        return c.get();
    }

    /** Hands a finished child's result back to main. */
    void result(Activity child) {
        Intent request = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(child.isFinishing());
        Shadows.shadowOf(main).receiveResult(request,
                Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        settle();
    }

    /** Lets the app's worker threads (open, save, title, file list) finish and their posts run. */
    static void settle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end
                && (working() || !Shadows.shadowOf(Looper.getMainLooper()).isIdle()));
        ShadowLooper.idleMainLooper();
    }

    static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith("jp.fenroto.")) {
                return true;
            }
        }
        return false;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        settle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void button(int which) {
        alert().getButton(which).performClick();
        settle();
    }

    /** Taps a row of the latest list dialog by its text. */
    static void item(String text) {
        ListView lv = alert().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                Shadows.shadowOf(lv).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static void itemClick(ListView lv, int pos) {
        Shadows.shadowOf(lv).performItemClick(pos);
        settle();
    }

    static String title(Dialog d) {
        return String.valueOf(Shadows.shadowOf(d).getTitle());
    }

    String fname() {
        return ((TextView) main.findViewById(R.id.txt_fname)).getText().toString();
    }

    static ArrayList<Tab> tabs() {
        return data().getTab();
    }

    /** New document of n teams from the start choice (or after btn_new). */
    void newDocument(int teams) {
        TabEnvActivity env = child(TabEnvActivity.class);
        ((TextView) env.findViewById(R.id.edit_tenv_team_num)).setText(String.valueOf(teams));
        click(env, R.id.btn_tenv_ok);
        result(env);
    }

    /** タブ追加: a tab of that name and team count. */
    void addTab(String name, int teams) {
        click(main, R.id.btn_tab_add);
        TabEnvActivity env = child(TabEnvActivity.class);
        ((TextView) env.findViewById(R.id.edit_tenv_tab)).setText(name);
        ((TextView) env.findViewById(R.id.edit_tenv_team_num)).setText(String.valueOf(teams));
        click(env, R.id.btn_tenv_ok);
        result(env);
    }

    /** Launcher start on a clean app, then 新規作成 with n teams. */
    TnmntActivity started(int teams) {
        launch(null);
        item("新規作成");
        newDocument(teams);
        return main;
    }

    /** In the open SelFileDlg (save mode): types the name, picks the format, saves. */
    static void saveIn(SelFileDlg dlg, String name, int format) {
        settle();
        ((TextView) dlg.findViewById(R.id.edit_sfs_fname)).setText(name);
        ((Spinner) dlg.findViewById(R.id.cmb_sfs_file_kind)).setSelection(format);
        settle();
        click(dlg, R.id.btn_sfs_save);
    }

    /** In the open SelFileDlg (load mode): taps the row with that text. */
    static void openIn(SelFileDlg dlg, String name) {
        ListView lv = dlg.findViewById(R.id.lv_sfl_file);
        int i = rows(lv).indexOf(name);
        assertTrue("no row " + name, i >= 0);
        itemClick(lv, i);
    }

    /** The texts of a file chooser list, once listed. */
    static ArrayList<String> rows(ListView lv) {
        settle();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** The visible tab's scroll view. */
    ViewGroup content() {
        ViewGroup frame = main.findViewById(R.id.layout_tab_content);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ViewGroup) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no tab shown");
    }

    GraphicView view() {
        return (GraphicView) content().getChildAt(0);
    }

    private void touch(int action, long down, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        content().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on the bracket at (x, y), in bracket units. */
    void tap(float x, float y) {
        float density = main.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x * density, y * density);
        touch(MotionEvent.ACTION_UP, down, x * density, y * density);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    /** A long press on the bracket at (x, y), in bracket units. */
    void longPress(float x, float y) {
        float density = main.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x * density, y * density);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        touch(MotionEvent.ACTION_UP, down, x * density, y * density);
        settle();
    }

    /** Team i (from 0) in the horizontal one-side layout. */
    void tapTeam(int i) {
        tap(40, 72 + 48 * i);
    }

    /** The first-round match of teams i and i+1 in the horizontal one-side layout. */
    void tapMatch(int i) {
        tap(200, 80 + 48 * i);
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view of that type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with that text in a dialog built without ids. */
    static Button button(Dialog d, String text) {
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** A drag on the bracket from (x0, y0) to (x1, y1), in bracket units. */
    void drag(float x0, float y0, float x1, float y1) {
        float density = main.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x0 * density, y0 * density);
        for (int i = 1; i <= 4; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(MotionEvent.ACTION_MOVE, down,
                    (x0 + (x1 - x0) * i / 4) * density, (y0 + (y1 - y0) * i / 4) * density);
        }
        touch(MotionEvent.ACTION_UP, down, x1 * density, y1 * density);
        settle();
    }

    /** Enters a result through 対戦詳細 → 編集, choosing the result text given. */
    void win(float x, float y, String result) {
        tap(x, y);
        click(dialog(), R.id.btn_stage_edit);
        Dialog edit = dialog();
        click(edit, R.id.cmb_se_result);
        item(result);
        click(edit, R.id.btn_se_ok);
        click(dialog(), R.id.btn_stage_ok);
    }

    /** The rows of 戦績一覧 as "result|team". */
    ArrayList<String> ranks() {
        click(main, R.id.btn_rank);
        Dialog rank = dialog();
        assertEquals("戦績一覧", title(rank));
        ListView lv = rank.findViewById(R.id.lv_rank);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.txt_result)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.txt_team)).getText());
        }
        click(rank, R.id.btn_rank_ok);
        return rows;
    }

    /** Rotation: the activity is recreated from its saved state. */
    void rotate() {
        ctl.recreate();
        main = ctl.get();
        settle();
    }

    /** Process death: the saved state outlives the activity, which starts again from it. */
    void killAndRestore() {
        Bundle state = new Bundle();
        ctl.saveInstanceState(state).pause().stop().destroy();
        ctl = Robolectric.buildActivity(TnmntActivity.class, main.getIntent()).setup(state);
        main = ctl.get();
        settle();
    }
}
