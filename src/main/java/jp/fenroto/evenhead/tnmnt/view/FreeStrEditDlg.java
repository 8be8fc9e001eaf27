/*
 * A dialog for entering a string and choosing its direction (horizontal or vertical), bold,
 * italic, underline and color. Other code attaches the color-button and OK-button handlers and
 * reads the result through getString, isVertical, getEmbel and getColor. m_is_modify records
 * whether anything changed since opening, and cancel uses it to choose between closing at once and
 * showing a confirmation through the registered listener. Two test-and-set flags guard against
 * repeated clicks and overlapping child dialogs. Those flags, the color, the spinner state and
 * both scroll offsets are saved and restored across recreation, and the scroll offsets are
 * reapplied through posted runnables.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Embel;

/**
 * 文字挿入・編集ダイアログ
 */
class FreeStrEditDlg extends Dialog {
	/** スクロールPositionキー(縦スクロールPosition) */
	private static final String KEY_WHOLE_SCROLL = "whole scroll";
	/** スクロールPositionキー(横スクロールPosition) */
	private static final String KEY_TEXT_SCROLL = "text scroll";
	/** 挿入・編集用方向選択コンボボックスダイアログキー */
	private static final String KEY_CMB_DIRECTION_POPUP = "popup of combo of direction";
	/** 挿入・編集用方向選択コンボボックスポジションキー */
	private static final String KEY_CMB_DIRECTION_POSITION = "position of combo of direction";
	/** 色コードキー */
	private static final String KEY_COLOR = "color";
	/** クリック済みキー */
	private static final String KEY_IS_CLICKED = "is clicked";
	/** ダイアログ表示中キー */
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	/** 変更あり判定キー */
	private static final String KEY_IS_MODIFY = "is modify";

	/** 縦横スクロールView(縦) */
	private final ScrollView m_sv_whole;
	/** 縦横スクロールView(横) */
	private final HorizontalScrollView m_sv_text;
	/** 文字定義EditText */
	private final EditText m_edit_text;
	/** 方向ComboBox */
	private final ExtendSpinner m_cmb_direction;
	/** 色Button */
	private final Button m_btn_color;
	/** 太字CheckBox */
	private final CheckBox m_chk_bold;
	/** 斜体CheckBox */
	private final CheckBox m_chk_italic;
	/** 下線CheckBox */
	private final CheckBox m_chk_underline;
	/** OKButton */
	private final Button m_btn_ok;

	/** 選択状態方向 */
	private int m_sel_dir;
	/** フォント色 */
	private int m_color;
	/** 表示状態が編集されているか */
	private boolean m_is_modify;

	/** 縦スクロール実行 */
	private WholeScroll m_run_whole_scroll = null;
	/** 横スクロール実行 */
	private TextScroll m_run_text_scroll = null;
	/** クリック済みか */
	private boolean m_is_clicked = false;
	/** ダイアログが表示中か */
	private boolean m_is_dlg_opening = false;
	/** ダイアログキャンセル状態確認処理リスナ */
	private CancelCheckDlgFragment.ShowCancelCheckListener m_listener = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param str 文字
	 * @param is_vertical 縦書き
	 * @param f_style フォントスタイル
	 */
	FreeStrEditDlg(Context context, String str, boolean is_vertical, Embel f_style) {
		// 初期化
		super(context);

		// 固定項目を設定
		setContentView(R.layout.free_str_edit);
		setTitle("文字挿入");
		m_sv_whole = findViewById(R.id.sv_fse_whole);
		m_sv_text = findViewById(R.id.sv_fse_text);
		m_edit_text = findViewById(R.id.edit_fse_text);
		m_cmb_direction = findViewById(R.id.cmb_fse_direction);
		m_btn_color = findViewById(R.id.btn_fse_color);
		m_chk_bold = findViewById(R.id.chk_fse_bold);
		m_chk_italic = findViewById(R.id.chk_fse_italic);
		m_chk_underline = findViewById(R.id.chk_fse_underline);
		m_btn_ok = findViewById(R.id.btn_fse_ok);
		// The cancel button is kept only as a local, because nothing but its click listener refers
		// to it after construction.
		Button btn_cancel = findViewById(R.id.btn_fse_cancel);
		btn_cancel.setOnClickListener(new OnCancel());

		// 文字定義EditTextを設定
		m_edit_text.setText(str);
		// The watcher is attached after setText, so filling in the initial string does not count
		// as a user edit.
		m_edit_text.addTextChangedListener(new OnEditText());

		// 方向Spinnerを設定
		ArrayList<String> al_dir = new ArrayList<>();
		// The list index is the direction code: 0 is horizontal and 1 is vertical, matching
		// m_sel_dir and the position == 1 test in isVertical.
		al_dir.add("横書き");
		al_dir.add("縦書き");
		ArrayAdapter<String> ad_dir = new ArrayAdapter<>(getContext(), android.R.layout.
				simple_spinner_item, al_dir);
		ad_dir.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_cmb_direction.setAdapter(ad_dir);
		m_cmb_direction.setOnItemSelectedListener(new OnCmbDir());
		// Lets the spinner read and update m_is_dlg_opening, so its popup and the dialog's other
		// child dialogs share one open/closed flag.
		m_cmb_direction.setClickCheckListener(new SpinnerClickCheckListener());
		// 選択状態を設定
		m_sel_dir = is_vertical ? 1 : 0;
		// m_sel_dir is set before selecting, so a selection callback for this initial position
		// equals m_sel_dir and does not mark the dialog modified.
		m_cmb_direction.setSelection(m_sel_dir);

		// 装飾に関する情報を設定
		m_chk_bold.setChecked(f_style.isBold());
		// As with the text, each checkbox listener is attached only after setChecked, so the
		// initial style does not mark the dialog modified.
		m_chk_bold.setOnCheckedChangeListener(new OnChkEmbel());
		m_chk_italic.setChecked(f_style.isItalic());
		m_chk_italic.setOnCheckedChangeListener(new OnChkEmbel());
		m_chk_underline.setChecked(f_style.isUnderline());
		m_chk_underline.setOnCheckedChangeListener(new OnChkEmbel());
		RgbColor r_color = f_style.getColor();
		// Packs the components into an opaque ARGB int; for example, 255, 0, 0 gives 0xFFFF0000,
		// and getEmbel splits it back into red, green and blue.
		m_color = Color.rgb(r_color.getRed(), r_color.getGreen(), r_color.getBlue());
		// 色選択Buttonの背景色を設定
		setButtonBackgroundColor();

		// OKButtonを設定
		m_btn_ok.setEnabled(!str.isEmpty());

		// ダイアログの大きさを設定
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		// 文字が空(新規挿入)の場合のみ変更ありとする
		m_is_modify = str.isEmpty();
	}

	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * 変更がある場合、確認ダイアログの表示に任せる。
	 */
	@Override
	public void cancel() {
		// 変更がなければ自らを解放
		if ((!m_is_modify) || (m_listener == null)) {
			// Closes directly when nothing changed, or when no confirmation listener has been set.
			super.cancel();
			return;
		}

		// ダイアログが表示済みなら何もしない
		if (m_is_dlg_opening) {
			// A confirmation is already showing, so a repeated cancel, for example a second back
			// press, is ignored.
			return;
		}

		// 確認ダイアログを表示
		m_is_dlg_opening = true;
		// The dialog stays open here; the confirmation flow decides whether it closes.
		m_listener.show();
	}

	/**
	 * 状態復元用Bundleを生成し、文字装飾表示用データを保存する
	 * @return 状態復元用Bundle
	 */
	@Override
	public Bundle onSaveInstanceState() {
		// データ復元用Bundleを取得
		Bundle rv = super.onSaveInstanceState();

		// 縦スクロールPositionを保存
		int scr = m_run_whole_scroll != null ? m_run_whole_scroll.m_y : m_sv_whole.getScrollY();
		// If a restored scroll is still pending, its target is saved instead of the live offset,
		// which may not yet reflect it before layout.
		rv.putInt(KEY_WHOLE_SCROLL, scr);
		// 横スクロールPositionを保存
		scr = m_run_text_scroll != null ? m_run_text_scroll.m_x : m_sv_text.getScrollX();
		rv.putInt(KEY_TEXT_SCROLL, scr);

		// 方向用Spinnerのダイアログ状態を保存
		rv.putBundle(KEY_CMB_DIRECTION_POPUP, m_cmb_direction.saveManagedDialogs());
		// 方向用Spinnerで選択状態になっている項目を保存
		rv.putInt(KEY_CMB_DIRECTION_POSITION, m_cmb_direction.getSelectedItemPosition());
		// 挿入・編集用色を保存
		rv.putInt(KEY_COLOR, m_color);

		// 状態を保持
		rv.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		rv.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		rv.putBoolean(KEY_IS_MODIFY, m_is_modify);

		return rv;
	}

	/**
	 * 文字装飾定義を復元する
	 * @param bd データ格納先Bundle
	 */
	@Override
	public void onRestoreInstanceState(Bundle bd) {
		// 共通処理を実行
		super.onRestoreInstanceState(bd);

		// 縦スクロールPositionを復元
		m_run_whole_scroll = new WholeScroll(bd.getInt(KEY_WHOLE_SCROLL));
		// Posting delays the scroll until the view is laid out; the runnable clears
		// m_run_whole_scroll when it runs.
		m_sv_whole.post(m_run_whole_scroll);
		// 横スクロールPositionを復元
		m_run_text_scroll = new TextScroll(bd.getInt(KEY_TEXT_SCROLL));
		m_sv_text.post(m_run_text_scroll);

		// 方向用Spinner選択状態を復元
		m_sel_dir = bd.getInt(KEY_CMB_DIRECTION_POSITION);
		// m_sel_dir takes the saved position, so a selection callback that reports the restored
		// item is not treated as a new change.
		m_cmb_direction.restoreManagedDialogs(bd.getBundle(KEY_CMB_DIRECTION_POPUP));
		// 挿入・編集用色を復元
		m_color = bd.getInt(KEY_COLOR);
		// 色選択Buttonの背景色を設定
		setButtonBackgroundColor();

		// 状態を復元
		m_is_clicked = bd.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = bd.getBoolean(KEY_IS_DLG_OPENING);
		// The saved flag overrides the initial value computed in the constructor from whether the
		// string was empty.
		m_is_modify = bd.getBoolean(KEY_IS_MODIFY);
	}

	/**
	 * 動作を停止し、自ら表示したダイアログを解放する
	 */
	@Override
	protected void onStop() {
		// 縦スクロールを終了
		if (m_run_whole_scroll != null) {
			// Removes a scroll that has not yet run, so it cannot fire after the dialog stops.
			m_sv_whole.removeCallbacks(m_run_whole_scroll);
		}
		// 横スクロールを終了
		if (m_run_text_scroll != null) {
			m_sv_text.removeCallbacks(m_run_text_scroll);
		}

		// 自らが表示した方向用Spinnerのダイアログを解放
		m_cmb_direction.closeDialog();

		// 共通処理を実行
		super.onStop();
	}

	/**
	 * 確認ダイアログ表示実行リスナをセットする
	 * @param listener 確認ダイアログ表示実行リスナ
	 */
	void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener) {
		// 確認ダイアログ表示実行リスナを保持
		m_listener = listener;
	}

	/**
	 * 色選択リスナをセットする
	 * @param listener 色選択リスナ
	 */
	void setOnBtnColorClickListener(View.OnClickListener listener) {
		// クリックリスナを設定
		m_btn_color.setOnClickListener(listener);
	}

	/**
	 * OKリスナをセットする
	 * @param listener OKリスナ
	 */
	void setOnOkClickListener(View.OnClickListener listener) {
		// クリックリスナを設定
		m_btn_ok.setOnClickListener(listener);
	}

	/**
	 * 入力された文字を取得する
	 * @return 入力された文字
	 */
	public String getString() {
		// Can return an empty string; OK is disabled in that case, but this getter itself does not
		// check.
		return m_edit_text.getText().toString();
	}

	/**
	 * 選択された方向が縦書きか否かを取得する
	 * @return バーティカルであればtrue。
	 */
	public boolean isVertical() {
		// 方向用Spinnerの選択状態を取得
		return m_cmb_direction.getSelectedItemPosition() == 1;
	}

	/**
	 * 画面に表示された装飾定義を取得する
	 * @return 文字装飾表示用データ
	 */
	public Embel getEmbel() {
		// 装飾定義を取得する
		RgbColor color = new RgbColor(Color.red(m_color), Color.green(m_color),
				Color.blue(m_color));
		// The alpha of m_color is discarded; only red, green and blue go into the RgbColor.
		return new Embel(m_chk_bold.isChecked(), m_chk_italic.isChecked(),
				m_chk_underline.isChecked(), color);
	}

	/**
	 * RGBカラーコードを取得する
	 * @return RGBカラーコード
	 */
	int getColor() {
		return m_color;
	}

	/**
	 * RGBカラーコードを設定する
	 * @param color RGBカラーコード
	 */
	void setColor(int color) {
		// 変更ありに設定
		m_is_modify = true;

		// The dialog is marked modified even when the same color is set again.
		m_color = color;
		setButtonBackgroundColor();
	}

	/**
	 * ボタンの背景色を設定する
	 */
	@SuppressWarnings("deprecation")
	private void setButtonBackgroundColor() {
		// 背景を取得後、該当LayerにColorFilterをセットし直す

		LayerDrawable bg = (LayerDrawable)m_btn_color.getBackground();
		// The button background must be a LayerDrawable with a layer whose id is color_layer, or
		// the cast or the lookup fails.
		Drawable target = bg.findDrawableByLayerId(R.id.color_layer);
		// SRC_ATOP paints m_color only over the layer's opaque pixels, so the layer's shape is
		// kept while its color changes.
		DeprecationClass.setColorFilter(target, m_color, PorterDuff.Mode.SRC_ATOP);
		bg.setDrawableByLayerId(R.id.color_layer, target);
		DeprecationClass.setBackgroundDrawable(m_btn_color, bg);
	}

	/**
	 * クリック済み判定を行う
	 * クリック済みの場合にtrueを、そうでない場合にtrueに遷移と共にfalseを返す。
	 */
	boolean isClicked() {
		// クリック済みならtrueを返す
		if (m_is_clicked) return true;

		// false時はtrueに遷移させる
		m_is_clicked = true;
		// Test-and-set: the first caller gets false and proceeds, and later callers get true until
		// the flag is restored as false.
		return false;
	}

	/**
	 * ダイアログ表示中判定を行う
	 * ダイアログ表示中の場合にtrueを、そうでない場合にtrueに遷移と共にfalseを返す。
	 */
	boolean isDlgOpening() {
		// ダイアログ表示中ならtrueを返す
		if (m_is_dlg_opening) return true;

		// false時はtrueに遷移させる
		m_is_dlg_opening = true;
		// Same test-and-set on the dialog flag; closeChildDialog and the spinner's closeDialog
		// reset it to false.
		return false;
	}

	/**
	 * 子ダイアログを閉じた際の処理を行う
	 */
	void closeChildDialog() {
		// ダイアログ表示判定をfalseに変更
		m_is_dlg_opening = false;
	}

	/**
	 * 全画面での縦スクロール状態実行
	 */
	private class WholeScroll implements Runnable {
		/** 縦スクロールPosition */
		private final int m_y;

		/**
		 * コンストラクタ
		 * @param y 縦Position
		 */
		private WholeScroll(int y) {
			m_y = y;
		}

		/**
		 * 実行開始
		 */
		@Override
		public void run() {
			// スクロールする
			m_run_whole_scroll = null;
			// The field is cleared first, so later saves read the live scroll offset instead of
			// this stale target.
			m_sv_whole.scrollTo(0, m_y);
		}
	}

	/**
	 * 文字定義横スクロール状態実行
	 */
	private class TextScroll implements Runnable {
		/** 横スクロールPosition */
		private final int m_x;

		/**
		 * コンストラクタ
		 * @param x 横Position
		 */
		private TextScroll(int x) {
			m_x = x;
		}

		/**
		 * 実行開始
		 */
		@Override
		public void run() {
			// スクロールする
			m_run_text_scroll = null;
			// Only the horizontal offset is applied, and the vertical offset is reset to 0.
			m_sv_text.scrollTo(m_x, 0);
		}
	}

	/**
	 * コンボボックスのクリックチェックリスナ
	 */
	private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
		/**
		 * ダイアログの表示を開始した際に呼ばれ、状態を保持する。
		 */
		@Override
		public void openDialog() {
			// ダイアログ表示中に設定し終了
			m_is_dlg_opening = true;
		}

		/**
		 * 子画面表示判定を行う。<br>
		 * ダイアログ表示ステータスを返す。
		 * @return ダイアログの表示中であればtrue、なければfalse。
		 */
		@Override
		public boolean isDialogOpening() {
			// ダイアログ表示中フラグを返す
			return m_is_dlg_opening;
		}

		/**
		 * ダイアログの表示を終了した際に呼ばれる。
		 */
		@Override
		public void closeDialog() {
			// ダイアログ表示ステータスを未表示に設定し終了
			m_is_dlg_opening = false;
		}
	}

	/**
	 * 文字定義EditViewのリスナ
	 */
	private class OnEditText implements TextWatcher {
		/**
		 * 入力状態が変化した後に呼ばれる<br>
		 * <br>
		 * 空文字の場合に、OKButtonを有効にしない。
		 * @param edit 入力された文字
		 */
		@Override
		public void afterTextChanged(Editable edit) {
			// OK is enabled only for non-empty text; deleting the last character disables it
			// again.
			m_btn_ok.setEnabled(!edit.toString().isEmpty());
			// Any edit marks the dialog modified, even one that restores the original text.
			m_is_modify = true;
		}

		/** 処理なし */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		/** 処理なし */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}

	/**
	 * 方向コンボボックスのリスナ
	 */
	private class OnCmbDir implements AdapterView.OnItemSelectedListener {
		/**
		 * 方向項目が選択された際に呼ばれる<br>
		 * <br>
		 * 前回選択状態から変化すれば、以後変更ありとする。
		 * @param parent 選択されたコンボボックスのAdapter
		 * @param view 選択された項目のView
		 * @param position 選択された項目の位置
		 * @param id 選択した項目のId
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// 前回選択状態と比較して変化していれば、変更ありとする
			if (position != m_sel_dir) {
				// For example, starting vertical (m_sel_dir 1) and picking horizontal (0) marks
				// the dialog modified; picking vertical again leaves the flag set, because nothing
				// here clears it.
				m_sel_dir = position;
				m_is_modify = true;
			}
		}

		/** 処理なし */
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	}

	/**
	 * 文字装飾CheckBoxのリスナ
	 */
	private class OnChkEmbel implements CompoundButton.OnCheckedChangeListener {
		/**
		 * チェック状態が変化した際に呼ばれる<br>
		 * <br>
		 * 変更ありとする。
		 * @param button ブール値が変化したオブジェクト
		 * @param isChecked 新しいブール値
		 */
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// 変更ありとする
			m_is_modify = true;
		}
	}

	/**
	 * キャンセルリスナ
	 */
	private class OnCancel implements View.OnClickListener {
		/**
		 * クリック時の処理を行う<br>
		 * <br>
		 * 未変更状態にする。
		 * @param view クリックされたView
		 */
		@Override
		public void onClick(View view) {
			// 高速クリック対策
			if (m_is_clicked) return;
			else m_is_clicked = true;

			// 未変更状態にし、閉じる
			m_is_modify = false;
			// m_is_modify was cleared just above, so cancel takes the direct-close path and no
			// confirmation is shown.
			cancel();
		}
	}
}
