/*
 * Holds one entry of a tab's list, built by one of three loaders chosen by the stage byte. These
 * are a team (0), a reappearing team (100) that reads nothing from the buffer, and a round (1 to
 * 10) whose up and down feeder ids the caller supplies. Fields a loader does not set stay null or
 * zero; for example, a round has no name and a team has no line comment.
 */
package jp.fenroto.evenhead.tnmnt.holder;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;

public class StageInfo
{
	private int m_id;
	private byte m_stage;	// 0--|--2--|----3-----4-----5--|---6---
	private boolean	m_is_reappear;
	private String m_name;
	private ArrayList<ColorInf>	m_color;
	private byte m_result;
	private String m_line_comment;
	private Embel m_embel;
	private String m_comment;
	private int	m_up;
	private int	m_down;
	
	/**
	 * Reads the name, then a comment from 150, then from 140 a color flag. A flag of 0 means a
	 * counted list of type byte plus Embel follows; any other value leaves m_color null, as do
	 * files before 140. hasTeamColor treats null and empty alike.
	 */
	static StageInfo loadTeam(ByteBuffer bf, int ver, int id)
	{
		StageInfo dst = new StageInfo();
		dst.m_id = id;
		dst.m_stage = 0;
		dst.m_is_reappear = false;
		dst.m_name = FileUtil.getString(bf, 1);
		dst.m_comment = "";
		if(ver >= 150)	dst.m_comment = FileUtil.getString(bf, 2);
		if(ver >= 140)
		{
			byte	def_color = bf.get();
			if(def_color == 0)
			{
				dst.m_color = new ArrayList<>();
				byte	col_num = bf.get();
				// The count is a signed byte, so a stored value above 127 adds no colors.
				for(byte i = 0; i < col_num; i++)
				{
					byte	type = bf.get();
					Embel embel = Embel.load(bf);
					dst.m_color.add(new ColorInf(type, embel));
				}
			}
			else
			{
				dst.m_color = null;
			}
		}
		return	dst;
	}
	static StageInfo loadReappearTeam(ByteBuffer bf, int ver, int id)
	{
		StageInfo dst = new StageInfo();
		dst.m_id = id;
		dst.m_stage = 0;
		dst.m_is_reappear = true;
		return	dst;
	}
	/**
	 * Reads the result byte, the line comment, an Embel from 140 (otherwise a default one) and
	 * then the comment. up and down are the feeder ids that TabInfo collected for this round.
	 */
	static StageInfo loadStage(ByteBuffer bf, int ver, int id, byte stage, int up, int down)
	{
		StageInfo dst = new StageInfo();
		dst.m_id = id;
		dst.m_stage = stage;
		dst.m_is_reappear = false;
		dst.m_result = bf.get();
		dst.m_line_comment = FileUtil.getString(bf, 1);
		dst.m_embel = new Embel();
		if(ver >= 140)
		{
			dst.m_embel = Embel.load(bf);
		}
		dst.m_comment = FileUtil.getString(bf, 2);
		dst.m_up = up;
		dst.m_down = down;
		return	dst;
	}
	public int		getId()				{return	m_id;}
	public byte		getStage()			{return	m_stage;}	// 0--|--2--|----3-----4-----5--|---6---
	boolean		isReappear()		{return	m_is_reappear;}
	public String	getName()			{return	m_name;}
	boolean		hasTeamColor()		{return	m_color != null && !m_color.isEmpty();}
	public ArrayList<ColorInf>	getTeamColor()	{return	m_color;}
	byte		getResult()			{return	m_result;}
	public String	getLineComment()	{return	m_line_comment;}
	public Embel	getColor()			{return	m_embel;}
	String	getComment()		{return	m_comment;}
	public int		getUpStage()		{return	m_up;}
	public int		getDownStage()		{return	m_down;}
}
