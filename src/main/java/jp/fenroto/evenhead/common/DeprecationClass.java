/*
 * Static helpers that read extras and bundle entries and set view backgrounds. On newer Android
 * releases they use the non-deprecated API, and the old call otherwise. On TIRAMISU or later, each
 * read passes the expected class so the platform checks the type.
 */
package jp.fenroto.evenhead.common;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 非推奨APIの置き換え.
 * APIレベルにより、非推奨でない呼び出しを使い分ける.
 */
@SuppressWarnings("deprecation")
public final class DeprecationClass
{
	/**
	 * No instances; every member is static.
	 */
	private DeprecationClass()
	{
	}

	public static Serializable getSerializable(Intent intent, String key)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// Serializable.class accepts any serializable value, so callers still cast the result.
			return intent.getSerializableExtra(key, Serializable.class);
		}
		return intent.getSerializableExtra(key);
	}

	public static Serializable getSerializable(Bundle bundle, String key)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return bundle.getSerializable(key, Serializable.class);
		}
		return bundle.getSerializable(key);
	}

	public static Uri getUri(Intent intent, String key)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return intent.getParcelableExtra(key, Uri.class);
		}
		return intent.getParcelableExtra(key);
	}

	public static Uri getUri(Bundle bundle, String key)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return bundle.getParcelable(key, Uri.class);
		}
		return bundle.getParcelable(key);
	}

	public static ArrayList<Bundle> getBundleList(Bundle bundle, String key)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return bundle.getParcelableArrayList(key, Bundle.class);
		}
		return bundle.getParcelableArrayList(key);
	}

	public static void setColorFilter(Drawable drawable, int color, PorterDuff.Mode mode)
	{
		// Same on every API level; the PorterDuffColorFilter form replaces the color-and-mode
		// overload.
		drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
	}

	public static void setBackgroundDrawable(View view, Drawable drawable)
	{
		// View.setBackground exists from JELLY_BEAN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			view.setBackground(drawable);
		}
		else
		{
			view.setBackgroundDrawable(drawable);
		}
	}
}
