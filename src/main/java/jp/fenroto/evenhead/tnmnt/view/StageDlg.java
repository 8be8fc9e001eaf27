/*
 * Shows a dialog with the details of one match: the round title, both team names with ○/× marks, a
 * one-line comment and a monospaced full comment, plus OK, Back and Edit buttons. Team-name
 * clicks, Edit, Back and the back key hand off to listeners set by the caller. A shared one-shot
 * flag lets only the first of these actions (or the caller's isClicked check) go through. The five
 * scroll positions and that flag go into the saved state. On restore they are applied through
 * posted runnables after layout; onStop cancels any still pending, and onSaveInstanceState saves
 * their positions if they have not yet run.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;

public class StageDlg extends Dialog {

    /**
     * Opens the next dialog for the team stage behind the lower side (team B) and closes this one.
     * The flag is set before the listener check, so with no listener any further action on this
     * dialog is ignored.
     */
    private class OnTeamBName implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (m_is_clicked)
                return;
            m_is_clicked = true;
            if (m_next_dlg_listener != null) {
                m_next_dlg_listener.nextDlg(m_stage.getDownStage().getTeamStage());
                dismiss();
            }
        }
    }

    /**
     * Same as OnTeamBName but for the upper side (team A).
     */
    private class OnTeamAName implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (m_is_clicked)
                return;
            m_is_clicked = true;
            if (m_next_dlg_listener != null) {
                m_next_dlg_listener.nextDlg(m_stage.getUpStage().getTeamStage());
                dismiss();
            }
        }
    }

    /**
     * Calls the edit listener without a null check, so setEditDlgListener must be called before
     * the Edit button can be pressed.
     */
    private class OnEdit implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (m_is_clicked)
                return;
            m_is_clicked = true;
            m_edit_dlg_listener.edit();
            dismiss();
        }
    }

    /**
     * Calls the back listener without a null check; the Back button is enabled by
     * setBackDlgListener.
     */
    private class OnBack implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (m_is_clicked)
                return;
            m_is_clicked = true;
            m_back_dlg_listener.back();
            dismiss();
        }
    }

    /**
     * Pending horizontal scroll for team A's name. run clears the field first so that save and
     * onStop treat the scroll as done and read the live position instead.
     */
    private class ScrollTeamA implements Runnable {

        private final int m_pos;

        private ScrollTeamA(int pos) {
            m_pos = pos;
        }

        @Override
        public void run() {
            m_run_scroll_team_a = null;
            m_sv_team_a.scrollTo(m_pos, 0);
        }
    }

    private class ScrollTeamB implements Runnable {

        private final int m_pos;

        private ScrollTeamB(int pos) {
            m_pos = pos;
        }

        @Override
        public void run() {
            m_run_scroll_team_b = null;
            m_sv_team_b.scrollTo(m_pos, 0);
        }
    }

    /**
     * The whole-dialog scroll is vertical, so the position goes to y, unlike the other four
     * runnables.
     */
    private class ScrollWhole implements Runnable {

        private final int m_pos;

        private ScrollWhole(int pos) {
            m_pos = pos;
        }

        @Override
        public void run() {
            m_run_scroll_whole = null;
            m_sv_whole.scrollTo(0, m_pos);
        }
    }

    private class ScrollLineComment implements Runnable {

        private final int m_pos;

        private ScrollLineComment(int pos) {
            m_pos = pos;
        }

        @Override
        public void run() {
            m_run_scroll_line_comment = null;
            m_sv_line_comment.scrollTo(m_pos, 0);
        }
    }

    private class ScrollComment implements Runnable {

        private final int m_pos;

        private ScrollComment(int pos) {
            m_pos = pos;
        }

        @Override
        public void run() {
            m_run_scroll_comment = null;
            m_sv_comment.scrollTo(m_pos, 0);
        }
    }

    /**
     * Bundle keys for the five scroll positions and the click flag; restore reads back exactly
     * these keys.
     */
    private static final String KEY_SCROLL_TEAM_A = "scroll of team a";
    private static final String KEY_SCROLL_TEAM_B = "scroll of team b";
    private static final String KEY_SCROLL_WHOLE = "scroll of whole";
    private static final String KEY_SCROLL_LINE_COMMENT = "scroll of line comment";
    private static final String KEY_SCROLL_COMMENT = "scroll of comment";
    private static final String KEY_IS_CLICKED = "is clicked";

    private final Stage m_stage;
    private final HorizontalScrollView m_sv_team_a;
    private final HorizontalScrollView m_sv_team_b;
    private final ScrollView m_sv_whole;
    private final HorizontalScrollView m_sv_line_comment;
    private final HorizontalScrollView m_sv_comment;
    private final Button m_btn_ok;
    private final Button m_btn_back;
    private NextDlgListener m_next_dlg_listener;
    private EditDlgListener m_edit_dlg_listener;
    private BackDlgListener m_back_dlg_listener;
    /**
     * Each field is non-null only between onRestoreInstanceState posting the runnable and the
     * runnable running.
     */
    private ScrollTeamA m_run_scroll_team_a = null;
    private ScrollTeamB m_run_scroll_team_b = null;
    private ScrollWhole m_run_scroll_whole = null;
    private ScrollLineComment m_run_scroll_line_comment = null;
    private ScrollComment m_run_scroll_comment = null;
    /**
     * Set by the first handled action so later clicks or back presses do nothing; kept across
     * saved state so a restored dialog stays locked.
     */
    private boolean m_is_clicked = false;

    StageDlg(Context context, Stage stage) {
        super(context);
        setContentView(R.layout.stage);
        setTitle("対戦詳細");
        final TextView txt_round = findViewById(R.id.txt_stage_round);
        final TextView txt_team_a_result = findViewById(R.id.txt_stage_team_a_result);
        m_sv_team_a = findViewById(R.id.sv_stage_team_a);
        final TextView txt_team_a_name = findViewById(R.id.txt_stage_team_a_name);
        m_sv_team_b = findViewById(R.id.sv_stage_team_b);
        final TextView txt_team_b_name = findViewById(R.id.txt_stage_team_b_name);
        final TextView txt_team_b_result = findViewById(R.id.txt_stage_team_b_result);
        m_sv_whole = findViewById(R.id.sv_stage_whole);
        m_sv_line_comment = findViewById(R.id.sv_stage_line_comment);
        final TextView txt_line_comment = findViewById(R.id.txt_stage_line_comment);
        m_sv_comment = findViewById(R.id.sv_stage_comment);
        final TextView txt_comment = findViewById(R.id.txt_stage_comment);
        m_btn_back = findViewById(R.id.btn_stage_back);
        final Button btn_edit = findViewById(R.id.btn_stage_edit);
        m_btn_ok = findViewById(R.id.btn_stage_ok);

        m_stage = stage;

        // The tab name and the stage name are joined with a space only when the tab name is not
        // empty, e.g. tab "A" and stage "Final" give "A Final", while an empty tab gives "Final".
        String title = stage.getTab().getName();
        if (!title.isEmpty())
            title += " ";
        title += stage.getStageName();
        txt_round.setText(title);

        String team_a_result;
        String team_b_result;
        // The up stage is always team A and the down stage team B. With no winner yet both marks
        // are blank; otherwise the winning side gets ○ and the other ×.
        if (stage.getWinner() == null) {
            team_a_result = "";
            team_b_result = "";
        } else {
            if (stage.getWinner() == stage.getUpStage()) {
                team_a_result = "○";
                team_b_result = "×";
            } else {
                team_a_result = "×";
                team_b_result = "○";
            }
        }
        txt_team_a_result.setText(team_a_result);

        final boolean is_after_lot_round = stage.getTab().isAfterLotRound(stage.getStage());
        String name;
        // teamがなければ未定と表示する
        if (is_after_lot_round) {
            name = "未定";
            txt_team_a_name.setText(name);
            txt_team_b_name.setText(name);
        } else {
            String team_name = stage.getUpStage().getName();
            // A side with no name shows the undecided label and gets no click listener, so only
            // named teams can open the next dialog.
            if (team_name == null)
                name = "未定";
            else {
                name = team_name;
                txt_team_a_name.setClickable(true);
                txt_team_a_name.setOnClickListener(new OnTeamAName());
            }
            txt_team_a_name.setText(name);
            team_name = stage.getDownStage().getName();
            if (team_name == null)
                name = "未定";
            else {
                name = team_name;
                txt_team_b_name.setClickable(true);
                txt_team_b_name.setOnClickListener(new OnTeamBName());
            }
            txt_team_b_name.setText(name);
        }
        txt_team_b_result.setText(team_b_result);

        txt_line_comment.setText(stage.getLineComment());

        txt_comment.setText(stage.getComment());
        txt_comment.setTypeface(Typeface.MONOSPACE);

        // The OK button gets its listener only through setOnOkClickListener.
        m_btn_back.setOnClickListener(new OnBack());
        btn_edit.setOnClickListener(new OnEdit());

        final Window window = getWindow();
        // Done after setContentView so the dialog spans the screen width while its height follows
        // the content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onBackPressed() {
        // With a back listener set, the listener runs and the dialog closes; otherwise the
        // dialog's default back handling runs. Either way the click flag is set first.
        if (m_is_clicked)
            return;
        m_is_clicked = true;
        if (m_back_dlg_listener != null) {
            m_back_dlg_listener.back();
            dismiss();
        } else
            super.onBackPressed();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Saves the current click flag; callers can use the overload to save a different one.
        return onSaveInstanceState(m_is_clicked);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // レイアウトされた後にスクロールする
        m_run_scroll_team_a = new ScrollTeamA(savedInstanceState.getInt(KEY_SCROLL_TEAM_A));
        m_sv_team_a.post(m_run_scroll_team_a);
        m_run_scroll_team_b = new ScrollTeamB(savedInstanceState.getInt(KEY_SCROLL_TEAM_B));
        m_sv_team_b.post(m_run_scroll_team_b);
        m_run_scroll_whole = new ScrollWhole(savedInstanceState.getInt(KEY_SCROLL_WHOLE));
        m_sv_whole.post(m_run_scroll_whole);
        m_run_scroll_line_comment = new ScrollLineComment(savedInstanceState.getInt(KEY_SCROLL_LINE_COMMENT));
        m_sv_line_comment.post(m_run_scroll_line_comment);
        m_run_scroll_comment = new ScrollComment(savedInstanceState.getInt(KEY_SCROLL_COMMENT));
        m_sv_comment.post(m_run_scroll_comment);
        // Restored after the runnables are posted; they run later, so the order does not affect
        // them.
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
    }

    @Override
    protected void onStop() {
        // Drops scrolls that were posted but never run, so they cannot touch the views after the
        // dialog stops.
        if (m_run_scroll_team_a != null)
            m_sv_team_a.removeCallbacks(m_run_scroll_team_a);
        if (m_run_scroll_team_b != null)
            m_sv_team_b.removeCallbacks(m_run_scroll_team_b);
        if (m_run_scroll_whole != null)
            m_sv_whole.removeCallbacks(m_run_scroll_whole);
        if (m_run_scroll_line_comment != null)
            m_sv_line_comment.removeCallbacks(m_run_scroll_line_comment);
        if (m_run_scroll_comment != null)
            m_sv_comment.removeCallbacks(m_run_scroll_comment);
        super.onStop();
    }

    // スクロール位置と指定したクリック状態を保存する
    Bundle onSaveInstanceState(boolean is_clicked) {
        Bundle bundle = super.onSaveInstanceState();
        // A runnable still pending means layout has not applied the restored position yet, so its
        // target is saved instead of the live scroll, which would still be 0.
        if (m_run_scroll_team_a != null)
            bundle.putInt(KEY_SCROLL_TEAM_A, m_run_scroll_team_a.m_pos);
        else
            bundle.putInt(KEY_SCROLL_TEAM_A, m_sv_team_a.getScrollX());
        if (m_run_scroll_team_b != null)
            bundle.putInt(KEY_SCROLL_TEAM_B, m_run_scroll_team_b.m_pos);
        else
            bundle.putInt(KEY_SCROLL_TEAM_B, m_sv_team_b.getScrollX());
        // Vertical, matching ScrollWhole, so getScrollY is read here.
        if (m_run_scroll_whole != null)
            bundle.putInt(KEY_SCROLL_WHOLE, m_run_scroll_whole.m_pos);
        else
            bundle.putInt(KEY_SCROLL_WHOLE, m_sv_whole.getScrollY());
        if (m_run_scroll_line_comment != null)
            bundle.putInt(KEY_SCROLL_LINE_COMMENT, m_run_scroll_line_comment.m_pos);
        else
            bundle.putInt(KEY_SCROLL_LINE_COMMENT, m_sv_line_comment.getScrollX());
        if (m_run_scroll_comment != null)
            bundle.putInt(KEY_SCROLL_COMMENT, m_run_scroll_comment.m_pos);
        else
            bundle.putInt(KEY_SCROLL_COMMENT, m_sv_comment.getScrollX());
        bundle.putBoolean(KEY_IS_CLICKED, is_clicked);
        return bundle;
    }

    void setOnOkClickListener(View.OnClickListener listener) {
        // Lets the caller handle OK directly; that handler can call isClicked to share the
        // one-shot guard.
        m_btn_ok.setOnClickListener(listener);
    }

    void setNextDlgListener(NextDlgListener listener) {
        // Without a listener, team-name clicks set the click flag but the dialog stays open.
        m_next_dlg_listener = listener;
    }

    void setBackDlgListener(BackDlgListener listener) {
        m_back_dlg_listener = listener;
        // Setting a back listener is what turns the Back button on.
        m_btn_back.setEnabled(true);
    }

    void setEditDlgListener(EditDlgListener listener) {
        m_edit_dlg_listener = listener;
    }

    boolean isClicked() {
        // Test-and-set of the shared flag: the first call returns false and claims the action, and
        // every later call, or any call after a handled click, returns true.
        if (m_is_clicked)
            return true;
        m_is_clicked = true;
        return false;
    }

    /**
     * Callback that the Edit button runs just before this dialog closes.
     */
    interface EditDlgListener {
        void edit();
    }
}
