/*
 * Saves one two-tab document at each .tnm version through DataMgr.save and loads it back. It
 * asserts, field by field, from which version a value survives and what older versions fall back
 * to. A second test overwrites a saved file with broken bytes. It expects load to throw the
 * matching ControlException subclass and leave the document already in memory as it was.
 */
package jp.fenroto.evenhead.tnmnt.data;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.TnmntApp;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.excep.ControlException;
import jp.fenroto.evenhead.tnmnt.excep.DataKindErrException;
import jp.fenroto.evenhead.tnmnt.excep.FileErrException;
import jp.fenroto.evenhead.tnmnt.excep.FileOpenErrException;
import jp.fenroto.evenhead.tnmnt.excep.VerErrException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The .tnm format through DataMgr.save/load and Holder, version by version. */
@RunWith(RobolectricTestRunner.class)
public class FileFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DataMgr data = ((TnmntApp) RuntimeEnvironment.getApplication()).getData();

    private static final RgbColor BLUE = new RgbColor(0, 0, 255);

    /** Two tabs with results, a team comment, colours, a free string, a rank rule and re-entries. */
    private void build() {
        // data.init starts a new document each time build runs, so each version in the loop starts
        // from the same state.
        Tab a = data.init(6, "A", new RgbColor(0, 0, 0));
        a.setTitle("春季大会", new Embel(true, false, true, BLUE));
        a.setDispMode(DispMode.HORZ_BOTH_SIDE);
        // These widths differ from the fallbacks asserted below (10*16+8 and 5*16), so a width the
        // file did not store shows up as a different number.
        a.setWidth(12 * 16 + 8, 7 * 16, 6 * 16);
        ArrayList<ColorInf> colors = new ArrayList<>();
        colors.add(new ColorInf(0, new Embel(true, false, false, BLUE)));
        colors.add(new ColorInf(22, new Embel()));
        a.setColor(colors, new RgbColor(255, 255, 240), new RgbColor(0, 0, 0), new RgbColor(0, 128, 0));
        Stage r1 = a.getTeam(1).getNextStage();
        // The upper team, team 1, wins its first match, so the loser is team 2, which is renamed
        // below.
        r1.setResult(r1.getUpStage(), "2-0", new Embel(false, true, false, BLUE), "雨天");
        a.getTeam(2).setTeamName("ホークス", "前年優勝", null);
        a.addFreeString(30, 40, "縦書き", true, new Embel(false, false, true, BLUE));
        Tab b = new Tab(data.getHolder(), 2, "B", new RgbColor(0, 0, 0));
        b.setTitle("", new Embel());
        // Tab b's slots come from re-entry: the first takes the loser of r1, the second the winner
        // of tab a's match fin, which is still undecided.
        b.getTeam(0).setTeamName(new ReappearStage(r1, ReappearResult.LOSER));
        Stage fin = a.getTeam(0).getNextStage().getNextStage();
        b.getTeam(1).setTeamName(new ReappearStage(fin, ReappearResult.WINNER));
        data.setRankInfo(new ArrayList<>(Arrays.asList(new RankInfo(a.getId(), 11, "全国へ"))));
    }

    private void roundTrip(int ver) throws ControlException {
        FileContract fc = FileContract.getInstance(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(tmp.getRoot(), ver + ".tnm")));
        data.save(fc, ver, data.getTab(), 0);
        // Replaces the document with a blank two-team one before loading, so every asserted value
        // has to come from the file.
        data.init(2, "", new RgbColor(0, 0, 0));
        data.load(fc);
        assertEquals(ver, data.getDataVersion());
        // A fresh load counts as unmodified and reports the version read from the file.
        assertFalse(data.isModify());
    }

    @Test
    public void eachVersionKeepsWhatItCarries() throws Exception {
        // Example for 120: the team-name width 12*16+8 and the free string survive. The round-one
        // width falls back to 5*16, the title loses its underline, and only tab A comes back.
        for (int ver : new int[] {150, 140, 130, 120, 110, 100}) {
            build();
            roundTrip(ver);
            ArrayList<Tab> tabs = data.getTab();
            Tab a = tabs.get(0);
            String v = "version " + ver;
            // Below 130 only one tab is read and its name comes back empty.
            assertEquals(v, ver >= 130 ? 2 : 1, tabs.size());
            assertEquals(v, ver >= 130 ? "A" : "", a.getName());
            assertEquals(v, "春季大会", a.getTitle());
            assertEquals(v, ver >= 140, a.getTitleColor().isUnderline());
            assertEquals(v, ver >= 110 ? DispMode.HORZ_BOTH_SIDE : DispMode.HORZ_ONE_SIDE, a.getDispMode());
            assertEquals(v, ver >= 120 ? 12 * 16 + 8 : 10 * 16 + 8, a.getTeamNameWidth());
            assertEquals(v, ver >= 150 ? 7 * 16 : 5 * 16, a.getRound1StageWidth());
            assertEquals(v, ver >= 110 ? 2 : 1, a.getTeamColor().size());
            assertEquals(v, ver >= 140 ? new RgbColor(0, 128, 0) : new RgbColor(255, 0, 0), a.getWinColor());
            assertEquals(v, 6, a.getTeamNum());
            assertEquals(v, "ホークス", a.getTeam(2).getName());
            assertEquals(v, ver >= 150 ? "前年優勝" : "", a.getTeam(2).getComment());
            Stage r1 = a.getTeam(1).getNextStage();
            assertEquals(v, "チーム2", r1.getName());
            assertEquals(v, "2-0", r1.getLineComment());
            assertEquals(v, "雨天", r1.getComment());
            assertEquals(v, ver >= 140, r1.getLineCommentColor().isItalic());
            assertEquals(v, ver >= 120 ? 1 : 0, a.getFreeStr().size());
            if (ver >= 120) {
                assertEquals(v, "縦書き", a.getFreeStr().get(0).getString());
                assertEquals(v, 40, a.getFreeStr().get(0).getY());
                assertEquals(v, ver >= 140, a.getFreeStr().get(0).isVertical());
            }
            assertEquals(v, ver >= 140 ? 1 : 0, data.getRankInfo().size());
            if (ver >= 130) {
                Tab b = tabs.get(1);
                assertEquals(v, "ホークス", b.getTeam(0).getName());
                // The slot fed by the undecided winner of fin shows tab a's name followed by the
                // 優勝者 label.
                assertEquals(v, "A 優勝者", b.getTeam(1).getName());
            }
        }
    }

    @Test
    public void badFilesGiveTheirErrors() throws Exception {
        build();
        File f = new File(tmp.getRoot(), "x.tnm");
        FileContract fc = FileContract.getInstance(RuntimeEnvironment.getApplication(), Uri.fromFile(f));
        data.save(fc, 150, data.getTab(), 0);
        // A valid version-150 file, cut in half for the truncated case.
        byte[] good = Files.readAllBytes(f.toPath());
        // Each case pairs the bytes written to the file with the ControlException subclass that
        // load must throw for them.
        Object[][] cases = {
                {new byte[0], FileOpenErrException.class},
                {"TN".getBytes("US-ASCII"), DataKindErrException.class},
                {"ABC\0\u0096\0\u0096".getBytes("ISO-8859-1"), DataKindErrException.class},
                {new byte[] {'T', 'N', 'M', 0, (byte) 151, 0, (byte) 151}, VerErrException.class},
                {Arrays.copyOf(good, good.length / 2), FileErrException.class},
        };
        for (Object[] c : cases) {
            Files.write(f.toPath(), (byte[]) c[0]);
            try {
                data.load(fc);
                fail("loaded " + c[1]);
            } catch (ControlException e) {
                assertEquals(c[1], e.getClass());
            }
            // After every failed load, the document built above stays in place.
            assertEquals("the document stays", "春季大会", data.getTab().get(0).getTitle());
        }
    }
}
