/*
 * Dialog for editing a team's list of color entries: it copies the given entries into its own list
 * and shows them in a sortable list through an inner adapter. The owner adds, edits or deletes
 * entries by position, and drags reorder them in place. Each change sets a modified flag, so
 * cancel asks the registered listener to show a confirmation instead of closing at once. Click and
 * child-dialog flags block double taps, and the list, its scroll position and all flags are
 * written to the saved state and read back from it.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.common.SortableListView;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfKind;

/**
 *
 * チーム色ダイアログクラス。
 *
 */
public class TeamColorDlg extends Dialog {
  /**
   * Working list the adapter is built on; getTeamColor hands out this same list, and a restore
   * replaces it with the list read from the saved state.
   */
  private ArrayList<ColorInf> m_info = new ArrayList<>();
  private final SortableListView m_lv_color;
  private final Button m_btn_ok;
  /**
   * Scroll position, kept as the first visible row and that row's top offset, is only used when
   * the list has no laid-out rows to read at save time.
   */
  private int m_lv_color_pos;
  private int m_lv_color_y;
  private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_listener = null;
  /**
   * Set by the first click on the cancel button or by isClicked and never cleared in this class,
   * so later cancel clicks are ignored.
   */
  private boolean m_is_clicked = false;
  /**
   * True while a child dialog such as the cancel confirmation is open; only closeChildDialog
   * clears it.
   */
  private boolean m_is_dlg_opening = false;
  /**
   * Set by every add, edit, delete and drag move; it decides whether cancel needs a confirmation.
   */
  private boolean m_is_modify = false;

  private static final String KEY_TEAM_COLOR_INFO = "information of team color";
  private static final String KEY_LV_COLOR_POSITION = "position of list view of color";
  private static final String KEY_LV_COLOR_Y = "y of list view of color";
  private static final String KEY_IS_CLICKED = "is clicked";
  private static final String KEY_IS_DLG_OPENING = "is dialog opening";
  private static final String KEY_IS_MODIFY = "is modify";

  TeamColorDlg(final Context context, final ArrayList<ColorInf> info) {
    super(context);

    setContentView(R.layout.team_color);
    setTitle("\u30c1\u30fc\u30e0\u8272");

    m_lv_color_pos = 0;
    m_lv_color_y = 0;
    m_lv_color = findViewById(R.id.lv_lc_team_color);
    m_btn_ok = findViewById(R.id.btn_lc_ok);
    final Button btn_cancel = findViewById(R.id.btn_lc_cancel);

    // The dialog works on its own list filled with clones, so adding, removing or reordering rows
    // leaves the caller's list unchanged; the result is read through getTeamColor.
    for (ColorInf now : info) {
      m_info.add(now.clone());
    }
    final TeamColorAdapter adapter = new TeamColorAdapter(getContext(), m_info);
    m_lv_color.setAdapter(adapter);
    // The adapter creates the drag listener so that the listener can update the adapter's drag
    // state and call back into moveTeamColor.
    m_lv_color.setDragListener(adapter.createDragListener());
    btn_cancel.setOnClickListener(new OnCancel());

    // Width = maximum, Height = wrap content;
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void cancel() {
    // Unmodified data, or no listener to ask, means there is nothing to confirm, so the dialog
    // closes at once.
    if(!m_is_modify || m_cancel_listener == null) {
      super.cancel();
      return;
    }

    // A second cancel while the confirmation is already open is dropped, so only one confirmation
    // is shown.
    if(m_is_dlg_opening) {
      return;
    } else {
      m_is_dlg_opening = true;
    }

    m_cancel_listener.show();
  }

  @Override
  public Bundle onSaveInstanceState() {
    final Bundle state = super.onSaveInstanceState();

    state.putSerializable(KEY_TEAM_COLOR_INFO, new ColorInfInfoList(m_info));
    // With no adapter, no rows or no first child yet, for example when saved before layout, the
    // last restored position is saved again instead of being read from the list.
    if(m_lv_color == null || m_lv_color.getAdapter() == null
        || m_lv_color.getAdapter().isEmpty() || m_lv_color.getChildAt(0) == null) {
      state.putInt(KEY_LV_COLOR_POSITION, m_lv_color_pos);
      state.putInt(KEY_LV_COLOR_Y, m_lv_color_y);
    } else {
      // The first visible row plus that row's pixel top lets setSelectionFromTop restore the exact
      // scroll; for example, row 3 at -20 shows row 3 scrolled up by 20 pixels.
      state.putInt(KEY_LV_COLOR_POSITION, m_lv_color.getFirstVisiblePosition());
      state.putInt(KEY_LV_COLOR_Y, m_lv_color.getChildAt(0).getTop());
    }
    state.putBoolean(KEY_IS_CLICKED, m_is_clicked);
    state.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    state.putBoolean(KEY_IS_MODIFY, m_is_modify);

    return state;
  }

  @Override
  public void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);

    final ColorInfInfoList info_list = (ColorInfInfoList)DeprecationClass.getSerializable(state, KEY_TEAM_COLOR_INFO);
    // The restored list gets a new adapter and drag listener, because the old adapter still points
    // at the list it was built on.
    m_info = info_list.getColorInfList();
    final TeamColorAdapter adapter = new TeamColorAdapter(getContext(), m_info);
    m_lv_color.setAdapter(adapter);
    m_lv_color.setDragListener(adapter.createDragListener());
    m_lv_color_pos = state.getInt(KEY_LV_COLOR_POSITION);
    m_lv_color_y = state.getInt(KEY_LV_COLOR_Y);
    m_lv_color.setSelectionFromTop(m_lv_color_pos, m_lv_color_y);
    m_is_clicked = state.getBoolean(KEY_IS_CLICKED);
    m_is_dlg_opening = state.getBoolean(KEY_IS_DLG_OPENING);
    m_is_modify = state.getBoolean(KEY_IS_MODIFY);
  }

  /**
   *
   * 色リストビューのクリックリスナを設定します。
   *
   * @param listener クリック時に呼ばれるリスナ。
   */
  void setOnLvColorItemClickListener(final AdapterView.OnItemClickListener listener) {
    m_lv_color.setOnItemClickListener(listener);
  }

  /**
   *
   * ＯＫボタンのリスナを設定します。
   *
   * @param listener クリック時に呼ばれるリスナ。
   */
  void setOnOkClickListener(final View.OnClickListener listener) {
    m_btn_ok.setOnClickListener(listener);
  }

  /**
   *
   * 入力取消確認ダイアログ表示要求リスナを設定します。
   *
   * @param listener 入力取消確認ダイアログ表示要求リスナ。
   */
  void setShowCancelCheckListener(final CancelCheckDlgFragment.ShowCancelCheckListener listener) {
    m_cancel_listener = listener;
  }

  /**
   *
   * チーム色データを取得します。
   *
   * @return チーム色情報。
   */
  ArrayList<ColorInf> getTeamColor() {
    return m_info;
  }

  /**
   *
   * チーム色データを追加します。
   *
   * @param pos 追加位置。
   * @param kind 種類。
   * @param color 色項目。
   */
  void addTeamColor(final int pos, final ColorInfKind kind, final Embel color) {
    // pos may range from 0 to the list size; pos equal to the size appends, and any other value
    // throws IndexOutOfBoundsException from ArrayList.
    m_info.add(pos, new ColorInf(kind, color));
    ((TeamColorAdapter)m_lv_color.getAdapter()).notifyDataSetChanged();
    m_is_modify = true;
  }

  /**
   *
   * チーム色データを更新します。
   *
   * @param pos 位置。
   * @param kind 種類。
   * @param color 色項目。
   */
  void editTeamColor(final int pos, final ColorInfKind kind, final Embel color) {
    // The entry is changed in place, so the row keeps its position; pos must be an existing index.
    final ColorInf now = m_info.get(pos);
    now.setKind(kind);
    now.setColor(color);
    ((TeamColorAdapter)m_lv_color.getAdapter()).notifyDataSetChanged();
    m_is_modify = true;
  }

  /**
   *
   * チーム色データを削除します。
   *
   * @param pos 位置。
   */
  void delTeamColor(final int pos) {
    m_info.remove(pos);
    ((TeamColorAdapter)m_lv_color.getAdapter()).notifyDataSetChanged();
    m_is_modify = true;
  }

  /**
   * The entry is removed before it is inserted, so drop is an index in the shortened list, which
   * matches the placeholder row. With five entries, drag 1 and drop 3 puts entry 1 at index 3 and
   * shifts entries 2 and 3 up by one. The drag listener redraws the list afterward.
   */
  private void moveTeamColor(int drag, int drop) {
    final ColorInf now = m_info.get(drag);

    m_info.remove(now);
    m_info.add(drop, now);
    m_is_modify = true;
  }

  /**
   *
   * クリックのチェックを行います。
   * このメソッド呼び出しの次に再度呼び出すとtrueになります。
   *
   * @return 既にクリックされていればtrue。
   */
  boolean isClicked() {
    if(m_is_clicked) {
      return true;
    }

    m_is_clicked = true;
    return false;
  }

  /**
   *
   * このダイアログから呼ばれるダイアログを表示しているか判定します。
   * このメソッド呼び出しの次に再度呼び出すとtrueになります。
   *
   * @return 子ダイアログを表示中ならtrue。
   */
  boolean isChildDlgOpening() {
    if (m_is_dlg_opening) {
      return true;
    } else {
      m_is_dlg_opening = true;
      return false;
    }
  }

  /**
   * Clears the flag that isChildDlgOpening and cancel set, so the next child dialog or
   * confirmation can open.
   */
  void closeChildDialog() {
    m_is_dlg_opening = false;
  }

  private class TeamColorAdapter extends ArrayAdapter<ColorInf> {
    /**
     * Index of the row being dragged, or -1 when no drag is running; m_drop_pos is the row
     * currently drawn as the empty placeholder.
     */
    private int m_drag_item = -1;
    private int m_drop_pos;

    private TeamColorAdapter(final Context context, final List<ColorInf> colors) {
      super(context, R.layout.team_color_list, colors);
    }

    @Override
    public View getView(final int position, View convert_view, final ViewGroup parent) {
      final View view;
      if (convert_view == null) {
        final String service_name = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(service_name);
        view = inflater.inflate(R.layout.team_color_list, null);
      } else {
        view = convert_view;
      }

      final TextView txt_kind = view.findViewById(R.id.txt_tcl_kind);
      final View expression = view.findViewById(R.id.view_tcl_color);
      final TextView txt_embel = view.findViewById(R.id.txt_tcl_embel);

      // The drop target is drawn as a blank black row that marks where the dragged entry will
      // land.
      if(m_drag_item >= 0 && position == m_drop_pos) {
        txt_kind.setText("");
        expression.setBackgroundColor(Color.BLACK);
        txt_embel.setText("");

        return view;
      }

      // While dragging, shift the rows between the drag source and the drop position
      final int color_pos;
      // Rows between the source and the target show their neighbor, so the list already looks
      // moved. Dragging 1 down to 3 shows entries 2 and 3 in rows 1 and 2, and dragging 4 up to 1
      // shows entries 1 to 3 in rows 2 to 4. Rows outside that range, and all rows when no drag is
      // running, show their own entry.
      if(m_drag_item >= 0 && m_drag_item < m_drop_pos) {
        if(position >= m_drag_item && position <= m_drop_pos) {
          color_pos = position + 1;
        } else {
          color_pos = position;
        }
      } else if(m_drag_item >= 0 && m_drag_item > m_drop_pos) {
        if(position > m_drop_pos && position <= m_drag_item) {
          color_pos = position - 1;
        } else {
          color_pos = position;
        }
      } else {
        color_pos = position;
      }

      final ColorInf now = getItem(color_pos);
      txt_kind.setText(now.getKind().getName());
      final Embel embel = now.getColor();
      final RgbColor color = embel.getColor();
      expression.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
      // Style letters are joined in B, I, U order; for example, bold with underline gives BU, and
      // no style gives an empty text.
      String str = "";
      if (embel.isBold()) {
        str = "B";
      }
      if (embel.isItalic()) {
        str += "I";
      }
      if (embel.isUnderline()) {
        str += "U";
      }
      txt_embel.setText(str);

      return view;
    }

    private TeamColorDragListener createDragListener() {
      return new TeamColorDragListener();
    }

    private class TeamColorDragListener implements SortableListView.DragListener {
      @Override
      public int getDragNum(int position) {
        // The last row reports 0 and every other row reports 1.
        return position + 1 < getCount() ? 1 : 0;
      }

      @Override
      public void onStartDrag(int itemIndex, int dragNum) {
        // The drop position starts at the source row, so the dragged row itself is the placeholder
        // until the pointer moves.
        m_drag_item = itemIndex;
        m_drop_pos = itemIndex;

        notifyDataSetChanged();
      }

      @Override
      public void onDuringDrag(int index) {
        // Only indexes 0 to count minus 2 are accepted as drop targets; with five rows, index 4 or
        // -1 snaps the placeholder back to the source row.
        final boolean is_valid_index = (index >= 0 && index + 1 < getCount());

        m_drop_pos = is_valid_index ? index : m_drag_item;

        notifyDataSetChanged();
      }

      @Override
      public void onStopDrag(int index) {
        final boolean is_valid_index = (index >= 0 && index + 1 < getCount());

        // An index outside that range ends the drag without moving anything. In both cases the
        // drag state is reset and the list is redrawn, which also shows the result of
        // moveTeamColor.
        if(is_valid_index) {
          moveTeamColor(m_drag_item, index);
        }

        m_drag_item = -1;
        notifyDataSetChanged();
      }
    }
  }

  private class OnCancel implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      // Clearing the modified flag before cancel makes the cancel button close the dialog without
      // a confirmation, and the click flag blocks a second tap.
      if(m_is_clicked) {
        return;
      }

      m_is_clicked = true;
      m_is_modify = false;
      cancel();
    }
  }
}
