/*
 * Non-cancelable dialog with a circular progress bar and a message beside it, stretched to the
 * window width.
 */
package jp.fenroto.evenhead.common;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 処理中ダイアログ（進捗バーとメッセージ）.
 * キャンセルはできない.
 */
public class ProgressDlg extends Dialog
{
	private final TextView m_txt_message;

	public ProgressDlg(Context context)
	{
		super(context);
		// 16 dp in pixels, for example 48 at density 3.0; used around the row and between bar and
		// text.
		final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		m_txt_message = new TextView(context);
		m_txt_message.setPadding(pad, 0, 0, 0);
		layout.addView(m_txt_message);
		setContentView(layout);
		// Back and outside touches do nothing, so only dismiss closes it.
		setCancelable(false);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setMessage(CharSequence message)
	{
		m_txt_message.setText(message);
	}
}
