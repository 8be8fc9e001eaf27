/*
 * Robolectric tests that drive the tournament screen through one Driver, which taps coordinates,
 * clicks views by id, and picks dialog buttons and menu entries by their label, then read the
 * model back through Driver.tabs() and Driver.data(). Each test first calls d.started with a team
 * count. The settings tests open ConfActivity as a child, edit its rank list, press its OK button
 * and pass its result back with d.result before checking the main screen.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.FreeStr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolJobTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh Driver.
     */
    private final Driver d = new Driver();

    /** J13: add a free text, select it, edit it through its menu, drag it, delete it. */
    @Test
    public void freeText() {
        d.started(4);
        Driver.click(d.main, R.id.btn_string_add);
        // The tapped point becomes the text's stored position, as the assertions below check.
        d.tap(300, 10);
        Dialog add = Driver.dialog();
        ((TextView) add.findViewById(R.id.edit_fse_text)).setText("決勝は13時");
        Driver.click(add, R.id.btn_fse_ok);
        ArrayList<FreeStr> strs = Driver.tabs().get(0).getFreeStr();
        assertEquals(1, strs.size());
        assertEquals("決勝は13時", strs.get(0).getString());
        assertEquals(300, strs.get(0).getX());
        assertEquals(10, strs.get(0).getY());
        assertEquals("無題 *", d.fname());

        Driver.click(d.main, R.id.btn_string_select);
        // Both taps land 5 pixels inside the text. After the second one a menu dialog is open, and
        // its title is checked next.
        d.tap(305, 15);
        d.tap(305, 15);
        assertEquals("自由文字列", Driver.title(Driver.dialog()));
        Driver.item("編集");
        Dialog edit = Driver.dialog();
        assertEquals("決勝は13時", Driver.text(edit, R.id.edit_fse_text));
        ((TextView) edit.findViewById(R.id.edit_fse_text)).setText("決勝は14時");
        Driver.click(edit, R.id.btn_fse_ok);
        assertEquals("決勝は14時", Driver.tabs().get(0).getFreeStr().get(0).getString());

        // The drag moves by (60, 40), so the text goes from (300, 10) to (360, 50) and keeps its
        // offset from the pointer.
        d.drag(305, 15, 365, 55);
        FreeStr moved = Driver.tabs().get(0).getFreeStr().get(0);
        assertEquals(360, moved.getX());
        assertEquals(50, moved.getY());

        // One tap on the moved text is enough to bring up the menu here.
        d.tap(365, 55);
        Driver.item("削除");
        assertTrue(Driver.tabs().get(0).getFreeStr().isEmpty());
    }

    /** J14: 戦績一覧 after a finished 4-team bracket. */
    @Test
    public void rankings() {
        d.started(4);
        // The first two calls decide the first-round matches. The third, further right, decides
        // the final between their winners, so it must come last.
        d.win(200, 80, "チーム1の勝ち");
        d.win(200, 176, "チーム4の勝ち");
        d.win(300, 128, "チーム1の勝ち");
        // d.ranks() yields "label|team" strings in display order.
        assertEquals(Arrays.asList("優勝|チーム1", "準優勝敗退|チーム4", "準決勝敗退|チーム2", "準決勝敗退|チーム3"),
                d.ranks());
    }

    private void addRule(ListView lv, String category, String text) {
        // The last row of the list is the add entry, so clicking it opens an empty rule dialog.
        Driver.itemClick(lv, lv.getAdapter().getCount() - 1);
        Dialog set = Driver.dialog();
        Driver.click(set, R.id.cmb_rs_stage);
        Driver.item(category);
        ((TextView) set.findViewById(R.id.edit_rs_result)).setText(text);
        Driver.click(set, R.id.btn_rs_ok);
    }

    /** J15: rules added in 環境設定, then reordered by a drag, give 戦績一覧 their texts in their order. */
    @Test
    public void rankingSettings() {
        d.started(4);
        d.win(200, 80, "チーム1の勝ち");
        d.win(200, 176, "チーム4の勝ち");
        d.win(300, 128, "チーム1の勝ち");
        Driver.click(d.main, R.id.btn_env);
        ConfActivity conf = d.child(ConfActivity.class);
        ListView lv = conf.findViewById(R.id.lv_conf_rank);
        addRule(lv, "準決勝敗退", "ベスト4");
        addRule(lv, "優勝", "V");
        // The count is the two rules plus the add row.
        assertEquals(3, lv.getAdapter().getCount());

        // Lets layout run so that getChildAt and getTop return real rows.
        Driver.settle();
        View from = lv.getChildAt(1);
        float x = from.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from.getTop() + 5, 0));
        // Idles the main looper for 800 ms while the finger is down, longer than the platform
        // long-press timeout, so the drag can start.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // y = 5 lies in the first row, so row 1 (優勝 → V) is dropped above 準決勝敗退. That order is why
        // V leads the expected ranks.
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 5, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));
        Driver.settle();
        Driver.click(conf, R.id.btn_conf_ok);
        d.result(conf);
        assertEquals(Arrays.asList("V|チーム1", "ベスト4|チーム2", "ベスト4|チーム3", "準優勝敗退|チーム4"), d.ranks());
        // The trailing " *" marks the file as changed but unsaved.
        assertEquals("無題 *", d.fname());
    }

    private static String selected(Dialog dlg, int id) {
        // String.valueOf turns a missing selection into "null" instead of throwing.
        return String.valueOf(((Spinner) dlg.findViewById(id)).getSelectedItem());
    }

    /** 順位設定: the chosen tab and kind outlive a rotation; a rule of a full tab edits in place. */
    @Test
    public void rankingSettingDialog() {
        d.started(4);
        d.addTab("B", 2);
        Driver.click(d.main, R.id.btn_env);
        ListView lv = d.child(ConfActivity.class).findViewById(R.id.lv_conf_rank);
        // With no rules yet, row 0 is the add entry, so the dialog opens directly.
        Driver.itemClick(lv, 0);
        Dialog set = Driver.dialog();
        // The default tab is kept so the later edit can be checked against it.
        String first_tab = selected(set, R.id.cmb_rs_tab);
        Driver.click(set, R.id.cmb_rs_tab);
        Driver.item("2.B");
        Driver.click(set, R.id.cmb_rs_stage);
        Driver.item("準優勝");
        // Recreating the child activity stands in for a rotation. Old dialog and view references
        // then belong to the destroyed instance, so they are fetched again.
        d.child_ctl.recreate();
        Driver.settle();
        set = Driver.dialog();
        assertEquals("2.B", selected(set, R.id.cmb_rs_tab));
        assertEquals("準優勝", selected(set, R.id.cmb_rs_stage));
        Driver.click(set, R.id.btn_rs_ok);

        lv = d.child_ctl.get().findViewById(R.id.lv_conf_rank);
        // Eleven default rules on top of the first one give twelve in total.
        for (int i = 0; i < 11; i++) {
            Driver.itemClick(lv, lv.getAdapter().getCount() - 1);
            Driver.click(Driver.dialog(), R.id.btn_rs_ok);
        }
        // Row 1 is an existing rule, so it shows a menu instead of a dialog.
        Driver.itemClick(lv, 1);
        Driver.item("編集");
        set = Driver.dialog();
        assertEquals(first_tab, selected(set, R.id.cmb_rs_tab));
        ((TextView) set.findViewById(R.id.edit_rs_result)).setText("V");
        Driver.click(set, R.id.btn_rs_ok);
        Driver.click(d.child_ctl.get(), R.id.btn_conf_ok);
        d.result(d.child_ctl.get());
        // The size stays 12, so the edit replaced row 1 rather than adding a rule.
        assertEquals(12, Driver.data().getRankInfo().size());
        assertEquals(1, Driver.data().getRankInfo().get(1).getTabId());
    }

    /** J16: バージョン情報 shows the app name and Ver. 1.51.00. */
    @Test
    public void version() {
        d.started(2);
        Driver.click(d.main, R.id.btn_version);
        Dialog ver = Driver.dialog();
        assertEquals("バージョン情報", Driver.title(ver));
        // The expected text is the app-name resource followed by the version suffix.
        assertEquals(d.main.getString(R.string.app_name) + " Ver.1.51.00", Driver.text(ver, R.id.txt_ver_appname));
    }

    /** J17: Back asks 終了しますか？; with changes it asks to save, saves, then closes the app. */
    @Test
    public void quitWithSave() {
        d.started(3);
        d.main.onBackPressed();
        // Lets the confirmation dialog post before it is read.
        Driver.settle();
        assertEquals("終了しますか？", Driver.text(Driver.dialog(), android.R.id.message));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("変更があります。保存しますか？", Driver.text(Driver.dialog(), android.R.id.message));
        // Agreeing to save opens SelFileDlg as a child activity.
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        SelFileDlg dlg = d.child(SelFileDlg.class);
        Driver.saveIn(dlg, "last", 0);
        d.result(dlg);
        assertTrue(d.main.isFinishing());
        // More than 5 bytes at the file's URI path shows the save wrote data.
        assertTrue(new File(Driver.data().getFile().getUri().getPath()).length() > 5);
        assertFalse(Driver.data().isModify());
    }
}
