/*
 * Tests the tab jobs on the main screen. It covers adding, switching, configuring and deleting
 * tabs, drawing lots for a semi-final, a drop-down that must survive recreation inside the colour
 * dialogs, deleting a middle tab, and the clamped number fields of TabEnvActivity. Most tests open
 * TabEnvActivity from the main activity, fill it in, and hand its result back through the Driver
 * before checking the Tab data and the button states.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.DispMode;
import jp.fenroto.evenhead.tnmnt.data.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabJobTest {
    private final Driver d = new Driver();

    private Spinner combo() {
        return d.main.findViewById(R.id.cmb_tab);
    }

    /** J11: add tabs, switch through the combo, configure one, delete one. */
    @Test
    public void addSwitchConfigureDelete() {
        d.started(4);
        // With a single tab, delete is disabled; adding a second tab enables it.
        assertFalse(d.main.findViewById(R.id.btn_tab_del).isEnabled());
        d.addTab("B", 3);
        assertEquals(2, Driver.tabs().size());
        assertEquals(1, combo().getSelectedItemPosition());
        // The integer division means any minimum height from 192 to 239 passes for 3 teams, and
        // from 240 to 287 for 4.
        assertEquals(3, d.view().getMinimumHeight() / 48 - 1);
        assertTrue(d.main.findViewById(R.id.btn_tab_del).isEnabled());

        Driver.click(d.main, R.id.cmb_tab);
        // Tab 0 has an empty name until it is renamed below, so the empty item selects it.
        Driver.item("");
        assertEquals(0, Driver.data().getCurrentTab());
        assertEquals(4, d.view().getMinimumHeight() / 48 - 1);

        Driver.click(d.main, R.id.btn_tab_conf);
        TabEnvActivity env = d.child(TabEnvActivity.class);
        // For an existing tab the team count cannot be edited.
        assertFalse(env.findViewById(R.id.edit_tenv_team_num).isEnabled());
        ((TextView) env.findViewById(R.id.edit_tenv_tab)).setText("A");
        ((TextView) env.findViewById(R.id.edit_tenv_title)).setText("春季大会");
        ((CheckBox) env.findViewById(R.id.chk_tenv_underline)).setChecked(true);
        ((Spinner) env.findViewById(R.id.cmb_tenv_disp_mode)).setSelection(2);
        ((TextView) env.findViewById(R.id.edit_tenv_team_size)).setText("12");
        Driver.click(env, R.id.btn_tenv_back_color);
        Dialog picker = Driver.dialog();
        SeekBar red = Driver.find(picker.getWindow().getDecorView(), SeekBar.class);
        // DPAD_LEFT lowers the first SeekBar found by one step. The asserts below expect the back
        // colour to become (progress, 255, 255) with progress under 255.
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Driver.button(picker, "OK").performClick();
        Driver.settle();
        Driver.click(env, R.id.btn_tenv_ok);
        d.result(env);
        Tab a = Driver.tabs().get(0);
        assertEquals("A", a.getName());
        assertEquals("春季大会", a.getTitle());
        assertTrue(a.getTitleColor().isUnderline());
        assertEquals(DispMode.VERT_ONE_SIDE, a.getDispMode());
        // A team size of 12 gives a name width of 12 * 16 + 8 = 200.
        assertEquals(12 * 16 + 8, a.getTeamNameWidth());
        assertEquals(new RgbColor(red.getProgress(), 255, 255), a.getBackColor());
        assertTrue(red.getProgress() < 255);
        assertEquals("A", combo().getAdapter().getItem(0));

        Driver.click(d.main, R.id.btn_tab_del);
        assertEquals("削除していいですか？", Driver.text(Driver.dialog(), android.R.id.message));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Driver.tabs().size());
        assertEquals("B", Driver.tabs().get(0).getName());
        // Once only B is left, delete is disabled again.
        assertFalse(d.main.findViewById(R.id.btn_tab_del).isEnabled());
    }

    /** J12: with the semi-final drawn by lot, tap groups and places; 抽選結果 はい places the teams. */
    @Test
    public void drawLots() {
        d.launch(null);
        Driver.item("新規作成");
        TabEnvActivity env = d.child(TabEnvActivity.class);
        ((TextView) env.findViewById(R.id.edit_tenv_team_num)).setText("8");
        ListView lots = env.findViewById(R.id.lv_tenv_lot);
        // With 8 teams, only the semi-final is offered for drawing lots.
        assertEquals(1, lots.getAdapter().getCount());
        CheckBox semi = lots.getAdapter().getView(0, null, lots).findViewById(R.id.chk_lot_round);
        assertEquals("準決勝", semi.getText().toString());
        semi.setChecked(true);
        Driver.click(env, R.id.btn_tenv_ok);
        d.result(env);
        assertTrue(d.main.findViewById(R.id.btn_lot).isEnabled());

        Driver.click(d.main, R.id.btn_lot);
        // While lots are being drawn, tab configuration is disabled.
        assertFalse(d.main.findViewById(R.id.btn_tab_conf).isEnabled());
        LotInfo lot = d.view().getLotInfo();
        assertEquals(4, lot.getNum());
        // Group g goes to slot place[g]. Group 0 (チーム1 and チーム2) lands in slot 2, so those teams
        // end fifth and sixth, and group 1 (チーム3 and チーム4) lands in slot 0, giving the expected
        // order below.
        int[] place = {2, 0, 3, 1};
        for (int g = 0; g < 4; g++) {
            // Each tap is offset a few pixels from the label's stored position, so it lands on the
            // string.
            d.tap(lot.getRecord(g).getGroupStrX() + 4, lot.getRecord(g).getGroupStrY() + 8);
            d.tap(lot.getRecord(place[g]).getPlaceStrX() + 4, lot.getRecord(place[g]).getPlaceStrY() + 8);
        }
        assertEquals("抽選結果", Driver.title(Driver.dialog()));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        Tab tab = Driver.tabs().get(0);
        String[] order = {"チーム3", "チーム4", "チーム7", "チーム8", "チーム1", "チーム2", "チーム5", "チーム6"};
        for (int i = 0; i < 8; i++) {
            assertEquals(order[i], tab.getTeam(i).getName());
        }
        // Accepting the draw clears the lot, disables the lot button, enables tab configuration
        // again, and marks the unnamed document as modified.
        assertFalse(tab.hasLot());
        assertFalse(d.main.findViewById(R.id.btn_lot).isEnabled());
        assertTrue(d.main.findViewById(R.id.btn_tab_conf).isEnabled());
        assertEquals("無題 *", d.fname());
    }

    /** After recreation with the 種類 drop-down open, the drop-down is back and the colour dialog still works. */
    @Test
    public void colourDialogKeepsDropDown() {
        d.launch(null);
        Driver.item("新規作成");
        // The activity is built from the intent the main activity started, so the controller is at
        // hand for recreate().
        ActivityController<TabEnvActivity> c = Robolectric.buildActivity(TabEnvActivity.class,
                Shadows.shadowOf(d.main).peekNextStartedActivityForResult().intent).setup();
        Driver.itemClick(c.get().findViewById(R.id.lv_tenv_team_color), 0);
        Driver.itemClick(Driver.dialog().findViewById(R.id.lv_lc_team_color), 0);
        Driver.item("追加");
        Driver.click(Driver.dialog(), R.id.cmb_cs_result);
        AlertDialog popup = Driver.alert();
        // The first entry is kept to compare with the drop-down shown after recreation.
        String first = String.valueOf(popup.getListView().getAdapter().getItem(0));

        c.recreate();
        Driver.settle();
        popup = Driver.alert();
        assertTrue(popup.isShowing());
        assertEquals(first, String.valueOf(popup.getListView().getAdapter().getItem(0)));
        // Picking the second entry should leave a ColorSetDlg showing. The loop keeps the last
        // showing one it finds.
        Driver.item(String.valueOf(popup.getListView().getAdapter().getItem(1)));
        ColorSetDlg set = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ColorSetDlg && dialog.isShowing()) {
                set = (ColorSetDlg) dialog;
            }
        }
        Driver.click(set, R.id.btn_cs_color);
        // After recreation, the colour button of that dialog still opens the colour picker.
        assertEquals("色選択", Driver.title(Driver.dialog()));
    }

    /** Deleting a middle tab drops it everywhere: 設定 opens the tab now shown, and 試合一覧 has no match of it. */
    @Test
    public void deletingMiddleTab() {
        d.started(2);
        d.addTab("B", 2);
        d.addTab("C", 2);
        Driver.click(d.main, R.id.cmb_tab);
        Driver.item("B");
        Driver.click(d.main, R.id.btn_tab_del);
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        Driver.click(d.main, R.id.btn_tab_conf);
        TabEnvActivity env = d.child(TabEnvActivity.class);
        // With B deleted, C is the current tab, so 設定 opens C.
        assertEquals("C", Driver.text(env, R.id.edit_tenv_tab));
        Driver.click(env, R.id.btn_tenv_cancel);
        d.result(env);
        Driver.click(d.main, R.id.btn_match);
        ListView lv = Driver.dialog().findViewById(R.id.lv_match);
        // Two rows remain, and row 1 shows C.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("C", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.txt_tab_name)).getText().toString());
    }

    /** The number fields always hold a number: empty reads 0 and blocks OK, and the team count caps at 1,024. */
    @Test
    public void numberFields() {
        d.launch(null);
        Driver.item("新規作成");
        TabEnvActivity env = d.child(TabEnvActivity.class);
        TextView teams = env.findViewById(R.id.edit_tenv_team_num);
        TextView width = env.findViewById(R.id.edit_tenv_stage_size);
        width.setText("");
        assertEquals("0", width.getText().toString());
        assertFalse(env.findViewById(R.id.btn_tenv_ok).isEnabled());
        width.setText("250");
        // Values above the range are clamped: 250 becomes 99, and below, 5000 becomes 1,024 with a
        // grouping separator.
        assertEquals("99", width.getText().toString());
        teams.setText("5000");
        assertEquals("1,024", teams.getText().toString());
        assertTrue(env.findViewById(R.id.btn_tenv_ok).isEnabled());
        // 1,024 teams offer 8 rounds for drawing lots, where 8 teams offered 1.
        assertEquals(8, ((ListView) env.findViewById(R.id.lv_tenv_lot)).getAdapter().getCount());
    }
}
