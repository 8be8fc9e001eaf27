/*
 * Lets the user edit one tab's settings. The launching Intent's extras fill every control: tab
 * name, title text, colour and emphasis, team count, display mode, a lot bit mask, the team colour
 * list, member sizes, and the background, normal and win colours. OK returns the edited values
 * under the same keys with RESULT_OK. Any edit sets m_is_modify, so Back asks before discarding.
 * Nested DialogFragments form a chain (activity → team-colour dialog → menu → add/edit dialog →
 * colour picker), each reporting to its parent, while m_is_dlg_opening stops a second top-level
 * dialog from opening. LotAdapter turns the lot byte into one checkbox row per selectable round
 * and back.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.ColorPickerDlg;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendNumEditText;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.common.ViewUtil;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.DispMode;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfKind;

/**
 * @brief [設定]タブ（タブ環境）
 */
public class TabEnvActivity extends FragmentActivity implements CancelCheckDlgFragment.CloseCancelDialog {
	/**
	 * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState in this class, so
	 * they only need to differ from one another.
	 */
	private static final String KEY_WHOLE_SCROLL = "scroll of whole";
	private static final String KEY_TAB_NAME_SCROLL = "scroll of tab name";
	private static final String KEY_TITLE_SCROLL = "scroll of title";
	private static final String KEY_TITLE_COLOR = "title color";
	private static final String KEY_CMB_DISP_MODE_POS = "position of combo of disp mode";
	private static final String KEY_CMB_DISP_MODE_POPUP = "popup of combo of disp mode";
	private static final String KEY_LOT = "lot";
	private static final String KEY_TEAM_COLOR = "team color";
	private static final String KEY_BACK_COLOR = "back color";
	private static final String KEY_NORM_COLOR = "normal color";
	private static final String KEY_WIN_COLOR = "win color";
	private static final String KEY_IS_CLICKED = "is clicked";
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	private static final String KEY_IS_MODIFY = "is modify";
	private ScrollView m_sv_whole;
	private HorizontalScrollView m_sv_tab;
	private HorizontalScrollView m_sv_title;
	private EditText m_edit_tab;
	private EditText m_edit_title;
	private Button m_btn_color;
	private CheckBox m_chk_bold;
	private CheckBox m_chk_italic;
	private CheckBox m_chk_underline;
	private ExtendNumEditText m_edit_team_num;
	private ExtendSpinner m_cmb_disp_mode;
	/**
	 * Display modes in the same order as the four spinner labels built in onCreate. A spinner
	 * position indexes this list directly, so the labels and this list must always be reordered
	 * together.
	 */
	private final ArrayList<DispMode> m_disp_mode = new ArrayList<>();
	private TextView m_txt_lot;
	private ListView m_lv_lot;
	private ListView m_lv_team_color;
	/**
	 * Team colour entries shown by m_lv_team_color. On restore the field gets a new list and a new
	 * adapter. setTeamColor instead refills the existing object in place.
	 */
	private ArrayList<ColorInf> m_team_color = new ArrayList<>();
	private ExtendNumEditText m_edit_team_size;
	private ExtendNumEditText m_edit_r1stage_size;
	private ExtendNumEditText m_edit_stage_size;
	private Button m_btn_back_color;
	private Button m_btn_norm_color;
	private Button m_btn_win_color;
	private Button m_btn_ok;
	/**
	 * Scroll restorers posted by onRestoreInstanceState. Each runnable nulls its own field when it
	 * runs, so a non-null field means the saved offset has not been applied yet.
	 */
	private WholeScroll m_run_whole_scroll = null;
	private TabNameScroll m_run_tab_scroll = null;
	private TitleScroll m_run_title_scroll = null;
	private int m_color;                /* 設定中のタイトル色 */
	/**
	 * Last spinner position seen. OnCmbDispMode compares against it, so a report of the same
	 * position does not count as an edit.
	 */
	private int m_sel_disp_mode;        /* 選択中の表示モード */
	private int m_back_color;           /* 設定中の背景色 */
	private int m_norm_color;           /* 設定中の通常色 */
	private int m_win_color;            /* 設定中の勝色 */
	/**
	 * Set by the first tap on OK or Cancel so that later taps, before finish() takes effect, do
	 * nothing. It is saved and restored with the instance state.
	 */
	private boolean m_is_clicked = false;       /* ボタンが押下されたか否か */
	/**
	 * Shared guard for every dialog opened from this screen and for the spinner popup. Openers
	 * return early while it is true, and each cancel, confirmed-discard or OK path of those
	 * dialogs clears it.
	 */
	private boolean m_is_dlg_opening = false;   /* ダイアログを開いているか */
	/**
	 * Decides whether Back shows the discard confirmation. Edits only ever set it to true; the
	 * only other assignment is the restore from saved state.
	 */
	private boolean m_is_modify = false;        /* 設定値が変更されたか否か */

	@Override
	public void onCreate(final Bundle a_saved_instance_state) {
		// Binds views, wires listeners and fills every control from the Intent. Defaults apply
		// when an extra is absent: for example team count 2, team size 10, stage sizes 5 and 5,
		// background white, normal black, win red.
		super.onCreate(a_saved_instance_state);
		setContentView(R.layout.tab_env);
		m_sv_whole = (ScrollView)findViewById(R.id.sv_tenv_whole);
		m_sv_tab = (HorizontalScrollView)findViewById(R.id.sv_tenv_tab);
		m_sv_title = (HorizontalScrollView)findViewById(R.id.sv_tenv_title);
		m_edit_tab = (EditText)findViewById(R.id.edit_tenv_tab);
		m_edit_title = (EditText)findViewById(R.id.edit_tenv_title);
		m_btn_color = (Button)findViewById(R.id.btn_tenv_color);
		m_chk_bold = (CheckBox)findViewById(R.id.chk_tenv_bold);
		m_chk_italic = (CheckBox)findViewById(R.id.chk_tenv_italic);
		m_chk_underline = (CheckBox)findViewById(R.id.chk_tenv_underline);
		m_edit_team_num = (ExtendNumEditText)findViewById(R.id.edit_tenv_team_num);
		m_cmb_disp_mode = (ExtendSpinner)findViewById(R.id.cmb_tenv_disp_mode);
		m_txt_lot = (TextView)findViewById(R.id.txt_tenv_lot);
		m_lv_lot = (ListView)findViewById(R.id.lv_tenv_lot);
		m_lv_team_color = (ListView)findViewById(R.id.lv_tenv_team_color);
		m_edit_team_size = (ExtendNumEditText)findViewById(R.id.edit_tenv_team_size);
		m_edit_r1stage_size = (ExtendNumEditText)findViewById(R.id.edit_tenv_r1stage_size);
		m_edit_stage_size = (ExtendNumEditText)findViewById(R.id.edit_tenv_stage_size);
		m_btn_back_color = (Button)findViewById(R.id.btn_tenv_back_color);
		m_btn_norm_color = (Button)findViewById(R.id.btn_tenv_norm_color);
		m_btn_win_color = (Button)findViewById(R.id.btn_tenv_win_color);
		m_btn_ok = (Button)findViewById(R.id.btn_tenv_ok);
		final Button btn_cancel = (Button)findViewById(R.id.btn_tenv_cancel);

		m_btn_color.setOnClickListener(new OnBtnColor());
		m_lv_team_color.setOnItemClickListener(new OnTeamColorClick());
		m_btn_back_color.setOnClickListener(new OnBtnBackColor());
		m_btn_norm_color.setOnClickListener(new OnBtnNormColor());
		m_btn_win_color.setOnClickListener(new OnBtnWinColor());
		m_btn_ok.setOnClickListener(new OnOk());
		btn_cancel.setOnClickListener(new OnCancel());

		final Intent intent = getIntent();
		// The text is set before the watcher is added, so filling the field does not mark the
		// screen modified. The check boxes and numeric fields below keep the same order: value
		// first, listener second.
		m_edit_tab.setText(intent.getStringExtra(getString(R.string.TEnvIntentExtraTabName)));
		m_edit_tab.addTextChangedListener(new OnEditName());
		m_edit_title.setText(intent.getStringExtra(getString(R.string.TEnvIntentExtraTitle)));
		m_edit_title.addTextChangedListener(new OnEditName());
		// Title colour defaults to black without the extra. The button shows the colour by tinting
		// its colour layer in setButtonBackgroundColor.
		m_color = intent.getIntExtra(getString(R.string.TEnvIntentExtraColor), Color.BLACK);
		setButtonBackgroundColor(m_btn_color, m_color);
		m_chk_bold.setChecked(intent.getBooleanExtra(getString(R.string.TEnvIntentExtraBold), false));
		m_chk_bold.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
		m_chk_italic.setChecked(intent.getBooleanExtra(getString(R.string.TEnvIntentExtraItalic), false));
		m_chk_italic.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
		m_chk_underline.setChecked(intent.getBooleanExtra(getString(R.string.TEnvIntentExtraUnderline), false));
		m_chk_underline.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
		// The field caps the team count at 1024. setOkButtonEnable separately requires at least 2
		// before OK is enabled.
		m_edit_team_num.setMax(1024);
		m_edit_team_num.setText(String.valueOf(intent.getIntExtra(getString(R.string.TEnvIntentExtraTeamNum), 2)));
		m_edit_team_num.addTextChangedListener(new OnEditTeamNum());
		// The team count can be changed only when the init extra is true. Otherwise the field is
		// disabled and keeps the launched value.
		if (!intent.getBooleanExtra(getString(R.string.TEnvIntentExtraInit), false)) {
			m_edit_team_num.setEnabled(false);
		} else {
			m_is_modify = true;     /* 新規作成時は変更ありとして扱う */
		}

		// Spinner labels in display order, matched index for index with m_disp_mode filled below.
		final ArrayList<String> disp_mode = new ArrayList<>();
		disp_mode.add("横・片山");
		disp_mode.add("横・両山");
		disp_mode.add("縦・片山");
		disp_mode.add("縦・両山");
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, disp_mode);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_cmb_disp_mode.setAdapter(adapter);
		m_cmb_disp_mode.setClickCheckListener(new SpinnerClickCheckListener());     /* 表示モードを選択する時はこれでダイアログ状態をチェック */
		m_disp_mode.add(DispMode.HORZ_ONE_SIDE);
		m_disp_mode.add(DispMode.HORZ_BOTH_SIDE);
		m_disp_mode.add(DispMode.VERT_ONE_SIDE);
		m_disp_mode.add(DispMode.VERT_BOTH_SIDE);
		final DispMode sel_disp_mode = (DispMode)DeprecationClass.getSerializable(intent, getString(R.string.TEnvIntentExtraDispMode));
		// indexOf finds the launched mode's position in m_disp_mode. It is stored before the
		// listener is attached, so when the spinner later reports this initial position
		// OnCmbDispMode sees no change and leaves m_is_modify false.
		m_sel_disp_mode = m_disp_mode.indexOf(sel_disp_mode);
		m_cmb_disp_mode.setSelection(m_sel_disp_mode);
		m_cmb_disp_mode.setOnItemSelectedListener(new OnCmbDispMode());
		// The lot byte, maximum stage and maximum result round go to LotAdapter, which decodes
		// them into per-round check boxes. With all three at their default of 0, getCount returns
		// 0 and the list has no rows.
		final byte lot = intent.getByteExtra(getString(R.string.TEnvIntentExtraLot), (byte)0);
		final int max_stage = intent.getIntExtra(getString(R.string.TEnvIntentExtraMaxStage), 0);
		final int max_result_stage = intent.getIntExtra(getString(R.string.TEnvIntentExtraMaxResultRound), 0);
		final LotAdapter lot_ext_adapter = new LotAdapter(this, lot, max_stage, max_result_stage);
		m_lv_lot.setAdapter(lot_ext_adapter);
		// Sizes the list to fit all its rows. The same call follows every change to the row count
		// or the team colour list.
		ViewUtil.setListViewHeightBasedOnChildren(m_lv_lot);
		// With no selectable rounds the heading is hidden. OnEditTeamNum shows it again once the
		// team count yields rows.
		if (0 == lot_ext_adapter.getCount()) {
			m_txt_lot.setVisibility(View.GONE);
		}
		// The team colour extra is required here, because its list is read at once without a null
		// check.
		final ColorInfInfoList color_inf_info = (ColorInfInfoList)DeprecationClass.getSerializable(intent, getString(R.string.TEnvIntentExtraTeamColor));
		m_team_color = color_inf_info.getColorInfList();
		m_lv_team_color.setAdapter(new TeamColorViewAdapter(this, R.layout.team_color_list, m_team_color));
		ViewUtil.setListViewHeightBasedOnChildren(m_lv_team_color);
		// Member-count fields are capped at 99. The OK rule needs team size of at least 1 and both
		// stage sizes of at least 3.
		m_edit_team_size.setMax(99);
		m_edit_team_size.setText(String.valueOf(intent.getIntExtra(getString(R.string.TEnvIntentExtraTeamSize), 10)));
		m_edit_team_size.addTextChangedListener(new OnEditSize());
		m_edit_r1stage_size.setMax(99);
		m_edit_r1stage_size.setText(String.valueOf(intent.getIntExtra(getString(R.string.TEnvIntentExtraR1StageSize), 5)));
		m_edit_r1stage_size.addTextChangedListener(new OnEditSize());
		m_edit_stage_size.setMax(99);
		m_edit_stage_size.setText(String.valueOf(intent.getIntExtra(getString(R.string.TEnvIntentExtraStageSize), 5)));
		m_edit_stage_size.addTextChangedListener(new OnEditSize());
		m_back_color = intent.getIntExtra(getString(R.string.TEnvIntentExtraBackColor), Color.WHITE);
		setButtonBackgroundColor(m_btn_back_color, m_back_color);
		m_norm_color = intent.getIntExtra(getString(R.string.TEnvIntentExtraNormColor), Color.BLACK);
		setButtonBackgroundColor(m_btn_norm_color, m_norm_color);
		m_win_color = intent.getIntExtra(getString(R.string.TEnvIntentExtraWinColor), Color.RED);
		setButtonBackgroundColor(m_btn_win_color, m_win_color);

		// The default result is canceled, so leaving by Back, by the Cancel button or by
		// applyCancelDialog reports RESULT_CANCELED. Only OnOk replaces it.
		setResult(Activity.RESULT_CANCELED, null);
	}

	@Override
	public void onBackPressed() {
		// With edits pending, Back opens the discard confirmation instead of leaving. The flag is
		// set first so no other dialog can open beside it. The answer comes back through
		// cancelCancelDialog or applyCancelDialog.
		if (m_is_modify) {
			m_is_dlg_opening = true;
			CancelCheckDlgFragment.show(getSupportFragmentManager());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle a_saved_instance_state) {
		// Saves what the views do not keep for themselves and what may differ from the launch
		// Intent: scroll offsets, colours, spinner position and popup, lot bits, team colours and
		// the three flags.
		super.onSaveInstanceState(a_saved_instance_state);

		/* 復元待ちのスクロール量があればそちらを保存 */
		a_saved_instance_state.putInt(KEY_WHOLE_SCROLL, (null != m_run_whole_scroll) ? m_run_whole_scroll.m_y : m_sv_whole.getScrollY());
		a_saved_instance_state.putInt(KEY_TAB_NAME_SCROLL, (null != m_run_tab_scroll) ? m_run_tab_scroll.m_x : m_sv_tab.getScrollX());
		a_saved_instance_state.putInt(KEY_TITLE_SCROLL, (null != m_run_title_scroll) ? m_run_title_scroll.m_x : m_sv_title.getScrollX());
		a_saved_instance_state.putInt(KEY_TITLE_COLOR, m_color);
		a_saved_instance_state.putInt(KEY_CMB_DISP_MODE_POS, m_cmb_disp_mode.getSelectedItemPosition());
		// The spinner's managed popup state is saved so an open selection popup is shown again
		// after recreation.
		a_saved_instance_state.putBundle(KEY_CMB_DISP_MODE_POPUP, m_cmb_disp_mode.saveManagedDialogs());
		final LotAdapter lot_adapter = (LotAdapter)m_lv_lot.getAdapter();
		// The lot is re-encoded from the adapter's current check states, so ticks that are not yet
		// confirmed survive recreation.
		a_saved_instance_state.putByte(KEY_LOT, lot_adapter.getLot());
		a_saved_instance_state.putSerializable(KEY_TEAM_COLOR, new ColorInfInfoList(m_team_color));
		a_saved_instance_state.putInt(KEY_BACK_COLOR, m_back_color);
		a_saved_instance_state.putInt(KEY_NORM_COLOR, m_norm_color);
		a_saved_instance_state.putInt(KEY_WIN_COLOR, m_win_color);
		a_saved_instance_state.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		a_saved_instance_state.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		a_saved_instance_state.putBoolean(KEY_IS_MODIFY, m_is_modify);
	}

	@Override
	public void onRestoreInstanceState(final Bundle a_saved_instance_state) {
		// Runs after onCreate has rebuilt the screen from the Intent, so each saved value read
		// here overrides the value taken from the Intent.
		super.onRestoreInstanceState(a_saved_instance_state);

		// Offsets are applied later through post, once the views can scroll. Until each runnable
		// runs, onSaveInstanceState saves its target offset rather than the view's current one.
		m_run_whole_scroll = new WholeScroll(a_saved_instance_state.getInt(KEY_WHOLE_SCROLL));
		m_sv_whole.post(m_run_whole_scroll);
		m_run_tab_scroll = new TabNameScroll(a_saved_instance_state.getInt(KEY_TAB_NAME_SCROLL));
		m_sv_tab.post(m_run_tab_scroll);
		m_run_title_scroll = new TitleScroll(a_saved_instance_state.getInt(KEY_TITLE_SCROLL));
		m_sv_title.post(m_run_title_scroll);
		m_color = a_saved_instance_state.getInt(KEY_TITLE_COLOR);
		setButtonBackgroundColor(m_btn_color, m_color);
		// m_sel_disp_mode is set to the saved position, so when the spinner reports that position
		// again OnCmbDispMode does not treat it as an edit.
		m_sel_disp_mode = a_saved_instance_state.getInt(KEY_CMB_DISP_MODE_POS);
		m_cmb_disp_mode.restoreManagedDialogs(a_saved_instance_state.getBundle(KEY_CMB_DISP_MODE_POPUP));
		final LotAdapter lot_ext_adapter = (LotAdapter)m_lv_lot.getAdapter();
		// setLot decodes the saved byte against the adapter's current max stage and refreshes the
		// rows.
		lot_ext_adapter.setLot(a_saved_instance_state.getByte(KEY_LOT));
		// The restored list is a new object, so a new adapter is built for it rather than
		// notifying the old adapter.
		final ColorInfInfoList color_inf_info = (ColorInfInfoList)DeprecationClass.getSerializable(a_saved_instance_state, KEY_TEAM_COLOR);
		m_team_color = color_inf_info.getColorInfList();
		m_lv_team_color.setAdapter(new TeamColorViewAdapter(this, R.layout.team_color_list, m_team_color));
		ViewUtil.setListViewHeightBasedOnChildren(m_lv_team_color);
		m_back_color = a_saved_instance_state.getInt(KEY_BACK_COLOR);
		setButtonBackgroundColor(m_btn_back_color, m_back_color);
		m_norm_color = a_saved_instance_state.getInt(KEY_NORM_COLOR);
		setButtonBackgroundColor(m_btn_norm_color, m_norm_color);
		m_win_color = a_saved_instance_state.getInt(KEY_WIN_COLOR);
		setButtonBackgroundColor(m_btn_win_color, m_win_color);
		m_is_clicked = a_saved_instance_state.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = a_saved_instance_state.getBoolean(KEY_IS_DLG_OPENING);
		// The flags are restored last, after super.onRestoreInstanceState has restored the view
		// hierarchy. Text watchers fired by that restoration set m_is_modify, and this line
		// replaces it with the saved value.
		m_is_modify = a_saved_instance_state.getBoolean(KEY_IS_MODIFY);
	}

	@Override
	protected void onDestroy() {
		// Removes scroll runnables that never ran, so they cannot touch views after destruction.
		// The spinner's popup is also closed before the activity goes.
		if (null != m_run_whole_scroll) {
			m_sv_whole.removeCallbacks(m_run_whole_scroll);
		}
		if (null != m_run_tab_scroll) {
			m_sv_tab.removeCallbacks(m_run_tab_scroll);
		}
		if (null != m_run_title_scroll) {
			m_sv_title.removeCallbacks(m_run_title_scroll);
		}
		m_cmb_disp_mode.closeDialog();
		super.onDestroy();
	}

	@Override
	public void cancelCancelDialog() {
		// The user declined to discard, so only the dialog flag is cleared and editing continues
		// with m_is_modify still true.
		m_is_dlg_opening = false;
	}

	@Override
	public void applyCancelDialog() {
		// Discard confirmed: finish with the RESULT_CANCELED set in onCreate.
		m_is_dlg_opening = false;
		finish();
	}

	/**
	 * @brief タイトルの色を設定
	 * @param a_color_picker_dlg 指定ダイアログ
	 */
	private void setColor(final ColorPickerDlg a_color_picker_dlg) {
		// Called by the title colour picker's OK. That caller then clears m_is_dlg_opening and
		// dismisses the picker.
		m_color = a_color_picker_dlg.getColor();
		setButtonBackgroundColor(m_btn_color, m_color);
		m_is_modify = true;
	}

	/**
	 * @brief 背景色を設定
	 * @param a_color_picker_dlg 指定ダイアログ
	 */
	private void setBackColor(final ColorPickerDlg a_color_picker_dlg) {
		m_back_color = a_color_picker_dlg.getColor();
		setButtonBackgroundColor(m_btn_back_color, m_back_color);
		m_is_modify = true;
	}

	/**
	 * @brief 通常色を設定
	 * @param a_color_picker_dlg 指定ダイアログ
	 */
	private void setNormColor(final ColorPickerDlg a_color_picker_dlg) {
		// The old normal colour is kept so the title colour and each team entry still equal to it
		// follow the new colour. Entries already set to another colour are left alone. Example:
		// normal black changed to blue turns a team entry of 0,0,0 into 0,0,255 and leaves a red
		// entry unchanged.
		final int before = m_norm_color;
		m_norm_color = a_color_picker_dlg.getColor();
		setButtonBackgroundColor(m_btn_norm_color, m_norm_color);

		/* タイトルの色が元の通常色なら変更 */
		if (m_color == before) {
			m_color = m_norm_color;
			setButtonBackgroundColor(m_btn_color, m_color);
		}

		for (final ColorInf inf : m_team_color) {
			final Embel embel = inf.getColor();
			final RgbColor rgb_color = embel.getColor();
			// Color.rgb builds an opaque int with alpha 0xFF, so an entry matches only when before
			// is also fully opaque with the same red, green and blue.
			final int color = Color.rgb(rgb_color.getRed(), rgb_color.getGreen(), rgb_color.getBlue());

			/* 元の通常色と同じなら変更 */
			if (color == before) {
				// A new Embel is built with the same bold, italic and underline flags; only its
				// colour is swapped for the new normal colour.
				inf.setColor(
						new Embel(embel.isBold(),
								embel.isItalic(),
								embel.isUnderline(),
								new RgbColor(Color.red(m_norm_color), Color.green(m_norm_color), Color.blue(m_norm_color))));
			}
			((TeamColorViewAdapter)m_lv_team_color.getAdapter()).notifyDataSetChanged();
			ViewUtil.setListViewHeightBasedOnChildren(m_lv_team_color);
		}

		// Marked modified even when no title or team entry followed the change, since the normal
		// colour itself changed.
		m_is_modify = true;
	}

	/**
	 * @brief 勝色を設定
	 * @param a_color_picker_dlg 指定ダイアログ
	 */
	private void setWinColor(final ColorPickerDlg a_color_picker_dlg) {
		m_win_color = a_color_picker_dlg.getColor();
		setButtonBackgroundColor(m_btn_win_color, m_win_color);
		m_is_modify = true;
	}

	/**
	 * @brief チーム色を設定
	 * @param a_color_inf_list チーム色
	 */
	private void setTeamColor(final ArrayList<ColorInf> a_color_inf_list) {
		// Called with the team-colour dialog's list when that dialog's OK is pressed. The contents
		// are copied into the same m_team_color object that was passed to the adapter's
		// constructor, and the adapter is notified.
		m_team_color.clear();
		m_team_color.addAll(a_color_inf_list);
		((TeamColorViewAdapter)m_lv_team_color.getAdapter()).notifyDataSetChanged();
		ViewUtil.setListViewHeightBasedOnChildren(m_lv_team_color);
		m_is_modify = true;
	}

	/**
	 * @brief [OK]ボタンの押下を有効にするか
	 */
	private void setOkButtonEnable() {
		// Enables OK only when team count ≥ 2, team size ≥ 1, and first-round and other stage
		// sizes ≥ 3. Commas are stripped from the team count only, so "1,024" parses as 1024.
		// Example: a stage size of 2 disables OK whatever the other fields hold.
		boolean is_enable = (Integer.parseInt(m_edit_team_num.getText().toString().replace(",", "")) >= 2);
		if (1 > Integer.parseInt(m_edit_team_size.getText().toString())) {
			is_enable = false;
		}
		if (3 > Integer.parseInt(m_edit_r1stage_size.getText().toString())) {
			is_enable = false;
		}
		if (3 > Integer.parseInt(m_edit_stage_size.getText().toString())) {
			is_enable = false;
		}
		m_btn_ok.setEnabled(is_enable);
	}

	/**
	 * @brief ボタンの背景色を変更
	 * @param a_button 指定ボタン
	 * @param a_color 指定色
	 */
	@SuppressWarnings("deprecation")
	private void setButtonBackgroundColor(final Button a_button, final int a_color) {
		// The button background must be a LayerDrawable holding a layer with id color_layer. Only
		// that layer is tinted; SRC_ATOP paints the colour inside the layer's existing alpha, so
		// the button's other layers keep their look.
		final LayerDrawable background = (LayerDrawable)a_button.getBackground();
		final Drawable color_sec = background.findDrawableByLayerId(R.id.color_layer);
		DeprecationClass.setColorFilter(color_sec, a_color, PorterDuff.Mode.SRC_ATOP);
		background.setDrawableByLayerId(R.id.color_layer, color_sec);
		DeprecationClass.setBackgroundDrawable(a_button, background);
	}

	/** @brief スクロールの復帰 */
	private class WholeScroll implements Runnable {
		/** @brief スクロール量 */
		private final int m_y;

		private WholeScroll(int a_y) {
			m_y = a_y;
		}

		@Override
		public void run() {
			// The field is cleared before scrolling, so onSaveInstanceState reads the live scroll
			// position from then on.
			m_run_whole_scroll = null;
			m_sv_whole.scrollTo(0, m_y);
		}
	}

	/** @brief スクロールの復帰 */
	private class TabNameScroll implements Runnable {
		/** @brief スクロール量 */
		private final int m_x;

		private TabNameScroll(int a_x) {
			m_x = a_x;
		}

		@Override
		public void run() {
			// Cleared first, as in WholeScroll, so later saves use the view's real horizontal
			// offset.
			m_run_tab_scroll = null;
			m_sv_tab.scrollTo(m_x, 0);
		}
	}

	/** @brief スクロールの復帰 */
	private class TitleScroll implements Runnable {
		/** @brief スクロール量 */
		private final int m_x;

		private TitleScroll(int a_x) {
			m_x = a_x;
		}

		@Override
		public void run() {
			// Same as the tab-name restorer, for the title field's horizontal scroll.
			m_run_title_scroll = null;
			m_sv_title.scrollTo(m_x, 0);
		}
	}

	/* ダイアログ状態はm_is_dlg_openingで管理する */
	private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
		/**
		 * ExtendSpinner shares m_is_dlg_opening through these three methods. Opening its popup
		 * sets the flag, closing clears it, and the popup is refused while another dialog holds
		 * it.
		 */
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

	/** @brief チーム色リスト選択でチーム色設定ダイアログを開く */
	private class OnTeamColorClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> a_parent, final View a_view, final int a_pos, final long a_id) {
			// Any row opens the same dialog covering the whole list, so the tapped position is not
			// used. A tap while any dialog is open is ignored.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;
			TeamColorDlgFragment.show(getSupportFragmentManager());
		}
	}

	/** @brief チーム色設定ダイアログ（+通常色+勝色を含める） */
	public static class TeamColorDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			// Builds the dialog from the activity's current team colour list. Edits stay in
			// TeamColorDlg and reach the activity only through OnOk.
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			final TeamColorDlg dlg = new TeamColorDlg(calling_activity, calling_activity.m_team_color);
			dlg.setOnOkClickListener(new OnOk());
			dlg.setOnLvColorItemClickListener(new OnLvColorItemClick());
			dlg.setShowCancelCheckListener(new ShowCancelCheckForDefaultTeamColor());
			return dlg;
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			// Cancelling keeps m_team_color as it was and frees the activity's dialog flag.
			TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			// The cancel confirmation shown under this fragment reports here. "No" just closes
			// that child, so the team-colour dialog stays open with its edits.
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			// "Yes" closes the confirmation and dismisses the team-colour dialog without applying
			// its edits, then frees the activity's dialog flag.
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
		}

		private static void show(final FragmentManager a_manager) {
			// Tagged with the class name. Callers check and set m_is_dlg_opening first, so only
			// one such dialog is open at a time.
			final TeamColorDlgFragment fragment = new TeamColorDlgFragment();
			fragment.show(a_manager, TeamColorDlgFragment.class.getSimpleName());
		}

		private void closeChildDialog() {
			// Called by child fragments (menu, add/edit dialog, delete) when they end, so
			// TeamColorDlg no longer reports a child open and accepts list taps again.
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			dlg.closeChildDialog();
		}

		/**
		 * @brief チーム色+通常色+勝色取得
		 * @return チーム色+通常色+勝色
		 */
		private ArrayList<ColorInf> getTeamColor() {
			// Returns the dialog's working list, read by the menu and by the add and edit dialogs
			// for sizes and starting values.
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			return dlg.getTeamColor();
		}

		/**
		 * @brief チーム色+通常色+勝色を追加
		 * @param a_pos 追加位置
		 * @param a_kind 種類
		 * @param a_embel (種類＝チーム色の時)装飾
		 */
		private void addTeamColor(final int a_pos, final ColorInfKind a_kind, final Embel a_embel) {
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			// Forwarded to TeamColorDlg, which holds the working list. Nothing reaches the
			// activity until OnOk.
			dlg.addTeamColor(a_pos, a_kind, a_embel);
		}

		/**
		 * @brief チーム色+通常色+勝色を編集
		 * @param a_pos 編集位置
		 * @param a_kind 種類
		 * @param a_embel (種類＝チーム色の時)装飾
		 */
		private void editTeamColor(final int a_pos, final ColorInfKind a_kind, final Embel a_embel) {
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			// Replaces the entry at a_pos in the dialog's working list, not in the activity's
			// list.
			dlg.editTeamColor(a_pos, a_kind, a_embel);
		}

		/**
		 * @brief チーム色+通常色+勝色を削除
		 * @param a_pos 削除位置
		 */
		private void delTeamColor(final int a_pos) {
			final TeamColorDlg dlg = (TeamColorDlg)getDialog();
			// Removes from the working list. MenuDlgFragment offers this only for rows other than
			// the last.
			dlg.delTeamColor(a_pos);
		}

		/**
		 * @brief キャンセル確認ダイアログ表示
		 */
		private class ShowCancelCheckForDefaultTeamColor implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				// Shown through this fragment's child manager, so the confirmation is attached to
				// this fragment, which implements CloseCancelDialog.
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}

		/** @brief [OK] */
		private class OnOk implements View.OnClickListener {
			@Override
			public void onClick(final View v) {
				final TeamColorDlg dlg = (TeamColorDlg)getDialog();
				// isClicked ignores repeat taps. setTeamColor marks the screen modified, and the
				// flag is cleared before the dismiss.
				if (dlg.isClicked()) {
					return;
				}
				final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
				calling_activity.setTeamColor(dlg.getTeamColor());
				calling_activity.m_is_dlg_opening = false;
				dlg.dismiss();
			}
		}

		/** @brief チーム色+通常色+勝色メニュー */
		private class OnLvColorItemClick implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(final AdapterView<?> a_parent, final View a_view, final int a_pos, final long a_id) {
				final TeamColorDlg dlg = (TeamColorDlg)getDialog();
				// Taps are ignored while TeamColorDlg reports a child dialog open. Children clear
				// that state through closeChildDialog when they end.
				if (dlg.isChildDlgOpening()) {
					return;
				}

				/* メニューを表示 */
				MenuDlgFragment.show(getChildFragmentManager(), a_pos);
			}
		}
	}

	/** @brief チーム色+通常色+勝色ダイアログメニュー */
	public static class MenuDlgFragment extends DialogFragment {
		/** @brief メニュー種別（インデックスと1:1ではない為） */
		private enum ENUM_ITEM_MEAN {
			ITEM_ADD,
			ITEM_EDIT,
			ITEM_DEL
		}

		/**
		 * Argument key for the tapped row, passed in show so it survives recreation.
		 */
		private static final String KEY_POSITION = "position";
		/** @brief メニュー項目表すEnum */
		private final ArrayList<ENUM_ITEM_MEAN> m_mean = new ArrayList<>();

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			/* 選択位置を取得 */
			final int sel_pos = getArguments().getInt(KEY_POSITION);

			/* 項目を設定 */
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			final AlertDialog.Builder builder = new AlertDialog.Builder(calling_activity);
			builder.setTitle("メニュー");
			builder.setCancelable(true);
			// Menu labels and m_mean are filled in step, so the index a_which passed to
			// OnMenuClick indexes m_mean directly.
			final ArrayList<String> menu = new ArrayList<>();
			// The size comes from the parent dialog's working list, not the activity's, so it
			// includes adds and deletes not yet confirmed.
			final int team_color_size = ((TeamColorDlgFragment)getParentFragment()).getTeamColor().size();
			// Add is offered only while the list has fewer than ColorInfFactory.NUM entries. With
			// that many entries, menu index 0 is Edit.
			if (team_color_size < ColorInfFactory.NUM) {
				menu.add("追加");
				m_mean.add(ENUM_ITEM_MEAN.ITEM_ADD);
			}
			menu.add("編集");
			m_mean.add(ENUM_ITEM_MEAN.ITEM_EDIT);
			/* 最後の項目以外は削除可能 */
			if (sel_pos + 1 < team_color_size) {
				menu.add("削除");
				m_mean.add(ENUM_ITEM_MEAN.ITEM_DEL);
			}
			// OnMenuClick keeps the tapped row. The negative button and onCancel both release the
			// parent through closeChildDialog.
			builder.setItems(menu.toArray(new String[0]), new OnMenuClick(sel_pos));    /* 項目選択時 */
			builder.setNegativeButton("キャンセル", new OnCancelClickListener());       /* [キャンセル] */
			return builder.create();
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			((TeamColorDlgFragment)getParentFragment()).closeChildDialog();
			super.onCancel(a_dialog);
		}

		private static void show(final FragmentManager a_manager, final int a_pos) {
			final MenuDlgFragment fragment = new MenuDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_POSITION, a_pos);
			fragment.setArguments(bundle);
			fragment.show(a_manager, MenuDlgFragment.class.getSimpleName());
		}

		/** @brief [キャンセル] */
		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface a_dialog, int a_which) {
				((TeamColorDlgFragment)getParentFragment()).closeChildDialog();
			}
		}

		/** @brief 項目選択 */
		private class OnMenuClick implements DialogInterface.OnClickListener {
			/** @brief 選択位置 */
			private final int m_sel_pos;

			private OnMenuClick(int a_sel_pos) {
				m_sel_pos = a_sel_pos;
			}

			@Override
			public void onClick(DialogInterface a_dialog, int a_which) {
				// When Add is hidden, a_which 0 is Edit and 1 is Delete. When Add is shown, the
				// same actions sit at 1 and 2.
				switch (m_mean.get(a_which)) {
				case ITEM_ADD:      /* 追加 */
					// Add and Edit are shown under the parent team-colour fragment, not under this
					// menu. They outlive the menu's dismissal and report to that parent, which
					// they release themselves when they end.
					TeamColorSetForAddDlgFragment.show(getParentFragment().getChildFragmentManager(), m_sel_pos);
					break;
				case ITEM_EDIT:     /* 編集 */
					TeamColorSetForEditDlgFragment.show(getParentFragment().getChildFragmentManager(), m_sel_pos);
					break;
				case ITEM_DEL:      /* 削除 */
					// Delete acts at once with no further dialog, then releases the parent since
					// no child dialog follows.
					final TeamColorDlgFragment fragment = (TeamColorDlgFragment)getParentFragment();
					fragment.delTeamColor(m_sel_pos);
					fragment.closeChildDialog();
					break;
				default:
					break;
				}
			}
		}
	}

	/** @brief チーム色設定ダイアログの共通処理 */
	public static class TeamColorSetDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		@Override
		public void onCancel(final DialogInterface a_dialog) {
			((TeamColorDlgFragment)getParentFragment()).closeChildDialog();
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			// Confirmation declined: only the confirmation closes, and the add/edit dialog stays
			// with its values.
			final ColorSetDlg dlg = (ColorSetDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			// Confirmation accepted: close it, drop this dialog's values and release the parent
			// team-colour dialog.
			final ColorSetDlg dlg = (ColorSetDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			((TeamColorDlgFragment)getParentFragment()).closeChildDialog();
		}

		/**
		 * @brief 色設定指定
		 * @param a_color 色
		 */
		private void setColor(final int a_color) {
			((ColorSetDlg)getDialog()).setColor(a_color);
		}

		private void closeChildDialog() {
			// Called by the colour picker child when it ends, so this dialog accepts its colour
			// button again.
			final ColorSetDlg dlg = (ColorSetDlg)getDialog();
			dlg.closeChildDialog();
		}

		/**
		 * @brief キャンセル確認ダイアログ表示
		 */
		protected class ShowCancelCheckForTeamColorSetListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}

		/** @brief チーム色選択 */
		protected class OnBtnTeamColor implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				// Opens the picker seeded with the dialog's current colour, unless a child is
				// already open. The picker's OK writes back through setColor.
				final ColorSetDlg dlg = (ColorSetDlg)getDialog();
				if (dlg.isChildDlgOpening()) {
					return;
				}
				ColorPickerForTeamColorFragment.show(getChildFragmentManager(), dlg.getColor());
			}
		}
	}

	/** @brief [編集] */
	public static class TeamColorSetForEditDlgFragment extends TeamColorSetDlgFragment {
		/**
		 * Argument key for the row being edited.
		 */
		private static final String KEY_POSITION = "position";
		/** @brief 選択位置 */
		private int m_sel_pos;

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			final ColorSetDlg dlg = new ColorSetDlg(calling_activity);

			/* 選択位置 */
			final Bundle bundle = getArguments();
			// Read on each dialog creation, including after recreation, since fragment arguments
			// are kept.
			m_sel_pos = bundle.getInt(KEY_POSITION);

			/* 選択位置の項目を初期値にする */
			final ArrayList<ColorInf> team_color = ((TeamColorDlgFragment)getParentFragment()).getTeamColor();
			// The dialog gets the whole working list and the row's entry as its starting value.
			dlg.init(team_color, team_color.get(m_sel_pos));
			dlg.setOnOkClickListener(new OnOk());
			dlg.setOnBtnColorClickListener(new OnBtnTeamColor());
			dlg.setShowCancelCheckListener(new ShowCancelCheckForTeamColorSetListener());

			return dlg;
		}

		private static void show(final FragmentManager a_manager, final int a_pos) {
			final TeamColorSetForEditDlgFragment fragment = new TeamColorSetForEditDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_POSITION, a_pos);
			fragment.setArguments(bundle);
			fragment.show(a_manager, TeamColorSetForEditDlgFragment.class.getSimpleName());
		}

		/** @brief [OK]：チーム色変更 */
		private class OnOk implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				final ColorSetDlg dlg = (ColorSetDlg)getDialog();
				if (dlg.isClicked()) {
					return;
				}
				/* チーム色に適用 */
				final TeamColorDlgFragment fragment = (TeamColorDlgFragment)getParentFragment();
				// Replaces the entry at the saved row in the parent's working list, then releases
				// the parent before dismissing.
				fragment.editTeamColor(m_sel_pos, dlg.getKind(), dlg.getEmbel());
				fragment.closeChildDialog();
				dlg.dismiss();
			}
		}
	}

	/** @brief [追加] */
	public static class TeamColorSetForAddDlgFragment extends TeamColorSetDlgFragment {
		/**
		 * Argument key for the insert position, which is the row the menu was opened on.
		 */
		private static final String KEY_POSITION = "position";

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			final ColorSetDlg dlg = new ColorSetDlg(calling_activity);

			/* 初期値なし */
			final ArrayList<ColorInf> team_color = ((TeamColorDlgFragment)getParentFragment()).getTeamColor();
			dlg.init(team_color, null);
			dlg.setOnOkClickListener(new OnOk());
			dlg.setOnBtnColorClickListener(new OnBtnTeamColor());
			dlg.setShowCancelCheckListener(new ShowCancelCheckForTeamColorSetListener());

			return dlg;
		}

		private static void show(final FragmentManager a_manager, final int a_pos) {
			final TeamColorSetForAddDlgFragment fragment = new TeamColorSetForAddDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_POSITION, a_pos);
			fragment.setArguments(bundle);
			fragment.show(a_manager, TeamColorSetForAddDlgFragment.class.getSimpleName());
		}

		/** @brief [OK]：チーム色追加 */
		private class OnOk implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				final ColorSetDlg dlg = (ColorSetDlg)getDialog();
				if (dlg.isClicked()) {
					return;
				}
				/* チーム色に適用 */
				final TeamColorDlgFragment fragment = (TeamColorDlgFragment)getParentFragment();
				// Inserts at the tapped row from the arguments. Add is offered only while the list
				// is below ColorInfFactory.NUM entries.
				fragment.addTeamColor(getArguments().getInt(KEY_POSITION), dlg.getKind(), dlg.getEmbel());
				fragment.closeChildDialog();
				dlg.dismiss();
			}
		}
	}

	/** @brief チーム色の色選択ダイアログ */
	public static class ColorPickerForTeamColorFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_COLOR = "color";

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			// Picker seeded with the colour passed to show. Its cancel confirmation is shown under
			// this fragment.
			final ColorPickerDlg dlg = new ColorPickerDlg(getActivity());

			/* キャンセル確認 */
			dlg.setCancelCheckListener(new CancelCheckForTeamColorListener());

			/* 色指定 */
			dlg.init(getArguments().getInt(KEY_COLOR));

			/* [OK] */
			dlg.setOnOkClickListener(new OnOkClickListener());

			return dlg;
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			/* 親のチーム色設定ダイアログを有効化 */
			((TeamColorSetDlgFragment)getParentFragment()).closeChildDialog();
			// Cancelling leaves the add/edit dialog's colour unchanged and lets that dialog open
			// children again.
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			/* キャンセル無視 */
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			// Discard confirmed: close the confirmation and the picker, then release the add/edit
			// dialog.
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			((TeamColorSetDlgFragment)getParentFragment()).closeChildDialog();
		}

		private static void show(final FragmentManager a_manager, final int a_color) {
			final ColorPickerForTeamColorFragment fragment = new ColorPickerForTeamColorFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_COLOR, a_color);
			fragment.setArguments(bundle);
			fragment.show(a_manager, ColorPickerForTeamColorFragment.class.getSimpleName());
		}

		/** @brief 色指定 */
		private class OnOkClickListener implements View.OnClickListener {
			@Override
			public void onClick(View a_v) {
				final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
				if (dlg.isButtonClicked()) {
					return;
				}
				/* チーム色の色変更 */
				final TeamColorSetDlgFragment fragment = (TeamColorSetDlgFragment)getParentFragment();
				// The colour goes to the add/edit dialog, not to the activity. The team list
				// changes only after that dialog and then the team-colour dialog are both
				// confirmed.
				fragment.setColor(dlg.getColor());
				fragment.closeChildDialog();
				dlg.dismiss();
			}
		}

		/** @brief キャンセル確認：確認ダイアログ表示 */
		private class CancelCheckForTeamColorListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}

	/** @brief [通常色設定]選択で呼び出す色選択ダイアログ */
	public static class ColorPickerForNormDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_COLOR = "color";

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			// Top-level picker opened by OnBtnNormColor. Unlike the team-colour picker it reports
			// to the activity, and it clears m_is_dlg_opening on each exit: cancel, confirmed
			// discard and OK.
			final ColorPickerDlg dlg = new ColorPickerDlg(getActivity());

			/* キャンセル確認 */
			dlg.setCancelCheckListener(new ShowCancelCheckForNormColorListener());

			/* 色指定 */
			dlg.init(getArguments().getInt(KEY_COLOR));

			/* [OK] */
			dlg.setOnOkClickListener(new OnOkClickListener());

			return dlg;
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			/* ダイアログ開放通知 */
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			// Frees the activity's dialog guard so another colour button or dialog can open.
			calling_activity.m_is_dlg_opening = false;
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			/* キャンセル無視 */
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
		}

		private static void show(final FragmentManager a_manager, final int a_color) {
			final ColorPickerForNormDlgFragment fragment = new ColorPickerForNormDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_COLOR, a_color);
			fragment.setArguments(bundle);
			fragment.show(a_manager, ColorPickerForNormDlgFragment.class.getSimpleName());
		}

		/** @brief 通常色指定 */
		private class OnOkClickListener implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
				if (dlg.isButtonClicked()) {
					return;
				}
				/* 通常色の色変更 */
				final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
				// setNormColor also recolours the title and the team entries still using the old
				// normal colour. The flag is cleared before the dismiss.
				calling_activity.setNormColor(dlg);
				calling_activity.m_is_dlg_opening = false;
				dlg.dismiss();
			}
		}

		/** @brief キャンセル確認：確認ダイアログ表示 */
		private class ShowCancelCheckForNormColorListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}

	/** @brief [勝色設定]選択で呼び出す色選択ダイアログ */
	public static class ColorPickerForWinDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_COLOR = "color";

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			// Same flow as the normal-colour picker, but its OK calls setWinColor, which changes
			// only the win colour.
			final ColorPickerDlg dlg = new ColorPickerDlg(getActivity());

			/* キャンセル確認 */
			dlg.setCancelCheckListener(new ShowCancelCheckForWinColor());

			/* 色指定 */
			dlg.init(getArguments().getInt(KEY_COLOR));

			/* [OK] */
			dlg.setOnOkClickListener(new OnOkClickListener());

			return dlg;
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			/* ダイアログ開放通知 */
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			/* キャンセル無視 */
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
		}

		private static void show(final FragmentManager a_manager, final int a_color) {
			final ColorPickerForWinDlgFragment fragment = new ColorPickerForWinDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_COLOR, a_color);
			fragment.setArguments(bundle);
			fragment.show(a_manager, ColorPickerForWinDlgFragment.class.getSimpleName());
		}

		/** @brief 勝色指定 */
		private class OnOkClickListener implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
				if (dlg.isButtonClicked()) {
					return;
				}
				/* 勝色の変更 */
				final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
				// Stores the win colour, tints its button and marks the screen modified; then the
				// guard is freed.
				calling_activity.setWinColor(dlg);
				calling_activity.m_is_dlg_opening = false;
				dlg.dismiss();
			}
		}

		/** @brief キャンセル確認：確認ダイアログ表示 */
		private class ShowCancelCheckForWinColor implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}

	/** @brief [背景色]選択で呼び出す色選択ダイアログ */
	public static class ColorPickerForBackDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_COLOR = "color";

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			// Same flow as the other top-level pickers, seeded with the current background colour.
			final ColorPickerDlg dlg = new ColorPickerDlg(getActivity());

			/* キャンセル確認 */
			dlg.setCancelCheckListener(new ShowCancelCheckForBackColorListener());

			/* 色指定 */
			dlg.init(getArguments().getInt(KEY_COLOR));

			/* [OK] */
			dlg.setOnOkClickListener(new OnOkClickListener());

			return dlg;
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			/* ダイアログ開放通知 */
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			/* キャンセル無視 */
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
		}

		private static void show(final FragmentManager a_manager, final int a_color) {
			final ColorPickerForBackDlgFragment fragment = new ColorPickerForBackDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_COLOR, a_color);
			fragment.setArguments(bundle);
			fragment.show(a_manager, ColorPickerForBackDlgFragment.class.getSimpleName());
		}

		/** @brief 背景色指定 */
		private class OnOkClickListener implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
				if (dlg.isButtonClicked()) {
					return;
				}
				/* 背景色の変更 */
				final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
				// Stores the background colour and tints its button; nothing else follows it,
				// unlike the normal colour.
				calling_activity.setBackColor(dlg);
				calling_activity.m_is_dlg_opening = false;
				dlg.dismiss();
			}
		}

		/** @brief キャンセル確認：確認ダイアログ表示 */
		private class ShowCancelCheckForBackColorListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}

	/** @brief [タイトル設定]の色選択で呼び出す色選択ダイアログ */
	public static class ColorPickerDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_COLOR = "color";

		@Override
		public Dialog onCreateDialog(final Bundle a_saved_instance_state) {
			// Title colour picker opened by OnBtnColor, seeded with m_color.
			final ColorPickerDlg dlg = new ColorPickerDlg(getActivity());

			/* キャンセル確認 */
			dlg.setCancelCheckListener(new ShowCancelCheckForTitleColorListener());

			/* 色指定 */
			dlg.init(getArguments().getInt(KEY_COLOR));

			/* [OK] */
			dlg.setOnOkClickListener(new OnOkClickListener());

			return dlg;
		}

		@Override
		public void onCancel(final DialogInterface a_dialog) {
			/* ダイアログ開放通知 */
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
			super.onCancel(a_dialog);
		}

		@Override
		public void cancelCancelDialog() {
			/* キャンセル無視 */
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();
			final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
			calling_activity.m_is_dlg_opening = false;
		}

		private static void show(final FragmentManager a_manager, final int a_color) {
			final ColorPickerDlgFragment fragment = new ColorPickerDlgFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt(KEY_COLOR, a_color);
			fragment.setArguments(bundle);
			fragment.show(a_manager, ColorPickerDlgFragment.class.getSimpleName());
		}

		/** @brief タイトル設定の色指定 */
		private class OnOkClickListener implements View.OnClickListener {
			@Override
			public void onClick(final View a_v) {
				final ColorPickerDlg dlg = (ColorPickerDlg)getDialog();
				if (dlg.isButtonClicked()) {
					return;
				}
				/* 色の変更 */
				final TabEnvActivity calling_activity = (TabEnvActivity)getActivity();
				// Only the title colour changes here; the normal colour and team entries are
				// untouched.
				calling_activity.setColor(dlg);
				calling_activity.m_is_dlg_opening = false;
				dlg.dismiss();
			}
		}

		/** @brief キャンセル確認：確認ダイアログ表示 */
		private class ShowCancelCheckForTitleColorListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}

	/** @brief [太字][斜体][下線] の変更を反映 */
	private class OnEmbelCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton a_button, final boolean a_is_checked) {
			// Any toggle counts as an edit, even toggling back to the launched state. The checked
			// states themselves are read from the boxes on OK.
			m_is_modify = true;     /* 常にtrue */
		}
	}

	/** @brief チーム数の変更を反映 */
	private class OnEditTeamNum implements TextWatcher {
		@Override
		public void afterTextChanged(Editable a_s) {
			/* [OK]ボタンの可否 */
			setOkButtonEnable();

			/* 契機のリストを再構築 */
			final int team_num = Integer.parseInt(m_edit_team_num.getText().toString().replace(",", ""));
			// max_stage is the number of doublings needed to seat team_num teams, at least 1. For
			// 8 teams padding goes 2→4→8 and max_stage ends at 3; for 9 teams padding reaches 16
			// and max_stage is 4; for 2 teams it stays 1.
			int max_stage = 1;
			int padding = 2;
			while (team_num > padding) {
				max_stage++;
				padding *= 2;
			}
			final LotAdapter lot_adapter = (LotAdapter)m_lv_lot.getAdapter();
			// Only the max stage changes; the max result round from launch is kept. Ticks are
			// stored as flags, not bits, so moving from 4 to 5 keeps a semi-final tick while
			// getLot moves its bit from 1 to 2.
			lot_adapter.setMaxStage(max_stage);
			ViewUtil.setListViewHeightBasedOnChildren(m_lv_lot);
			// The heading follows the row count: hidden with no rows, shown again otherwise.
			if (0 == lot_adapter.getCount()) {
				m_txt_lot.setVisibility(View.GONE);
			} else {
				m_txt_lot.setVisibility(View.VISIBLE);
			}

			m_is_modify = true;     /* 常にtrue */
		}

		@Override
		public void beforeTextChanged(CharSequence a_s, int a_start, int a_count, int a_after) {
		}

		@Override
		public void onTextChanged(CharSequence a_s, int a_start, int a_before, int a_count) {
		}
	}

	/** @brief [チーム人数][R1戦人数][各ステージ人数] の変更を反映 */
	private class OnEditSize implements TextWatcher {
		/**
		 * Shared by the three size fields. It only re-checks OK and marks the screen modified.
		 */
		@Override
		public void afterTextChanged(Editable a_s) {
			/* [OK]ボタンの可否 */
			setOkButtonEnable();

			m_is_modify = true;     /* 常にtrue */
		}

		@Override
		public void beforeTextChanged(CharSequence a_s, int a_start, int a_count, int a_after) {
		}

		@Override
		public void onTextChanged(CharSequence a_s, int a_start, int a_before, int a_count) {
		}
	}

	/** @brief [タブ名][タイトル] の変更を反映 */
	private class OnEditName implements TextWatcher {
		@Override
		public void afterTextChanged(Editable a_s) {
			// Shared by the tab name and title fields. The text itself is read on OK.
			m_is_modify = true;     /* 常にtrue */
		}

		@Override
		public void beforeTextChanged(CharSequence a_s, int a_start, int a_count, int a_after) {
		}

		@Override
		public void onTextChanged(CharSequence a_s, int a_start, int a_before, int a_count) {
		}
	}

	/**
	 * @brief 契機を設定する戦のリスト
	 */
	private class LotAdapter extends BaseAdapter {
		/**
		 * Current max stage, replaced by setMaxStage whenever the team count changes.
		 */
		private int m_max_stage;
		/**
		 * Rounds up to this number get no row. The value is fixed for the adapter's life.
		 */
		private final int m_max_result_stage;
		private final Context m_context;

		/**
		 * One flag per possible row. Round r uses bit r-2 of the lot byte; the quarter-final and
		 * semi-final are rounds max_stage-2 and max_stage-1 and use bits max_stage-4 and
		 * max_stage-3.
		 */
		private boolean m_is_r2_lot;
		private boolean m_is_r3_lot;
		private boolean m_is_r4_lot;
		private boolean m_is_r5_lot;
		private boolean m_is_r6_lot;
		private boolean m_is_r7_lot;
		private boolean m_is_qf_lot;  /* 準々決勝戦 */
		private boolean m_is_sf_lot;  /* 準決勝戦 */

		LotAdapter(final Context a_context, final byte a_lot, final int a_max_stage, final int a_max_result_round) {
			m_context = a_context;

			// A flag is set only when its round exists for a_max_stage and its bit is set.
			// Example: max_stage 6, lot 0x09 gives round 2 true (bit 0), round 3 false (bit 1),
			// quarter-final false (bit 2), semi-final true (bit 3).
			m_is_r2_lot = ((5 <= a_max_stage) && ((a_lot & (byte)0x01) != 0x00));
			m_is_r3_lot = ((6 <= a_max_stage) && ((a_lot & (byte)0x02) != 0x00));
			m_is_r4_lot = ((7 <= a_max_stage) && ((a_lot & (byte)0x04) != 0x00));
			m_is_r5_lot = ((8 <= a_max_stage) && ((a_lot & (byte)0x08) != 0x00));
			m_is_r6_lot = ((9 <= a_max_stage) && ((a_lot & (byte)0x10) != 0x00));
			m_is_r7_lot = ((10 <= a_max_stage) && ((a_lot & (byte)0x20) != 0x00));
			m_is_qf_lot = ((4 <= a_max_stage) && ((a_lot & (0x01 << (a_max_stage - 4))) != 0x00));
			m_is_sf_lot = ((3 <= a_max_stage) && ((a_lot & (0x01 << (a_max_stage - 3))) != 0x00));

			m_max_stage = a_max_stage;
			m_max_result_stage = a_max_result_round;
		}

		@Override
		public int getCount() {
			// Rows are rounds 2 to max_stage-1; the final has no row. Rounds 2 to
			// m_max_result_stage are then removed. Example: max_stage 6 gives 4 rows, and with max
			// result round 3 only the quarter-final and semi-final remain.
			if (3 > m_max_stage) {
				return 0;
			}
			int count = (m_max_stage - 2);
			// A max result round of 0 or 1 removes no rows.
			if (2 <= m_max_result_stage) {
				count -= (m_max_result_stage - 1);
			}
			// Clamped at 0 when the result rounds reach past every listed round.
			return (count >= 0) ? count : 0;
		}

		@Override
		public Object getItem(final int a_position) {
			/* dummy */
			return null;
		}

		@Override
		public long getItemId(final int a_position) {
			return 0L;
		}

		/**
		 * @brief 契機を取得
		 * @return 契機
		 */
		byte getLot() {
			// Inverse of setLot for the current max stage. Flags for rounds that no longer exist
			// are dropped. Example: max_stage 6 with round 2 and semi-final ticked gives 0x01 |
			// 0x08 = 0x09.
			byte lot = 0;
			lot |= ((5 <= m_max_stage) && m_is_r2_lot) ? 0x01 : 0x00;
			lot |= ((6 <= m_max_stage) && m_is_r3_lot) ? 0x02 : 0x00;
			lot |= ((7 <= m_max_stage) && m_is_r4_lot) ? 0x04 : 0x00;
			lot |= ((8 <= m_max_stage) && m_is_r5_lot) ? 0x08 : 0x00;
			lot |= ((9 <= m_max_stage) && m_is_r6_lot) ? 0x10 : 0x00;
			lot |= ((10 <= m_max_stage) && m_is_r7_lot) ? 0x20 : 0x00;
			lot |= ((4 <= m_max_stage) && m_is_qf_lot) ? (byte)(0x01 << (m_max_stage - 4)) : (byte)0x00;
			lot |= ((3 <= m_max_stage) && m_is_sf_lot) ? (byte)(0x01 << (m_max_stage - 3)) : (byte)0x00;
			return lot;
		}

		/**
		 * @brief 契機を設定
		 * @param a_lot 契機
		 */
		void setLot(final byte a_lot) {
			// Same decoding as the constructor, but against the current m_max_stage. Used on
			// restore, then the rows are refreshed.
			m_is_r2_lot = ((5 <= m_max_stage) && ((a_lot & (byte)0x01) != 0x00));
			m_is_r3_lot = ((6 <= m_max_stage) && ((a_lot & (byte)0x02) != 0x00));
			m_is_r4_lot = ((7 <= m_max_stage) && ((a_lot & (byte)0x04) != 0x00));
			m_is_r5_lot = ((8 <= m_max_stage) && ((a_lot & (byte)0x08) != 0x00));
			m_is_r6_lot = ((9 <= m_max_stage) && ((a_lot & (byte)0x10) != 0x00));
			m_is_r7_lot = ((10 <= m_max_stage) && ((a_lot & (byte)0x20) != 0x00));
			m_is_qf_lot = ((4 <= m_max_stage) && ((a_lot & (0x01 << (m_max_stage - 4))) != 0x00));
			m_is_sf_lot = ((3 <= m_max_stage) && ((a_lot & (0x01 << (m_max_stage - 3))) != 0x00));

			/* 表示を更新 */
			notifyDataSetChanged();
		}

		public void setMaxStage(final int a_max_stage) {
			// notifyDataSetChanged makes the list ask getCount again and rebind its rows with the
			// new round set.
			m_max_stage = a_max_stage;

			/* 表示を更新 */
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int a_position, View a_view, final ViewGroup a_parent) {
			// lot_list is inflated only when no recycled row is passed in.
			if (null == a_view) {
				LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				a_view = inflater.inflate(R.layout.lot_list, a_parent, false);
			}
			/* [契機ステージ] */
			final CheckBox chk_lot_round = (CheckBox)a_view.findViewById(R.id.chk_lot_round);
			// The old listener is detached before setChecked, so a recycled row's listener never
			// receives the new position's state, and binding marks nothing modified. This row's
			// listener is attached after setChecked below.
			chk_lot_round.setOnCheckedChangeListener(null);

			// Rounds are listed in the order 2 to 7, quarter-final, semi-final, with the same
			// filter getCount counts, so a_position indexes this list. OnChkLot repeats the
			// filter, and the two copies must stay identical.
			final ArrayList<ENUM_ROUND> round = new ArrayList<>();
			if ((5 <= m_max_stage) && (m_max_result_stage < 2)) { round.add(ENUM_ROUND.ROUND2); }
			if ((6 <= m_max_stage) && (m_max_result_stage < 3)) { round.add(ENUM_ROUND.ROUND3); }
			if ((7 <= m_max_stage) && (m_max_result_stage < 4)) { round.add(ENUM_ROUND.ROUND4); }
			if ((8 <= m_max_stage) && (m_max_result_stage < 5)) { round.add(ENUM_ROUND.ROUND5); }
			if ((9 <= m_max_stage) && (m_max_result_stage < 6)) { round.add(ENUM_ROUND.ROUND6); }
			if ((10 <= m_max_stage) && (m_max_result_stage < 7)) { round.add(ENUM_ROUND.ROUND7); }
			if ((4 <= m_max_stage) && (m_max_result_stage < m_max_stage - 2)) { round.add(ENUM_ROUND.QUATER_FINAL); }
			if ((3 <= m_max_stage) && (m_max_result_stage < m_max_stage - 1)) { round.add(ENUM_ROUND.SEMI_FINAL); }

			// Example: max_stage 5 and max result 0 give ROUND2, QUATER_FINAL, SEMI_FINAL, so
			// position 1 is the quarter-final.
			final ENUM_ROUND target = round.get(a_position);
			chk_lot_round.setText(getRoundString(target));
			chk_lot_round.setChecked(isLot(target));
			// The listener keeps the position, not the round, and maps it back through the same
			// filter when the box is toggled.
			chk_lot_round.setOnCheckedChangeListener(new OnChkLot(a_position));

			return a_view;
		}

		/**
		 * @brief 戦
		 * @param a_round 戦
		 * @return 指定戦
		 */
		private String getRoundString(final ENUM_ROUND a_round) {
			// Text shown on each row's check box.
			switch (a_round) {
			case ROUND2:
				return "２回戦";
			case ROUND3:
				return "３回戦";
			case ROUND4:
				return "４回戦";
			case ROUND5:
				return "５回戦";
			case ROUND6:
				return "６回戦";
			case ROUND7:
				return "７回戦";
			case QUATER_FINAL:
				return "準々決勝";
			case SEMI_FINAL:
				return "準決勝";
			default:
				return "準決勝";
			}
		}

		/**
		 * @brief 指定戦の契機
		 * @param a_round 戦
		 * @return 指定戦の契機
		 */
		private boolean isLot(final ENUM_ROUND a_round) {
			// Reads the flag behind a row, used to set the box's checked state when binding.
			switch (a_round) {
			case ROUND2:
				return m_is_r2_lot;
			case ROUND3:
				return m_is_r3_lot;
			case ROUND4:
				return m_is_r4_lot;
			case ROUND5:
				return m_is_r5_lot;
			case ROUND6:
				return m_is_r6_lot;
			case ROUND7:
				return m_is_r7_lot;
			case QUATER_FINAL:
				return m_is_qf_lot;
			case SEMI_FINAL:
				return m_is_sf_lot;
			default:
				return m_is_sf_lot;
			}
		}

		private class OnChkLot implements CompoundButton.OnCheckedChangeListener {
			private final int m_position;

			OnChkLot(final int a_position) {
				// The row position this listener was bound for, from getView.
				m_position = a_position;
			}

			@Override
			public void onCheckedChanged(CompoundButton a_button, boolean a_isChecked) {
				/* 変更が有効な戦 */
				final ArrayList<ENUM_ROUND> round = new ArrayList<>();
				// Rebuilt at toggle time from the current max stage, so the position maps to the
				// round the row currently shows.
				if ((5 <= m_max_stage) && (m_max_result_stage < 2)) { round.add(ENUM_ROUND.ROUND2); }
				if ((6 <= m_max_stage) && (m_max_result_stage < 3)) { round.add(ENUM_ROUND.ROUND3); }
				if ((7 <= m_max_stage) && (m_max_result_stage < 4)) { round.add(ENUM_ROUND.ROUND4); }
				if ((8 <= m_max_stage) && (m_max_result_stage < 5)) { round.add(ENUM_ROUND.ROUND5); }
				if ((9 <= m_max_stage) && (m_max_result_stage < 6)) { round.add(ENUM_ROUND.ROUND6); }
				if ((10 <= m_max_stage) && (m_max_result_stage < 7)) { round.add(ENUM_ROUND.ROUND7); }
				if ((4 <= m_max_stage) && (m_max_result_stage < m_max_stage - 2)) { round.add(ENUM_ROUND.QUATER_FINAL); }
				if ((3 <= m_max_stage) && (m_max_result_stage < m_max_stage - 1)) { round.add(ENUM_ROUND.SEMI_FINAL); }

				// Only the flag changes; the lot byte is produced later by getLot on save or OK.
				switch (round.get(m_position)) {
				case ROUND2:
					m_is_r2_lot = a_isChecked;
					break;
				case ROUND3:
					m_is_r3_lot = a_isChecked;
					break;
				case ROUND4:
					m_is_r4_lot = a_isChecked;
					break;
				case ROUND5:
					m_is_r5_lot = a_isChecked;
					break;
				case ROUND6:
					m_is_r6_lot = a_isChecked;
					break;
				case ROUND7:
					m_is_r7_lot = a_isChecked;
					break;
				case QUATER_FINAL:
					m_is_qf_lot = a_isChecked;
					break;
				case SEMI_FINAL:
					m_is_sf_lot = a_isChecked;
					break;
				default:
					m_is_sf_lot = a_isChecked;
					break;
				}
				m_is_modify = true;     /* 常にtrue */
			}
		}
	}

	/** @brief 「戦」の種類 */
	private enum ENUM_ROUND {
		ROUND2,
		ROUND3,
		ROUND4,
		ROUND5,
		ROUND6,
		ROUND7,
		QUATER_FINAL,
		SEMI_FINAL
	}

	/** @brief 表示モード選択 */
	private class OnCmbDispMode implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
			// Only a real change of position counts as an edit. The mode itself is read from the
			// spinner position on OK.
			if (m_sel_disp_mode != a_position) {
				m_sel_disp_mode = a_position;
				m_is_modify = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> a_parent) {
		}
	}

	/** @brief [キャンセル] */
	private class OnCancel implements View.OnClickListener {
		@Override
		public void onClick(final View a_v) {
			// Finishes with the RESULT_CANCELED set in onCreate and does not ask, even when
			// m_is_modify is true; only Back asks.
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;

			/* 終了 */
			finish();
		}
	}

	/** @brief [OK] */
	private class OnOk implements View.OnClickListener {
		@Override
		public void onClick(final View a_v) {
			// Guard shared with Cancel, so only the first tap of either button takes effect.
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;
			// Sends back the edited values under the same string-resource keys as the launch
			// extras. The init flag, max stage and max result round are read at launch but not
			// returned.
			final Intent intent = new Intent();
			intent.putExtra(
					getString(R.string.TEnvIntentExtraTabName), m_edit_tab.getText().toString());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraTitle), m_edit_title.getText().toString());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraColor), m_color);
			intent.putExtra(
					getString(R.string.TEnvIntentExtraBold), m_chk_bold.isChecked());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraItalic), m_chk_italic.isChecked());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraUnderline), m_chk_underline.isChecked());
			// Commas are stripped before parsing, as in setOkButtonEnable.
			final int team_num = Integer.parseInt(m_edit_team_num.getText().toString().replace(",", ""));
			intent.putExtra(
					getString(R.string.TEnvIntentExtraTeamNum), team_num);
			intent.putExtra(
					getString(R.string.TEnvIntentExtraDispMode), m_disp_mode.get(m_cmb_disp_mode.getSelectedItemPosition()));
			final LotAdapter lot_ext_adapter = (LotAdapter)m_lv_lot.getAdapter();
			// The lot byte is re-encoded from the check states at the current max stage.
			intent.putExtra(
					getString(R.string.TEnvIntentExtraLot), lot_ext_adapter.getLot());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraTeamColor), new ColorInfInfoList(m_team_color));
			// The three size fields are parsed without comma removal.
			intent.putExtra(
					getString(R.string.TEnvIntentExtraTeamSize), Integer.valueOf(m_edit_team_size.getText().toString()).intValue());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraR1StageSize), Integer.valueOf(m_edit_r1stage_size.getText().toString()).intValue());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraStageSize), Integer.valueOf(m_edit_stage_size.getText().toString()).intValue());
			intent.putExtra(
					getString(R.string.TEnvIntentExtraBackColor), m_back_color);
			intent.putExtra(
					getString(R.string.TEnvIntentExtraNormColor), m_norm_color);
			intent.putExtra(
					getString(R.string.TEnvIntentExtraWinColor), m_win_color);
			// Replaces the canceled result set in onCreate before finishing.
			setResult(Activity.RESULT_OK, intent);

			/* 終了 */
			finish();
		}
	}

	/** @brief [変更] タイトル色 */
	private class OnBtnColor implements View.OnClickListener {
		@Override
		public void onClick(final View a_v) {
			// Checks and sets the shared flag before showing, so a quick second tap or another
			// colour button cannot open a second picker. The picker's exits clear the flag.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;
			ColorPickerDlgFragment.show(getSupportFragmentManager(), m_color);
		}
	}

	/** @brief [変更] 背景色 */
	private class OnBtnBackColor implements View.OnClickListener {
		@Override
		public void onClick(final View a_v) {
			// Same guard; the picker is seeded with the current background colour.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;
			ColorPickerForBackDlgFragment.show(getSupportFragmentManager(), m_back_color);
		}
	}

	/** @brief [変更] 通常色 */
	private class OnBtnNormColor implements View.OnClickListener {
		@Override
		public void onClick(final View a_v) {
			// Same guard; on OK the normal colour may also recolour the title and team entries.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;
			ColorPickerForNormDlgFragment.show(getSupportFragmentManager(), m_norm_color);
		}
	}

	/** @brief [変更] 勝色 */
	private class OnBtnWinColor implements View.OnClickListener {
		@Override
		public void onClick(final View a_v) {
			// Same guard; the picker is seeded with the current win colour.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;
			ColorPickerForWinDlgFragment.show(getSupportFragmentManager(), m_win_color);
		}
	}
}
