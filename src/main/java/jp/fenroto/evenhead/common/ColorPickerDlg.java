/*
 * Builds a color dialog in code with a swatch, three 0–255 sliders for red, green and blue, and OK
 * and Cancel buttons. User slider moves rebuild the opaque color and mark the dialog modified.
 * After that, the back key asks the ShowCancelCheckListener to show a discard check instead of
 * closing, and the host reports the check's end through closeChildDialog. The caller supplies the
 * OK action, and isButtonClicked lets it ignore repeated taps. The color and the three flags go
 * through onSaveInstanceState and onRestoreInstanceState so they survive re-creation.
 */
package jp.fenroto.evenhead.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 色選択ダイアログ（R, G, B のスライダーと見本）.
 * m_is_modify で、キャンセル時に確認するかを決める. m_is_clicked はボタンの連打を防ぐ.
 */
public class ColorPickerDlg extends Dialog
{
	/**
	 * Bundle keys for the color and the three flags below.
	 */
	private static final String KEY_COLOR = "color";
	private static final String KEY_IS_CLICKED = "is clicked";
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	private static final String KEY_IS_MODIFY = "is modify";
	private static final String[] RGB_NAME = {"R", "G", "B"};

	private final SeekBar[] m_sb_rgb = new SeekBar[3];
	private final View m_view_color;
	private final Button m_btn_ok;
	private int m_color;
	/**
	 * Set by the first handled OK or Cancel tap and cleared only by init.
	 */
	private boolean m_is_clicked = false;
	/**
	 * True while the discard check is showing.
	 */
	private boolean m_is_dlg_opening = false;
	/**
	 * True once the user has moved a slider.
	 */
	private boolean m_is_modify = false;
	private CancelCheckDlgFragment.ShowCancelCheckListener m_listener = null;

	public ColorPickerDlg(Context context)
	{
		super(context);
		setTitle("色選択");
		// 8 dp in pixels; for example, at density 2.0 pad is 16, which makes the swatch 96 px
		// high.
		final int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		m_view_color = new View(context);
		layout.addView(m_view_color, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 6));
		for (int i = 0; i < 3; i++)
		{
			final TextView txt = new TextView(context);
			txt.setText(RGB_NAME[i]);
			layout.addView(txt);
			m_sb_rgb[i] = new SeekBar(context);
			// Progress 0–255 maps straight to one color channel.
			m_sb_rgb[i].setMax(255);
			m_sb_rgb[i].setOnSeekBarChangeListener(new OnRgbChange());
			layout.addView(m_sb_rgb[i]);
		}

		final LinearLayout buttons = new LinearLayout(context);
		m_btn_ok = new Button(context);
		m_btn_ok.setText("OK");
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
	 * 初期色を設定し、状態をクリア.
	 */
	public void init(int color)
	{
		setColor(color);
		m_is_clicked = false;
		m_is_dlg_opening = false;
		m_is_modify = false;
	}

	/**
	 * 変更があれば確認を表示する. 確認の表示中は二重に表示しない.
	 */
	@Override
	public void cancel()
	{
		// With edits and a listener, show the discard check instead of closing. m_is_dlg_opening
		// blocks a second check until closeChildDialog clears it.
		if (m_is_modify && m_listener != null)
		{
			if (m_is_dlg_opening) return;
			m_is_dlg_opening = true;
			m_listener.show();
			return;
		}
		// No edits or no listener: close at once.
		super.cancel();
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		final Bundle out = super.onSaveInstanceState();
		out.putInt(KEY_COLOR, m_color);
		out.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		out.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		out.putBoolean(KEY_IS_MODIFY, m_is_modify);
		return out;
	}

	@Override
	public void onRestoreInstanceState(Bundle saved)
	{
		super.onRestoreInstanceState(saved);
		// setColor also moves the sliders, which report from_user false, so a restore does not
		// mark the dialog modified.
		setColor(saved.getInt(KEY_COLOR));
		m_is_clicked = saved.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = saved.getBoolean(KEY_IS_DLG_OPENING);
		m_is_modify = saved.getBoolean(KEY_IS_MODIFY);
	}

	public void setOnOkClickListener(View.OnClickListener listener)
	{
		m_btn_ok.setOnClickListener(listener);
	}

	public void setCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener)
	{
		m_listener = listener;
	}

	/**
	 * 1回目は false を返して押下済みとし、以降は true を返す.
	 */
	public boolean isButtonClicked()
	{
		// Returns false only for the first tap after init, so an OK handler can return early on
		// true.
		if (m_is_clicked) return true;
		m_is_clicked = true;
		return false;
	}

	/** 選択した色（不透明） */
	public int getColor()
	{
		return m_color;
	}

	public void closeChildDialog()
	{
		m_is_dlg_opening = false;
	}

	private void setColor(int color)
	{
		// Drops alpha, so getColor is always opaque; for example, 0x80FF0000 becomes 0xFFFF0000.
		m_color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		m_sb_rgb[0].setProgress(Color.red(m_color));
		m_sb_rgb[1].setProgress(Color.green(m_color));
		m_sb_rgb[2].setProgress(Color.blue(m_color));
		m_view_color.setBackgroundColor(m_color);
	}

	private class OnRgbChange implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user)
		{
			// Skips changes made by setColor, so init or restore does not count as an edit.
			if (!from_user) return;
			// Reads all three bars, because each call reports only the one that moved.
			m_color = Color.rgb(m_sb_rgb[0].getProgress(), m_sb_rgb[1].getProgress(), m_sb_rgb[2].getProgress());
			m_view_color.setBackgroundColor(m_color);
			m_is_modify = true;
		}
		@Override
		public void onStartTrackingTouch(SeekBar seek_bar)
		{
		}
		@Override
		public void onStopTrackingTouch(SeekBar seek_bar)
		{
		}
	}

	private class OnCancel implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Shares m_is_clicked with isButtonClicked, so once OK or Cancel is handled the other
			// button is ignored too.
			if (m_is_clicked) return;
			m_is_clicked = true;
			// 確認なしで閉じる
			m_is_modify = false;
			cancel();
		}
	}
}
