/*
 * Lets the user edit a working copy of the rank entries and hand it back as the activity result.
 * Tapping a row opens a menu or add dialog, editing goes through RankSetDlg fragments, and
 * dragging reorders rows. The dialog fragments reach straight into this activity's fields:
 * m_rank_info is the list the adapter shows, m_is_dlg_opening lets only one dialog flow run at a
 * time, and m_is_modify makes back ask for confirmation. The result is preset to canceled, so only
 * the OK button returns the edited list.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.SortableListView;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.TnmntApp;
import jp.fenroto.evenhead.tnmnt.data.DataMgr;
import jp.fenroto.evenhead.tnmnt.data.RankInfo;

/**
* 成績の設定画面アクティビティクラス
*/
@SuppressWarnings("deprecation")
public class ConfActivity extends FragmentActivity implements CancelCheckDlgFragment.CloseCancelDialog  {
    /**
     * Keys for the saved-instance bundle that carry the working state and the list scroll position
     * across recreation.
     */
    private static final String KEY_RANK_INFO = "rank info";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    private static final String KEY_IS_MODIFY = "is modify";
    private static final String KEY_LV_RANK_POSITION = "position of list view of rank";
    private static final String KEY_LV_RANK_Y = "y of list view of rank";

    /**
     * Working copy of the entries. The adapter is built on this same list object, so add, edit,
     * delete and move change it in place and then call notifyDataSetChanged; reassigning it after
     * onCreate would detach it from the list view.
     */
    private ArrayList<RankInfo> m_rank_info = new ArrayList<RankInfo>();

    /**
     * Tab names read from the launching intent. Their count times 11 is the cap that decides
     * whether the adapter shows the trailing add row.
     */
    private TabNameInfoList m_tab_name_list = new TabNameInfoList();
    /**
     * Set by OK or Cancel so a second tap before finish takes effect does nothing; saved so the
     * guard survives recreation.
     */
    private boolean m_is_clicked = false;
    private SortableListView m_lv_rank;
    /**
     * True while a menu, rank or cancel-check dialog flow is showing. Every path that closes such
     * a flow must reset it, or later taps and back presses are ignored.
     */
    private boolean m_is_dlg_opening = false;
    /**
     * Set by every add, edit, delete and move; once true, back asks for confirmation instead of
     * leaving.
     */
    private boolean m_is_modify = false;

    /**
     * Scroll position restored from the bundle; used as a fallback when the list has no child
     * views to measure at save time.
     */
    private int m_lv_rank_position;
    private int m_lv_rank_y;

    /** OnCreate */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf);


        m_lv_rank = (SortableListView)findViewById(R.id.lv_conf_rank);

        Button btnOk = (Button)findViewById(R.id.btn_conf_ok);
        Button btnCancel = (Button)findViewById(R.id.btn_conf_cancel);

        m_lv_rank.setOnItemClickListener(new OnItemClick());
        btnOk.setOnClickListener(new OnOk());
        btnCancel.setOnClickListener(new OnCancel());

        m_lv_rank_position = 0;
        m_lv_rank_y = 0;

        TnmntApp app = (TnmntApp)getApplication();

        // Read from the intent on every create, including recreation, because the tab names are
        // not put in the saved bundle.
        m_tab_name_list = (TabNameInfoList)DeprecationClass.getSerializable(
            getIntent(),
            getString(R.string.ConfIntentExtraTabNameInfoList));

        // On recreation the unsaved edits come back from the bundle; on first start each entry is
        // cloned so edits never touch the app data unless OK returns them.
        if (savedInstanceState != null){
            RankInfoInfoList rank_info = (RankInfoInfoList)DeprecationClass.getSerializable(savedInstanceState, KEY_RANK_INFO);
            m_rank_info = rank_info.getRankInfoList();
            m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
            m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
            m_is_modify = savedInstanceState.getBoolean(KEY_IS_MODIFY);
        }
        else{
            for (RankInfo info : app.getData().getRankInfo()){
                m_rank_info.add(info.clone());
            }
        }

        RankSetListAdapter rankListAdapter = new RankSetListAdapter(ConfActivity.this, m_rank_info);

        m_lv_rank.setAdapter(rankListAdapter);
        m_lv_rank.setDragListener(rankListAdapter.createDragListener());

        // Back, Cancel and the confirmation path all finish without setting a result, so they
        // return canceled.
        setResult(RESULT_CANCELED, null);
    }

    @Override
    public void onBackPressed(){
        // With unsaved changes, back opens the cancel-check dialog, and the flag stops repeated
        // presses from stacking more dialogs; applyCancelDialog then finishes.
        if (m_is_modify){
            if (m_is_dlg_opening)
                return;

            m_is_dlg_opening = true;
            CancelCheckDlgFragment.show(getSupportFragmentManager());
        }
        else
            super.onBackPressed();
    }

    /** アクティビティが別のアクティビティの要求によって一時的に停止される時、要求された際の状態復帰用処理 */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_RANK_INFO, new RankInfoInfoList(m_rank_info));
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        outState.putBoolean(KEY_IS_MODIFY, m_is_modify);

        // When rows are laid out, saves the first visible row and its top offset, e.g. position 3
        // with top -20 is later restored by setSelectionFromTop(3, -20). Otherwise it saves the
        // values restored earlier so the position is not reset to zero.
        if (m_lv_rank != null && m_lv_rank.getAdapter() != null && !m_lv_rank.getAdapter().isEmpty() && m_lv_rank.getChildAt(0) != null){
            outState.putInt(KEY_LV_RANK_POSITION, m_lv_rank.getFirstVisiblePosition());
            outState.putInt(KEY_LV_RANK_Y, m_lv_rank.getChildAt(0).getTop());
        }
        else{
            outState.putInt(KEY_LV_RANK_POSITION, m_lv_rank_position);
            outState.putInt(KEY_LV_RANK_Y, m_lv_rank_y);
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        m_lv_rank_position = savedInstanceState.getInt(KEY_LV_RANK_POSITION);
        m_lv_rank_y = savedInstanceState.getInt(KEY_LV_RANK_Y);

        // onRestoreInstanceState runs after onCreate, so the adapter is already set when the
        // scroll position is applied.
        m_lv_rank.setSelectionFromTop(m_lv_rank_position, m_lv_rank_y);
    }

    @Override
    public void cancelCancelDialog(){
        m_is_dlg_opening = false;
    }

    @Override
    public void applyCancelDialog(){
        m_is_dlg_opening = false;
        finish();
    }

    /**
     * Base for the add and edit dialog fragments. As a CloseCancelDialog it handles the answer of
     * a cancel-check dialog opened over the rank dialog: declining only calls closeDialog,
     * confirming also clears the activity's dialog flag and dismisses the rank dialog.
     */
    public static class RankSetDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {

        @Override
        public void cancelCancelDialog(){
            ((RankSetDlg)getDialog()).closeDialog();
        }
        @Override
        public void applyCancelDialog(){
            ((RankSetDlg)getDialog()).closeDialog();
            ((ConfActivity)getActivity()).m_is_dlg_opening = false;
            getDialog().dismiss();
        }

        /**
         * Calls openDialog on the rank dialog, then shows the cancel-check dialog through this
         * fragment's child fragment manager, nested under the rank dialog.
         */
        protected class ShowCancelRankSetDlgCheckListener implements CancelCheckDlgFragment.ShowCancelCheckListener{

            @Override
            public void show(){
                ((RankSetDlg)getDialog()).openDialog();
                CancelCheckDlgFragment.show(getChildFragmentManager());
            }
        }
    }

    /** OkButtonアクション */
    private class OnOk implements View.OnClickListener{
        @Override
        public void onClick(View v){
            // Ignores further taps once OK or Cancel has run.
            if (m_is_clicked)
                return;

            m_is_clicked = true;

            Intent intent = new Intent();
            // Returns the whole working list wrapped in RankInfoInfoList under the extra key from
            // the string resources.
            intent.putExtra(getString(R.string.ConfIntentExtraRankInfo), new RankInfoInfoList(m_rank_info));
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /** CancelButtonアクション */
    private class OnCancel implements View.OnClickListener{
        @Override
        public void onClick(View v){
            if (m_is_clicked)
                return;

            m_is_clicked = true;

            finish();
        }
    }

    /**
     * Inserts before sel_pos. Tapping the trailing add row gives sel_pos equal to the size, so the
     * entry is appended: with 4 entries, tapping row 4 adds at index 4. Adding from the menu of
     * row 1 puts the new entry at 1 and shifts the old one to 2.
     */
    private void rankSetForAddDlgDismiss(RankSetDlg dlg, int sel_pos){
        RankInfo new_info = new RankInfo(dlg.getTab(), dlg.getStage(), dlg.getName());
        m_rank_info.add(sel_pos, new_info);

        ((RankSetListAdapter)m_lv_rank.getAdapter()).notifyDataSetChanged();

        m_is_modify = true;
    }

    /**
     * Overwrites the selected entry in place, so its position in the list does not change.
     */
    private void rankSetForEditDlgDismiss(RankSetDlg dlg, int sel_pos){
        m_rank_info.get(sel_pos).setInfo(dlg.getTab(), dlg.getStage(), dlg.getName());
        ((RankSetListAdapter)m_lv_rank.getAdapter()).notifyDataSetChanged();
        m_is_modify = true;
    }

    /** メニューのモード */
    private enum MenuMode{
        MENU_ADD,
        MENU_EDIT,
        MENU_DEL,
    }

    /**
    * リストアイテムクリックアクションクラス
    * メニューを表示する
    */
    private class OnItemClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id){
            // While a dialog flow is active, taps are ignored. The flag is set before showing so
            // rapid taps cannot open two dialogs.
            if (m_is_dlg_opening)
                return;

            m_is_dlg_opening = true;

            // A position past the last entry is the trailing add row, which goes straight to the
            // add dialog without a menu.
            if (pos < m_rank_info.size())
                MenuDlgFragment.show(getSupportFragmentManager(), pos);
            else
                RankSetForAddDlgFragment.show(getSupportFragmentManager(), pos);
        }
    }

    /** 選択を示すダイアログ */
    public static class MenuDlgFragment extends DialogFragment {

        private static final String KEY_POSITION = "POSITION";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){

            // Builds the labels and a parallel MenuMode list from the current state, so the items
            // offered depend on the entry count and the tapped row.
            ConfActivity activity = (ConfActivity)getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("メニュー");
            builder.setCancelable(true);

            ArrayList<String> items = new ArrayList<String>();
            ArrayList<MenuMode> modes = new ArrayList<MenuMode>();

            TnmntApp app = (TnmntApp)activity.getApplication();
            DataMgr data = app.getData();

            // Add is offered only below the cap of tab count times 11, e.g. with 2 tabs up to 22
            // entries.
            if (activity.m_rank_info.size() < data.getTabNum() * 11){
                items.add("追加");
                modes.add(MenuMode.MENU_ADD);
            }

            // The tapped row comes from the fragment arguments, so it is still known when the
            // dialog is recreated.
            int sel_pos = getArguments().getInt(KEY_POSITION);

            if (sel_pos < activity.m_rank_info.size()){

                items.add("編集");
                modes.add(MenuMode.MENU_EDIT);

                items.add("削除");
                modes.add(MenuMode.MENU_DEL);
            }

            builder.setItems(items.toArray(new String[items.size()]), new OnMenuClick(modes, sel_pos));
            builder.setNegativeButton("キャンセル", new OnCancelClickListener());

            return builder.create();
        }

        /**
        * ダイアログ以外の領域をタップした時の処理
        */
        @Override
        public void onCancel(DialogInterface dialog){
            ((ConfActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(dialog);
        }

        /**
         * Passes the row through arguments and shows the fragment under the class name as tag.
         */
        private static void show(FragmentManager fragment_mgr, int pos){
            MenuDlgFragment fragment = new MenuDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, pos);
            fragment.setArguments(args);
            fragment.show(fragment_mgr, MenuDlgFragment.class.getSimpleName());
        }

        private class OnMenuClick implements DialogInterface.OnClickListener{
            private final ArrayList<MenuMode> m_item;
            private final int m_sel_pos;

            private OnMenuClick(ArrayList<MenuMode> item, int pos){
                m_item = item;
                m_sel_pos = pos;
            }

            @Override
            public void onClick(DialogInterface dialog, int pos){
                ConfActivity activity = (ConfActivity)getActivity();

                // Add and edit leave the dialog flag set because another dialog opens next; delete
                // clears it here since no dialog follows.
                switch (m_item.get(pos)){
                case MENU_ADD:
                    RankSetForAddDlgFragment.show(activity.getSupportFragmentManager(), m_sel_pos);
                    break;
                case MENU_EDIT:
                    RankSetForEditDlgFragment.show(activity.getSupportFragmentManager(), m_sel_pos);
                    break;
                case MENU_DEL:
                    activity.m_is_dlg_opening = false;
                    activity.m_rank_info.remove(m_sel_pos);
                    ((RankSetListAdapter)activity.m_lv_rank.getAdapter()).notifyDataSetChanged();
                    activity.m_is_modify = true;
                    break;
                }
            }
        }

        /**
         * The cancel button ends the flow, so it clears the activity's dialog flag.
         */
        private class OnCancelClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int pos){
                ((ConfActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }

    public static class RankSetForAddDlgFragment extends RankSetDlgFragment {

        private static final String KEY_POSITION = "POSITION";
        private int m_sel_pos;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){

            // The insert position is read from the arguments each time the dialog is built.
            m_sel_pos = getArguments().getInt(KEY_POSITION);

            ConfActivity activity = (ConfActivity)getActivity();
            // A null entry makes RankSetDlg start for a new entry; the edit fragment passes the
            // existing entry instead.
            RankSetDlg dialog = new RankSetDlg(activity, activity.m_tab_name_list, activity.m_rank_info, null);

            dialog.setOnOkClickListener(new OnOkClickListener());
            dialog.setShowCancelCheckListener(new ShowCancelRankSetDlgCheckListener());

            return dialog;
        }

        /** ダイアログ以外の領域をタップした時の処理 */
        @Override
        public void onCancel(DialogInterface dialog){
            ((ConfActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(dialog);
        }

        /** OKボタンクリック処理 */
        private class OnOkClickListener implements View.OnClickListener{
            @Override
            public void onClick(View v){
                RankSetDlg dialog = (RankSetDlg)getDialog();

                // The dialog's own clicked flag stops a double tap from inserting the entry twice.
                if (dialog.isBtnClicked())
                    return;

                dialog.clickButton();

                ConfActivity activity = (ConfActivity)getActivity();
                // The list is updated before the flag is cleared and the dialog dismissed, so the
                // next tap sees the new entry.
                activity.rankSetForAddDlgDismiss(dialog, m_sel_pos);

                activity.m_is_dlg_opening = false;
                dialog.dismiss();
            }
        }

        private static void show(FragmentManager fragment_mgr, int pos){
            RankSetForAddDlgFragment fragment = new RankSetForAddDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, pos);
            fragment.setArguments(args);
            fragment.show(fragment_mgr, RankSetForAddDlgFragment.class.getSimpleName());
        }
    }

    public static class RankSetForEditDlgFragment extends RankSetDlgFragment {

        private static final String KEY_POSITION = "POSITION";
        private int m_sel_pos;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){

            m_sel_pos = getArguments().getInt(KEY_POSITION);

            ConfActivity activity = (ConfActivity)getActivity();
            // Passes the entry at the selected row so the dialog starts from its current values.
            RankSetDlg dialog = new RankSetDlg(activity, activity.m_tab_name_list, activity.m_rank_info, activity.m_rank_info.get(m_sel_pos));

            dialog.setOnOkClickListener(new OnOkClickListener());
            dialog.setShowCancelCheckListener(new ShowCancelRankSetDlgCheckListener());

            return dialog;
        }

        /**
        * ダイアログ以外の領域をタップした時の処理
        */
        @Override
        public void onCancel(DialogInterface dialog){
            ((ConfActivity)getActivity()).m_is_dlg_opening = false;
            super.onCancel(dialog);
        }

        private static void show(FragmentManager fragment_mgr, int pos){
            RankSetForEditDlgFragment fragment = new RankSetForEditDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, pos);
            fragment.setArguments(args);
            fragment.show(fragment_mgr, RankSetForEditDlgFragment.class.getSimpleName());
        }

        /** OKボタンクリック処理 */
        private class OnOkClickListener implements View.OnClickListener{
            @Override
            public void onClick(View v){
                RankSetDlg dialog = (RankSetDlg)getDialog();

                // Guards against a second OK applying the edit again.
                if (dialog.isBtnClicked())
                    return;

                dialog.clickButton();

                ConfActivity activity = (ConfActivity)getActivity();
                activity.rankSetForEditDlgDismiss(dialog, m_sel_pos);

                activity.m_is_dlg_opening = false;
                dialog.dismiss();
            }
        }
    }

    /** リスト用のアダプタクラス */
    private class RankSetListAdapter extends ArrayAdapter<RankInfo>{

        /**
         * Index of the row being dragged, or -1 when no drag is in progress; m_drop_pos is the row
         * the dragged entry would land on.
         */
        private int m_drag_item = -1;
        private int m_drop_pos;

        RankSetListAdapter(Context context, List<RankInfo> list){
            super(context, R.layout.rank_set_list, list);
        }

        /** リストの数を取得 */
        @Override
        public int getCount(){
            // Adds one trailing add row while the entry count is below the tab count times 11,
            // e.g. 3 tabs and 10 entries give 11 rows, while 33 entries give 33 rows and no add
            // row.
            int org_num = super.getCount();

            if (org_num < m_tab_name_list.getNum() * 11)
                return org_num + 1;
            return org_num;
        }

        /** リストアイテム取得 */
        @Override
        public View getView(int pos, View view, ViewGroup parent){

            if (view == null){
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.rank_set_list, null);
            }

            TextView txtTab = (TextView)view.findViewById(R.id.txt_rsl_tab);
            TextView txtStage = (TextView)view.findViewById(R.id.txt_rsl_stage);
            TextView txtResult = (TextView)view.findViewById(R.id.txt_rsl_result);

            // During a drag the drop slot is drawn blank to mark where the entry will land.
            if (m_drag_item >= 0 && pos == m_drop_pos){
                txtTab.setText("");
                txtStage.setText("");
                txtResult.setText("");
                return view;
            }

            // Shifts the row index so the other rows appear as if the dragged entry were already
            // moved. Dragging 1 to 3 shows rows 1 and 2 as entries 2 and 3 with row 3 blank;
            // dragging 3 to 1 shows rows 2 and 3 as entries 1 and 2 with row 1 blank.
            if (m_drag_item >= 0){
                if (m_drag_item < m_drop_pos){
                    if (pos >= m_drag_item && pos <= m_drop_pos)
                        pos++;
                }
                else if (m_drag_item > m_drop_pos){
                    if (pos > m_drop_pos && pos <= m_drag_item)
                        pos--;
                }
            }

            // Indexes past the real entries render the add row.
            if (pos < super.getCount()){

                RankInfo rank = getItem(pos);

                int tab = rank.getTabId();
                txtTab.setText(m_tab_name_list.getInfo(tab).getTabName());
                txtStage.setText(RankInfo.getStageName(rank.getStage()));
                txtResult.setText(rank.getString());
            }
            else{
                txtTab.setText("");
                txtStage.setText("(追加)");
                txtResult.setText("");
            }

            return view;
        }

        RankSetDragListener createDragListener(){
            return new RankSetDragListener();
        }

        public class RankSetDragListener implements SortableListView.DragListener{
            @Override
            public int getDragNum(int pos){
                // Only real entries can be dragged; the add row reports 0 so it stays fixed.
                if (pos < RankSetListAdapter.super.getCount())
                    return 1;
                return 0;
            }

            @Override
            public void onStartDrag(int pos, int num){
                m_drag_item = pos;
                m_drop_pos = pos;
                notifyDataSetChanged();
            }
            @Override
            public void onDuringDrag(int pos){
                // Hovering outside the entries sets the drop slot back to the origin row, so the
                // preview shows no move.
                if (pos < 0 || pos >= RankSetListAdapter.super.getCount())
                    m_drop_pos = m_drag_item;
                else
                    m_drop_pos = pos;

                notifyDataSetChanged();
            }
            @Override
            public void onStopDrag(int pos){
                // Dropping outside the entries leaves the list unchanged; the drag state is reset
                // in either case.
                if (pos >= 0 && pos < RankSetListAdapter.super.getCount())
                    rankMove(m_drag_item, pos);

                m_drag_item = -1;

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the entry and reinserts it at to_pos in the shortened list, matching the drag
     * preview: [A,B,C,D] moved from 0 to 2 becomes [B,C,A,D]. The list view is not refreshed here;
     * onStopDrag calls notifyDataSetChanged after this.
     */
    void rankMove(int from_pos, int to_pos){
        RankInfo move_rank = m_rank_info.get(from_pos);
        m_rank_info.remove(move_rank);
        m_rank_info.add(to_pos, move_rank);
        m_is_modify = true;
    }
}
