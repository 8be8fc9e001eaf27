/*
 * Drives the file jobs end to end under Robolectric. It covers Save As and Save through the
 * SelFileDlg chooser, reopening a file, a file handed over by another app, open errors, keeping
 * the document across rotation and process death, and the chooser's own folder moves. Each test
 * works the main activity through a Driver and checks the result in three places: the written
 * bytes, the title returned by fname(), and the tab data. Several tests start from saved(), so
 * later steps can count on a real .tnm file in the chooser's folder.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.tnmnt.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileJobTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with its own Driver.
     */
    private final Driver d = new Driver();

    /** J4 then J3: Save As 1.40 (VerCheckB はい keeps it), then open the file again. */
    @Test
    public void saveAsOldVersionThenOpen() throws Exception {
        d.started(5);
        Driver.click(d.main, R.id.btn_save_as);
        SelFileDlg dlg = d.child(SelFileDlg.class);
        // saved() passes 0 here and gets a 1.50 file; this passes 1, and the header check below
        // expects version 140.
        Driver.saveIn(dlg, "cup", 1);
        d.result(dlg);
        assertEquals("バージョン確認", Driver.title(Driver.dialog()));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        File file = new File(Driver.data().getFile().getUri().getPath());
        assertEquals("cup.tnm", file.getName());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("TNM", new String(bytes, 0, 3, "US-ASCII"));
        // Bytes 3 and 4 hold the version high byte first, so 1.40 reads 0 and 140, giving (0 << 8)
        // | 140 = 140. The 0xff mask stops a byte above 127 from turning negative.
        assertEquals(140, ((bytes[3] & 0xff) << 8) | (bytes[4] & 0xff));
        // The title has no " *", so the save cleared the modified mark as well as naming the
        // document.
        assertEquals(file.getPath(), d.fname());

        // a row tapped while a folder tapped just before is still being listed opens that row
        File sub = new File(file.getParentFile(), "sub");
        assertTrue(sub.mkdir());
        // The copy gives sub/ a .tnm file to list, so tapping it starts a real listing.
        Files.copy(file.toPath(), new File(sub, "z.tnm").toPath());
        Driver.click(d.main, R.id.btn_open);
        SelFileDlg load = d.child(SelFileDlg.class);
        ListView lv = load.findViewById(R.id.lv_sfl_file);
        // The rows are read once, before any tap, so the later index of cup.tnm comes from the
        // listing of the parent folder.
        List<String> rows = Driver.rows(lv);
        Shadows.shadowOf(lv).performItemClick(rows.indexOf("sub/"));
        // Waits until Driver.working() turns false before the second tap.
        while (Driver.working()) {
            Thread.sleep(10);
        }
        Shadows.shadowOf(lv).performItemClick(rows.indexOf("cup.tnm"));
        d.result(load);
        assertEquals(file.getPath(), d.fname());
        // Opening restores the five teams and their names from the file saved above.
        assertEquals(5, Driver.tabs().get(0).getTeamNum());
        assertEquals("チーム5", Driver.tabs().get(0).getTeam(4).getName());

        // Save over it: a 1.40 document asks, and いいえ keeps 1.40
        d.win(200, 176, "チーム3の勝ち");
        assertEquals(file.getPath() + " *", d.fname());
        assertTrue(d.main.findViewById(R.id.btn_save).isEnabled());
        Driver.click(d.main, R.id.btn_save);
        assertEquals("バージョン確認", Driver.title(Driver.dialog()));
        Driver.button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(file.getPath(), d.fname());
        bytes = Files.readAllBytes(file.toPath());
        // The header still reads 140, so the neutral answer wrote the file without raising its
        // version, and the title above lost its mark.
        assertEquals(140, ((bytes[3] & 0xff) << 8) | (bytes[4] & 0xff));
    }

    /** A saved file of n teams, made through Save As (format 1.50). */
    private File saved(int teams, String name) {
        d.started(teams);
        Driver.click(d.main, R.id.btn_save_as);
        SelFileDlg dlg = d.child(SelFileDlg.class);
        Driver.saveIn(dlg, name, 0);
        d.result(dlg);
        return new File(Driver.data().getFile().getUri().getPath());
    }

    /** J5: another app opens a file while there are unsaved changes: the save question, はい saves, then the file. */
    @Test
    public void fileFromAnotherApp() throws Exception {
        // league.tnm becomes the current document, then 新規 replaces it with a modified 3-team one,
        // which is the state that brings up the save question.
        File file = saved(5, "league");
        Driver.click(d.main, R.id.btn_new);
        d.newDocument(3);
        assertTrue(Driver.data().isModify());

        Driver.translucent(file, false);
        assertEquals("保存していないデータが開かれています。保存しますか？", Driver.text(Driver.dialog(), android.R.id.message));
        // a rotation keeps the one question and its flow
        Driver.translucent_ctl.recreate();
        Driver.settle();
        TranslucentActivity t = Driver.translucent_ctl.get();
        assertFalse(t.isFinishing());
        assertEquals(1, t.getSupportFragmentManager().getFragments().size());
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        // Robolectric does not run a started activity by itself, so the test builds the chooser
        // from the started intent and feeds its result back through receiveResult.
        Intent pick = Shadows.shadowOf(t).peekNextStartedActivityForResult().intent;
        SelFileDlg dlg = Robolectric.buildActivity(SelFileDlg.class, pick).setup().get();
        Driver.saveIn(dlg, "first", 0);
        Shadows.shadowOf(t).receiveResult(pick, Shadows.shadowOf(dlg).getResultCode(), Shadows.shadowOf(dlg).getResultIntent());
        Driver.settle();
        // The unsaved document is written as first.tnm in the same folder as league.tnm, and its
        // header starts with TNM.
        File first = new File(file.getParentFile(), "first.tnm");
        assertEquals("TNM", new String(Files.readAllBytes(first.toPath()), 0, 3, "US-ASCII"));
        // After the save, the flow goes on to the main activity, which then opens league.tnm with
        // its five teams.
        d.main = (TnmntActivity) Driver.follow(t);
        Driver.settle();
        assertEquals(file.getPath(), d.fname());
        assertEquals(5, Driver.tabs().get(0).getTeamNum());
    }

    /** J3: a file that is not a tournament, or of a newer version, gives its error message. */
    @Test
    public void openErrors() throws Exception {
        // A new temporary folder keeps these files apart from anything the other tests saved.
        File dir = Files.createTempDirectory("tnm").toFile();
        File text = new File(dir, "memo.tnm");
        // "hello" lacks the TNM header, which leads to the not-a-tournament message.
        Files.write(text.toPath(), "hello".getBytes("US-ASCII"));
        d.launch(text);
        assertEquals("エラー", Driver.title(Driver.dialog()));
        assertEquals(text.getPath() + "はトーナメント表のファイルではありません。", Driver.text(Driver.dialog(), android.R.id.message));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        // Acknowledging the error finishes the main activity.
        assertTrue(d.main.isFinishing());

        File newer = new File(dir, "new.tnm");
        // Bytes 3 and 4 are 0 and 160, so the version reads 160, and the message asks for 1.60,
        // the same number.
        Files.write(newer.toPath(), new byte[] {'T', 'N', 'M', 0, (byte) 160, 0, (byte) 160, 1});
        d.launch(newer);
        assertEquals(newer.getPath() + "はこのプログラムでは読めません。\nプログラムバージョン1.60以降を御使用ください。",
                Driver.text(Driver.dialog(), android.R.id.message));
    }

    /** J6: rotation and process death keep tab, mode and open dialog; a relaunch reopens the last file. */
    @Test
    public void keepDocument() {
        // Builds the state that must survive: a saved 4-team file, a second tab added with its
        // defaults, the string-select toggle on, and the match list open.
        File file = saved(4, "keep");
        Driver.click(d.main, R.id.btn_tab_add);
        TabEnvActivity env = d.child(TabEnvActivity.class);
        Driver.click(env, R.id.btn_tenv_ok);
        d.result(env);
        Driver.click(d.main, R.id.btn_string_select);
        Driver.click(d.main, R.id.btn_match);
        // The first pass rotates and the second kills and restores; both passes check the same
        // things.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                d.rotate();
            } else {
                d.killAndRestore();
            }
            assertEquals(1, Driver.data().getCurrentTab());
            assertTrue(((CompoundButton) d.main.findViewById(R.id.btn_string_select)).isChecked());
            assertEquals("試合一覧", Driver.title(Driver.dialog()));
            assertTrue(Driver.dialog().isShowing());
            // The " *" stays because the added tab modified the document and nothing saved it
            // afterwards.
            assertEquals(file.getPath() + " *", d.fname());
        }

        d.main.finish();
        // A plain launch reopens the last file as it is on disk: one tab of four teams and no
        // mark, since the added tab was never saved.
        d.launch(null);
        assertEquals(file.getPath(), d.fname());
        assertEquals(1, Driver.tabs().size());
        assertEquals(4, Driver.tabs().get(0).getTeamNum());
    }

    /** J19: the chooser lists folders and .tnm files, filters by kind, goes up, and makes a new folder. */
    @Test
    public void fileChooser() throws Exception {
        // dir is the folder saved() wrote into; memo.txt is there to test the kind filter.
        File dir = saved(2, "cup").getParentFile();
        Files.write(new File(dir, "memo.txt").toPath(), new byte[] {1});
        Driver.click(d.main, R.id.btn_open);
        SelFileDlg load = d.child(SelFileDlg.class);
        ListView lv = load.findViewById(R.id.lv_sfl_file);
        assertTrue(Driver.rows(lv).contains("cup.tnm"));
        assertFalse(Driver.rows(lv).contains("memo.txt"));
        Driver.click(load, R.id.cmb_sfl_file_kind);
        Driver.item("全てのファイル");
        assertTrue(Driver.rows(lv).contains("memo.txt"));
        // Going up lists dir itself, shown with a trailing "/".
        Driver.click(load, R.id.btn_sfl_up_folder);
        assertTrue(Driver.rows(lv).contains(dir.getName() + "/"));
        Driver.click(load, R.id.btn_sfl_cancel);
        d.result(load);

        Driver.click(d.main, R.id.btn_save_as);
        SelFileDlg save = d.child(SelFileDlg.class);
        Driver.settle();
        Driver.click(save, R.id.btn_sfs_add_folder);
        Dialog name = Driver.dialog();
        assertEquals("新フォルダ名", Driver.title(name));
        TextView edit = name.findViewById(R.id.edit_cmn_folder_name);
        edit.setText("大会");
        Button ok = Driver.button(name, "OK");
        ok.performClick();
        Driver.settle();
        File folder = new File(dir, "大会");
        // The folder is created and the chooser moves into it, as the path label shows, so the
        // save that follows lands inside it.
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), Driver.text(save, R.id.txt_sfs_path));
        Driver.saveIn(save, "in", 0);
        d.result(save);
        assertTrue(new File(folder, "in.tnm").isFile());
    }
}
