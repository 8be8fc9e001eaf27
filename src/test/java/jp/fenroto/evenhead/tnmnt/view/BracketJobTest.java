/*
 * Drives the bracket screens through Driver as a user would: taps, long presses and drags on the
 * bracket, the detail, edit and list dialogs, and the tab settings screen. It then checks the data
 * held by DataMgr and the pixels GraphicView draws. Native graphics mode lets the drawn bitmap be
 * read back. Driver scales bracket coordinates by screen density. In the horizontal one-side
 * layout, team i's name sits at (40, 72 + 48i) and tapMatch(i) hits (200, 80 + 48i).
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BracketJobTest {
    /**
     * Each test builds its own Driver; started() launches the app and creates a new document of n
     * teams.
     */
    private final Driver d = new Driver();

    /** J7: tap a team, then a match; a name in 対戦詳細 opens チーム詳細, and 戻る goes back. */
    @Test
    public void teamAndMatchDetails() {
        d.started(8);
        // Teams are numbered from 1 in their names, so index 2 shows as チーム3.
        d.tapTeam(2);
        Dialog team = Driver.dialog();
        assertEquals("チーム詳細", Driver.title(team));
        assertEquals("チーム3", Driver.text(team, R.id.txt_team_name));
        // 戻る is disabled when チーム詳細 is opened straight from the bracket, and enabled when it is
        // opened from 対戦詳細.
        assertFalse(team.findViewById(R.id.btn_team_back).isEnabled());
        Driver.click(team, R.id.btn_team_ok);

        d.tapMatch(0);
        Dialog match = Driver.dialog();
        assertEquals("対戦詳細", Driver.title(match));
        assertEquals("チーム1", Driver.text(match, R.id.txt_stage_team_a_name));
        assertEquals("チーム2", Driver.text(match, R.id.txt_stage_team_b_name));
        Driver.click(match, R.id.txt_stage_team_b_name);
        team = Driver.dialog();
        assertEquals("チーム2", Driver.text(team, R.id.txt_team_name));
        assertTrue(team.findViewById(R.id.btn_team_back).isEnabled());
        Driver.click(team, R.id.btn_team_back);
        assertEquals("対戦詳細", Driver.title(Driver.dialog()));
        assertTrue(Driver.dialog().isShowing());
        Driver.click(Driver.dialog(), R.id.btn_stage_ok);

        // a drag on the bracket scrolls it both ways
        d.drag(250, 250, 150, 150);
        assertTrue(d.content().getScrollX() > 50);
        assertEquals(d.content().getScrollX(), d.content().getScrollY());
    }

    /** J9: 編集 in 対戦詳細 sets the winner, comments and " *"; the win bar is drawn red; 未対戦 clears it. */
    @Test
    public void enterAndClearResult() throws Exception {
        d.started(4);
        // With 4 teams, match 2 is the first-round match of チーム3 and チーム4.
        d.tapMatch(2);
        Driver.click(Driver.dialog(), R.id.btn_stage_edit);
        Dialog edit = Driver.dialog();
        Driver.click(edit, R.id.cmb_se_result);
        Driver.item("チーム4の勝ち");
        ((TextView) edit.findViewById(R.id.edit_se_line_comment)).setText("3-1");
        ((TextView) edit.findViewById(R.id.edit_se_comment)).setText("延長");
        Driver.click(edit, R.id.btn_se_color);
        Dialog picker = Driver.dialog();
        assertEquals("色選択", Driver.title(picker));
        // The first SeekBar in the picker serves as the red channel. One D-pad step right lifts it
        // above 0, and the stored colour is later compared with (progress, 0, 0).
        SeekBar red = Driver.find(picker.getWindow().getDecorView(), SeekBar.class);
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(red.getProgress() > 0);
        Driver.button(picker, "OK").performClick();
        Driver.settle();
        Driver.click(edit, R.id.btn_se_ok);
        Dialog match = Driver.dialog();
        assertEquals("対戦詳細", Driver.title(match));
        assertEquals("○", Driver.text(match, R.id.txt_stage_team_b_result));
        assertEquals("3-1", Driver.text(match, R.id.txt_stage_line_comment));
        assertEquals("延長", Driver.text(match, R.id.txt_stage_comment));
        Driver.click(match, R.id.btn_stage_ok);
        Stage m = Driver.tabs().get(0).getTeam(3).getNextStage();
        assertEquals("チーム4", m.getName());
        assertEquals("チーム4", m.getNextStage().getDownStage().getName());
        // 無題 is the untitled document name; the trailing " *" marks unsaved changes.
        assertEquals("無題 *", d.fname());
        assertEquals(new RgbColor(red.getProgress(), 0, 0), m.getLineCommentColor().getColor());
        // the win bar of team 4 (row 3) runs from the name column to the next round, in red
        assertEquals(Color.RED, pixel(200, 48 * 3 + 56));
        assertNotEquals(Color.RED, pixel(200, 48 * 2 + 56));

        d.tapMatch(2);
        Driver.click(Driver.dialog(), R.id.btn_stage_edit);
        edit = Driver.dialog();
        Driver.click(edit, R.id.cmb_se_result);
        // 未対戦 removes the result, so the match has no winner again.
        Driver.item("未対戦");
        Driver.click(edit, R.id.btn_se_ok);
        assertNull(Driver.tabs().get(0).getTeam(3).getNextStage().getWinner());

        // leaving the editor with changes asks first; はい discards them
        d.tapMatch(2);
        Driver.click(Driver.dialog(), R.id.btn_stage_edit);
        edit = Driver.dialog();
        ((TextView) edit.findViewById(R.id.edit_se_comment)).setText("中止");
        // Cancelling the editor after typing shows a discard prompt. Choosing はい closes it without
        // storing 中止, so the earlier comment 延長 remains.
        edit.cancel();
        Driver.settle();
        assertEquals("編集内容を破棄しますか？", Driver.text(Driver.dialog(), android.R.id.message));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(edit.isShowing());
        assertEquals("延長", Driver.tabs().get(0).getTeam(3).getNextStage().getComment());
    }

    private int pixel(int x, int y) {
        // Renders the current GraphicView at its full size into an ARGB_8888 bitmap and returns
        // the colour of one pixel.
        GraphicView view = d.view();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** J8: 試合一覧 lists every match; a tap opens it, and 戻る returns to the list. */
    @Test
    public void matchList() {
        d.started(4);
        Driver.click(d.main, R.id.btn_match);
        Dialog list = Driver.dialog();
        assertEquals("試合一覧", Driver.title(list));
        ListView lv = list.findViewById(R.id.lv_match);
        // Four teams give three matches: two semifinals and the final.
        assertEquals(3, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("準決勝 第2試合", ((TextView) row.findViewById(R.id.txt_stage)).getText().toString());
        assertEquals("チーム3", ((TextView) row.findViewById(R.id.txt_team_a_name)).getText().toString());
        row = lv.getAdapter().getView(2, null, lv);
        // While semifinal 1 is undecided, the final's slot names the match that feeds it.
        assertEquals("準決勝 第1試合の勝者", ((TextView) row.findViewById(R.id.txt_team_a_name)).getText().toString());
        Driver.itemClick(lv, 1);
        Dialog match = Driver.dialog();
        assertEquals("チーム4", Driver.text(match, R.id.txt_stage_team_b_name));
        Driver.click(match, R.id.btn_stage_back);
        assertEquals("試合一覧", Driver.title(Driver.dialog()));
    }

    /** J10: the long-press menu deletes a bye team, moves a match a round and renames a team. */
    @Test
    public void stageMenu() {
        d.started(6);
        Stage fin = Driver.tabs().get(0).getTeam(0).getNextStage().getNextStage();
        d.longPress(380, 200);
        Driver.item("ステージ上へ");
        // The match reached from team 0 in two steps is looked up again by its id and now sits in
        // round 4.
        assertEquals(4, Driver.tabs().get(0).getStage(fin.getId()).getStage());

        d.longPress(40, 72);
        assertEquals("チーム1", Driver.title(Driver.dialog()));
        Driver.item("削除");
        Tab tab = Driver.tabs().get(0);
        // Team 0 (チーム1) had a bye; after 削除 the tab reports 7 teams and team 0 starts in round 1.
        assertEquals(7, tab.getTeamNum());
        assertEquals(1, tab.getTeam(0).getNextStage().getStage());
        assertEquals("無題 *", d.fname());

        // 72 + 48*6 is the row of team 6, the last of the seven.
        d.longPress(40, 72 + 48 * 6);
        Driver.item("チーム名設定");
        Dialog edit = Driver.dialog();
        ((TextView) edit.findViewById(R.id.edit_te_name)).setText("ホークス");
        ((TextView) edit.findViewById(R.id.edit_te_note)).setText("前年優勝");
        ((CompoundButton) edit.findViewById(R.id.chk_te_normal)).setChecked(false);
        // With the normal-colour box unchecked, a team colour is taken from the list; its first
        // entry is then edited to bold.
        Driver.itemClick(edit.findViewById(R.id.lv_te_color), 0);
        Dialog colors = Driver.dialog();
        Driver.itemClick(colors.findViewById(R.id.lv_lc_team_color), 0);
        Driver.item("編集");
        Dialog set = Driver.dialog();
        ((CompoundButton) set.findViewById(R.id.chk_cs_bold)).setChecked(true);
        Driver.click(set, R.id.btn_cs_ok);
        Driver.click(colors, R.id.btn_lc_ok);
        Driver.click(edit, R.id.btn_te_ok);
        Stage team = Driver.tabs().get(0).getTeam(6);
        assertEquals("ホークス", team.getName());
        assertEquals("前年優勝", team.getComment());
        // Bold is read through the tab's colour for that team rather than from the Stage.
        assertTrue(team.getTab().getTeamColor(team).isBold());
    }

    /** J18: each display mode of タブ設定 lays the bracket out its own way. */
    @Test
    @Config(qualifiers = "w1000dp-h1300dp-port")
    public void displayModes() {
        d.started(8);
        d.win(200, 80, "チーム1の勝ち");
        // Expected minimum width and height for each mode index, in view pixels; a 0 skips that
        // check. Mode 1 checks only the width 816, and mode 3 only the height 856.
        int[][] size = {{520, 432}, {816, 0}, {432, 520}, {0, 856}};
        for (int mode = 3; mode >= 0; mode--) {
            Driver.click(d.main, R.id.btn_tab_conf);
            TabEnvActivity env = d.child(TabEnvActivity.class);
            ((Spinner) env.findViewById(R.id.cmb_tenv_disp_mode)).setSelection(mode);
            Driver.click(env, R.id.btn_tenv_ok);
            d.result(env);
            GraphicView view = d.view();
            if (size[mode][0] > 0) assertEquals(size[mode][0], view.getMinimumWidth());
            if (size[mode][1] > 0) assertEquals(size[mode][1], view.getMinimumHeight());
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            int red = 0;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    // Counts exactly-red pixels; more than 100 means the win line from チーム1's
                    // match was drawn in that mode.
                    red += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
                }
            }
            assertTrue("win line in mode " + mode, red > 100);
        }
    }

    /** J10: re-entry of a loser and a champion; the choice outlives a rotation, and the slots keep their names when the source tab is deleted. */
    @Test
    public void reentry() {
        d.started(4);
        // Semifinal 1 goes to チーム1, semifinal 2 to チーム4, and the final at (300, 128) to チーム4.
        d.win(200, 80, "チーム1の勝ち");
        d.win(200, 176, "チーム4の勝ち");
        d.win(300, 128, "チーム4の勝ち");
        d.addTab("B", 4);
        // The new tab B is the one shown, so this long press hits its team 0.
        d.longPress(40, 72);
        Driver.item("既存チーム再登場設定");
        Dialog re = Driver.dialog();
        Driver.click(re, R.id.cmb_lose_stage);
        Driver.item("準決勝 第2試合の敗者");
        // Rotation recreates the activity, and the re-entry dialog must come back with the unsaved
        // choice still selected.
        d.rotate();
        re = Driver.dialog();
        assertEquals("準決勝 第2試合の敗者",
                ((Spinner) re.findViewById(R.id.cmb_lose_stage)).getSelectedItem());
        Driver.click(re, R.id.cmb_lose_stage);
        Driver.item("準決勝 第1試合の敗者");
        Driver.click(re, R.id.btn_lose_ok);
        // The loser of semifinal 1, which チーム1 won, is チーム2.
        assertEquals("チーム2", Driver.tabs().get(1).getTeam(0).getName());
        d.longPress(40, 120);
        Driver.item("既存チーム再登場設定");
        re = Driver.dialog();
        Driver.click(re, R.id.cmb_lose_stage);
        Driver.item("優勝者");
        Driver.click(re, R.id.btn_lose_ok);
        assertEquals("チーム4", Driver.tabs().get(1).getTeam(1).getName());

        Driver.click(d.main, R.id.cmb_tab);
        // The first tab was created with an empty name, so it is picked by the empty item.
        Driver.item("");
        Driver.click(d.main, R.id.btn_tab_del);
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Driver.tabs().size());
        // With the source tab deleted, the remaining tab still shows the names its re-entries had
        // resolved to.
        assertEquals("チーム2", Driver.tabs().get(0).getTeam(0).getName());
        assertEquals("チーム4", Driver.tabs().get(0).getTeam(1).getName());
    }
}
