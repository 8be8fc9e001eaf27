/*
 * Reads one free-text label from a ByteBuffer: its position, its text, and from version 140 a flag
 * byte and a color.
 */
package jp.fenroto.evenhead.tnmnt.holder;

import java.nio.ByteBuffer;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;

class FreeStrInfo
{
	private int m_x;
	private int m_y;
	private Embel m_embel;
	private String m_str;
	private boolean m_is_vertical;
	
	static FreeStrInfo	load(ByteBuffer bf, int ver)
	{
		FreeStrInfo	dst = new FreeStrInfo();
		// Both coordinates are read as unsigned 16-bit values, so they range from 0 to 65535.
		dst.m_x = bf.getShort() & 0xffff;
		dst.m_y = bf.getShort() & 0xffff;
		dst.m_str = FileUtil.getString(bf, 2);
		if(ver >= 140)
		{
			// Bit 0 marks vertical text and bits 1 to 3 go to Embel in order. For example, flags
			// 0x05 gives vertical, then false, true, false. Before 140 the label is horizontal
			// with a default Embel.
			byte	flags = bf.get();
			dst.m_is_vertical = (flags & 0x01) != 0;
			RgbColor	color = RgbColor.loadRgb(bf);
			dst.m_embel = new Embel((flags & 0x02) != 0, (flags & 0x04) != 0, (flags & 0x08) != 0, color);
		}
		else
		{
			dst.m_embel = new Embel();
		}
		return	dst;
	}
	public int			getX()			{return	m_x;}
	public int			getY()			{return	m_y;}
	public String		getString()		{return	m_str;}
	public boolean		isVertical()	{return	m_is_vertical;}
	public Embel		getEmbel()		{return	m_embel;}
}
