/*
 * Collects link records made while tabs load, tagging each one as loser (0) or winner (1), and
 * checks them against a list of tabs.
 */
package jp.fenroto.evenhead.tnmnt.holder;

import java.util.ArrayList;

public class ReappearInfo
{
	private final ArrayList<ReappearInfoRec>	m_info = new ArrayList<>();

	void addLoserInfo(int stage_id, int tab_no, int team_no)
	{
		ReappearInfoRec	info = new ReappearInfoRec(stage_id, 0, tab_no, team_no);
		m_info.add(info);
	}
	void addWinnerInfo(int stage_id, int tab_no, int team_no)
	{
		ReappearInfoRec	info = new ReappearInfoRec(stage_id, 1, tab_no, team_no);
		m_info.add(info);
	}
	ArrayList<ReappearInfoRec>	getRecord()
	{
		return	m_info;
	}
	/**
	 * Fails on the first record whose tab index or team index falls outside the given tabs; an
	 * empty list passes. Run it before ReappearInfoRec.getReappearStageId, which indexes without
	 * checks.
	 */
	public boolean	check(ArrayList<TabInfo> tab_info)
	{
		for(ReappearInfoRec rec : m_info)
		{
			int		tab_no = rec.getTabNo();
			if(tab_no < 0 || tab_no >= tab_info.size())	return	false;
			if(rec.getTeamNo() < 0 || rec.getTeamNo() >= tab_info.get(tab_no).getTeamNum())	return	false;
		}
		return	true;
	}
}
