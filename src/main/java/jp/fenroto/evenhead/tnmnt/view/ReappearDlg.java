/*
 * Dialog for picking which earlier match result brings an existing team back into the given Stage:
 * the loser of a match, or the winner of a match with no next stage. The constructor keeps only
 * tabs that have at least one such match. setCmbTab fills the stage spinner with ReappearStage
 * choices for the chosen tab, and getStage returns the one selected. When the target's getStage()
 * value is 0 and a loser or winner source is already set, that source is preselected and the
 * dialog starts unmodified. The cancel confirmation, the clicked and dialog-open flags, and state
 * saving work as in the other dialogs here.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.ReappearResult;
import jp.fenroto.evenhead.tnmnt.data.ReappearStage;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

class ReappearDlg extends Dialog {
    private static final String KEY_SELECT_TAB_POSITION = "select position of combo of tab";
    private static final String KEY_CMB_TAB_POPUP = "popup of combo of tab";
    private static final String KEY_SELECT_STAGE_POSITION = "select position of combo of stage";
    private static final String KEY_CMB_STAGE_POPUP = "popup of combo of stage";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    private static final String KEY_IS_MODIFY = "is modify";

    /**
     * Target stage that every canSetLoser and canSetWinner check is made against.
     */
    private final Stage m_stage;
    /**
     * Tabs listed in the tab spinner, by position; tab_name holds the matching labels.
     */
    private final ArrayList<Tab> m_tab_list = new ArrayList<Tab>();
    private final ExtendSpinner m_cmb_tab;
    private final ExtendSpinner m_cmb_stage;
    private final Button m_btn_ok;
    /**
     * Tab whose choices fill the stage spinner; null until the first setCmbTab, so the first call
     * always builds the list.
     */
    private Tab m_sel_tab = null;
    private int m_sel_stage;
    /**
     * Stage-spinner position to ReappearStage; replaced on each rebuild.
     */
    private ArrayList<ReappearStage> m_stage_list = new ArrayList<ReappearStage>();
    private CancelCheckDlgFragment.ShowCancelCheckListener m_listener = null;
    private boolean m_is_clicked = false;
    private boolean m_is_dlg_opening = false;
    private boolean m_is_modify;

    ReappearDlg(Context context, Stage stage, ArrayList<Tab> tab_list) {
        super(context);
        m_stage = stage;
        setContentView(R.layout.reappear_dlg);
        setTitle("既存チーム再登場設定");

        m_cmb_tab = (ExtendSpinner)findViewById(R.id.cmb_lose_tab);
        m_cmb_stage = (ExtendSpinner)findViewById(R.id.cmb_lose_stage);
        m_btn_ok = (Button)findViewById(R.id.btn_lose_ok);
        Button btn_cancel = (Button)findViewById(R.id.btn_lose_cancel);
        m_cmb_tab.setOnItemSelectedListener(new OnCmbTab());
        btn_cancel.setOnClickListener(new OnCancel());

        final ArrayList<String> tab_name = new ArrayList<String>();
        final int n_tab = tab_list.size();
        // A tab is added once, at its first match that could supply a loser or a final winner.
        // Labels carry the 1-based position in tab_list, so the tab at index 2 reads "3.name" even
        // when earlier tabs are skipped.
        for (int i = 0; i < n_tab; ++i) {
            final Tab tab = tab_list.get(i);
            final ArrayList<Stage> match_list = tab.getMatchList();
            for (Stage match : match_list) {
                if (match.canSetLoser(m_stage)
                        || ((match.getNextStage() == null) && match.canSetWinner(m_stage))) {
                    m_tab_list.add(tab);
                    tab_name.add((i + 1) + "." + tab.getName());
                    break;
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, tab_name);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        m_cmb_tab.setAdapter(adapter);
        m_cmb_tab.setClickCheckListener(new SpinnerClickCheckListener());

        // A new setting counts as modified, so cancelling asks for confirmation; preselecting an
        // existing source below resets this.
        m_is_modify = true;
        // An existing source is looked up only when getStage() is 0; a loser source takes
        // precedence over a winner source.
        if (stage.getStage() == 0) {
            final Stage loser_stage = stage.getLoserStage();
            if (loser_stage != null) {
                final int tab_pos = m_tab_list.indexOf(loser_stage.getTab());
                m_cmb_tab.setSelection(tab_pos);
                // setCmbTab builds m_stage_list, stores m_sel_tab so the spinner's later callback
                // for this position returns early, and sets m_is_modify, which is reset below.
                // indexOf finds the entry through ReappearStage equality.
                setCmbTab(tab_pos);
                final ReappearStage r = new ReappearStage(loser_stage, ReappearResult.LOSER);
                m_sel_stage = m_stage_list.indexOf(r);
                m_cmb_stage.setSelection(m_sel_stage);
                m_is_modify = false;
            } else {
                final Stage winner_stage = stage.getWinnerStage();
                if (winner_stage != null) {
                    final int tab_pos = m_tab_list.indexOf(winner_stage.getTab());
                    m_cmb_tab.setSelection(tab_pos);
                    setCmbTab(tab_pos);
                    final ReappearStage r = new ReappearStage(winner_stage, ReappearResult.WINNER);
                    m_sel_stage = m_stage_list.indexOf(r);
                    m_cmb_stage.setSelection(m_sel_stage);
                    m_is_modify = false;
                }
            }
        }
        // m_sel_stage already holds the preselected position, so the spinner's first selection
        // callback does not count as an edit.
        m_cmb_stage.setClickCheckListener(new SpinnerClickCheckListener());
        m_cmb_stage.setOnItemSelectedListener(new OnCmbStage());

        final Window w = getWindow();
        w.setLayout(-1, -2);
    }

    @Override
    public void cancel() {
        // Unsaved changes with a listener show the confirmation instead of closing, at most once
        // while m_is_dlg_opening is set; otherwise the dialog closes.
        if (m_is_modify && (m_listener != null)) {
            if (m_is_dlg_opening)
                return;

            m_is_dlg_opening = true;
            m_listener.show();
        } else
            super.cancel();
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle bundle = super.onSaveInstanceState();
        bundle.putInt(KEY_SELECT_TAB_POSITION, m_cmb_tab.getSelectedItemPosition());
        bundle.putBundle(KEY_CMB_TAB_POPUP, m_cmb_tab.saveManagedDialogs());
        bundle.putInt(KEY_SELECT_STAGE_POSITION, m_cmb_stage.getSelectedItemPosition());
        bundle.putBundle(KEY_CMB_STAGE_POPUP, m_cmb_stage.saveManagedDialogs());
        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        bundle.putBoolean(KEY_IS_MODIFY, m_is_modify);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the stage list for the saved tab before the saved stage position is applied to
        // it. This sets m_is_modify, which the saved flag overwrites below.
        setCmbTab(savedInstanceState.getInt(KEY_SELECT_TAB_POSITION));
        m_cmb_tab.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_TAB_POPUP));
        m_sel_stage = savedInstanceState.getInt(KEY_SELECT_STAGE_POSITION);
        m_cmb_stage.setSelection(m_sel_stage);
        m_cmb_stage.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_STAGE_POPUP));
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
        m_is_modify = savedInstanceState.getBoolean(KEY_IS_MODIFY);
    }

    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
        @Override
        public void openDialog() {
            m_is_dlg_opening = true;
        }

        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog() {
            m_is_dlg_opening = false;
        }
    }

    void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener l) {
        m_listener = l;
    }

    private class OnCmbTab implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            setCmbTab(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Rebuilds the stage choices only when the tab actually changes. Matches are sorted by
     * CmpStage. Each match can then add a winner entry (only when it has no next stage) and a
     * loser entry, in that order, with labels kept in step with m_stage_list.
     */
    private void setCmbTab(int tab_idx) {
        Tab tab = m_tab_list.get(tab_idx);
        if (m_sel_tab == tab)
            return;

        m_is_modify = true;
        {
            m_stage_list = new ArrayList<ReappearStage>();
            final ArrayList<String> stage_name = new ArrayList<String>();
            ArrayList<Stage> match_list = tab.getMatchList();
            // Sorts the list returned by getMatchList in place.
            Collections.sort(match_list, new CmpStage());
            for (Stage stage : match_list) {
                if ((stage.getNextStage() == null) && stage.canSetWinner(m_stage)) {
                    final ReappearStage r = new ReappearStage(stage, ReappearResult.WINNER);
                    m_stage_list.add(r);
                    stage_name.add("優勝者");
                }
                if (stage.canSetLoser(m_stage)) {
                    final ReappearStage r = new ReappearStage(stage, ReappearResult.LOSER);
                    m_stage_list.add(r);
                    stage_name.add(stage.getStageName() + "の敗者");
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, stage_name);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            m_cmb_stage.setAdapter(adapter);
        }
        m_sel_tab = tab;
    }

    public ReappearStage getStage() {
        return m_stage_list.get(m_cmb_stage.getSelectedItemPosition());
    }

    void setOnOkClickListener(View.OnClickListener listener) {
        m_btn_ok.setOnClickListener(listener);
    }

    /**
     * Test-and-set: the first call returns false and marks the dialog clicked, and later calls
     * return true, so the caller's OK handling runs once.
     */
    boolean isClicked() {
        if (m_is_clicked)
            return true;

        m_is_clicked = true;
        return false;
    }

    void closeChildDialog() {
        m_is_dlg_opening = false;
    }

    private class OnCmbStage implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (m_sel_stage != i) {
                m_sel_stage = i;
                m_is_modify = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Clears m_is_modify so this button closes without confirmation; m_is_clicked ignores repeated
     * taps.
     */
    private class OnCancel implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (m_is_clicked)
                return;
            m_is_clicked = true;
            m_is_modify = false;
            cancel();
        }
    }

    /**
     * Orders matches by stage value descending, then by match number ascending within a stage.
     * Example: l=1 and r=3 give 1, so stage 3 sorts first. Both match numbers are looked up
     * through left's tab, which fits when one tab's list is sorted.
     */
    private static class CmpStage implements Comparator<Stage> {
        @Override
        public int compare(Stage left, Stage right) {
            final byte l = left.getStage();
            final byte r = right.getStage();
            if (l < r)
                return 1;
            if (l > r)
                return -1;

            return left.getTab().getMatchNo(left) - left.getTab().getMatchNo(right);
        }
    }
}
