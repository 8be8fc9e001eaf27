/*
 * Dialog for setting the tab, stage and result text of a new or existing RankInfo entry. The
 * constructor keeps only tabs that still have room. onCmbTab then fills the stage spinner with the
 * stages not yet used in the chosen tab. getTab, getStage and getName map the widget state back to
 * values for the OK listener. m_is_modify records unsaved edits, so cancel can go through a
 * confirmation listener. The save and restore pair carries selections, spinner popups, scroll
 * offsets and flags across recreation.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.RankInfo;

class RankSetDlg extends Dialog {
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use
     * the same key for each value.
     */
    private static final String KEY_SELECT_TAB_POS = "select position of combo of tab";
    private static final String KEY_CMB_TAB_POPUP = "popup of combo of tab";
    private static final String KEY_SELECT_STAGE_POS = "select position of combo of stage";
    private static final String KEY_CMB_STAGE_POPUP= "popup of combo of stage";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_RESULT_SCROLL = "result scroll";
    private static final String KEY_WHOLE_SCROLL = "whole scroll";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    private static final String KEY_MODIFY = "whether the data has modify";

    private final ScrollView m_sv_whole;
    private final ExtendSpinner m_cmb_tab;
    private final ExtendSpinner m_cmb_stage;
    private final HorizontalScrollView m_sv_result;
    private final EditText m_edit_result;
    private final Button m_btn_ok;

    private final ArrayList<Integer> m_tab = new ArrayList<Integer>();    // スピナーのインデックス→タブID
    /**
     * Replaced, not cleared, each time onCmbTab rebuilds the stage spinner, so getStage reads the
     * list behind the current adapter.
     */
    private ArrayList<Integer> m_stage;   // スピナーのインデックス→ステージ
    /**
     * Tab id whose stages fill the stage spinner; onCmbTab does nothing when asked for this id,
     * including the starting value 0.
     */
    private int m_sel_tab_id = 0;
    private int m_sel_stage = 0;
    private final ArrayList<RankInfo> m_rank_info;
    private final RankInfo m_cur_info;
    /**
     * Spinner position last handled; OnCmbTab compares against it so that a callback for the
     * position already set does not mark the data modified.
     */
    private int m_sel_tab;
    private CancelCheckDlgFragment.ShowCancelCheckListener m_listener = null;
    /**
     * Scroll restores posted by onRestoreInstanceState; each run nulls its own field, so a
     * non-null value means the scroll has not happened yet.
     */
    private WholeScroll m_run_whole_scroll = null;
    private ResultScroll m_run_result_scroll = null;
    /**
     * Set once the cancel button or clickButton fires, so later clicks are ignored; kept across
     * recreation.
     */
    private boolean m_is_clicked = false;
    /**
     * Shared by the spinner popups and the cancel confirmation, so cancel does not open a second
     * dialog while one is showing.
     */
    private boolean m_is_dlg_opening = false;
    /**
     * True when cancel should ask for confirmation before discarding the input.
     */
    private boolean m_is_modify = false;

    RankSetDlg(Context context, TabNameInfoList tab_list, ArrayList<RankInfo> rank_info,
               RankInfo cur_info) {
        super(context);

        setContentView(R.layout.rank_set_dlg);
        m_rank_info = rank_info;

        setTitle("順位設定");

        m_sv_whole = (ScrollView)findViewById(R.id.sv_rs_whole);
        m_cmb_tab = (ExtendSpinner)findViewById(R.id.cmb_rs_tab);
        m_cmb_stage = (ExtendSpinner)findViewById(R.id.cmb_rs_stage);
        m_sv_result = (HorizontalScrollView)findViewById(R.id.sv_rs_result);
        m_edit_result = (EditText)findViewById(R.id.edit_rs_result);
        m_btn_ok = (Button)findViewById(R.id.btn_rs_ok);
        final Button btn_cancel;
        {
            btn_cancel = (Button)findViewById(R.id.btn_rs_cancel);
        }
        m_cmb_tab.setOnItemSelectedListener(new OnCmbTab());
        m_cmb_tab.setClickCheckListener(new SpinnerClickCheckListener());
        m_cmb_stage.setOnItemSelectedListener(new OnCmbStage());
        m_cmb_stage.setClickCheckListener(new SpinnerClickCheckListener());
        m_edit_result.addTextChangedListener(new OnEditResult());
        btn_cancel.setOnClickListener(new OnCancel());

        // Builds m_tab and tab_name in parallel, so spinner position i shows tab_name.get(i) and
        // stands for tab id m_tab.get(i).
        ArrayList<String> tab_name = new ArrayList<String>();
        final int n_tab = tab_list.getNum();
        for (int i = 0; i < n_tab; ++i) {
            final TabNameInfo info = tab_list.getInfoByIdx(i);
            // Counts the entries already ranked in this tab; the test below keeps tabs with fewer
            // than 11, matching the 11 stages onCmbTab offers.
            int cnt = 0;
            for (RankInfo r : m_rank_info) {
                if (r.getTabId() == info.getTabId())
                    ++cnt;
            }
            // A full tab stays in the list when the entry being edited belongs to it.
            if (cnt < 11 || (cur_info != null && cur_info.getTabId() == info.getTabId())) {
                m_tab.add(info.getTabId());
                tab_name.add(info.getTabName());
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, tab_name);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        m_cmb_tab.setAdapter(adapter);

        // Edit mode: m_sel_tab and m_sel_stage hold the preselected positions before the spinners
        // report them, so the selection callbacks see no change and leave m_is_modify alone.
        if (cur_info != null) {
            // Must be assigned before onCmbTab, which reads it to keep the edited entry's own
            // stage selectable.
            m_cur_info = cur_info;
            final int tab_id = m_cur_info.getTabId();
            m_sel_tab = m_tab.indexOf(tab_id);
            m_cmb_tab.setSelection(m_sel_tab);
            onCmbTab(tab_id);
            m_sel_stage = m_stage.indexOf(cur_info.getStage());
            m_cmb_stage.setSelection(m_sel_stage);
            // setText fires afterTextChanged, which sets m_is_modify; the next line resets it, so
            // an untouched edit closes without confirmation.
            m_edit_result.setText(cur_info.getString());
            m_is_modify = false;
        } else {
            // New entry: the first tab is used, so m_tab must not be empty. m_is_modify starts
            // true, so cancelling asks for confirmation.
            m_cur_info = null;
            m_sel_tab = 0;
            onCmbTab(m_tab.get(0));
            m_sel_stage = 0;
            m_cmb_tab.setSelection(0);
            m_is_modify = true;
        }

        final Window w = getWindow();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        w.setLayout(-1, -2);
    }

    @Override
    public void cancel() {
        // With unsaved changes and a listener, the confirmation is shown instead of closing, and
        // m_is_dlg_opening blocks a second one. Otherwise, including after OnCancel clears
        // m_is_modify, the dialog closes normally.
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
        // Until the posted restore runs, the view may not have scrolled yet, so the pending target
        // is saved instead of the current offset.
        if (m_run_whole_scroll != null)
            bundle.putInt(KEY_WHOLE_SCROLL, m_run_whole_scroll.m_y);
        else
            bundle.putInt(KEY_WHOLE_SCROLL, m_sv_whole.getScrollY());
        // Selections are saved as spinner positions; they are valid only against lists rebuilt the
        // same way on restore.
        bundle.putInt(KEY_SELECT_TAB_POS, m_cmb_tab.getSelectedItemPosition());
        bundle.putBundle(KEY_CMB_TAB_POPUP, m_cmb_tab.saveManagedDialogs());
        bundle.putInt(KEY_SELECT_STAGE_POS, m_cmb_stage.getSelectedItemPosition());
        bundle.putBundle(KEY_CMB_STAGE_POPUP, m_cmb_stage.saveManagedDialogs());
        bundle.putInt(KEY_RESULT_SCROLL, m_sv_result.getScrollX());
        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        bundle.putBoolean(KEY_MODIFY, m_is_modify);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Scrolling is posted so that it runs after layout, when the ScrollView can reach the
        // offset.
        m_run_whole_scroll = new WholeScroll(savedInstanceState.getInt(KEY_WHOLE_SCROLL));
        m_sv_whole.post(m_run_whole_scroll);
        m_sel_tab = savedInstanceState.getInt(KEY_SELECT_TAB_POS);
        // Rebuilds the stage list for the saved tab first, so the saved stage position indexes the
        // same adapter.
        onCmbTab(m_tab.get(m_sel_tab));
        m_cmb_tab.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_TAB_POPUP));
        m_sel_stage = savedInstanceState.getInt(KEY_SELECT_STAGE_POS);
        m_cmb_stage.setSelection(m_sel_stage);
        m_cmb_stage.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_STAGE_POPUP));
        m_run_result_scroll = new ResultScroll(savedInstanceState.getInt(KEY_RESULT_SCROLL));
        m_sv_result.post(m_run_result_scroll);
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
        m_is_modify = savedInstanceState.getBoolean(KEY_MODIFY);
    }

    @Override
    protected void onStop() {
        // Drops scroll restores that have not run yet and closes the spinner popups before the
        // dialog stops.
        if (m_run_whole_scroll != null)
            m_sv_whole.removeCallbacks(m_run_whole_scroll);
        if (m_run_result_scroll != null)
            m_sv_result.removeCallbacks(m_run_result_scroll);
        m_cmb_tab.closeDialog();
        m_cmb_stage.closeDialog();
        super.onStop();
    }

    void setOnOkClickListener(View.OnClickListener listener) {
        m_btn_ok.setOnClickListener(listener);
    }

    void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener l) {
        m_listener = l;
    }

    /**
     * Lets both spinners read and write m_is_dlg_opening, the same flag cancel checks.
     */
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

    /**
     * A tab change rebuilds the stage spinner and counts as a modification; a callback for the
     * position already handled is ignored.
     */
    private class OnCmbTab implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (m_sel_tab != i) {
                m_sel_tab = i;
                onCmbTab(m_tab.get(i));
                m_is_modify = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private class OnCmbStage implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i != m_sel_stage) {
                m_sel_stage = i;
                m_is_modify = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Rebuilds the stage spinner for tab_id, listing stages from 11 down to 1. A stage is kept
     * when it is the edited entry's own stage in its own tab, or when no entry in m_rank_info uses
     * it in this tab. Example: tab 5 holds entries at stages 11 and 3, and the one at 3 is being
     * edited; the list is 10, 9, …, 4, 3, 2, 1. Stage 11 is dropped, and 3 stays because it is the
     * entry's own stage.
     */
    private void onCmbTab(int tab_id) {
        if (tab_id == m_sel_tab_id)
            return;
        m_stage = new ArrayList<Integer>();
        final ArrayList<String> stage_name = new ArrayList<String>();
        // Offer only stages still free in this tab, plus the one being edited
        for (int i = 11; i > 0; --i) {
            boolean ok = ((m_cur_info != null)
                    &&(m_cur_info.getTabId() == tab_id)
                    &&(m_cur_info.getStage() == i));
            if (!ok) {
                ok = true;
                for (RankInfo r : m_rank_info) {
                    if ((r.getTabId() == tab_id) && (r.getStage() == i)) {
                        ok = false;
                        break;
                    }
                }
            }
            if (!ok)
                continue;
            m_stage.add(i);
            stage_name.add(RankInfo.getStageName(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, stage_name);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        m_cmb_stage.setAdapter(adapter);
        // Recorded last, so a later call with the same id keeps the current adapter and selection.
        m_sel_tab_id = tab_id;
    }

    private class OnEditResult implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            m_is_modify = true;
        }
    }

    /**
     * Maps the current spinner positions back to ids; getStage does the same through m_stage.
     */
    public int getTab() {
        return m_tab.get(m_cmb_tab.getSelectedItemPosition());
    }

    public int getStage() {
        return m_stage.get(m_cmb_stage.getSelectedItemPosition());
    }

    public String getName() {
        return m_edit_result.getText().toString();
    }

    /**
     * Clears m_is_modify before calling cancel, so this button closes without the confirmation
     * other cancel paths show; m_is_clicked makes repeated taps do nothing.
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
     * Let code outside the dialog set the same dialog-open and clicked flags that the spinners and
     * buttons use.
     */
    void openDialog() {
        m_is_dlg_opening = true;
    }

    void closeDialog() {
        m_is_dlg_opening = false;
    }

    void clickButton() {
        m_is_clicked = true;
    }

    boolean isBtnClicked() {
        return m_is_clicked;
    }

    /**
     * Applies a saved vertical offset once. Clearing m_run_whole_scroll first makes
     * onSaveInstanceState read the live position from then on; ResultScroll does the same
     * horizontally for the result field.
     */
    private class WholeScroll implements Runnable {
        private final int m_y;

        private WholeScroll(int y) {
            m_y = y;
        }

        @Override
        public void run() {
            m_run_whole_scroll = null;
            m_sv_whole.scrollTo(0, m_y);
        }
    }

    private class ResultScroll implements Runnable {
        private final int m_x;

        private ResultScroll(int x) {
            m_x = x;
        }

        @Override
        public void run() {
            m_run_result_scroll = null;
            m_sv_result.scrollTo(m_x, 0);
        }
    }
}
