package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.FreeStr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolJobTest {
    private final Driver d = new Driver();

    /** J13: add a free text, select it, edit it through its menu, drag it, delete it. */
    @Test
    public void freeText() {
        d.started(4);
        Driver.click(d.main, R.id.btn_string_add);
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
        d.tap(305, 15);
        d.tap(305, 15);
        assertEquals("自由文字列", Driver.title(Driver.dialog()));
        Driver.item("編集");
        Dialog edit = Driver.dialog();
        assertEquals("決勝は13時", Driver.text(edit, R.id.edit_fse_text));
        ((TextView) edit.findViewById(R.id.edit_fse_text)).setText("決勝は14時");
        Driver.click(edit, R.id.btn_fse_ok);
        assertEquals("決勝は14時", Driver.tabs().get(0).getFreeStr().get(0).getString());

        d.drag(305, 15, 365, 55);
        FreeStr moved = Driver.tabs().get(0).getFreeStr().get(0);
        assertEquals(360, moved.getX());
        assertEquals(50, moved.getY());

        d.tap(365, 55);
        Driver.item("削除");
        assertTrue(Driver.tabs().get(0).getFreeStr().isEmpty());
    }
}
