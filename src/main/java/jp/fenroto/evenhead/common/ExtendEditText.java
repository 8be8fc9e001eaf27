/*
 * EditText subclass with the two constructors for code and for XML inflation; it adds no behavior
 * of its own.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 共通の入力欄.
 */
public class ExtendEditText extends EditText
{
	public ExtendEditText(Context context)
	{
		super(context);
	}
	public ExtendEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
