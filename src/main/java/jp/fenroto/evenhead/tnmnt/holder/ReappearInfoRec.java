/*
 * Immutable link record holding a source stage id, a result code and a team position in another
 * tab.
 */
package jp.fenroto.evenhead.tnmnt.holder;

import java.util.ArrayList;

class ReappearInfoRec
{
	private final int		m_stage_id;
	private final int		m_result;
	private final int		m_tab_no;
	private final int		m_team_no;
	
	/**
	 * result is 0 for loser, 1 for winner, as ReappearInfo passes it.
	 */
	ReappearInfoRec(int stage_id, int result, int tab_no, int team_no)
	{
		m_stage_id = stage_id;
		m_result = result;
		m_tab_no = tab_no;
		m_team_no = team_no;
	}
	int getStageId()
	{
		return	m_stage_id;
	}
	int getResult()
	{
		return	m_result;
	}
	int getTabNo()
	{
		return	m_tab_no;
	}
	int getTeamNo()
	{
		return	m_team_no;
	}
	/**
	 * Returns the id of the team entry at m_team_no in tab m_tab_no. Out-of-range indexes make
	 * ArrayList.get throw, so ReappearInfo.check should pass first.
	 */
	int getReappearStageId(ArrayList<TabInfo> tab)
	{
		return	tab.get(m_tab_no).getTeam(m_team_no).getId();
	}
}
