/*
 * Dialog for editing a team's name, note and color list for a stage, built from the stage's saved
 * values or from defaults. Text edits, the default-color checkbox and setTeamColor set a shared
 * modified flag. When that flag is set and a confirmation listener exists, cancel() shows the
 * confirmation instead of closing. The caller attaches the button and list listeners, then reads
 * results through the getters. Saving and restoring state carries the scroll offsets, color list
 * and flags; restore applies scroll offsets through posted runnables that onStop removes.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.common.ViewUtil;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;

class TeamEditDlg extends Dialog {
    private static final String KEY_TEAM_COLOR_INFO = "information of team color";
    private static final String KEY_IS_MODIFY = "is modify";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    private static final String KEY_SCROLL_WHOLE = "scroll of whole";
    private static final String KEY_SCROLL_NAME = "scroll of name";
    private static final String KEY_SCROLL_NOTE = "scroll of note";

    /**
     * Backing list of the color ListView's adapter; setTeamColor refills it in place so the same
     * adapter stays valid, while restore swaps in a new list and so must build a new adapter.
     */
    private ArrayList<ColorInf> m_color_inf = new ArrayList<>();

    private final ScrollView m_sv_whole;
    private final HorizontalScrollView m_sv_name;
    private final EditText m_edit_name;
    private final HorizontalScrollView m_sv_note;
    private final EditText m_edit_note;
    private final CheckBox m_chk_normal;
    private final ListView m_lv_color;
    private final Button m_btn_ok;
    private final Button m_btn_cancel;

    /**
     * When null, cancel() closes the dialog directly even if there are unsaved edits.
     */
    private CancelCheckDlgFragment.ShowCancelCheckListener m_listener = null;
    /**
     * Non-null only while a restored scroll is posted but not yet run; onSaveInstanceState then
     * saves its target, since the view has not moved there yet.
     */
    private ScrollWhole m_run_scroll_whole = null;
    private ScrollName m_run_scroll_name = null;
    private ScrollNote m_run_scroll_note = null;
    /**
     * Test-and-set state read through isClicked(): false until the first call, true afterwards;
     * only a state restore can turn it back to false.
     */
    private boolean m_is_clicked = false;
    /**
     * Guards cancel() against showing the confirmation twice; openDialog/closeDialog also set it,
     * so the caller must call closeDialog when the confirmation ends, or later cancels do nothing.
     */
    private boolean m_is_dlg_opening = false;
    private boolean m_is_modify;

    TeamEditDlg(Context context, Stage stage, RgbColor color) {
        super(context);
        setContentView(R.layout.team_edit_dlg);
        setTitle("チーム名設定");

        m_sv_whole = (ScrollView) findViewById(R.id.sv_te_whole);
        m_sv_name = (HorizontalScrollView) findViewById(R.id.sv_te_name);
        m_edit_name = (EditText) findViewById(R.id.edit_te_name);
        m_sv_note = (HorizontalScrollView) findViewById(R.id.sv_te_note);
        m_edit_note = (EditText) findViewById(R.id.edit_te_note);
        m_chk_normal = (CheckBox) findViewById(R.id.chk_te_normal);
        m_lv_color = (ListView) findViewById(R.id.lv_te_color);
        m_btn_ok = (Button) findViewById(R.id.btn_te_ok);
        m_btn_cancel = (Button) findViewById(R.id.btn_te_cancel);

        m_edit_name.addTextChangedListener(new OnEditText());
        m_edit_note.addTextChangedListener(new OnEditText());
        m_chk_normal.setOnCheckedChangeListener(new OnChkNormal());

        // Existing values are loaded only for stage 0 with no reappear stage; any other stage
        // starts from defaults and counts as already modified.
        if (stage.getStage()==0 && !(stage.getReappearStage()!=null)) {
            m_edit_name.setText(stage.getName());
            m_edit_note.setText(stage.getComment());
            m_chk_normal.setChecked(stage.isDefaultColor());
            ArrayList<ColorInf> team_color = stage.getTeamColor();
            // A stage with no team color gets one default entry using the color passed in.
            if (team_color==null) {
                m_color_inf.add(new ColorInf(ColorInfFactory.DEFAULT, new Embel(false, false, false, color)));
            } else {
                // Adds the clone of each stored entry, not the stage's own objects, so edits in
                // this dialog go to the clones.
                for (ColorInf inf:team_color) {
                    m_color_inf.add(inf.clone());
                }
            }
            // Must come after setText/setChecked above: those can fire the text watcher and
            // checkbox listener, which set the flag to true.
            m_is_modify = false;
        } else {
            m_edit_name.setText(stage.getName());
            m_edit_note.setText("");
            m_chk_normal.setChecked(true);
            m_color_inf.add(new ColorInf(ColorInfFactory.DEFAULT, new Embel(false, false, false, color)));
            m_is_modify = true;
        }
        m_lv_color.setAdapter(new TeamColorViewAdapter(
                                        context, R.layout.team_color_list, m_color_inf));
        // Called again after every change to the adapter or its list (restore, setTeamColor) so
        // the list's height follows its rows.
        ViewUtil.setListViewHeightBasedOnChildren(m_lv_color);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void cancel() {
        // 変更後終了の場合は、終了確認ダイアログを表示する
        if (m_is_modify && m_listener!=null) {
            // A confirmation is already showing, so this cancel is ignored rather than opening a
            // second one.
            if (m_is_dlg_opening) {return;}
            m_is_dlg_opening = true;
            m_listener.show();
        } else {
            super.cancel();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // For each scroll view, a pending restore runnable wins over the current offset; otherwise
        // a rotation before the post runs would save 0 and lose the position.
        bundle.putInt(
                KEY_SCROLL_WHOLE, m_run_scroll_whole!=null ? m_run_scroll_whole.m_pos :
                                                                        m_sv_whole.getScrollY());
        bundle.putInt(
                KEY_SCROLL_NAME, m_run_scroll_name!=null ? m_run_scroll_name.m_pos :
                                                                        m_sv_name.getScrollX());
        bundle.putInt(
                KEY_SCROLL_NOTE, m_run_scroll_note!=null ? m_run_scroll_note.m_pos :
                                                                        m_sv_note.getScrollX());
        bundle.putSerializable(KEY_TEAM_COLOR_INFO, new ColorInfInfoList(m_color_inf));
        bundle.putBoolean(KEY_IS_MODIFY, m_is_modify);
        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Scrolling is deferred with post so it runs after layout; the runnable is kept in a field
        // so onSaveInstanceState and onStop can see it while it is pending.
        m_sv_whole.post(m_run_scroll_whole=new ScrollWhole(bundle.getInt(KEY_SCROLL_WHOLE)));
        m_sv_name.post(m_run_scroll_name=new ScrollName(bundle.getInt(KEY_SCROLL_NAME)));
        m_sv_note.post(m_run_scroll_note=new ScrollNote(bundle.getInt(KEY_SCROLL_NOTE)));
        ColorInfInfoList color_inf_list=(ColorInfInfoList)DeprecationClass.getSerializable(bundle,KEY_TEAM_COLOR_INFO);
        // The list reference changes here, so a new adapter is needed; the old one would still
        // show the pre-restore list.
        m_color_inf = color_inf_list.getColorInfList();
        m_lv_color.setAdapter(new TeamColorViewAdapter(
                getContext(), R.layout.team_color_list, m_color_inf));
        ViewUtil.setListViewHeightBasedOnChildren(m_lv_color);
        // Read after super.onRestoreInstanceState, so any value the listeners set while the views
        // restored their text and check state is replaced by the saved one.
        m_is_modify = bundle.getBoolean(KEY_IS_MODIFY);
        m_is_clicked = bundle.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = bundle.getBoolean(KEY_IS_DLG_OPENING);
    }

    @Override
    protected void onStop() {
        // Drops scroll runnables that have not run yet; each runnable nulls its own field when it
        // runs, so a non-null field means it is still queued.
        if (m_run_scroll_whole!=null) {
            m_sv_whole.removeCallbacks(m_run_scroll_whole);
        }
        if (m_run_scroll_name!=null) {
            m_sv_name.removeCallbacks(m_run_scroll_name);
        }
        if (m_run_scroll_note!=null) {
            m_sv_note.removeCallbacks(m_run_scroll_note);
        }
        super.onStop();
    }

    void setOnOkClickListener(View.OnClickListener listener) {
        m_btn_ok.setOnClickListener(listener);
    }

    void setOnCancelClickListener(View.OnClickListener listener) {
        m_btn_cancel.setOnClickListener(listener);
    }

    void setCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener) {
        m_listener = listener;
    }

    void setOnLvColorClickListener(AdapterView.OnItemClickListener listener) {
        m_lv_color.setOnItemClickListener(listener);
    }

    /**
     * Copies into the existing list rather than replacing it, so the adapter's reference stays
     * valid; marks the dialog modified.
     */
    void setTeamColor(ArrayList<ColorInf> data) {
        m_color_inf.clear();
        m_color_inf.addAll(data);
        ((TeamColorViewAdapter) m_lv_color.getAdapter()).notifyDataSetChanged();
        ViewUtil.setListViewHeightBasedOnChildren(m_lv_color);
        m_is_modify = true;
    }

    String getTeamName() {
        return m_edit_name.getText().toString();
    }

    String getNote() {
        return m_edit_note.getText().toString();
    }

    /**
     * null means the default color is chosen; otherwise the dialog's own live list is returned,
     * not a copy.
     */
    ArrayList<ColorInf> getColorInf() {
        return m_chk_normal.isChecked() ? null : m_color_inf;
    }

    boolean isClicked() {
        // First call returns false and sets the flag; every later call returns true.
        boolean result = m_is_clicked;
        m_is_clicked = true;
        return result;
    }

    void openDialog() {
        m_is_dlg_opening = true;
    }

    void closeDialog() {
        m_is_dlg_opening = false;
    }

    boolean isDlgOpening() {
        return m_is_dlg_opening;
    }

    private class ScrollWhole implements Runnable {
        private final int m_pos;

        private ScrollWhole(int position) {
            m_pos = position;
        }

        public void run() {
            // Cleared before scrolling so the field no longer counts as pending once this has run;
            // ScrollName and ScrollNote below do the same.
            m_run_scroll_whole = null;
            m_sv_whole.scrollTo(0, m_pos);
        }
    }

    private class ScrollName implements Runnable {
        private final int m_pos;

        private ScrollName(int position) {
            m_pos = position;
        }

        public void run() {
            m_run_scroll_name = null;
            m_sv_name.scrollTo(m_pos, 0);
        }
    }

    private class ScrollNote implements Runnable {
        private final int m_pos;

        private ScrollNote(int position) {
            m_pos = position;
        }

        public void run() {
            m_run_scroll_note = null;
            m_sv_note.scrollTo(m_pos, 0);
        }
    }

    private class OnEditText implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        /**
         * Fires for any text change, including programmatic setText in the constructor and during
         * state restore.
         */
        public void afterTextChanged(Editable s) {
            m_is_modify = true;
        }
    }

    private class OnChkNormal implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            m_is_modify = true;
            // Checking the box hides the color list entirely (GONE, so it takes no space);
            // unchecking shows it again.
            m_lv_color.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }
    }
}
