/*
 * Number field that rewrites its own text after every edit into a comma-grouped integer clamped to
 * 0..m_max. The TextWatcher calls format, which replaces the text and moves the cursor to the end.
 * m_is_formatting stops that replace from re-entering format.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * 数値入力欄.
 * 内容は常に 0～最大値 の整数で、桁区切り（,）付きで表示する.
 */
public class ExtendNumEditText extends ExtendEditText
{
	private int m_max = Integer.MAX_VALUE;
	private boolean m_is_formatting = false;

	public ExtendNumEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER);
		// 桁区切りの「,」も表示できるようにする
		setKeyListener(DigitsKeyListener.getInstance("0123456789,"));
		setSingleLine(true);
		// 利用側のリスナより先に整形する
		addTextChangedListener(new OnEdit());
	}

	public void setMax(int max)
	{
		m_max = max;
		// Reapplies the clamp at once, so lowering the max trims the current value.
		format(getText());
	}

	/**
	 * 数字以外を除き、空は0、最大値を超えたら最大値として整形.
	 */
	private void format(Editable s)
	{
		if (m_is_formatting)
		{
			return;
		}
		final String digits = s.toString().replaceAll("[^0-9]", "");
		// Parses only the first ten digits, which keeps the value within long; for example,
		// "12345678901" becomes 1234567890 before the clamp.
		long value = digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 10 ? digits.substring(0, 10) : digits);
		value = Math.min(value, m_max);
		// Locale.US fixes a comma separator, matching the allowed keys; for example, 1234567 gives
		// "1,234,567".
		final String str = String.format(Locale.US, "%,d", value);
		if (!str.equals(s.toString()))
		{
			m_is_formatting = true;
			s.replace(0, s.length(), str);
			m_is_formatting = false;
			setSelection(s.length());
		}
	}

	private class OnEdit implements TextWatcher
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
			format(s);
		}
	}
}
