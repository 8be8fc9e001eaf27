package jp.fenroto.evenhead.tnmnt.view;

import android.content.DialogInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.tnmnt.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileJobTest {
    private final Driver d = new Driver();

    /** J4 then J3: Save As 1.40 (VerCheckB はい keeps it), then open the file again. */
    @Test
    public void saveAsOldVersionThenOpen() throws Exception {
        d.started(5);
        Driver.click(d.main, R.id.btn_save_as);
        SelFileDlg dlg = d.child(SelFileDlg.class);
        Driver.saveIn(dlg, "cup", 1);
        d.result(dlg);
        assertEquals("バージョン確認", Driver.title(Driver.dialog()));
        Driver.button(DialogInterface.BUTTON_POSITIVE);
        File file = new File(Driver.data().getFile().getUri().getPath());
        assertEquals("cup.tnm", file.getName());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("TNM", new String(bytes, 0, 3, "US-ASCII"));
        assertEquals(140, ((bytes[3] & 0xff) << 8) | (bytes[4] & 0xff));
        assertEquals(file.getPath(), d.fname());

        Driver.click(d.main, R.id.btn_open);
        SelFileDlg load = d.child(SelFileDlg.class);
        Driver.openIn(load, "cup.tnm");
        d.result(load);
        assertEquals(file.getPath(), d.fname());
        assertEquals(5, Driver.tabs().get(0).getTeamNum());
        assertEquals("チーム5", Driver.tabs().get(0).getTeam(4).getName());
    }
}
