/*
 * Dialog that shows one team's name, note and list of stages, and passes a tapped stage or a back
 * request to listeners set by its owner. One click flag lets only the first of the back key, the
 * back button, a stage tap or isClicked act. The scroll offsets of the name view and the whole
 * view are saved and then reapplied after a restore through posted runnables. A runnable still
 * pending at save time supplies its own offset, and onStop removes any pending runnables.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.fenroto.evenhead.common.ViewUtil;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 *
 * チーム詳細ダイアログクラス。
 *
 */
public class TeamDlg extends Dialog {
  private final HorizontalScrollView m_sv_name;
  private final ScrollView m_sv_whole;
  private final Button m_btn_back;
  private final Button m_btn_ok;
  private BackDlgListener m_back_dlg_listener = null;
  private NextDlgListener m_next_dlg_listener = null;
  /**
   * Scroll runnables posted by a restore; each sets its field to null when it runs, so a non-null
   * field means the offset has not been applied yet.
   */
  private ScrollName m_run_scroll_name = null;
  private ScrollWhole m_run_scroll_whole = null;
  /** クリックされたか否かを表すflag。 */
  private boolean m_is_clicked = false;

  private static final String KEY_SCROLL_NAME = "scroll of name";
  private static final String KEY_SCROLL_WHOLE = "scroll of whole";
  private static final String KEY_IS_CLICKED = "is clicked";

  TeamDlg(final Context context, final Stage team) {
    super(context);

    setContentView(R.layout.team);
    setTitle("\u30c1\u30fc\u30e0\u8a73\u7d30");

    m_sv_name = findViewById(R.id.sv_team_name);
    final TextView txt_name = findViewById(R.id.txt_team_name);
    m_sv_whole = findViewById(R.id.sv_team_whole);
    final TextView txt_note = findViewById(R.id.txt_team_note);
    ListView lv_result = findViewById(R.id.lv_team_result);
    m_btn_back = findViewById(R.id.btn_team_back);
    m_btn_ok = findViewById(R.id.btn_team_ok);
    final OnBack on_back = new OnBack();
    final OnLvResult on_result = new OnLvResult();
    txt_name.setText(team.getName());
    txt_note.setText(team.getComment());
    StageListAdapter result = new StageListAdapter(context, R.layout.stage_list, team.getTeamStage());
    lv_result.setAdapter(result);
    lv_result.setOnItemClickListener(on_result);
    ViewUtil.setListViewHeightBasedOnChildren(lv_result);
    m_btn_back.setOnClickListener(on_back);

    // Width = maximum, Height = wrap content;
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onBackPressed() {
    // With a back listener, back goes to the previous dialog and this one is dismissed; without
    // one, the default back handling runs.
    if(m_is_clicked) {
      return;
    } else if (m_back_dlg_listener != null) {
      m_is_clicked = true;
      m_back_dlg_listener.back();
      dismiss();
    } else {
      m_is_clicked = true;
      super.onBackPressed();
    }
  }

  @Override
  public Bundle onSaveInstanceState() {
    // Delegates with the current click flag; the overload lets a caller store a different flag
    // value.
    return onSaveInstanceState(m_is_clicked);
  }

  @Override
  public void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);

    // Scrolling is posted to each scroll view, so it runs later on the UI thread instead of during
    // the restore itself.
    m_run_scroll_name = new ScrollName(state.getInt(KEY_SCROLL_NAME));
    m_sv_name.post(m_run_scroll_name);
    m_run_scroll_whole = new ScrollWhole(state.getInt(KEY_SCROLL_WHOLE));
    m_sv_whole.post(m_run_scroll_whole);
    m_is_clicked = state.getBoolean(KEY_IS_CLICKED);
  }

  @Override
  protected void onStop() {
    // Removes scrolls still waiting to run, so none of them runs after the dialog stops.
    if(m_run_scroll_name != null) {
      m_sv_name.removeCallbacks(m_run_scroll_name);
    }
    if(m_run_scroll_whole != null) {
      m_sv_whole.removeCallbacks(m_run_scroll_whole);
    }

    super.onStop();
  }

  /**
   *
   * 状態を保存します。
   *
   * @param is_clicked クリックされたかどうか。
   * @return このダイアログの現在の状態。
   */
  Bundle onSaveInstanceState(final boolean is_clicked) {
    final Bundle state = super.onSaveInstanceState();

    // If a restored scroll is still pending, the view has not been scrolled yet, so the pending
    // value is saved instead of the view's current offset.
    final int scroll_name = m_run_scroll_name != null ? m_run_scroll_name.m_pos : m_sv_name.getScrollX();
    state.putInt(KEY_SCROLL_NAME, scroll_name);
    final int scroll_whole = m_run_scroll_whole != null ? m_run_scroll_whole.m_pos : m_sv_whole.getScrollY();
    state.putInt(KEY_SCROLL_WHOLE, scroll_whole);
    state.putBoolean(KEY_IS_CLICKED, is_clicked);

    return state;
  }

  /**
   *
   * 次画面に移動するリスナを設定します。
   *
   * @param listener 次画面に移動する時に呼ばれるリスナ。
   */
  void setNextDlgListener(final NextDlgListener listener) {
    m_next_dlg_listener = listener;
  }

  /**
   *
   * 前画面に戻る押下時のリスナを設定します。
   *
   * @param listener ボタン押下時に呼ばれるリスナ。
   */
  void setBackDlgListener(final BackDlgListener listener) {
    m_back_dlg_listener = listener;
    // The back button is enabled here, where its listener becomes available, because OnBack calls
    // that listener directly.
    m_btn_back.setEnabled(true);
  }

  /**
   *
   * ＯＫボタンクリック時のリスナを設定します。
   *
   * @param listener ＯＫボタンクリック時に呼ばれるリスナ。
   */
  void setOnOkClickListener(final View.OnClickListener listener) {
    m_btn_ok.setOnClickListener(listener);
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

  private class OnBack implements android.view.View.OnClickListener {
    @Override
    public void onClick(final View view) {
      if(m_is_clicked) {
        return;
      }

      m_is_clicked = true;
      m_back_dlg_listener.back();
      dismiss();
    }
  }

  private class OnLvResult implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(final AdapterView<?> parent,
                            final View view, final int position, final long id) {
      if(m_is_clicked) {
        return;
      }

      // The flag is set only when there is a next listener, so without one the dialog can still
      // be closed.
      if(m_next_dlg_listener != null) {
        m_is_clicked = true;
        // The cast needs every item of the list's adapter to be StageData; the dialog is dismissed
        // after the stage is handed on.
        final Object item = parent.getItemAtPosition(position);
        final Stage stage = ((StageData)item).getStage();
        m_next_dlg_listener.nextDlg(stage);
        dismiss();
      }
    }
  }

  private class ScrollName implements Runnable {
    private final int m_pos;

    private ScrollName(int pos) {
      m_pos = pos;
    }

    public void run() {
      // Clearing the field first marks the offset as applied, so a later save reads the live
      // scroll position.
      m_run_scroll_name = null;
      m_sv_name.scrollTo(m_pos, 0);
    }
  }

  private class ScrollWhole implements Runnable {
    private final int m_pos;

    private ScrollWhole(int pos) {
      m_pos = pos;
    }

    public void run() {
      // Same rule as ScrollName, for the vertical offset of the whole view.
      m_run_scroll_whole = null;
      m_sv_whole.scrollTo(0, m_pos);
    }
  }
}
