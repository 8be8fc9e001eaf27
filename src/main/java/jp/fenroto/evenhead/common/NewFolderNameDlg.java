/*
 * Dialog built in code with a one-line name field and OK and Cancel buttons. Each text change
 * enables OK only for a non-empty name and marks the dialog modified. After that, the back key
 * asks the ShowCancelCheckListener to show a discard check, and the host clears the open flag
 * through closeChildDialog. The caller supplies the OK action and uses isClicked to skip repeats;
 * getName gives the raw text. The three flags are saved and restored with the dialog state.
 */
package jp.fenroto.evenhead.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 新しいフォルダ名の入力ダイアログ.
 * 名前が入力されている時だけ OK を押せる. m_is_modify で、キャンセル時に確認するかを決める.
 */
public class NewFolderNameDlg extends Dialog
{
	private static final String KEY_IS_CLICKED = "is clicked";
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	private static final String KEY_IS_MODIFY = "is modify";

	private final ExtendEditText m_edit_name;
	private final Button m_btn_ok;
	private boolean m_is_clicked = false;
	private boolean m_is_dlg_opening = false;
	private boolean m_is_modify = false;
	private CancelCheckDlgFragment.ShowCancelCheckListener m_listener = null;

	public NewFolderNameDlg(Context context)
	{
		super(context);
		setTitle("新フォルダ名");
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		m_edit_name = new ExtendEditText(context);
		// A fixed ID lets the window's view-state save bring the typed name back after
		// re-creation.
		m_edit_name.setId(R.id.edit_cmn_folder_name);
		m_edit_name.setSingleLine(true);
		m_edit_name.addTextChangedListener(new OnEditName());
		layout.addView(m_edit_name);

		final LinearLayout buttons = new LinearLayout(context);
		m_btn_ok = new Button(context);
		m_btn_ok.setText("OK");
		// Starts disabled because the field starts empty.
		m_btn_ok.setEnabled(false);
		buttons.addView(m_btn_ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final Button btn_cancel = new Button(context);
		btn_cancel.setText("キャンセル");
		btn_cancel.setOnClickListener(new OnCancel());
		buttons.addView(btn_cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		setContentView(layout);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 変更があれば確認を表示する. 確認の表示中は二重に表示しない.
	 */
	@Override
	public void cancel()
	{
		// With edits and a listener, show the check once; m_is_dlg_opening blocks a second one
		// until closeChildDialog.
		if (m_is_modify && m_listener != null)
		{
			if (m_is_dlg_opening) return;
			m_is_dlg_opening = true;
			m_listener.show();
			return;
		}
		super.cancel();
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		final Bundle out = super.onSaveInstanceState();
		out.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		out.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		out.putBoolean(KEY_IS_MODIFY, m_is_modify);
		return out;
	}

	@Override
	public void onRestoreInstanceState(Bundle saved)
	{
		super.onRestoreInstanceState(saved);
		// super restores the text first, which fires OnEditName. Reading the flags afterwards
		// replaces the m_is_modify value it set with the saved one.
		m_is_clicked = saved.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = saved.getBoolean(KEY_IS_DLG_OPENING);
		m_is_modify = saved.getBoolean(KEY_IS_MODIFY);
	}

	public void setOnOkClickListener(View.OnClickListener listener)
	{
		m_btn_ok.setOnClickListener(listener);
	}

	public void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener)
	{
		m_listener = listener;
	}

	/**
	 * 1回目は false を返して押下済みとし、以降は true を返す.
	 */
	public boolean isClicked()
	{
		// Shared with OnCancel, so once either button is handled the other is ignored.
		if (m_is_clicked) return true;
		m_is_clicked = true;
		return false;
	}

	public String getName()
	{
		// Returned as typed, without trimming.
		return m_edit_name.getText().toString();
	}

	public void closeChildDialog()
	{
		m_is_dlg_opening = false;
	}

	private class OnEditName implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		@Override
		public void afterTextChanged(Editable s)
		{
			// A non-empty name is the only condition for OK.
			m_btn_ok.setEnabled(s.length() > 0);
			// Any change counts, even deleting back to empty, so the check appears whenever the
			// text was touched.
			m_is_modify = true;
		}
	}

	private class OnCancel implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (m_is_clicked) return;
			m_is_clicked = true;
			// 確認なしで閉じる
			m_is_modify = false;
			cancel();
		}
	}
}
