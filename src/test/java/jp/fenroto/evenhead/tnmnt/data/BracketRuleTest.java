/*
 * Checks bracket rules on freshly initialised tabs: where byes fall for a given team count, and
 * how setting or clearing a result moves a winner into the next match and locks or unlocks the
 * earlier one.
 */
package jp.fenroto.evenhead.tnmnt.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.TnmntApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The bracket rules the jobs rest on, through DataMgr, Tab, Stage and Holder. */
@RunWith(RobolectricTestRunner.class)
public class BracketRuleTest {
    /**
     * Held by the running app, so each data.init replaces its whole document.
     */
    private final DataMgr data = ((TnmntApp) RuntimeEnvironment.getApplication()).getData();

    /** The round of each team's first match, in team order. */
    private String firstRounds(int teams) {
        // Gives one digit per team. For 3 teams, "211" means team 0 enters round 2 through a bye
        // while teams 1 and 2 meet in round 1.
        Tab tab = data.init(teams, "", new RgbColor(0, 0, 0));
        StringBuilder rounds = new StringBuilder();
        for (int i = 0; i < tab.getTeamNum(); i++) {
            rounds.append(tab.getTeam(i).getNextStage().getStage());
        }
        return rounds.toString();
    }

    @Test
    public void byesFillTheMissingSlotsInSeedingOrder() {
        assertEquals("211", firstRounds(3));
        assertEquals("22112", firstRounds(5));
        assertEquals("2111111", firstRounds(7));
        assertEquals("11111111", firstRounds(8));
    }

    @Test
    public void winnerAdvancesAndIsClearedOnlyWhileTheNextMatchIsOpen() {
        Tab tab = data.init(4, "", new RgbColor(0, 0, 0));
        Stage semi = tab.getTeam(0).getNextStage();
        Stage fin = semi.getNextStage();
        // The final's upper slot stays empty until the semifinal feeding it has a winner, and
        // until then no result can be entered.
        assertNull(fin.getUpStage().getName());
        assertFalse(fin.canSetResult());

        semi.setResult(semi.getDownStage(), "", new Embel(), "");
        Stage other = tab.getTeam(2).getNextStage();
        other.setResult(other.getUpStage(), "", new Embel(), "");
        assertEquals("チーム2", fin.getUpStage().getName());
        assertTrue(fin.canSetResult());
        fin.setResult(fin.getDownStage(), "", new Embel(), "");
        assertEquals("チーム3", fin.getName());
        // Once the final is decided, the semifinal can no longer be voided or have its team
        // renamed; clearing the final lifts this.
        assertFalse(semi.canSetNoGame());
        assertFalse(semi.canSetTeamName());

        fin.setResult(null, "", new Embel(), "");
        assertTrue(semi.canSetNoGame());
        semi.setResult(null, "", new Embel(), "");
        assertNull(fin.getUpStage().getName());
        // Reads the semifinal again through DataMgr's tab list, so the cleared winner must show
        // there too.
        assertNull(data.getTab().get(0).getTeam(0).getNextStage().getWinner());
    }
}
