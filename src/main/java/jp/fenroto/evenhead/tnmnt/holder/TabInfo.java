/*
 * Parses one tab from a ByteBuffer, reading fields gated on the file version and falling back to
 * defaults for older versions. The entry list is read in order as team and round entries built by
 * StageInfo, and each entry's trailing byte decides which later round it feeds. Links to other
 * tabs go into the caller's ReappearInfo, and free-text labels come last via FreeStrInfo. A read
 * past the buffer end, a bad display mode or a bad round number all surface as FileErrException.
 */
package jp.fenroto.evenhead.tnmnt.holder;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.excep.FileErrException;

public class TabInfo
{
	private String  m_name;
	private String  m_title;
	private Embel   m_title_embel;
	private byte	m_disp_mode;
	private RgbColor	m_back_color;
	private RgbColor	m_def_color;
	private RgbColor	m_win_color;
	private RgbColor	m_print_color;
	private ArrayList<ColorInf> m_color;
	private int    m_team_name_width;
	private int    m_round1_stage_width;
	private int    m_stage_width;
	private byte   m_lot_flag;
	private ArrayList<StageInfo> m_team;
	private ArrayList<StageInfo> m_stage;
	private ArrayList<FreeStrInfo> m_free_str;
	/**
	 * id is the first entry id for this tab and rises by one per entry except the terminating one.
	 * reappear collects link records tagged with the id of the entry that carries them.
	 */
	public static TabInfo load(ByteBuffer bf, int ver, int id, ReappearInfo reappear) throws FileErrException
	{
		try
		{
			TabInfo dst	= new TabInfo();
			dst.m_name = "";
			if(ver >= 130) dst.m_name	= FileUtil.getString(bf, 1);
			dst.m_title = FileUtil.getString(bf, 1);
			dst.m_title_embel = new Embel();
			if(ver >= 140) dst.m_title_embel	= Embel.load(bf);
			dst.m_disp_mode = 0;
			dst.m_back_color = new RgbColor(255, 255, 255);	// White
			dst.m_def_color = new RgbColor(0, 0, 0);		// Black
			dst.m_print_color = new RgbColor(0, 0, 0);		// Black
			dst.m_win_color = new RgbColor(255, 0, 0);		// Red
			dst.m_color = new ArrayList<>();
			if(ver >= 110)
			{
				dst.m_disp_mode = bf.get();
				// Only modes 0 to 3 are accepted; any other byte rejects the whole file.
				if(dst.m_disp_mode < 0 || dst.m_disp_mode > 3)	throw new FileErrException();
				if(ver >= 140)
				{
					dst.m_back_color = RgbColor.loadRgb(bf);
					dst.m_def_color = RgbColor.loadRgb(bf);
					dst.m_print_color = RgbColor.loadRgb(bf);
					dst.m_win_color = RgbColor.loadRgb(bf);
				}
				// The count is a signed byte, so values above 127 read as negative and the loop
				// adds no entries.
				byte	color_num = bf.get();
				for(byte i = 0; i < color_num; i++)
				{
					byte	color_type = bf.get();
					Embel	embel;
					// Files before 140 store only an RGB value per color, which is wrapped in an
					// Embel with all three flags off.
					if(ver >= 140)
					{
						embel = Embel.load(bf);
					}
					else
					{
						RgbColor	color = RgbColor.loadRgb(bf);
						embel = new Embel(false, false, false, color);
					}
					dst.m_color.add(new ColorInf(color_type, embel));
				}
			}
			// Fall back to the default color code when the file defines none
			if(dst.m_color.isEmpty())	dst.m_color.add(new ColorInf(ColorInfFactory.DEFAULT, new Embel()));
			dst.m_team_name_width = 10;
			dst.m_round1_stage_width = 5;
			dst.m_stage_width = 5;
			// Widths are unsigned bytes. The round-1 width is stored only from 150, so files from
			// 120 to 149 keep its default of 5.
			if(ver >= 120)
			{
				dst.m_team_name_width = bf.get() & 0xff;
				if(ver >= 150)	dst.m_round1_stage_width = bf.get() & 0xff;
				dst.m_stage_width = bf.get() & 0xff;
			}
			dst.m_lot_flag = bf.get();
			// up and down hold, per round, the ids of the two entries that feed it. status flips
			// between 0 and 1 to choose which slot the next feeder fills.
			final int MAX_ROUND	= 10;
			int[]	up = new int[MAX_ROUND];
			int[]	down = new int[MAX_ROUND];
			byte[]	status = new byte[MAX_ROUND];
			for(int i = 0; i < MAX_ROUND; i++)	status[i] = 0;
			dst.m_stage = new ArrayList<>();
			dst.m_team = new ArrayList<StageInfo>();
			for(;;)
			{
				byte	stage = bf.get();
				StageInfo st;
				// Stage byte 0 is a team and 100 is a reappearing team. Both go into m_team and
				// also into m_stage, so m_stage holds every entry in file order.
				if(stage == 0)
				{
					st = StageInfo.loadTeam(bf, ver, id);
					dst.m_team.add(st);
				}
				else if(stage == 100)
				{
					st = StageInfo.loadReappearTeam(bf, ver, id);
					dst.m_team.add(st);
				}
				else
				{
					// Rounds run from 1 to MAX_ROUND, and a round's feeders must come earlier in
					// the list because up and down are read here. For example, teams with ids 5
					// and 6 both followed by no=1 set up[0]=5 and down[0]=6, so a later stage-1
					// entry gets up 5 and down 6.
					if(stage < 1 || stage > MAX_ROUND)	throw new FileErrException();
					st = StageInfo.loadStage(bf, ver, id, stage
							, up[stage - 1], down[stage - 1]);
				}
				dst.m_stage.add(st);
				// The byte after each entry is the 1-based round it feeds, or -1 to end the list.
				byte	no = bf.get();
				// From 130 a round entry carries a link flag. When the flag is 1, a tab index byte
				// and a team index short follow, and they are recorded as loser info under this
				// entry's id.
				if(stage != 0 && stage != 100)
				{
					if(ver >= 130)
					{
						final byte	LINKED	= 1;
						if(bf.get() == LINKED)
						{
							int	tab_no = bf.get();
							int	team_no = bf.getShort();
							reappear.addLoserInfo(id, tab_no, team_no);
						}
					}
				}
				// From 150 the last entry may carry a winner link in the same layout; id is not
				// advanced past it.
				if(no == -1)
				{
					if(ver >= 150)
					{
						final byte	LINKED	= 1;
						if(bf.get() == LINKED)
						{
							int	tab_no = bf.get();
							int	team_no = bf.getShort();
							reappear.addWinnerInfo(id, tab_no, team_no);
						}
					}
					break;
				}
				no--;
				// After the shift from 1-based to 0-based, values outside 0 to 9 are rejected.
				if(no < 0 || no >= MAX_ROUND)	throw new FileErrException();
				if(status[no] == 0)
				{
					up[no] = id;
					status[no] = 1;
				}
				else
				{
					down[no] = id;
					status[no] = 0;
				}
				id++;
			}
			dst.m_free_str = new ArrayList<>();
			if(ver >= 120)
			{
				// The free-text count is a signed short read from 120 on; earlier files get an
				// empty list.
				short	free_str_num = bf.getShort();
				for(short i = 0; i < free_str_num; i++)
				{
					dst.m_free_str.add(FreeStrInfo.load(bf, ver));
				}
			}
			return	dst;
		}
		catch(BufferUnderflowException ex)
		{
			throw	new	FileErrException();
		}
	}
	public String  getName()        {return	m_name;}
	String  getTitle()       {return	m_title;}
	Embel  getTitleColor()  {return	m_title_embel;}
	byte  getDispMode()     {return	m_disp_mode;}
	public RgbColor  getBackColor()   {return	m_back_color;}
	RgbColor  getDefaultColor() {return	m_def_color;}
	RgbColor  getWinColor()     {return	m_win_color;}
	RgbColor  getPrintColor()   {return	m_print_color;}
	public ArrayList<ColorInf>  getTeamColor()   {return	m_color;}
	int    getTeamNameWidth()    {return	m_team_name_width;}
	int    getRound1StageWidth() {return	m_round1_stage_width;}
	int    getStageWidth()       {return	m_stage_width;}
	byte   getLotFlag()          {return	m_lot_flag;}
	public ArrayList<StageInfo>  getStage()  {return	m_stage;}
	int		getTeamNum()		{return	m_team.size();}
	StageInfo	getTeam(int i)		{return	m_team.get(i);}
	ArrayList<FreeStrInfo>  getFreeStr()  {return	m_free_str;}
}
