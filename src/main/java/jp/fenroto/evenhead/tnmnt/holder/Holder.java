/*
 * Stores the state of a tournament editor in two places. A SQLite database holds tabs, stage rows
 * for teams and matches, team colors, free strings, rank strings, reappear links and draw results.
 * The default SharedPreferences hold the file name, version, current tab, a modified flag and one
 * numbered message slot. Setters update or insert rows keyed by id, while setLoadData and clear
 * rewrite whole tables inside one transaction. Readers rebuild Tab, Stage, FreeStr and ColorInf
 * objects from rows, passing this holder to their constructors. Every color is one integer with
 * blue in bits 16 to 23, green in 8 to 15 and red in 0 to 7.
 */
package jp.fenroto.evenhead.tnmnt.holder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.common.StateHolder;
import jp.fenroto.evenhead.common.Util;
import jp.fenroto.evenhead.tnmnt.data.DispMode;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.FreeStr;
import jp.fenroto.evenhead.tnmnt.data.RankInfo;
import jp.fenroto.evenhead.tnmnt.data.ReappearResult;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfKind;

/**
 * Nothing is cached in fields. Each getter queries the database or the preferences when it is
 * called, so results reflect the latest writes rather than a copy taken earlier.
 */
public class Holder implements StateHolder {
    /**
     * The database is opened lazily: SQLiteOpenHelper creates or opens tnmnt.db only when a method
     * first asks m_helper for a readable or writable database.
     */
    public Holder(final Context ctx) {
        m_context = ctx;
        m_helper = new DBHelper(m_context);
    }

    /**
     * Empties only the temporary file slot, so getFile falls back to the permanent name kept under
     * KEY_FNAME.
     */
    public void clearTmp() {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString(KEY_TMP_FNAME, "");
        editor.apply();
    }

    /**
     * Chooses between two file slots. A content URI with no matching persisted permission goes to
     * the temporary slot and leaves the permanent name untouched. Every other case, including
     * null, devices before KitKat and non-content schemes, clears the temporary slot and stores
     * the name permanently. The do/while(false) lets each early check break to that shared
     * permanent path at the bottom.
     */
    public void setFile(final FileContract fc) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        do {
            // Persisted URI permissions exist only from KitKat, so older devices skip the check. A
            // null contract also skips it and ends up storing an empty permanent name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || fc == null) {
                break;
            }

            final Uri fileUri = fc.getUri();

            // Only content URIs carry persisted grants. A file URI, or one with no scheme at all,
            // is saved permanently without looking at the grant list.
            if (fileUri == null || fileUri.getScheme() == null || !fileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                break;
            }

            final ContentResolver contentResolver =  m_context.getContentResolver();
            final List<UriPermission> uris = contentResolver.getPersistedUriPermissions();
            boolean granted = false;

            // A grant counts when FileContract reports the granted URI as a parent of the file URI
            // or as equal to it. The first match ends the search.
            for (final UriPermission entry: uris) {
                final Uri uri = entry.getUri();

                if (FileContract.isParent(m_context, uri, fc.getUri())) {
                    granted = true;
                    break;
                }

                if (FileContract.equals(m_context, uri, fc.getUri())) {
                    granted = true;
                    break;
                }
            }

            // With a matching grant the URI can be stored permanently, so control leaves the loop
            // body and falls through to the shared path below.
            if (granted) {
                break;
            }

            // no persisted permission: keep it only as a temporary file
            editor.putString(KEY_TMP_FNAME, fc.toString());
            editor.apply();
            return;
        } while (false);

        String fname = "";

        if (fc != null) {
            fname = fc.toString();
        }

        // The temporary slot must be emptied here, because getFile reads it first and a stale
        // temporary name would hide the new permanent one.
        editor.putString(KEY_TMP_FNAME, "");
        editor.putString(KEY_FNAME, fname);
        editor.apply();
    }

    /**
     * getVersion reads this back and returns 0 when it was never set.
     */
    public void setVersion(final int version) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt(KEY_VERSION, version);
        editor.apply();
    }

    /**
     * Empties the seven data tables in one transaction, so a failure keeps the old rows. Deleting
     * sqlite_sequence resets the autoincrement counters, so the next ids in each table start again
     * at 1. The lot table is not in this list.
     */
    public void clear() {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.beginTransaction();

        try {
            db.delete(TAB_TABLE_NAME, null, null);
            db.delete(DEFAULT_TEAM_COLOR_TABLE_NAME, null, null);
            db.delete(FREE_STR_TABLE_NAME, null, null);
            db.delete(RANK_INFO_TABLE_NAME, null, null);
            db.delete(STAGE_TABLE_NAME, null, null);
            db.delete(REAPPEAR_TABLE_NAME, null, null);
            db.delete(TEAM_COLOR_TABLE_NAME, null, null);
            db.delete(SQLITE_SEQUENCE_TABLE_NAME, null, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resets the message slot and sets the state number to 0. After this, a caller still holding
     * any other number is ignored by setMessage, cancel and setErrorMessage, and the readers give
     * it their defaults.
     */
    @Override
    public void clearStateAll() {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt(KEY_MESSAGE_ARG1, 0);
        editor.putInt(KEY_MESSAGE_ARG2, 0);
        editor.putString(KEY_MESSAGE_OBJ, "");
        editor.putBoolean(KEY_HAS_MESSAGE, false);
        editor.putBoolean(KEY_IS_CANCELED, false);
        editor.putBoolean(KEY_ERROR, false);
        editor.putInt(KEY_STATE_NO, 0);
        editor.apply();
    }

    /**
     * Starts a new exchange: the stored state number is raised by one and returned, and the
     * arguments and flags are reset. Example: stored 4, the method returns 5. A worker that still
     * passes 4 to setMessage is then ignored, and readers asked with 4 get their defaults.
     */
    @Override
    public int clearState() {
        final SharedPreferences pref = getSharedPreferences();
        // getInt defaults to 0, so the first call on a fresh preference file returns 1.
        final int state = pref.getInt(KEY_STATE_NO, 0) + 1;
        final SharedPreferences.Editor editor = pref.edit();

        editor.putInt(KEY_MESSAGE_ARG1, 0);
        editor.putInt(KEY_MESSAGE_ARG2, 0);
        editor.putString(KEY_MESSAGE_OBJ, "");
        editor.putBoolean(KEY_HAS_MESSAGE, false);
        editor.putBoolean(KEY_IS_CANCELED, false);
        editor.putBoolean(KEY_ERROR, false);
        editor.putInt(KEY_STATE_NO, state);
        editor.apply();

        return state;
    }

    /**
     * Posts a message for the current exchange only. The two ints are stored directly, and obj is
     * turned into a Base64 string by Util.SerializableToBase64 so it fits a string preference.
     * KEY_HAS_MESSAGE tells hasMessage that a message is waiting.
     */
    @Override
    public void setMessage(final int state, final int arg1, final int arg2, final Serializable obj) {

        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor editor = pref.edit();

        // A mismatch means clearState or clearStateAll has moved on since the caller got its
        // number, so the message is dropped without writing anything.
        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return;
        }

        editor.putInt(KEY_MESSAGE_ARG1, arg1);
        editor.putInt(KEY_MESSAGE_ARG2, arg2);
        editor.putString(KEY_MESSAGE_OBJ, Util.SerializableToBase64(obj));
        editor.putBoolean(KEY_HAS_MESSAGE, true);
        editor.apply();
    }

    /**
     * Raises the canceled flag for the current exchange. isCanceled with the same number then
     * reports true until the next clearState or clearStateAll.
     */
    @Override
    public void cancel(final int state) {
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor editor = pref.edit();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return;
        }

        editor.putBoolean(KEY_IS_CANCELED, true);
        editor.apply();
    }

    /**
     * Sets the error flag and its text for the current exchange. clearState resets the flag but
     * does not touch KEY_ERROR_MESSAGE.
     */
    @Override
    public void setErrorMessage(final int state, final String msg) {
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor editor = pref.edit();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return;
        }

        editor.putBoolean(KEY_ERROR, true);
        editor.putString(KEY_ERROR_MESSAGE, msg);
        editor.apply();
    }

    /**
     * Replaces the whole tournament with the given tabs, reappear links and rank strings in one
     * transaction, so a failure part way rolls back to the previous data. The tables and
     * sqlite_sequence are emptied first. Then, for each tab in list order, its stage rows, tab
     * row, default team colors and free strings are inserted through statements compiled once and
     * reused.
     */
    public void setLoadData(final ArrayList<TabInfo> tabInfo, final ReappearInfo reappearInfo, final ArrayList<RankInfo> rankInfo) {
        final ArrayList<ColorInfKind> kinds = new ArrayList<>();

        // A stored kind value is the position of the kind in this list of ColorInfFactory.NUM factory kinds.
        // Reading rebuilds ColorInf from the same integer, so the order of ColorInfFactory.create
        // must not change. A kind that indexOf does not find is stored as -1.
        for (int ii = 0; ii < ColorInfFactory.NUM; ii++) {
            kinds.add(ColorInfFactory.create(ii));
        }

        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.beginTransaction();

        try {
            SQLiteStatement stmtTab;
            SQLiteStatement stmtDefTeamColor;
            SQLiteStatement stmtFreeStr;
            SQLiteStatement stmtStage;
            SQLiteStatement stmtTeamColor;

            // Clearing sqlite_sequence together with the tables makes autoincrement ids restart at
            // 1. The tabId counter below depends on this to match the id each inserted tab row
            // receives.
            db.delete(TAB_TABLE_NAME, null, null);
            db.delete(DEFAULT_TEAM_COLOR_TABLE_NAME, null, null);
            db.delete(FREE_STR_TABLE_NAME, null, null);
            db.delete(RANK_INFO_TABLE_NAME, null, null);
            db.delete(STAGE_TABLE_NAME, null, null);
            db.delete(REAPPEAR_TABLE_NAME, null, null);
            db.delete(TEAM_COLOR_TABLE_NAME, null, null);
            db.delete(SQLITE_SEQUENCE_TABLE_NAME, null, null);
            // Lot group and place are written as literal 0, so a loaded tab starts with no
            // half-entered draw. The remaining 16 placeholders are bound by
            // executeCompileStatementTab.
            stmtTab = db.compileStatement("insert into " + TAB_TABLE_NAME + "(" +
                    COLUMN_NAME + ", " +
                    COLUMN_TITLE + ", " +
                    COLUMN_COLOR + ", " +
                    COLUMN_BOLD + ", " +
                    COLUMN_ITALIC + ", " +
                    COLUMN_UNDERLINE + ", " +
                    COLUMN_BACK_COLOR + ", " +
                    COLUMN_DEFAULT_COLOR + ", " +
                    COLUMN_WIN_COLOR + ", " +
                    COLUMN_PRINT_COLOR + ", " +
                    COLUMN_DISP_MODE + ", " +
                    COLUMN_TEAM_NAME_WIDTH + ", " +
                    COLUMN_ROUND1_STAGE_WIDTH + ", " +
                    COLUMN_STAGE_WIDTH + ", " +
                    COLUMN_LOT_FLAG + ", " +
                    COLUMN_FINAL_STAGE + ", " +
                    COLUMN_GROUP + ", " +
                    COLUMN_PLACE + ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)");
            stmtDefTeamColor = db.compileStatement("insert into " + DEFAULT_TEAM_COLOR_TABLE_NAME +
                    "(" + COLUMN_TAB + ", " + COLUMN_KIND + ", " + COLUMN_COLOR + ", " + COLUMN_BOLD + ", " + COLUMN_ITALIC + ", " + COLUMN_UNDERLINE + ""
                    + ") values(?, ?, ?, ?, ?, ?)");
            stmtStage = db.compileStatement("insert into " + STAGE_TABLE_NAME + "(" +
                    COLUMN_STAGE + ", " +
                    COLUMN_NAME + ", " +
                    COLUMN_LINE_COMMENT + ", " +
                    COLUMN_COLOR + ", " +
                    COLUMN_BOLD + ", " +
                    COLUMN_ITALIC + ", " +
                    COLUMN_UNDERLINE + ", " +
                    COLUMN_COMMENT + ", " +
                    COLUMN_RESULT + ", " +
                    COLUMN_UP_STAGE + ", " +
                    COLUMN_DOWN_STAGE + ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            stmtTeamColor = db.compileStatement("insert into " + TEAM_COLOR_TABLE_NAME +
                    "(" + COLUMN_STAGE + ", " + COLUMN_KIND + ", " + COLUMN_COLOR + ", " + COLUMN_BOLD + ", " + COLUMN_ITALIC + ", " + COLUMN_UNDERLINE + ""
                    + ") values(?, ?, ?, ?, ?, ?)");
            stmtFreeStr = db.compileStatement("insert into " + FREE_STR_TABLE_NAME +
                    "(" + COLUMN_TAB + ", " + COLUMN_X + ", " + COLUMN_Y + ", " + COLUMN_STRING + ", "
                    + COLUMN_DIRECTION + ", " + COLUMN_COLOR + ", " + COLUMN_BOLD + ", " + COLUMN_ITALIC + ", " + COLUMN_UNDERLINE + ""
                    + ") values(?, ?, ?, ?, ?, ?, ?, ?, ?)");

            {
                // tabId mirrors the autoincrement id of the tab row: after the reset the first
                // insert gets 1, the second 2, and so on. Default colors and free strings are
                // keyed by this number, so tab rows must be inserted one at a time in this loop
                // and in list order.
                int tabId = 1;

                for (final TabInfo tab: tabInfo) {
                    setStage(kinds, tab, stmtStage, stmtTeamColor);
                    // The final-stage column gets the id of the last StageInfo in the tab's list,
                    // so the caller must put the root match last. The list must not be empty, or
                    // get(-1) throws.
                    executeCompileStatementTab(tab, tab.getStage().get(tab.getStage().size() - 1).getId(), stmtTab);
                    executeCompileStatementDefaultColor(kinds, tabId, tab, stmtDefTeamColor);
                    executeCompileStatementFreeStr(tabId, tab, stmtFreeStr);
                    tabId++;
                }
            }

            // The five shared statements are closed before the reappear and rank inserts, which
            // compile and close their own statements.
            stmtTab.close();
            stmtDefTeamColor.close();
            stmtStage.close();
            stmtTeamColor.close();
            stmtFreeStr.close();
            // These calls are still inside the transaction, so reappear and rank rows commit or
            // roll back together with the tabs.
            setReappearInfo(db, tabInfo, reappearInfo);
            setRankInfo(db, rankInfo);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Binds the 16 placeholders of the tab insert in column order: name, title, title color and
     * its three style flags, then back, default, win and print colors, display mode, the three
     * widths, the lot flag and the final stage id. clearBindings runs first so no value from the
     * previous tab carries over.
     */
    private void executeCompileStatementTab(final TabInfo tab, final int id, final SQLiteStatement stmt) {
        stmt.clearBindings();
        stmt.bindString(1, tab.getName());
        stmt.bindString(2, tab.getTitle());

        final Embel color = tab.getTitleColor();
        final RgbColor titleColor = color.getColor();

        // Each channel is masked to 8 bits before shifting, so a value outside 0 to 255 cannot
        // spill into its neighbor. Example: red 255, green 128, blue 0 packs to 0x0080FF, which is
        // 33023.
        stmt.bindLong(3, ((titleColor.getBlue()  & 0xff) << 16)
                + ((titleColor.getGreen() & 0xff) << 8)
                + ((titleColor.getRed()   & 0xff)));
        stmt.bindLong(4, color.isBold() ? 1 : 0);
        stmt.bindLong(5, color.isItalic() ? 1 : 0);
        stmt.bindLong(6, color.isUnderline() ? 1 : 0);

        final RgbColor backColor = tab.getBackColor();

        stmt.bindLong(7, ((backColor.getBlue()  & 0xff) << 16)
                + ((backColor.getGreen() & 0xff) << 8)
                + ((backColor.getRed()   & 0xff)));

        final RgbColor defColor = tab.getDefaultColor();

        stmt.bindLong(8, ((defColor.getBlue()  & 0xff) << 16)
                + ((defColor.getGreen() & 0xff) << 8)
                + ((defColor.getRed()   & 0xff)));

        final RgbColor winColor = tab.getWinColor();

        stmt.bindLong(9, ((winColor.getBlue()  & 0xff) << 16)
                + ((winColor.getGreen() & 0xff) << 8)
                + ((winColor.getRed()   & 0xff)));

        final RgbColor printColor = tab.getPrintColor();

        stmt.bindLong(10, ((printColor.getBlue()  & 0xff) << 16)
                + ((printColor.getGreen() & 0xff) << 8)
                + ((printColor.getRed()   & 0xff)));
        // Display mode is bound as the int getDispMode returns on TabInfo; the DB decoder in
        // getDispMode expects 0 to 3.
        stmt.bindLong(11, tab.getDispMode());
        stmt.bindLong(12, tab.getTeamNameWidth());
        stmt.bindLong(13, tab.getRound1StageWidth());
        stmt.bindLong(14, tab.getStageWidth());
        stmt.bindLong(15, tab.getLotFlag());
        stmt.bindLong(16, id);
        stmt.execute();
    }

    /**
     * Inserts one default_team_color row for each ColorInf of the tab, keyed by tabId. The kind is
     * stored as its position in kinds, the list built in setLoadData.
     */
    private void executeCompileStatementDefaultColor(final ArrayList<ColorInfKind> kinds, final int tabId, final TabInfo tab, final SQLiteStatement stmt) {
        for (final ColorInf entry : tab.getTeamColor()) {
            stmt.clearBindings();
            stmt.bindLong(1, tabId);
            // indexOf compares with equals, so an entry's kind must equal one of the kinds made by
            // ColorInfFactory to get a non-negative index.
            stmt.bindLong(2, kinds.indexOf(entry.getKind()));

            final Embel color = entry.getColor();
            final RgbColor rgbColor = color.getColor();

            stmt.bindLong(3, ((rgbColor.getBlue()  & 0xff) << 16)
                    + ((rgbColor.getGreen() & 0xff) << 8)
                    + ((rgbColor.getRed()   & 0xff)));
            stmt.bindLong(4, color.isBold() ? 1 : 0);
            stmt.bindLong(5, color.isItalic() ? 1 : 0);
            stmt.bindLong(6, color.isUnderline() ? 1 : 0);
            stmt.execute();
        }
    }

    /**
     * Writes every StageInfo of one tab as a stage row, in list order, so the assigned
     * autoincrement ids rise in that order. Level 0 rows are teams and higher levels are matches.
     * Each branch binds a different subset of columns, and clearBindings leaves the rest null.
     */
    private void setStage(
            final ArrayList<ColorInfKind> kinds,
            final TabInfo tab,
            final SQLiteStatement stmtStage,
            final SQLiteStatement stmtTeamColor) {
        for (final StageInfo stage: tab.getStage()) {
            stmtStage.clearBindings();

            // A level 0 row with isReappear set becomes a bare row: only the level is bound, so
            // name, comment and colors stay null. A normal team also gets its name, its comment
            // and any team color rows.
            if (stage.getStage() == 0) {
                stmtStage.bindLong(1, 0);

                if (!stage.isReappear()) {
                    stmtStage.bindString(2, stage.getName());
                    stmtStage.bindString(8, stage.getComment());
                    stmtStage.execute();

                    // Team color rows refer to the stage through stage.getId(), not the id SQLite
                    // just assigned. They match the stage row only when that id equals the one
                    // produced by this insert order.
                    if (stage.hasTeamColor()) {
                        for (final ColorInf entry : stage.getTeamColor()) {
                            // stmtTeamColor is not cleared between rows, but all six placeholders
                            // are bound for each entry, so no old value survives.
                            stmtTeamColor.bindLong(1, stage.getId());
                            stmtTeamColor.bindLong(2, kinds.indexOf(entry.getKind()));

                            final Embel color = entry.getColor();
                            final RgbColor rgbColor = color.getColor();

                            stmtTeamColor.bindLong(3, ((rgbColor.getBlue() & 0xff) << 16)
                                    + ((rgbColor.getGreen() & 0xff) << 8)
                                    + ((rgbColor.getRed() & 0xff)));
                            stmtTeamColor.bindLong(4, color.isBold() ? 1 : 0);
                            stmtTeamColor.bindLong(5, color.isItalic() ? 1 : 0);
                            stmtTeamColor.bindLong(6, color.isUnderline() ? 1 : 0);
                            stmtTeamColor.execute();
                        }
                    }
                } else {
                    stmtStage.execute();
                }
            } else {
                stmtStage.bindLong(1, stage.getStage());
                stmtStage.bindString(3, stage.getLineComment());

                final Embel color = stage.getColor();
                final RgbColor rgbColor = color.getColor();

                stmtStage.bindLong(4, ((rgbColor.getBlue()  & 0xff) << 16)
                        + ((rgbColor.getGreen() & 0xff) << 8)
                        + ((rgbColor.getRed()   & 0xff)));
                stmtStage.bindLong(5, color.isBold() ? 1 : 0);
                stmtStage.bindLong(6, color.isItalic() ? 1 : 0);
                stmtStage.bindLong(7, color.isUnderline() ? 1 : 0);
                stmtStage.bindString(8, stage.getComment());
                // The result is stored as the raw int from getResult. getStage(Stage, ...) later
                // maps 0, 1 and 2 back to NONE, UP_TEAM_WIN and DOWN_TEAM_WIN.
                stmtStage.bindLong(9, stage.getResult());
                stmtStage.bindLong(10, stage.getUpStage());
                stmtStage.bindLong(11, stage.getDownStage());
                stmtStage.execute();
            }
        }
    }

    /**
     * Copies each free string of the tab with its position, text, direction and packed color and
     * style, keyed by tabId. Direction is 1 for vertical, which getFreeStr reads back as true.
     */
    private void executeCompileStatementFreeStr(final int tabId, final TabInfo tab, final SQLiteStatement stmt) {
        for (final FreeStrInfo freeStr: tab.getFreeStr()) {
            stmt.clearBindings();
            stmt.bindLong(1, tabId);
            stmt.bindLong(2, freeStr.getX());
            stmt.bindLong(3, freeStr.getY());
            stmt.bindString(4, freeStr.getString());
            stmt.bindLong(5, freeStr.isVertical() ? 1 : 0);

            final Embel color = freeStr.getEmbel();
            final RgbColor rgbColor = color.getColor();

            stmt.bindLong(6, ((rgbColor.getBlue()  & 0xff) << 16)
                    + ((rgbColor.getGreen() & 0xff) << 8)
                    + ((rgbColor.getRed()   & 0xff)));
            stmt.bindLong(7, color.isBold() ? 1 : 0);
            stmt.bindLong(8, color.isItalic() ? 1 : 0);
            stmt.bindLong(9, color.isUnderline() ? 1 : 0);
            stmt.execute();
        }
    }

    /**
     * Inserts one reappear row per record: the source stage id, the result code and the target
     * stage id from getReappearStageId, which receives the tab list. It uses the caller's db, so
     * the rows join the setLoadData transaction.
     */
    private void setReappearInfo(final SQLiteDatabase db, final ArrayList<TabInfo> tab, final ReappearInfo reappearInfo) {
        final SQLiteStatement reappearStmt = db.compileStatement("insert into " + REAPPEAR_TABLE_NAME
                + "(" + COLUMN_STAGE + ", " + COLUMN_RESULT + ", " + COLUMN_REAPPEAR_STAGE + ""
                + ") values(?, ?, ?)");

        for (final ReappearInfoRec rec: reappearInfo.getRecord()) {
            reappearStmt.clearBindings();
            reappearStmt.bindLong(1, rec.getStageId());
            reappearStmt.bindLong(2, rec.getResult());
            reappearStmt.bindLong(3, rec.getReappearStageId(tab));
            reappearStmt.execute();
        }

        reappearStmt.close();
    }

    /**
     * Bulk form used by setLoadData. It inserts each rank string with its tab id and stage through
     * one compiled statement, and deletes nothing, because setLoadData has already emptied the
     * table.
     */
    private void setRankInfo(final SQLiteDatabase db, final ArrayList<RankInfo> rankInfo) {
        final SQLiteStatement rankInfoStmt = db.compileStatement("insert into " + RANK_INFO_TABLE_NAME
                + "(" + COLUMN_TAB + ", " + COLUMN_STAGE + ", " + COLUMN_STRING + ""
                + ") values(?, ?, ?)");

        for (final RankInfo rank : rankInfo) {
            rankInfoStmt.clearBindings();
            rankInfoStmt.bindLong(1, rank.getTabId());
            rankInfoStmt.bindLong(2, rank.getStage());
            rankInfoStmt.bindString(3, rank.getString());
            rankInfoStmt.execute();
        }

        rankInfoStmt.close();
    }

    /**
     * Searches the tabs in list order and returns the first Stage that Tab.getStage(id) finds, or
     * null when no tab holds it. getTab uses it to resolve reappear and team color rows.
     */
    private Stage getStage(final ArrayList<Tab> tabList, final int id) {
        for (final Tab tab: tabList) {
            final Stage stage = tab.getStage(id);

            if (stage != null) {
                return stage;
            }
        }

        return null;
    }

    /**
     * Inserts a tab row with only the name, the final stage and a zero print color set, leaving
     * the other columns for the setters. It returns the new id read back from sqlite_sequence, or
     * -1 when that table has no row for the tab table.
     */
    public int addTab(final String name, final int finalStage) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_NAME, name);
        values.put(COLUMN_FINAL_STAGE, finalStage);
        values.put(COLUMN_PRINT_COLOR, 0);
        db.insert(TAB_TABLE_NAME, null, values);

        int seq = -1;

        {
            // With autoincrement, seq is the largest id ever handed out for the table, which is
            // the row just inserted when nothing else inserted in between.
            final Cursor cursor = db.query(SQLITE_SEQUENCE_TABLE_NAME, new String[]{COLUMN_SEQ}, "name = '" + TAB_TABLE_NAME + "'", null, null, null, null);

            if (cursor.moveToNext()) {
                final int idxSeq = cursor.getColumnIndexOrThrow(COLUMN_SEQ);
                seq = cursor.getInt(idxSeq);
            }

            cursor.close();
        }

        return seq;
    }

    public void setTabName(final int id, final String name) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_NAME, name);
        // The id is concatenated into the where clause, so only an int can reach the SQL text
        // here.
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Bold, italic and underline are stored as 1 or 0. The color uses the same blue, green, red
     * packing as the other setters.
     */
    public void setTabTitle(final int id, final String title, final Embel embel) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final RgbColor color = embel.getColor();

        int bold = 0;
        int italic = 0;

        if (embel.isBold()) {
            bold = 1;
        }

        if (embel.isItalic()) {
            italic = 1;
        }

        final ContentValues values = new ContentValues();

        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_BOLD, bold);
        values.put(COLUMN_ITALIC, italic);
        values.put(COLUMN_UNDERLINE, embel.isUnderline() ? 1 : 0);
        // Unlike the bulk inserts, the channels are not masked here, so the packed value is right
        // only when red, green and blue are each already within 0 to 255.
        values.put(COLUMN_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Maps the display mode to the code 0 to 3 that getDispMode decodes. The two switches must
     * keep the same pairing, or a saved mode reads back as a different one.
     */
    public void setDispMode(final int id, final DispMode mode) {
        int dispMode = 0;

        switch (mode) {
        case HORZ_ONE_SIDE:
            dispMode = 0;
            break;
        case HORZ_BOTH_SIDE:
            dispMode = 1;
            break;
        case VERT_ONE_SIDE:
            dispMode = 2;
            break;
        case VERT_BOTH_SIDE:
            dispMode = 3;
            break;
        }

        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_DISP_MODE, dispMode);
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * The byte is stored in an integer column. getLotFlag casts it back to byte, and clearLotFlag
     * clears single bits of it directly in SQL.
     */
    public void setLot(final int id, final byte lot) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_LOT_FLAG, lot);
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * All three widths of the tab change in one update, so they never get out of step with one
     * another.
     */
    public void setWidth(final int id, final  int teamWidth, final int round1Width, final int stageWidth) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_TEAM_NAME_WIDTH, teamWidth);
        values.put(COLUMN_ROUND1_STAGE_WIDTH, round1Width);
        values.put(COLUMN_STAGE_WIDTH, stageWidth);
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Packs the color as blue << 16 plus green << 8 plus red, the layout getBackColor unpacks.
     */
    public void setBackColor(final int id, final RgbColor color) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_BACK_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Same packing as setBackColor; getDefaultColor unpacks it.
     */
    public void setDefaultColor(final int id, final RgbColor color) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_DEFAULT_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Same packing as setBackColor; getWinColor unpacks it.
     */
    public void setWinColor(final int id, final RgbColor color) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_WIN_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Replaces the default team colors of one tab: the old rows are deleted and the new list is
     * inserted in one transaction, so readers never see a half-written set. The tab id is written
     * into the SQL text, so the placeholders shift by one: kind is 1, color 2 and the three style
     * flags 3 to 5.
     */
    public void setDefaultTeamColor(final int id, final ArrayList<ColorInf> colorList) {
        final ArrayList<ColorInfKind> kinds = new ArrayList<>();

        for (int ii = 0; ii < ColorInfFactory.NUM; ii++) {
            kinds.add(ColorInfFactory.create(ii));
        }

        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.beginTransaction();

        try {
            db.delete(DEFAULT_TEAM_COLOR_TABLE_NAME,
                    COLUMN_TAB + " = " + id,
                    null);

            final SQLiteStatement stmt = db.compileStatement("insert into " + DEFAULT_TEAM_COLOR_TABLE_NAME +
                    "(" + COLUMN_TAB + ", " + COLUMN_KIND + ", " + COLUMN_COLOR + ", " + COLUMN_BOLD + ", " + COLUMN_ITALIC + ", " + COLUMN_UNDERLINE + "" +
                    ") values(" + id + ", ?, ?, ?, ?, ?)");

            for (final ColorInf entry : colorList) {
                final Embel embel = entry.getColor();
                final RgbColor color = embel.getColor();

                // The kind goes in as its position in kinds. getDefaultTeamColor hands that same
                // int to new ColorInf(kind, embel).
                stmt.bindLong(1, kinds.indexOf(entry.getKind()));
                stmt.bindLong(2, ((color.getBlue() & 0xff) << 16)
                        + ((color.getGreen() & 0xff) << 8)
                        + ((color.getRed() & 0xff)));
                stmt.bindLong(3, embel.isBold() ? 1 : 0);
                stmt.bindLong(4, embel.isItalic() ? 1 : 0);
                stmt.bindLong(5, embel.isUnderline() ? 1 : 0);
                stmt.execute();
            }

            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the rank strings of every tab. Unlike setLoadData this runs without a transaction,
     * so the delete and each insert commit on their own.
     */
    public void setRankInfo(final ArrayList<RankInfo> rankInfoList) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.delete(RANK_INFO_TABLE_NAME, null, null);

        for (final RankInfo rankInfo: rankInfoList) {
            final ContentValues values = new ContentValues();

            values.put(COLUMN_TAB, rankInfo.getTabId());
            values.put(COLUMN_STAGE, rankInfo.getStage());
            values.put(COLUMN_STRING, rankInfo.getString());
            db.insert(RANK_INFO_TABLE_NAME, null, values);
        }
    }

    /**
     * Also forces the row's level to 0, making it a team row, so getStage(Stage, ...) reads its
     * name instead of match data.
     */
    public void setTeamName(final int id, final String name, final String comment) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_STAGE, 0);
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_COMMENT, comment);
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Links stage id to the row reappearId. The reappear row records the source stage, 1 for
     * WINNER or 0 otherwise, and the target. The target's level is then set to 0, so the bracket
     * walk in getStage treats it as a team row. getTab maps result 0 to setLoserStage and any
     * other value to setWinnerStage.
     */
    public void setReappear(final int reappearId, final ReappearResult result, final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_STAGE, id);
        values.put(COLUMN_RESULT, (result == ReappearResult.WINNER) ? 1 : 0);
        values.put(COLUMN_REAPPEAR_STAGE, reappearId);
        db.insert(REAPPEAR_TABLE_NAME, null, values);
        // clear empties the reappear columns so the same ContentValues carries only the level for
        // the stage update.
        values.clear();
        values.put(COLUMN_STAGE, 0);
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + reappearId, null);
    }

    /**
     * Removes every team color row of one stage row; setTeamColor runs the same delete before
     * inserting its list.
     */
    public void delTeamColor(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.delete(TEAM_COLOR_TABLE_NAME, COLUMN_STAGE + " = " + id, null);
    }

    /**
     * Per-stage counterpart of setDefaultTeamColor: delete and insert run in one transaction, the
     * stage id is written into the SQL text, and the kind is stored as its position in kinds.
     */
    public void setTeamColor(final int id, final ArrayList<ColorInf> colorList) {
        final ArrayList<ColorInfKind> kinds = new ArrayList<>();

        for (int ii = 0; ii < ColorInfFactory.NUM; ii++) {
            kinds.add(ColorInfFactory.create(ii));
        }

        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.beginTransaction();

        try {
            db.delete(TEAM_COLOR_TABLE_NAME, COLUMN_STAGE + " = " + id, null);

            final SQLiteStatement stmt = db.compileStatement("insert into " + TEAM_COLOR_TABLE_NAME +
                    "(" + COLUMN_STAGE + ", " + COLUMN_KIND + ", " + COLUMN_COLOR + ", " + COLUMN_BOLD + ", " + COLUMN_ITALIC + ", " + COLUMN_UNDERLINE + "" +
                    ") values(" + id + ", ?, ?, ?, ?, ?)");

            for (final ColorInf entry : colorList) {
                final Embel embel = entry.getColor();
                final RgbColor color = embel.getColor();

                stmt.bindLong(1, kinds.indexOf(entry.getKind()));
                stmt.bindLong(2, ((color.getBlue() & 0xff) << 16)
                        + ((color.getGreen() & 0xff) << 8)
                        + ((color.getRed() & 0xff)));
                stmt.bindLong(3, embel.isBold() ? 1 : 0);
                stmt.bindLong(4, embel.isItalic() ? 1 : 0);
                stmt.bindLong(5, embel.isUnderline() ? 1 : 0);
                stmt.execute();
            }

            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adjusts the level in SQL, so the current value need not be read first. An id with no row
     * changes nothing.
     */
    public void incrementStage(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.execSQL("update " + STAGE_TABLE_NAME + " set " + COLUMN_STAGE + " = " + COLUMN_STAGE + " + 1 where " + COLUMN_ID + " = " + id);
    }

    /**
     * Counterpart of incrementStage; reaching 0 makes getStage read the row as a team.
     */
    public void decrementStage(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.execSQL("update " + STAGE_TABLE_NAME + " set " + COLUMN_STAGE + " = " + COLUMN_STAGE + " - 1 where " + COLUMN_ID + " = " + id);
    }

    /**
     * Stores the match result as 0 for NONE, 1 for UP_TEAM_WIN and 2 for DOWN_TEAM_WIN, the codes
     * getStage(Stage, ...) decodes.
     */
    public void setResult(final int id, final Result result) {
        int res = 0;

        switch (result) {
        case NONE:
            res = 0;
            break;
        case UP_TEAM_WIN:
            res = 1;
            break;
        case DOWN_TEAM_WIN:
            res = 2;
            break;
        }

        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_RESULT, res);
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Writes the line comment with its packed color and three style flags, plus the free comment,
     * to one stage row in a single update.
     */
    public void setComment(final int id, final String str, final Embel embel, final String comment) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_LINE_COMMENT, str);

        final RgbColor color = embel.getColor();

        values.put(COLUMN_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        values.put(COLUMN_BOLD, embel.isBold() ? 1 : 0);
        values.put(COLUMN_ITALIC, embel.isItalic() ? 1 : 0);
        values.put(COLUMN_UNDERLINE, embel.isUnderline() ? 1 : 0);
        values.put(COLUMN_COMMENT, comment);
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Changes only the packed color of the stage row; the line comment and style flags stay as
     * they were.
     */
    public void setLineCommentColor(final int id, final RgbColor color) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Points the match at a new up child row; getStage(Stage, ...) follows this id when it
     * rebuilds the bracket.
     */
    public void setUpStage(final int id, final int upId) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_UP_STAGE, upId);
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Points the match at a new down child row; getStage(Stage, ...) follows it after the up side.
     */
    public void setDownStage(final int id, final int downId) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_DOWN_STAGE, downId);
        db.update(STAGE_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Removes every reappear link in which the stage is the source or the target, so getTab no
     * longer sets a winner or loser link for it.
     */
    public void releaseReappear(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.delete(REAPPEAR_TABLE_NAME, COLUMN_STAGE + " = " + id + " or " + COLUMN_REAPPEAR_STAGE + " = " + id, null);
    }

    /**
     * Deletes a tab together with its rank strings, default colors and free strings in one
     * transaction. Stage, team color and lot rows are outside this delete.
     */
    public void releaseTab(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.beginTransaction();

        try {
            db.delete(RANK_INFO_TABLE_NAME, COLUMN_TAB + " = " + id, null);
            db.delete(TAB_TABLE_NAME, COLUMN_ID + " = " + id, null);
            db.delete(DEFAULT_TEAM_COLOR_TABLE_NAME, COLUMN_TAB + " = " + id, null);
            db.delete(FREE_STR_TABLE_NAME, COLUMN_TAB + " = " + id, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends teamNum new team rows together with the match rows that pair them, and returns the
     * id of the last row written, which is the root match when the bracket closes. New names are
     * the literal prefix plus a number, skipping any name already on the team chain that starts at
     * lastStage. Ids are predicted rather than read back: each insert is assumed to get the next
     * id after the stored sequence, and those predictions are stored as up and down children.
     */
    public int addTeam(final int teamNum, final Stage lastStage, final RgbColor defColor) {
        final int MAX_LEVEL_NUM = 12;
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        int stageId = 0;

        {
            // seq is the last id used in the stage table. With no row for it yet, stageId stays 0
            // and the first new team gets id 1.
            final Cursor cursor = db.query(SQLITE_SEQUENCE_TABLE_NAME, new String[]{COLUMN_SEQ}, "name = '" + STAGE_TABLE_NAME + "'", null, null, null, null);

            if (cursor.moveToNext()) {
                final int idxSeq = cursor.getColumnIndexOrThrow(COLUMN_SEQ);
                stageId = cursor.getInt(idxSeq);
            }

            cursor.close();
        }

        stageId++;        // これで、次のIDになる
        // One transaction keeps all team and match inserts together, so a failure leaves none of
        // them.
        db.beginTransaction();

        try {
            // Ten placeholders: result is not in the column list, so every new row leaves it null.
            final SQLiteStatement stmtStage = db.compileStatement("insert into " + STAGE_TABLE_NAME + "("
                    + COLUMN_STAGE + ", " + COLUMN_NAME + ", " + COLUMN_LINE_COMMENT + ", " + COLUMN_COLOR + ", "
                    + COLUMN_BOLD + ", " + COLUMN_ITALIC + ", " + COLUMN_UNDERLINE + ", " + COLUMN_COMMENT + ", "
                    + COLUMN_UP_STAGE + ", " + COLUMN_DOWN_STAGE + ""
                    + ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            int nameNo = 1;
            // These arrays are indexed by stage level: 0 for teams, 1 for first matches, and so
            // on. pendingNum counts how many finished entries wait at a level. The first
            // fills upStageId, the second fills downStageId, and at two a match row is emitted.
            // The code also writes at idx + 1, so the bracket depth must stay below MAX_LEVEL_NUM.
            final int pendingNum[] = new int[MAX_LEVEL_NUM];
            final int upStageId[] = new int[MAX_LEVEL_NUM];
            final int downStageId[] = new int[MAX_LEVEL_NUM];

            for (int jj = 0; jj < MAX_LEVEL_NUM; jj++) {
                pendingNum[jj] = 0;
            }

            // null when teamNum is a power of two; otherwise the 1-based first-round slots that
            // take a bye.
            final ArrayList<Integer> delOrderList = getDelOrderList(teamNum);
            int idxFirstRound = 0;

            // addedNum counts inserted teams only. A skipped duplicate name advances nameNo but not
            // addedNum, so exactly teamNum rows are added.
            for (int addedNum = 0; addedNum < teamNum; ) {
                final String teamName = "チーム" + nameNo;

                {
                    Stage stage = lastStage;
                    boolean found = false;

                    // Walks the chain that getStage(Tab) links through setNextTeam. A null
                    // lastStage means there are no names to avoid.
                    while ((stage != null) && !found) {
                        if (teamName.equals(stage.getName())) {
                            found = true;
                        }

                        stage = stage.getNextTeam();
                    }

                    if (found) {
                        nameNo++;
                        continue;
                    }
                }

                // A team row gets level 0, its name and an empty comment; colors, style and child
                // ids stay null.
                stmtStage.clearBindings();
                stmtStage.bindLong(1, 0);
                stmtStage.bindString(2, teamName);
                stmtStage.bindString(8, "");
                stmtStage.execute();

                int idx;

                // idxFirstRound is the 0-based index of the first-round pair slot being filled. A
                // normal slot takes two teams and advances when the second one arrives, that is,
                // when pendingNum[0] is already 1. A bye slot sends its single team straight
                // to level 1 and advances at once.
                if (isFirstRound(delOrderList, teamNum, idxFirstRound)) {
                    if (pendingNum[0] == 1) {
                        idxFirstRound++;
                    }

                    idx = 0;
                } else {
                    idxFirstRound++;
                    idx = 1;
                }

                // The first entry waiting at a level becomes the up child of its future match, the
                // second the down child.
                if (pendingNum[idx] == 0) {
                    upStageId[idx] = stageId;
                } else {
                    downStageId[idx] = stageId;
                }

                pendingNum[idx]++;
                stageId++;      // ここでIDが確定する

                // Climbs while a level holds a full pair: each completed pair is written as a
                // match one level up, and that match is then registered as waiting at the next
                // level. The loop stops at the first level that holds only one waiting entry.
                while (pendingNum[idx] != 0) {
                    if (pendingNum[idx] == 2) {
                        stmtStage.clearBindings();
                        stmtStage.bindLong(1, idx + 1);
                        stmtStage.bindString(3, "");
                        stmtStage.bindLong(4, ((defColor.getBlue() & 0xff) << 16)
                                + ((defColor.getGreen() & 0xff) << 8)
                                + ((defColor.getRed() & 0xff)));
                        stmtStage.bindLong(5, 0);
                        stmtStage.bindLong(6, 0);
                        stmtStage.bindLong(7, 0);
                        stmtStage.bindString(8, "");
                        // Trace for 3 teams with next id s: the bye list is [1], so slot 0 is a
                        // bye. Team s goes straight to index 1 as up. Teams s+1 and s+2 pair at
                        // index 0, giving match s+3 at level 1, which becomes down at index 1.
                        // That pair gives match s+4 at level 2, the value returned.
                        stmtStage.bindLong(9, upStageId[idx]);
                        stmtStage.bindLong(10, downStageId[idx]);
                        stmtStage.execute();
                        pendingNum[idx] = 0;

                        if (pendingNum[idx + 1] == 0) {
                            upStageId[idx + 1] = stageId;
                        } else {
                            downStageId[idx + 1] = stageId;
                        }

                        pendingNum[idx + 1]++;
                        stageId++;      // 次のIDを取得
                        idx++;

                        continue;
                    }

                    break;
                }

                addedNum++;
                nameNo++;
            }

            stmtStage.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return stageId - 1;     // 最後尾のIDが返される
    }

    /**
     * Drops the tab's half-entered group and place and every draw result stored for it in the lot
     * table, whose id column holds the tab id.
     */
    public void clearLotInfo(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_GROUP, 0);
        values.put(COLUMN_PLACE, 0);
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
        db.delete(LOT_TABLE_NAME, COLUMN_ID + " = " + id, null);
    }

    /**
     * A draw entry arrives in two halves. If the tab already holds a place, the pair is complete
     * and setLotResult stores it. Otherwise the group waits on the tab row until setLotPlace
     * supplies the place. A stored value of 0 counts as not yet entered.
     */
    public void setLotGroup(final int id, final int group) {
        final SQLiteDatabase dbr = m_helper.getReadableDatabase();
        final Cursor cursor = dbr.query(TAB_TABLE_NAME, new String[]{COLUMN_PLACE}, COLUMN_ID + " = " + id, null, null, null, null);
        int place = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_PLACE);
            place = cursor.getInt(idx);
        }

        cursor.close();

        if (place > 0) {
            setLotResult(id, group, place);
        } else {
            final SQLiteDatabase db = m_helper.getWritableDatabase();
            final ContentValues values = new ContentValues();

            values.put(COLUMN_GROUP, group);
            db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
        }
    }

    /**
     * Mirror of setLotGroup. Example: setLotGroup(5, 2) then setLotPlace(5, 3) leaves tab 5 with
     * group 0 and place 0 and adds the lot row (5, place 3, group 2).
     */
    public void setLotPlace(final int id, final int place) {
        final SQLiteDatabase dbr = m_helper.getReadableDatabase();
        final Cursor cursor = dbr.query(TAB_TABLE_NAME, new String[]{COLUMN_GROUP}, COLUMN_ID + " = " + id, null, null, null, null);
        int group = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_GROUP);
            group = cursor.getInt(idx);
        }

        cursor.close();

        if (group > 0) {
            setLotResult(id, group, place);
        } else {
            final SQLiteDatabase db = m_helper.getWritableDatabase();
            final ContentValues values = new ContentValues();

            values.put(COLUMN_PLACE, place);
            db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
        }
    }

    /**
     * Clears the waiting pair on the tab row and adds one lot row. The lot table has no key, so a
     * second result with the same place adds another row.
     */
    private void setLotResult(final int id, final int group, final int place) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_GROUP, 0);
        values.put(COLUMN_PLACE, 0);
        db.update(TAB_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
        values.clear();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_GROUP, group);
        values.put(COLUMN_PLACE, place);
        db.insert(LOT_TABLE_NAME, null, values);
    }

    /**
     * Clears bit number − 2 of the lot flag in SQL. Example: number 3 gives the mask ~(1 << 1),
     * which is -3, so a flag of 7 becomes 5; number 2 clears bit 0.
     */
    public void clearLotFlag(final int id, final int number) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.execSQL("update " + TAB_TABLE_NAME + " set " + COLUMN_LOT_FLAG + " = " + COLUMN_LOT_FLAG + " & " + ~(1 << (number - 2))
                + " where " + COLUMN_ID + " = " + id);
    }

    /**
     * Returns null when teamNum is a power of two. Otherwise it builds the seeding order of
     * first-round slots for the next power of two and keeps the first num − teamNum entries as the
     * slots that take a bye.
     */
    private ArrayList<Integer> getDelOrderList(final int teamNum) {
        int powerOfTwo = 2;

        while (powerOfTwo < teamNum) {
            powerOfTwo *= 2;
        }

        if (powerOfTwo == teamNum) {

            return null;
        }

        ArrayList<Integer> resultWorkList = new ArrayList<>();
        ArrayList<Integer> tmpList;
        int num = 4;

        resultWorkList.add(1);
        resultWorkList.add(2);

        // Each pass doubles the bracket: every slot k is followed by num + 1 − k. For 6 teams one
        // pass turns [1, 2] into [1, 4, 2, 3] and num reaches 8.
        while (num < teamNum) {
            tmpList = new ArrayList<>();

            for (final int entry: resultWorkList) {
                tmpList.add(entry);
                tmpList.add(num + 1 - entry);
            }

            resultWorkList = tmpList;
            num *= 2;
        }

        final ArrayList<Integer> resultList = new ArrayList<>();

        // num − teamNum is the number of byes, because num entries fill num / 2 slots and each bye
        // slot holds one team. For 6 teams that is 2, slots 1 and 4.
        for (int ii = 0; ii < num - teamNum; ii++) {
            resultList.add(resultWorkList.get(ii));
        }

        return resultList;
    }

    /**
     * Tells addTeam whether first-round slot idx, counted from 0, holds a pair that plays in round
     * one. It is false only for slots whose 1-based number is in the bye list. The power-of-two
     * check must come first, because the list is null in that case and the loop would fail on it.
     */
    private boolean isFirstRound(final ArrayList<Integer> list, final int teamNum, final int idx) {
        int powerOfTwo = 2;

        while (powerOfTwo < teamNum) {
            powerOfTwo *= 2;
        }

        if (powerOfTwo == teamNum) {

            return true;
        }

        for (final int entry: list) {
            if ((entry - 1) == idx) {

                return false;
            }
        }

        return true;
    }

    /**
     * Inserts a free string for tab id with its position, text, direction as 1 or 0, and packed
     * color and style.
     */
    public void addFreeString(final int id, final int x, final int y, final String str, final boolean direction, final Embel embel) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_TAB, id);
        values.put(COLUMN_X, x);
        values.put(COLUMN_Y, y);
        values.put(COLUMN_STRING, str);
        values.put(COLUMN_DIRECTION, direction ? 1 : 0);

        final RgbColor color = embel.getColor();

        values.put(COLUMN_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        values.put(COLUMN_BOLD, embel.isBold() ? 1 : 0);
        values.put(COLUMN_ITALIC, embel.isItalic() ? 1 : 0);
        values.put(COLUMN_UNDERLINE, embel.isUnderline() ? 1 : 0);
        db.insert(FREE_STR_TABLE_NAME, null, values);
    }

    /**
     * Updates the text, direction, color and style of one free string by its own id; the position
     * is left to moveFreeString.
     */
    public void setFreeStringInfo(final int id, final String str, final boolean direction, final  Embel embel) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_STRING, str);
        values.put(COLUMN_DIRECTION, direction ? 1 : 0);

        final RgbColor color = embel.getColor();

        values.put(COLUMN_COLOR, (color.getBlue() << 16) + (color.getGreen() << 8) + (color.getRed()));
        values.put(COLUMN_BOLD, embel.isBold() ? 1 : 0);
        values.put(COLUMN_ITALIC, embel.isItalic() ? 1 : 0);
        values.put(COLUMN_UNDERLINE, embel.isUnderline() ? 1 : 0);
        db.update(FREE_STR_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    /**
     * Only the position changes; text and style stay as they were.
     */
    public void moveFreeString(final int id, final int x, final int y) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COLUMN_X, x);
        values.put(COLUMN_Y, y);
        db.update(FREE_STR_TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    public void delFreeString(final int id) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();

        db.delete(FREE_STR_TABLE_NAME, COLUMN_ID + " = " + id, null);
    }

    /**
     * isModify reads this flag and returns false when it was never set.
     */
    public void clearModify() {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_MODIFY, false);
        editor.apply();
    }

    public void setModify() {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_MODIFY, true);
        editor.apply();
    }

    /**
     * getCurrentTab returns -1 until this is called.
     */
    public void setCurrentTab(final int tabNo) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_CURRENT_TAB, tabNo);
        editor.apply();
    }

    /**
     * Prefers the temporary name that setFile writes for an ungranted content URI, then the
     * permanent one, and returns null when both are empty. The stored text is parsed back with
     * Uri.parse, so setFile stores FileContract.toString for that purpose.
     */
    public FileContract getFile() {
        final SharedPreferences pref = getSharedPreferences();
        String fname = pref.getString(KEY_TMP_FNAME, "");

        if (fname.isEmpty()) {
            fname = pref.getString(KEY_FNAME, "");
        }

        FileContract fc = null;

        if (!fname.isEmpty()) {
            fc = FileContract.getInstance(m_context, Uri.parse(fname));
        }

        return fc;
    }

    public int getVersion() {

        return getSharedPreferences().getInt(KEY_VERSION, 0);
    }

    /**
     * Returns the empty string when no tab has the id.
     */
    public String getTabName(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_NAME}, COLUMN_ID + " = " + id, null, null, null, null);
        String str = "";

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_NAME);
            str = cursor.getString(idx);
        }

        cursor.close();

        return str;
    }

    public String getTitle(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_TITLE}, COLUMN_ID + " = " + id, null, null, null, null);
        String str = "";

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_TITLE);
            str = cursor.getString(idx);
        }

        cursor.close();

        return str;
    }

    /**
     * Treats only 1 as true for each style flag and returns null when no tab has the id. Example:
     * 0x563412 unpacks to red 0x12, green 0x34 and blue 0x56.
     */
    public Embel getTitleColor(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{
                        COLUMN_COLOR,
                        COLUMN_BOLD,
                        COLUMN_ITALIC,
                        COLUMN_UNDERLINE
                },
                COLUMN_ID + " = " + id, null, null, null, null);
        Embel embel = null;

        if (cursor.moveToNext()) {
            final int idxColor = cursor.getColumnIndexOrThrow(COLUMN_COLOR);
            int packedColor = cursor.getInt(idxColor);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;
            final int idxBold = cursor.getColumnIndexOrThrow(COLUMN_BOLD);
            final boolean bold = cursor.getInt(idxBold) == 1;
            final int idxItalic = cursor.getColumnIndexOrThrow(COLUMN_ITALIC);
            final boolean italic = cursor.getInt(idxItalic) == 1;
            final int idxUnderline = cursor.getColumnIndexOrThrow(COLUMN_UNDERLINE);
            final boolean underline = cursor.getInt(idxUnderline) == 1;

            embel = new Embel(bold, italic, underline, new RgbColor(red, green, blue));
        }

        cursor.close();

        return embel;
    }

    /**
     * Any code outside 0 to 3, and a missing tab, give HORZ_ONE_SIDE.
     */
    public DispMode getDispMode(final int id) {
        DispMode mode = DispMode.HORZ_ONE_SIDE;
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_DISP_MODE}, COLUMN_ID + " = " + id, null, null, null, null);

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_DISP_MODE);
            final int dispMode = cursor.getInt(idx);

            switch (dispMode) {
            case 0:
                mode = DispMode.HORZ_ONE_SIDE;
                break;
            case 1:
                mode = DispMode.HORZ_BOTH_SIDE;
                break;
            case 2:
                mode = DispMode.VERT_ONE_SIDE;
                break;
            case 3:
                mode = DispMode.VERT_BOTH_SIDE;
                break;
            default:
                mode = DispMode.HORZ_ONE_SIDE;
                break;
            }
        }

        cursor.close();

        return mode;
    }

    /**
     * Returns null when no tab has the id; otherwise unpacks the blue, green, red integer.
     */
    public RgbColor getBackColor(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_BACK_COLOR}, COLUMN_ID + " = " + id, null, null, null, null);
        RgbColor color = null;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_BACK_COLOR);
            final int packedColor = cursor.getInt(idx);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;

            color = new RgbColor(red, green, blue);
        }

        cursor.close();

        return color;
    }

    public RgbColor getDefaultColor(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_DEFAULT_COLOR}, COLUMN_ID + " = " + id, null, null, null, null);
        RgbColor color = null;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_DEFAULT_COLOR);
            final int packedColor = cursor.getInt(idx);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;

            color = new RgbColor(red, green, blue);
        }

        cursor.close();

        return color;
    }

    public RgbColor getWinColor(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_WIN_COLOR}, COLUMN_ID + " = " + id, null, null, null, null);
        RgbColor color = null;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_WIN_COLOR);
            final int packedColor = cursor.getInt(idx);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;

            color = new RgbColor(red, green, blue);
        }

        cursor.close();

        return color;
    }

    /**
     * Rows come back in id order, which is insertion order, so the list keeps the order
     * setDefaultTeamColor received. The stored kind index goes straight into the ColorInf
     * constructor.
     */
    public ArrayList<ColorInf> getDefaultTeamColor(final int id) {
        final ArrayList<ColorInf> colorList = new ArrayList<>();
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(DEFAULT_TEAM_COLOR_TABLE_NAME, null, COLUMN_TAB + " = " + id, null, null, null, COLUMN_ID);

        while (cursor.moveToNext()) {
            final int idxKind = cursor.getColumnIndexOrThrow(COLUMN_KIND);
            final int kind = cursor.getInt(idxKind);
            final int idxColor = cursor.getColumnIndexOrThrow(COLUMN_COLOR);
            final int packedColor = cursor.getInt(idxColor);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;
            final int idxBold = cursor.getColumnIndexOrThrow(COLUMN_BOLD);
            final boolean bold = cursor.getInt(idxBold) == 1;
            final int idxItalic = cursor.getColumnIndexOrThrow(COLUMN_ITALIC);
            final boolean italic = cursor.getInt(idxItalic) == 1;
            final int idxUnderline = cursor.getColumnIndexOrThrow(COLUMN_UNDERLINE);
            final boolean underline = cursor.getInt(idxUnderline) == 1;
            final Embel embel = new Embel(bold, italic, underline, new RgbColor(red, green, blue));

            colorList.add(new ColorInf(kind, embel));
        }

        cursor.close();

        return colorList;
    }

    /**
     * Returns null for a missing tab; addTab stores 0, which reads back as black.
     */
    public RgbColor getPrintColor(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_PRINT_COLOR}, COLUMN_ID + " = " + id, null, null, null, null);
        RgbColor color = null;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_PRINT_COLOR);
            final int packedColor = cursor.getInt(idx);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;

            color = new RgbColor(red, green, blue);
        }

        cursor.close();

        return color;
    }

    /**
     * Returns 0 when no tab has the id.
     */
    public int getTeamNameWidth(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_TEAM_NAME_WIDTH}, COLUMN_ID + " = " + id, null, null, null, null);
        int width = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_TEAM_NAME_WIDTH);
            width = cursor.getInt(idx);
        }

        cursor.close();

        return width;
    }

    public int getRound1StageWidth(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_ROUND1_STAGE_WIDTH}, COLUMN_ID + " = " + id, null, null, null, null);
        int width = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_ROUND1_STAGE_WIDTH);
            width = cursor.getInt(idx);
        }

        cursor.close();

        return width;
    }

    public int getStageWidth(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_STAGE_WIDTH}, COLUMN_ID + " = " + id, null, null, null, null);
        int width = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_STAGE_WIDTH);
            width = cursor.getInt(idx);
        }

        cursor.close();

        return width;
    }

    /**
     * The cast keeps only the low 8 bits, so a column value of 200 reads back as -56.
     */
    public byte getLotFlag(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_LOT_FLAG}, COLUMN_ID + " = " + id, null, null, null, null);
        byte flag = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_LOT_FLAG);
            flag = (byte)cursor.getInt(idx);
        }

        cursor.close();

        return flag;
    }

    /**
     * Builds one FreeStr per free string of the tab, in id order, handing each this holder and its
     * own row id.
     */
    public ArrayList<FreeStr> getFreeStr(final int id) {
        final ArrayList<FreeStr> strList = new ArrayList<>();
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(FREE_STR_TABLE_NAME, null, COLUMN_TAB + " = " + id, null, null, null, COLUMN_ID);

        while (cursor.moveToNext()) {
            final int idxId = cursor.getColumnIndexOrThrow(COLUMN_ID);
            final int freeStrId = cursor.getInt(idxId);
            final int idxX = cursor.getColumnIndexOrThrow(COLUMN_X);
            final int x = cursor.getInt(idxX);
            final int idxY = cursor.getColumnIndexOrThrow(COLUMN_Y);
            final int y = cursor.getInt(idxY);
            final int idxString = cursor.getColumnIndexOrThrow(COLUMN_STRING);
            final String str = cursor.getString(idxString);
            final int idxDirection = cursor.getColumnIndexOrThrow(COLUMN_DIRECTION);
            final boolean direction = (cursor.getInt(idxDirection) == 1);
            final int idxColor = cursor.getColumnIndexOrThrow(COLUMN_COLOR);
            final int packedColor = cursor.getInt(idxColor);
            final int red = packedColor & 0xff;
            final int green  = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;
            final int idxBold = cursor.getColumnIndexOrThrow(COLUMN_BOLD);
            final boolean bold = cursor.getInt(idxBold) == 1;
            final int idxItalic = cursor.getColumnIndexOrThrow(COLUMN_ITALIC);
            final boolean italic = cursor.getInt(idxItalic) == 1;
            final int idxUnderline = cursor.getColumnIndexOrThrow(COLUMN_UNDERLINE);
            final boolean underline = cursor.getInt(idxUnderline) == 1;
            final Embel embel = new Embel(bold, italic, underline, new RgbColor(red, green, blue));

            strList.add(new FreeStr(this, freeStrId, x, y, str, direction, embel));
        }

        cursor.close();

        return strList;
    }

    /**
     * Returns null unless a row matches both the tab id and the free string id.
     */
    public FreeStr getFreeStr(final int tabId, final int freeStrId) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(FREE_STR_TABLE_NAME, null, COLUMN_TAB + " = " + tabId + " and " + COLUMN_ID + " = " + freeStrId, null, null, null, COLUMN_ID);
        FreeStr freeStr = null;

        if (cursor.moveToNext()) {
            final int idxX = cursor.getColumnIndexOrThrow(COLUMN_X);
            final int x = cursor.getInt(idxX);
            final int idxY = cursor.getColumnIndexOrThrow(COLUMN_Y);
            final int y = cursor.getInt(idxY);
            final int idxString = cursor.getColumnIndexOrThrow(COLUMN_STRING);
            final String str = cursor.getString(idxString);
            final int idxDirection = cursor.getColumnIndexOrThrow(COLUMN_DIRECTION);
            final boolean direction = (cursor.getInt(idxDirection) == 1);
            final int idxColor = cursor.getColumnIndexOrThrow(COLUMN_COLOR);
            final int packedColor = cursor.getInt(idxColor);
            final int red = packedColor & 0xff;
            final int green = (packedColor >> 8) & 0xff;
            final int blue = (packedColor >> 16) & 0xff;
            final int idxBold = cursor.getColumnIndexOrThrow(COLUMN_BOLD);
            final boolean bold = cursor.getInt(idxBold) == 1;
            final int idxItalic = cursor.getColumnIndexOrThrow(COLUMN_ITALIC);
            final boolean italic = cursor.getInt(idxItalic) == 1;
            final int idxUnderline = cursor.getColumnIndexOrThrow(COLUMN_UNDERLINE);
            final boolean underline = cursor.getInt(idxUnderline) == 1;
            final Embel embel = new Embel(bold, italic, underline, new RgbColor(red, green, blue));

            freeStr = new FreeStr(this, freeStrId, x, y, str, direction, embel);
        }

        cursor.close();

        return freeStr;
    }

    /**
     * Returns every rank string of all tabs in insertion order, each with its tab id and stage.
     */
    public ArrayList<RankInfo> getRankInfo() {
        final ArrayList<RankInfo> rankList = new ArrayList<>();
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(RANK_INFO_TABLE_NAME, null, null, null, null, null, COLUMN_ID);

        while (cursor.moveToNext()) {
            final int idxId = cursor.getColumnIndexOrThrow(COLUMN_TAB);
            final int tabId = cursor.getInt(idxId);
            final int idxStage = cursor.getColumnIndexOrThrow(COLUMN_STAGE);
            final int stage = cursor.getInt(idxStage);
            final int idxString = cursor.getColumnIndexOrThrow(COLUMN_STRING);
            final String str = cursor.getString(idxString);

            rankList.add(new RankInfo(tabId, stage, str));
        }

        cursor.close();

        return rankList;
    }

    public int getTabNum() {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
        int num = 0;

        if (cursor.moveToNext()) {
            // SQLite names the result column after its expression, so the literal count(*) finds
            // it.
            final int idx = cursor.getColumnIndexOrThrow("count(*)");
            num = cursor.getInt(idx);
        }

        cursor.close();

        return num;
    }

    /**
     * Returns the 0-based position of the tab among all tabs in id order. Example: ids 1, 4 and 7
     * with id 7 give 2. An unknown id runs off the end and returns the number of tabs.
     */
    public int getTabNo(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, null, null, null, null, null, COLUMN_ID);
        int no = 0;

        while (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_ID);

            if (cursor.getInt(idx) == id) {
                break;
            }

            no++;
        }

        cursor.close();

        return no;
    }

    /**
     * Builds the full model in three passes: a Tab per row in id order, then reappear links
     * between stages, then team colors grouped by stage. The later passes find stages through
     * getStage(tabList, id), so they only reach stages the Tab objects already hold.
     */
    public ArrayList<Tab> getTab() {
        final ArrayList<Tab> tabList = new ArrayList<>();
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        {
            final Cursor cursor = db.query(TAB_TABLE_NAME, null, null, null, null, null, COLUMN_ID);

            while (cursor.moveToNext()) {
                final int idxId = cursor.getColumnIndexOrThrow(COLUMN_ID);
                final int tabId = cursor.getInt(idxId);

                tabList.add(new Tab(this, tabId));
            }

            cursor.close();
        }

        {
            final Cursor cursor = db.query(REAPPEAR_TABLE_NAME, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                final int idxStage = cursor.getColumnIndexOrThrow(COLUMN_STAGE);
                final int stage = cursor.getInt(idxStage);
                final int idxResult = cursor.getColumnIndexOrThrow(COLUMN_RESULT);
                final int result = cursor.getInt(idxResult);
                final int idxReappearStage = cursor.getColumnIndexOrThrow(COLUMN_REAPPEAR_STAGE);
                final int reappearStage = cursor.getInt(idxReappearStage);
                // Every tab is searched, so the two ends of a link may sit in different tabs. rep
                // is null when no tab holds the target id and is passed on as null.
                final Stage org = getStage(tabList, stage);
                final Stage rep = getStage(tabList, reappearStage);

                assert org != null;
                // Result 0 is the loser link and any other value the winner link, matching
                // setReappear, which writes 1 for WINNER.
                if (result == 0) {
                    org.setLoserStage(rep);
                } else {
                    org.setWinnerStage(rep);
                }
            }

            cursor.close();
        }

        {
            // Rows are grouped by stage id first, so each stage receives its complete color list
            // in one setStageInfo call.
            final HashMap<Integer, ArrayList<ColorInf>> teamColorMap = new HashMap<>();
            final Cursor cursor = db.query(TEAM_COLOR_TABLE_NAME, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                ArrayList<ColorInf> colorList;
                final int idxStage = cursor.getColumnIndexOrThrow(COLUMN_STAGE);
                final int stage = cursor.getInt(idxStage);
                final int idxKind = cursor.getColumnIndexOrThrow(COLUMN_KIND);
                final int kind = cursor.getInt(idxKind);
                final int idxColor = cursor.getColumnIndexOrThrow(COLUMN_COLOR);
                final int packedColor = cursor.getInt(idxColor);
                final int red = packedColor & 0xff;
                final int green = (packedColor >> 8) & 0xff;
                final int blue = (packedColor >> 16) & 0xff;
                final int idxBold = cursor.getColumnIndexOrThrow(COLUMN_BOLD);
                final boolean bold = cursor.getInt(idxBold) == 1;
                final int idxItalic = cursor.getColumnIndexOrThrow(COLUMN_ITALIC);
                final boolean italic = cursor.getInt(idxItalic) == 1;
                final int idxUnderline = cursor.getColumnIndexOrThrow(COLUMN_UNDERLINE);
                final boolean underline = cursor.getInt(idxUnderline) == 1;
                final Embel embel = new Embel(bold, italic, underline, new RgbColor(red, green, blue));

                if (!teamColorMap.containsKey(stage)) {
                    colorList = new ArrayList<>();
                    teamColorMap.put(stage, colorList);
                } else {
                    colorList = teamColorMap.get(stage);
                }

                assert colorList != null;
                colorList.add(new ColorInf(kind, embel));
            }

            for (final int stage: teamColorMap.keySet()) {
                final Stage stageObj = getStage(tabList, stage);

                assert stageObj != null;
                stageObj.setStageInfo(teamColorMap.get(stage));
            }

            cursor.close();
        }

        return tabList;
    }

    /**
     * Loads a tab's bracket from its final stage downward and returns the first team. Teams are
     * linked by setNextTeam in the order the walk meets them, up side before down side, which is
     * the chain addTeam scans for used names. The walk must reach at least one team row, since
     * it.next() on an empty list throws NoSuchElementException.
     */
    public Stage getStage(final Tab tab) {
        final int tabId = tab.getId();
        final ArrayList<Stage> teamList = new ArrayList<>();
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        {
            final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_FINAL_STAGE}, COLUMN_ID + " = " + tabId, null, null, null, null);

            if (cursor.moveToNext()) {
                final int idxId = cursor.getColumnIndexOrThrow(COLUMN_FINAL_STAGE);
                final int finalStageId = cursor.getInt(idxId);
                // The root match has no parent, so null is passed.
                final Stage top = new Stage(this, tab, finalStageId, null);
                getStage(top, teamList);
            }

            cursor.close();
        }
        final Iterator<Stage> it = teamList.iterator();
        Stage before = it.next();

        while (it.hasNext()) {
            final Stage next = it.next();

            before.setNextTeam(next);
            before = next;
        }

        return teamList.get(0);
    }

    /**
     * Fills target from its row and recurses. A level above 0 is a match: its line comment, style
     * and result are set, children for the up and down ids are created with target as parent, and
     * each is loaded in turn, up first. Level 0 is a team: only its name is set and it is appended
     * to teamList. No row for the id leaves target untouched.
     */
    public void getStage(final Stage target, final ArrayList<Stage> teamList) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(STAGE_TABLE_NAME, new String[]{
                        COLUMN_STAGE,
                        COLUMN_NAME,
                        COLUMN_LINE_COMMENT,
                        COLUMN_COLOR,
                        COLUMN_BOLD,
                        COLUMN_ITALIC,
                        COLUMN_UNDERLINE,
                        COLUMN_RESULT,
                        COLUMN_UP_STAGE,
                        COLUMN_DOWN_STAGE
                },
                COLUMN_ID + " = " + target.getId(), null, null, null, null);

        if (cursor.moveToNext()) {
            final int idxStage = cursor.getColumnIndexOrThrow(COLUMN_STAGE);
            final byte stage = (byte) cursor.getInt(idxStage);

            if (stage > 0) {
                final int idxLineComment = cursor.getColumnIndexOrThrow(COLUMN_LINE_COMMENT);
                final String strComment = cursor.getString(idxLineComment);
                final int idxColor = cursor.getColumnIndexOrThrow(COLUMN_COLOR);
                final int packedColor = cursor.getInt(idxColor);
                final int red = packedColor & 0xff;
                final int green =  (packedColor >> 8) & 0xff;
                final int blue = (packedColor >> 16) & 0xff;
                final int idxBold = cursor.getColumnIndexOrThrow(COLUMN_BOLD);
                final boolean bold = cursor.getInt(idxBold) == 1;
                final int idxItalic = cursor.getColumnIndexOrThrow(COLUMN_ITALIC);
                final boolean italic = cursor.getInt(idxItalic) == 1;
                final int idxUnderline = cursor.getColumnIndexOrThrow(COLUMN_UNDERLINE);
                final boolean underline = cursor.getInt(idxUnderline) == 1;
                final Embel embel = new Embel(bold, italic, underline, new RgbColor(red, green, blue));
                Result result = Result.NONE;
                final int idxResult = cursor.getColumnIndexOrThrow(COLUMN_RESULT);
                final int res = cursor.getInt(idxResult);

                // A code other than 0, 1 or 2 leaves the result as NONE.
                switch (res) {
                case 0:
                    result = Result.NONE;
                    break;
                case 1:
                    result = Result.UP_TEAM_WIN;
                    break;
                case 2:
                    result = Result.DOWN_TEAM_WIN;
                    break;
                }

                target.setStageInfo(stage, strComment, embel, result);
                final int idxUpStage = cursor.getColumnIndexOrThrow(COLUMN_UP_STAGE);
                final int upStageId = cursor.getInt(idxUpStage);
                final int idxDownStage = cursor.getColumnIndexOrThrow(COLUMN_DOWN_STAGE);
                final int downStageId = cursor.getInt(idxDownStage);
                final Stage up = new Stage(this, target.getTab(), upStageId, target);
                final Stage down = new Stage(this, target.getTab(), downStageId, target);

                target.setPreStage(up, down);
                getStage(up, teamList);
                getStage(down, teamList);
            } else {
                final int idxName = cursor.getColumnIndexOrThrow(COLUMN_NAME);
                final String name = cursor.getString(idxName);

                target.setStageInfo(name);
                teamList.add(target);
            }
        }

        cursor.close();
    }

    /**
     * Returns the empty string when no stage row has the id.
     */
    public String getComment(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(STAGE_TABLE_NAME, new String[]{COLUMN_COMMENT}, COLUMN_ID + " = " + id, null, null, null, null);
        String str = "";

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_COMMENT);
            str = cursor.getString(idx);
        }

        cursor.close();

        return str;
    }

    /**
     * The waiting group half of a draw entry; 0 means none is waiting.
     */
    public int getLotGroup(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_GROUP}, COLUMN_ID + " = " + id, null, null, null, null);
        int group = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_GROUP);
            group = cursor.getInt(idx);
        }

        cursor.close();

        return group;
    }

    /**
     * The waiting place half of a draw entry; 0 means none is waiting.
     */
    public int getLotPlace(final int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(TAB_TABLE_NAME, new String[]{COLUMN_PLACE}, COLUMN_ID + " = " + id, null, null, null, null);
        int place = 0;

        if (cursor.moveToNext()) {
            final int idx = cursor.getColumnIndexOrThrow(COLUMN_PLACE);
            place = cursor.getInt(idx);
        }

        cursor.close();

        return place;
    }

    /**
     * Maps place to group for every draw result of the tab. The TreeMap keeps places ascending,
     * and a repeated place keeps the last row read.
     */
    public TreeMap<Integer, Integer> getLotResultList(final int id) {
        final TreeMap<Integer, Integer> lotResultList = new TreeMap<>();
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        final Cursor cursor = db.query(LOT_TABLE_NAME, new String[] {COLUMN_PLACE, COLUMN_GROUP}, COLUMN_ID + " = " + id, null, null, null, COLUMN_PLACE);

        while (cursor.moveToNext()) {
            final int idxPlace = cursor.getColumnIndexOrThrow(COLUMN_PLACE);
            final int place = cursor.getInt(idxPlace);
            final int idxGroup = cursor.getColumnIndexOrThrow(COLUMN_GROUP);
            final int group = cursor.getInt(idxGroup);

            lotResultList.put(place, group);
        }

        cursor.close();

        return lotResultList;
    }

    public int getCurrentTab() {
        final SharedPreferences pref = getSharedPreferences();

        return pref.getInt(KEY_CURRENT_TAB, -1);
    }

    public boolean isModify() {

        return getSharedPreferences().getBoolean(KEY_MODIFY, false);
    }

    /**
     * Each reader below follows one rule: a state number other than the stored one gets the
     * default false, 0 or empty result, so a caller from an earlier exchange never sees a later
     * exchange's data.
     */
    @Override
    public boolean hasMessage(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return false;
        }

        return pref.getBoolean(KEY_HAS_MESSAGE, false);
    }

    @Override
    public int getArg1(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return 0;
        }

        return pref.getInt(KEY_MESSAGE_ARG1, 0);
    }

    @Override
    public int getArg2(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return 0;
        }

        return pref.getInt(KEY_MESSAGE_ARG2, 0);
    }

    /**
     * Decodes the Base64 text written by setMessage back into an object; a mismatched state gets
     * an empty String instead.
     */
    @Override
    public Serializable getObj(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return "";
        }

        return Util.SerializableFromBase64(pref.getString(KEY_MESSAGE_OBJ, ""));
    }

    @Override
    public boolean isCanceled(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return false;
        }

        return pref.getBoolean(KEY_IS_CANCELED, false);
    }

    @Override
    public boolean isError(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return false;
        }

        return pref.getBoolean(KEY_ERROR, false);
    }

    @Override
    public String getErrorMessage(final int state) {
        final SharedPreferences pref = getSharedPreferences();

        if (pref.getInt(KEY_STATE_NO, 0) != state) {

            return "";
        }

        return pref.getString(KEY_ERROR_MESSAGE, "");
    }

    /**
     * All preference keys live in the default SharedPreferences of the Context passed to the
     * constructor.
     */
    private SharedPreferences getSharedPreferences() {

        return PreferenceManager.getDefaultSharedPreferences(m_context);
    }


    /**
     * Table names. sqlite_sequence is SQLite's own table of autoincrement counters, read by addTab
     * and addTeam and emptied by clear and setLoadData.
     */
    private static final String TAB_TABLE_NAME = "tab";
    private static final String LOT_TABLE_NAME = "lot";
    private static final String DEFAULT_TEAM_COLOR_TABLE_NAME = "default_team_color";
    private static final String FREE_STR_TABLE_NAME = "free_str";
    private static final String STAGE_TABLE_NAME = "stage";
    private static final String RANK_INFO_TABLE_NAME = "rank_info";
    private static final String REAPPEAR_TABLE_NAME = "reappear";
    private static final String TEAM_COLOR_TABLE_NAME = "team_color";
    private static final String SQLITE_SEQUENCE_TABLE_NAME = "sqlite_sequence";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_SEQ = "seq";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_COLOR = "color";
    private static final String COLUMN_BOLD = "bold";
    private static final String COLUMN_ITALIC = "italic";
    private static final String COLUMN_UNDERLINE = "underline";
    private static final String COLUMN_BACK_COLOR = "back_color";
    private static final String COLUMN_DEFAULT_COLOR = "default_color";
    private static final String COLUMN_WIN_COLOR = "win_color";
    private static final String COLUMN_PRINT_COLOR = "print_color";
    private static final String COLUMN_DISP_MODE = "disp_mode";
    private static final String COLUMN_TEAM_NAME_WIDTH = "team_name_width";
    private static final String COLUMN_ROUND1_STAGE_WIDTH = "round1_stage_width";
    private static final String COLUMN_STAGE_WIDTH = "stage_width";
    private static final String COLUMN_LOT_FLAG = "lot_flag";
    private static final String COLUMN_FINAL_STAGE = "final_stage";
    private static final String COLUMN_TAB = "tab";
    private static final String COLUMN_X = "x";
    private static final String COLUMN_Y = "y";
    private static final String COLUMN_STRING = "string";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_STAGE = "stage";
    private static final String COLUMN_KIND = "kind";
    private static final String COLUMN_LINE_COMMENT = "line_comment";
    private static final String COLUMN_COMMENT = "comment";
    private static final String COLUMN_RESULT = "result";
    private static final String COLUMN_REAPPEAR_STAGE = "reappear_stage";
    private static final String COLUMN_UP_STAGE = "up_stage";
    private static final String COLUMN_DOWN_STAGE = "down_stage";
    /**
     * The tab table uses these columns for a half-entered draw, while the lot table keeps finished
     * draw results under the same names.
     */
    private static final String COLUMN_GROUP = "lot_group";
    private static final String COLUMN_PLACE = "lot_place";

    private static final String DATABASE_NAME = "tnmnt.db";
    private static final int DATABASE_VERSION = 100;

    /**
     * KEY_TMP_FNAME and KEY_FNAME are the two file slots of setFile and getFile. The argument,
     * object, flag and state keys form the single message slot of the StateHolder methods.
     */
    private static final String KEY_TMP_FNAME = "temporary fname";
    private static final String KEY_FNAME = "fname";
    private static final String KEY_VERSION = "version";
    private static final String KEY_MESSAGE_ARG1 = "arg1";
    private static final String KEY_MESSAGE_ARG2 = "arg2";
    private static final String KEY_MESSAGE_OBJ = "obj";
    private static final String KEY_HAS_MESSAGE = "has message";
    private static final String KEY_IS_CANCELED = "is canceled";
    private static final String KEY_ERROR = "error state";
    private static final String KEY_ERROR_MESSAGE = "error message";
    private static final String KEY_STATE_NO = "state number";

    private static final String KEY_MODIFY = "modify";
    private static final String KEY_CURRENT_TAB = "current tab";

    /**
     * Used for the default SharedPreferences and for the ContentResolver and FileContract calls in
     * setFile and getFile.
     */
    private final Context m_context;
    /**
     * Created once in the constructor; every database method asks it for a connection at the time
     * of the call.
     */
    private final DBHelper m_helper;

    /**
     * Opens tnmnt.db through SQLiteOpenHelper and builds all eight tables when the file is first
     * created.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(final Context ctx) {

            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // A tab row holds its display settings, the id of its root match in final_stage, and
            // one half-entered draw in lot_group and lot_place.
            db.execSQL("create table " + TAB_TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_TITLE + " text, "
                    + COLUMN_COLOR + " integer, "
                    + COLUMN_BOLD + " integer, "
                    + COLUMN_ITALIC + " integer, "
                    + COLUMN_UNDERLINE + " integer, "
                    + COLUMN_BACK_COLOR + " integer, "
                    + COLUMN_DEFAULT_COLOR + " integer, "
                    + COLUMN_WIN_COLOR + " integer, "
                    + COLUMN_PRINT_COLOR + " integer, "
                    + COLUMN_DISP_MODE + " integer, "
                    + COLUMN_TEAM_NAME_WIDTH + " integer, "
                    + COLUMN_ROUND1_STAGE_WIDTH + " integer, "
                    + COLUMN_STAGE_WIDTH + " integer, "
                    + COLUMN_LOT_FLAG + " integer, "
                    + COLUMN_FINAL_STAGE + " integer, "
                    + COLUMN_GROUP + " integer, "
                    + COLUMN_PLACE + " integer)");
            db.execSQL("create table " + DEFAULT_TEAM_COLOR_TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_TAB + " integer, "
                    + COLUMN_KIND + " integer, "
                    + COLUMN_COLOR + " integer, "
                    + COLUMN_BOLD + " integer, "
                    + COLUMN_ITALIC + " integer, "
                    + COLUMN_UNDERLINE + " integer)");
            db.execSQL("create table " + FREE_STR_TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_TAB + " integer, "
                    + COLUMN_X + " integer, "
                    + COLUMN_Y + " integer, "
                    + COLUMN_STRING + " text, "
                    + COLUMN_DIRECTION + " integer, "
                    + COLUMN_COLOR + " integer, "
                    + COLUMN_BOLD + " integer, "
                    + COLUMN_ITALIC + " integer, "
                    + COLUMN_UNDERLINE + " integer)");
            db.execSQL("create table " + RANK_INFO_TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_TAB + " integer, "
                    + COLUMN_STAGE + " integer, "
                    + COLUMN_STRING + " text)");
            // One table holds both teams and matches: level 0 rows are teams with a name, and
            // higher rows are matches whose up_stage and down_stage point at child rows in this
            // same table.
            db.execSQL("create table " + STAGE_TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_STAGE + " integer, "
                    + COLUMN_NAME + " integer, "
                    + COLUMN_LINE_COMMENT + " integer, "
                    + COLUMN_COLOR + " integer, "
                    + COLUMN_BOLD + " integer, "
                    + COLUMN_ITALIC + " integer, "
                    + COLUMN_UNDERLINE + " integer, "
                    + COLUMN_COMMENT + " integer, "
                    + COLUMN_UP_STAGE + " integer, "
                    + COLUMN_DOWN_STAGE + " integer, "
                    + COLUMN_RESULT + " integer)");
            // Reappear rows have no id column; they are found and removed by their stage and
            // reappear_stage values.
            db.execSQL("create table " + REAPPEAR_TABLE_NAME + "("
                    + COLUMN_STAGE + " integer, "
                    + COLUMN_RESULT + " integer, "
                    + COLUMN_REAPPEAR_STAGE + " integer)");
            db.execSQL("create table " + TEAM_COLOR_TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_STAGE + " integer, "
                    + COLUMN_KIND + " integer, "
                    + COLUMN_COLOR + " integer, "
                    + COLUMN_BOLD + " integer, "
                    + COLUMN_ITALIC + " integer, "
                    + COLUMN_UNDERLINE + " integer)");
            // The id column here holds a tab id, not a key of its own, so several draw results of
            // one tab share it.
            db.execSQL("create table " + LOT_TABLE_NAME + "("
                    + COLUMN_ID + " integer, "
                    + COLUMN_PLACE + " integer, "
                    + COLUMN_GROUP + " integer)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }
}
