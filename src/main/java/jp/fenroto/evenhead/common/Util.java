/*
 * Converts any Serializable to a one-line Base64 string with Java serialization, and back again.
 * Both directions rethrow stream failures as IllegalArgumentException. A null or empty string
 * decodes to null.
 */
package jp.fenroto.evenhead.common;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 汎用処理.
 */
public final class Util
{
	private Util()
	{
	}

	/**
	 * Serializableを Base64文字列に変換.
	 * @param obj 変換対象（nullも可）
	 * @return Base64文字列
	 */
	public static String SerializableToBase64(Serializable obj)
	{
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final ObjectOutputStream os = new ObjectOutputStream(bos);
			// A null obj is written as a serialized null reference, so the result is a non-empty
			// string that decodes back to null.
			os.writeObject(obj);
			// Closing flushes the object stream's buffered block data into bos, so the bytes must
			// be read only after it.
			os.close();
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Base64文字列から Serializableを復元.
	 * @param str Base64文字列（空文字列は null）
	 * @return 復元したオブジェクト
	 */
	public static Serializable SerializableFromBase64(String str)
	{
		if (str == null || str.isEmpty())
		{
			return null;
		}

		try
		{
			final ObjectInputStream is = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			try
			{
				return (Serializable) is.readObject();
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
