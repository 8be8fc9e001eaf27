/*
 * Edits one stage's match result, its line comment (text, color, bold, italic, underline) and its
 * free comment. The constructor fills the views from the Stage and builds the result spinner's
 * labels alongside m_result, so a spinner position maps straight to a Result. Every listener sets
 * m_is_modify, and cancel() reads it to either close at once or ask m_cancel_listener to show a
 * confirmation. Callers set the OK and color-button handlers and read the values back through the
 * getters. Scroll positions, selection, color and flags go into the instance Bundle, and the
 * scrolls come back as posted Runnables that onStop discards if they are still pending.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * ステージ編集ダイアログ
 *
 * 【ユースケース】
 * ・試合結果を設定する
 * ・試合結果の設定を解除する
 */
public class StageEditDlg extends Dialog
{
	private final ScrollView		m_sv_whole;
	private final HorizontalScrollView	m_sv_team_a;
	private final HorizontalScrollView	m_sv_team_b;
	private final ExtendSpinner		m_cmb_result;
	private final HorizontalScrollView	m_sv_line_comment;
	private final EditText		m_edit_line_comment;
	private final Button		m_btn_color;
	private final CheckBox		m_chk_bold;
	private final CheckBox		m_chk_italic;
	private final CheckBox		m_chk_underline;
	private final HorizontalScrollView	m_sv_comment;
	private final EditText		m_edit_comment;
	private final Button		m_btn_ok;

	/**
	 * Kept in step with the spinner's labels, so spinner position i means m_result.get(i); holds
	 * up to three entries depending on canSetResult and canSetNoGame.
	 */
	private final ArrayList<Result>	m_result            = new ArrayList<>();

	/**
	 * While null, cancel() closes without confirmation even if something was edited.
	 */
	private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_listener  = null;

	// 以下のフィールドはインスタンス保存対象。
	private int					m_sel_result;
	/**
	 * Opaque color int as built by Color.rgb or passed to setLineCommentColor; painted onto the
	 * color button by setButtonBackgroundColor.
	 */
	private int					m_color;
	/**
	 * Once set by OnCancel or by the first isClicked call, it stays true; no shown code resets it,
	 * so at most one OK or Cancel action is handled.
	 */
	private boolean				m_is_clicked        = false;
	/**
	 * One flag shared by the spinner popup, the cancel confirmation and child dialogs opened
	 * through isChildDlgOpening, so only one of them is opened at a time.
	 */
	private boolean				m_is_dlg_opening    = false;
	private boolean				m_is_modify         = false;
	/**
	 * Each field is non-null from restore until its Runnable runs; while non-null,
	 * onSaveInstanceState saves the task's target instead of the view's current scroll, which may
	 * not be applied yet.
	 */
	private ScrollWhole			m_run_scroll_whole  = null;
	private ScrollTeamA			m_run_scroll_team_a = null;
	private ScrollTeamB			m_run_scroll_team_b = null;
	private ScrollLineComment	m_run_scroll_line_comment = null;
	private ScrollComment		m_run_scroll_comment = null;
	// 以上のフィールドはインスタンス保存対象。

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param stage ステージ
	 */
	StageEditDlg(Context context, Stage stage)
	{
		super(context);
		setContentView(R.layout.stage_edit);
		setTitle("編集");
		m_sv_whole = findViewById(R.id.sv_se_whole);
		TextView txt_round = findViewById(R.id.txt_se_round);
		m_sv_team_a = findViewById(R.id.sv_se_team_a_name);
		TextView txt_team_a = findViewById(R.id.txt_se_team_a_name);
		m_sv_team_b = findViewById(R.id.sv_se_team_b_name);
		TextView txt_team_b = findViewById(R.id.txt_se_team_b_name);
		m_cmb_result = findViewById(R.id.cmb_se_result);
		m_sv_line_comment = findViewById(R.id.sv_se_line_comment);
		m_edit_line_comment = findViewById(R.id.edit_se_line_comment);
		m_btn_color = findViewById(R.id.btn_se_color);
		m_chk_bold = findViewById(R.id.chk_se_bold);
		m_chk_italic = findViewById(R.id.chk_se_italic);
		m_chk_underline = findViewById(R.id.chk_se_underline);
		m_sv_comment = findViewById(R.id.sv_se_comment);
		m_edit_comment = findViewById(R.id.edit_se_comment);
		m_btn_ok = findViewById(R.id.btn_se_ok);
		Button btn_cancel = findViewById(R.id.btn_se_cancel);

		String tab_name = stage.getTab().getName();
		// The separator is added only for a non-empty tab name: tab "A" and stage "決勝" give "A
		// 決勝", an empty tab name gives just "決勝".
		if (!tab_name.isEmpty()) {
			tab_name += " ";
		}
		String round_name = tab_name + stage.getStageName();
		txt_round.setText(round_name);

		// After the lot round the pairing is not fixed, so both sides show "未定" whatever the
		// linked stages hold.
		final boolean is_after_lot_round = stage.getTab().isAfterLotRound(stage.getStage());
		if (is_after_lot_round) {
			txt_team_a.setText("未定");
			txt_team_b.setText("未定");
		} else {
			String team_a_name = stage.getUpStage().getName();
			if (team_a_name == null) {
				team_a_name = "未定";
			}
			txt_team_a.setText(team_a_name);
			String team_b_name = stage.getDownStage().getName();
			if (team_b_name == null) {
				team_b_name = "未定";
			}
			txt_team_b.setText(team_b_name);
		}

		ArrayList<String> str_result = new ArrayList<>();
		// Labels and m_result are appended together in the same order: up-stage win, down-stage
		// win, then no game.
		if (stage.canSetResult()) {
			str_result.add(stage.getUpStage().getName() + "の勝ち");
			m_result.add(Result.UP_STAGE_WIN);
			str_result.add(stage.getDownStage().getName() + "の勝ち");
			m_result.add(Result.DOWN_STAGE_WIN);
		}
		if (stage.canSetNoGame()) {
			str_result.add("未対戦");
			m_result.add(Result.NONE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, str_result);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		m_cmb_result.setAdapter(adapter);
		m_cmb_result.setOnItemSelectedListener(new OnCmbResult());
		m_cmb_result.setClickCheckListener(new SpinnerClickCheckListener());
		Result result = Result.NONE;
		// Identity comparison against the two feeding stages; any other winner, including none,
		// leaves NONE.
		if (stage.getWinner() == stage.getUpStage()) {
			result = Result.UP_STAGE_WIN;
		} else if (stage.getWinner() == stage.getDownStage()) {
			result = Result.DOWN_STAGE_WIN;
		}
		// Example: both flags true and the winner is the down stage gives index 1; indexOf returns
		// -1 if the current result is not among the offered choices.
		m_sel_result = m_result.indexOf(result);
		m_cmb_result.setSelection(m_sel_result);

		// Text is set before the watcher is attached, so filling in the saved comment does not
		// mark the dialog as modified.
		m_edit_line_comment.setText(stage.getLineComment());
		m_edit_line_comment.addTextChangedListener(new OnEdit());
		Embel embel = stage.getLineCommentColor();
		RgbColor rgb_color = embel.getColor();
		m_color = Color.rgb(rgb_color.getRed(), rgb_color.getGreen(), rgb_color.getBlue());
		setButtonBackgroundColor();
		// Each box is checked before its listener is attached, for the same reason as the text
		// fields.
		m_chk_bold.setChecked(embel.isBold());
		m_chk_bold.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
		m_chk_italic.setChecked(embel.isItalic());
		m_chk_italic.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
		m_chk_underline.setChecked(embel.isUnderline());
		m_chk_underline.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());

		m_edit_comment.setText(stage.getComment());
		m_edit_comment.addTextChangedListener(new OnEdit());

		btn_cancel.setOnClickListener(new OnCancel());

		// The dialog starts unedited; only later user changes set this flag.
		m_is_modify = false;

		Window window = getWindow();
		assert null != window;
		// Full width, height sized to the content.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * キャンセル
	 */
	@Override
	public void cancel()
	{
		// Closes immediately when nothing was edited or no confirmation listener is set.
		if (!m_is_modify || null == m_cancel_listener) {
			super.cancel();
			return;
		}

		// Repeated cancel requests, such as several back presses, show the confirmation only once;
		// the flag is cleared by closeChildDialog.
		if (!m_is_dlg_opening) {
			m_is_dlg_opening = true;
			m_cancel_listener.show();
		}
	}

	/**
	 * インスタンス保存
	 */
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		assert null != bundle;
		// A pending restore task's m_pos wins over getScrollY(), so a second save before layout
		// keeps the restored position instead of 0.
		bundle.putInt(KEY_SCROLL_WHOLE, (null == m_run_scroll_whole) ? m_sv_whole.getScrollY() : m_run_scroll_whole.m_pos);
		bundle.putInt(KEY_SCROLL_TEAM_A, (null == m_run_scroll_team_a) ? m_sv_team_a.getScrollX() : m_run_scroll_team_a.m_pos);
		bundle.putInt(KEY_SCROLL_TEAM_B, (null == m_run_scroll_team_b) ? m_sv_team_b.getScrollX() : m_run_scroll_team_b.m_pos);
		bundle.putInt(KEY_SELECT_RESULT_POS, m_cmb_result.getSelectedItemPosition());
		// The spinner's popup state is stored as a nested Bundle and handed back to
		// restoreManagedDialogs on restore.
		bundle.putBundle(KEY_CMB_RESULT_POPUP, m_cmb_result.saveManagedDialogs());
		bundle.putInt(KEY_SCROLL_LINE_COMMENT, null == m_run_scroll_line_comment ? m_sv_line_comment.getScrollX() : m_run_scroll_line_comment.m_pos);
		bundle.putInt(KEY_LINE_COMMENT_COLOR, m_color);
		bundle.putInt(KEY_SCROLL_COMMENT, null == m_run_scroll_comment ? m_sv_comment.getScrollX() : m_run_scroll_comment.m_pos);
		bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		bundle.putBoolean(KEY_IS_MODIFY, m_is_modify);
		return bundle;
	}

	/**
	 * インスタンス復元
	 */
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		assert null != bundle;
		// Scrolling only takes effect once the views are laid out, so each position is posted as a
		// Runnable on its view rather than applied now.
		m_run_scroll_whole = new ScrollWhole(bundle.getInt(KEY_SCROLL_WHOLE));
		m_sv_whole.post(m_run_scroll_whole);
		m_run_scroll_team_a = new ScrollTeamA(bundle.getInt(KEY_SCROLL_TEAM_A));
		m_sv_team_a.post(m_run_scroll_team_a);
		m_run_scroll_team_b = new ScrollTeamB(bundle.getInt(KEY_SCROLL_TEAM_B));
		m_sv_team_b.post(m_run_scroll_team_b);
		// Set to the saved position so OnCmbResult treats that position as unchanged and does not
		// mark the dialog modified.
		m_sel_result = bundle.getInt(KEY_SELECT_RESULT_POS);
		m_cmb_result.restoreManagedDialogs(bundle.getBundle(KEY_CMB_RESULT_POPUP));
		m_run_scroll_line_comment = new ScrollLineComment(bundle.getInt(KEY_SCROLL_LINE_COMMENT));
		m_sv_line_comment.post(m_run_scroll_line_comment);
		m_color = bundle.getInt(KEY_LINE_COMMENT_COLOR);
		// The button is repainted so it shows the restored color, not the one the constructor set.
		setButtonBackgroundColor();
		m_run_scroll_comment = new ScrollComment(bundle.getInt(KEY_SCROLL_COMMENT));
		m_sv_comment.post(m_run_scroll_comment);
		m_is_clicked = bundle.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = bundle.getBoolean(KEY_IS_DLG_OPENING);
		m_is_modify = bundle.getBoolean(KEY_IS_MODIFY);
	}

	/**
	 * 画面が隠れた時。
	 */
	@Override
	protected void onStop()
	{
		// 保留中のスクロールタスクを取り消し、コンボボックスのポップアップを閉じる
		if (null != m_run_scroll_whole) {
			// Each field stays non-null after removal, so a save after onStop still records the
			// pending target position.
			m_sv_whole.removeCallbacks(m_run_scroll_whole);
		}
		if (null != m_run_scroll_team_a) {
			m_sv_team_a.removeCallbacks(m_run_scroll_team_a);
		}
		if (null != m_run_scroll_team_b) {
			m_sv_team_b.removeCallbacks(m_run_scroll_team_b);
		}
		m_cmb_result.closeDialog();
		if (null != m_run_scroll_line_comment) {
			m_sv_line_comment.removeCallbacks(m_run_scroll_line_comment);
		}
		if (null != m_run_scroll_comment) {
			m_sv_comment.removeCallbacks(m_run_scroll_comment);
		}
		super.onStop();
	}

	/**
	 * OKボタンのリスナ設定
	 *
	 * @param listener OKボタンのリスナ
	 */
	void setOnOkClickListener(View.OnClickListener listener)
	{
		// The dialog sets no OK handler of its own; what OK does depends entirely on this
		// listener.
		m_btn_ok.setOnClickListener(listener);
	}

	/**
	 * キャンセル確認の表示リスナ設定
	 *
	 * @param listener 表示リスナ
	 */
	void setCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener)
	{
		m_cancel_listener = listener;
	}

	/**
	 * 行コメントの色ボタンのリスナ設定
	 *
	 * @param listener ボタンリスナ
	 */
	void setOnBtnLineCommentClickListener(View.OnClickListener listener)
	{
		// The dialog only shows the color; a color picked elsewhere is applied through
		// setLineCommentColor.
		m_btn_color.setOnClickListener(listener);
	}

	/**
	 * 行コメントの色を設定する
	 *
	 * @param color 色
	 */
	void setLineCommentColor(int color)
	{
		// Marks the dialog modified even when the same color is set again.
		m_is_modify = true;
		m_color = color;
		setButtonBackgroundColor();
	}

	/**
	 * 試合結果の取得
	 *
	 * @return 試合結果
	 */
	Result getResult()
	{
		// A spinner position indexes m_result directly; it requires a selection, because position
		// -1 makes get throw IndexOutOfBoundsException.
		int sel_pos = m_cmb_result.getSelectedItemPosition();
		return m_result.get(sel_pos);
	}

	/**
	 * 行コメントの取得
	 *
	 * @return 行コメント
	 */
	String getLineComment()
	{
		return m_edit_line_comment.getText().toString();
	}

	/**
	 * 色の取得
	 *
	 * @return 色
	 */
	int getColor()
	{
		return m_color;
	}

	/**
	 * 太字の取得
	 *
	 * @return true：太字、false：太字以外
	 */
	boolean isBold()
	{
		return m_chk_bold.isChecked();
	}

	/**
	 * 斜体の取得
	 *
	 * @return true：斜体、false：斜体以外
	 */
	boolean isItalic()
	{
		return m_chk_italic.isChecked();
	}

	/**
	 * 下線の取得
	 *
	 * @return true：下線、false：下線ない
	 */
	boolean isUnderline()
	{
		return m_chk_underline.isChecked();
	}

	/**
	 * コメントの取得
	 *
	 * @return コメント
	 */
	String getComment()
	{
		return m_edit_comment.getText().toString();
	}

	/**
	 * クリック済か判定、クリック済にする
	 *
	 * @return true：クリック済、false：未クリック（この呼び出しにより、クリック済になる）
	 */
	boolean isClicked()
	{
		// Test-and-set: the first call returns false and sets the flag, so every later call and
		// the Cancel button see it as already clicked.
		if (m_is_clicked) {
			return true;
		}
		m_is_clicked = true;
		return false;
	}

	/**
	 * 子ダイアログオープン中判定、子ダイアログオープン中にする
	 *
	 * @return true：子ダイアログオープン中、false：子ダイアログ未オープン（この呼び出しにより、オープン中状態になる）
	 */
	boolean isChildDlgOpening()
	{
		// Same test-and-set on the shared opening flag; the caller must call closeChildDialog when
		// its child closes, or no other popup or confirmation opens.
		if (m_is_dlg_opening) {
			return true;
		}
		m_is_dlg_opening = true;
		return false;
	}

	/**
	 * 子ダイアログを閉じる
	 */
	void closeChildDialog()
	{
		m_is_dlg_opening = false;
	}

	/**
	 * ボタンの色設定
	 */
	private void setButtonBackgroundColor()
	{
		// The button background must be a LayerDrawable with a layer tagged R.id.color_layer; the
		// cast fails otherwise.
		LayerDrawable bg = (LayerDrawable)m_btn_color.getBackground();
		assert null != bg;
		Drawable color_layer = bg.findDrawableByLayerId(R.id.color_layer);
		// SRC_ATOP draws the color only where the layer has pixels, so the layer keeps its shape
		// and alpha but takes m_color.
		DeprecationClass.setColorFilter(color_layer, m_color, PorterDuff.Mode.SRC_ATOP);
		bg.setDrawableByLayerId(R.id.color_layer, color_layer);
		DeprecationClass.setBackgroundDrawable(m_btn_color, bg);
	}

	/**
	 * ステージ全体のスクロールタスク
	 */
	private class ScrollWhole implements Runnable
	{
		private final int	m_pos;

		/**
		 * コンストラクタ
		 * @param pos 位置
		 */
		private ScrollWhole(int pos)
		{
			m_pos = pos;
		}

		@Override
		public void run()
		{
			// Cleared before scrolling, so a later save reads the live scroll position instead.
			m_run_scroll_whole = null;
			m_sv_whole.scrollTo(0, m_pos);
		}
	}

	/**
	 * チームAのスクロールタスク
	 */
	private class ScrollTeamA implements Runnable
	{
		private final int	m_pos;

		/**
		 * コンストラクタ
		 * @param pos 位置
		 */
		private ScrollTeamA(int pos)
		{
			m_pos = pos;
		}

		@Override
		public void run()
		{
			m_run_scroll_team_a = null;
			// Horizontal views only move along x; ScrollWhole is the one vertical case.
			m_sv_team_a.scrollTo(m_pos, 0);
		}
	}

	/**
	 * チームBのスクロールタスク
	 */
	private class ScrollTeamB implements Runnable
	{
		private final int	m_pos;

		/**
		 * コンストラクタ
		 * @param pos 位置
		 */
		private ScrollTeamB(int pos)
		{
			m_pos = pos;
		}

		@Override
		public void run()
		{
			m_run_scroll_team_b = null;
			m_sv_team_b.scrollTo(m_pos, 0);
		}
	}

	/**
	 * 行コメントのスクロールタスク
	 */
	private class ScrollLineComment implements Runnable
	{
		private final int	m_pos;

		/**
		 * コンストラクタ
		 * @param pos 位置
		 */
		private ScrollLineComment(int pos)
		{
			m_pos = pos;
		}

		@Override
		public void run()
		{
			m_run_scroll_line_comment = null;
			m_sv_line_comment.scrollTo(m_pos, 0);
		}
	}

	/**
	 * コメントのスクロールタスク
	 */
	private class ScrollComment implements Runnable
	{
		private final int	m_pos;

		/**
		 * コンストラクタ
		 * @param pos 位置
		 */
		private ScrollComment(int pos)
		{
			m_pos = pos;
		}

		@Override
		public void run()
		{
			m_run_scroll_comment = null;
			m_sv_comment.scrollTo(m_pos, 0);
		}
	}

	/**
	 * コンボボックスのクリック確認
	 */
	private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener
	{
		/**
		 * Lets ExtendSpinner read and set the same m_is_dlg_opening flag used for the cancel
		 * confirmation and child dialogs.
		 */
		@Override
		public void openDialog()
		{
			m_is_dlg_opening = true;
		}

		@Override
		public boolean isDialogOpening()
		{
			return m_is_dlg_opening;
		}

		@Override
		public void closeDialog()
		{
			m_is_dlg_opening = false;
		}
	}

	/**
	 * コンボボックスの選択時
	 */
	private class OnCmbResult implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Only a change of position counts as an edit, so the callback for the initial or
			// restored selection leaves m_is_modify alone.
			if (m_sel_result != position) {
				m_sel_result = position;
				m_is_modify = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// 何もしない
		}
	}

	/**
	 * キャンセル操作
	 */
	private class OnCancel implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Ignored once OK or Cancel has already been handled.
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;
			// Clearing the flag makes the Cancel button close without confirmation; only other
			// cancel paths, such as the back key, can reach the confirmation.
			m_is_modify = false;
			cancel();
		}
	}

	/**
	 * EditText編集イベント処理（modifyフラグ設定用）
	 */
	private class OnEdit implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// 何もしない
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// 何もしない
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Any change counts, even one that returns the text to its original value.
			m_is_modify = true;
		}
	}

	/**
	 * 行コメントの装飾チェックボックス変更時（modifyフラグ設定用）
	 */
	private class OnEmbelCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Any toggle counts, even one back to the starting state.
			m_is_modify = true;
		}
	}

	// インスタンス保存キー
	private static final String	KEY_SCROLL_WHOLE = "scroll of whole";
	private static final String	KEY_SCROLL_TEAM_A = "scroll of team a";
	private static final String	KEY_SCROLL_TEAM_B = "scroll of team b";
	private static final String	KEY_SELECT_RESULT_POS = "select position of combo of result";
	private static final String	KEY_CMB_RESULT_POPUP = "popup of combo of result";
	private static final String	KEY_SCROLL_LINE_COMMENT = "scroll of line comment";
	private static final String	KEY_LINE_COMMENT_COLOR = "color of line comment";
	private static final String	KEY_SCROLL_COMMENT = "scroll of comment";
	private static final String	KEY_IS_CLICKED = "is clicked";
	private static final String	KEY_IS_DLG_OPENING = "is dialog opening";
	private static final String	KEY_IS_MODIFY = "is modify";
}
