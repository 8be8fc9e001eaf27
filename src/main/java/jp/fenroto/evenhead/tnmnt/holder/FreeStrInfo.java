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
	
	static FreeStrInfo	load(ByteBuffer bo, int ver)
	{
		FreeStrInfo	dst = new FreeStrInfo();
		// Coordinates are unsigned 16-bit, so 0xFFFF reads as 65535, not -1.
		dst.m_x = bo.getShort() & 0xffff;
		dst.m_y = bo.getShort() & 0xffff;
		dst.m_str = FileUtil.getString(bo, 2);
		// Before version 140 there is no flag byte or color, so defaults apply.
		if(ver >= 140)
		{
			byte	byt = bo.get();
			// Flag byte: bit 0 is vertical, and bits 1-3 feed the three Embel booleans.
			dst.m_is_vertical = (byt & 0x01) != 0;
			RgbColor	color = RgbColor.loadRgb(bo);
			dst.m_embel = new Embel((byt & 0x02) != 0, (byt & 0x04) != 0, (byt & 0x08) != 0, color);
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
