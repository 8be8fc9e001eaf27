package jp.fenroto.evenhead.common;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * ファイル内文字列の読み書き.
 * 文字列は Shift_JIS で、長さ（バイト数）を1または2バイトで前置する.
 */
public final class FileUtil
{
	private static final Charset CHARSET = Charset.forName("Shift_JIS");
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private FileUtil()
	{
	}

	/**
	 * 固定長文字列を読み込む.
	 * @param bf 読み込みバッファ
	 * @param len バイト数（不足時は BufferUnderflowException）
	 * @return 文字列
	 */
	public static String getFixString(ByteBuffer bf, int len)
	{
		final byte[] buf = new byte[len];
		bf.get(buf);
		return new String(buf, ASCII);
	}

	/**
	 * 長さ付き文字列を読み込む.
	 * @param bf 読み込みバッファ
	 * @param len_bytes 長さのバイト数（1 または 2）
	 * @return 文字列
	 */
	public static String getString(ByteBuffer bf, int len_bytes)
	{
		final int len = (len_bytes == 1) ? (bf.get() & 0xff) : (bf.getShort() & 0xffff);
		final byte[] buf = new byte[len];
		bf.get(buf);
		return new String(buf, CHARSET);
	}

	/**
	 * 長さ付き文字列を書き込む（getStringと同じ並び）.
	 * 長さが前置の範囲を超える分は切り捨てる.
	 * @param os 出力ストリーム
	 * @param str 文字列
	 * @param len_bytes 長さのバイト数（1 または 2）
	 * @throws IOException 書き込みエラー
	 */
	public static void writeString(DataOutputStream os, String str, int len_bytes) throws IOException
	{
		final byte[] buf = str.getBytes(CHARSET);
		final int len = Math.min(buf.length, (len_bytes == 1) ? 0xff : 0xffff);
		if (len_bytes == 1)
		{
			os.write(len);
		}
		else
		{
			os.writeShort(len);
		}
		os.write(buf, 0, len);
	}
}
