package jp.fenroto.evenhead.tnmnt.view;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Driver d = new Driver();

    /**
     * J1: the launcher start shows the main screen and the start choice; キャンセル closes the app.
     * A launcher start that reaches TnmntActivity outside the task root finishes and goes cleanly.
     */
    @Test
    public void startChoiceAndCancel() {
        TnmntActivity main = d.launch(null);
        assertNotNull(main.findViewById(R.id.hsv_tbar));
        assertEquals("開始選択", Driver.title(Driver.dialog()));
        Driver.button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        ActivityController<TnmntActivity> again = Robolectric.buildActivity(TnmntActivity.class,
                Shadows.shadowOf(Driver.translucent(null, true)).getNextStartedActivity());
        Shadows.shadowOf(again.get()).setIsTaskRoot(false);
        assertTrue(again.create().get().isFinishing());
        again.destroy();
    }

    /** J2: 新規作成 of 6 teams gives チーム1..チーム6 with two byes and the title "無題 *". */
    @Test
    public void newTournament() {
        d.started(6);
        assertEquals("無題 *", d.fname());
        ArrayList<Tab> tabs = Driver.tabs();
        assertEquals(1, tabs.size());
        Tab tab = tabs.get(0);
        assertEquals(6, tab.getTeamNum());
        StringBuilder byes = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            Stage team = tab.getTeam(i);
            assertEquals("チーム" + (i + 1), team.getName());
            byes.append(team.getNextStage().getStage());
        }
        assertEquals("211112", byes.toString());
        assertFalse(d.main.findViewById(R.id.btn_save).isEnabled());

        // 新規 on a modified document asks to save first; いいえ goes straight to the new one
        Driver.click(d.main, R.id.btn_new);
        assertEquals("変更があります。保存しますか？", Driver.text(Driver.dialog(), android.R.id.message));
        Driver.button(DialogInterface.BUTTON_NEUTRAL);
        d.newDocument(3);
        assertEquals(3, Driver.tabs().get(0).getTeamNum());
    }
}
