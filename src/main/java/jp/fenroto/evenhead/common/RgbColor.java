/*
 * Immutable RGB color, read from and written to files as three bytes in R, G, B order, with value
 * equality.
 */
package jp.fenroto.evenhead.common;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * RGB色（各成分 0～255）.
 */
public class RgbColor
{
	private final int m_red;
	private final int m_green;
	private final int m_blue;

	public RgbColor(int red, int green, int blue)
	{
		m_red = red;
		m_green = green;
		m_blue = blue;
	}

	public int getRed()
	{
		return m_red;
	}
	public int getGreen()
	{
		return m_green;
	}
	public int getBlue()
	{
		return m_blue;
	}

	/**
	 * ファイルから読み込む（R, G, B の各1バイト）.
	 * @param bf 読み込みバッファ
	 * @return 色
	 */
	public static RgbColor loadRgb(ByteBuffer bf)
	{
		// & 0xff maps signed bytes back to 0–255; for example, byte -1 gives 255.
		final int red = bf.get() & 0xff;
		final int green = bf.get() & 0xff;
		final int blue = bf.get() & 0xff;
		return new RgbColor(red, green, blue);
	}

	/**
	 * ファイルに保存する（loadRgbと同じ並び）.
	 * @param os 出力ストリーム
	 * @throws IOException 書き込みエラー
	 */
	public void saveRgb(DataOutputStream os) throws IOException
	{
		// write keeps only the low 8 bits, so values outside 0–255 wrap.
		os.write(m_red);
		os.write(m_green);
		os.write(m_blue);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RgbColor))
		{
			return false;
		}
		final RgbColor c = (RgbColor) obj;
		return m_red == c.m_red && m_green == c.m_green && m_blue == c.m_blue;
	}

	@Override
	public int hashCode()
	{
		// Packs to 0xRRGGBB, consistent with equals; for example, (255, 128, 0) gives 0xFF8000.
		return (m_red << 16) | (m_green << 8) | m_blue;
	}
}
