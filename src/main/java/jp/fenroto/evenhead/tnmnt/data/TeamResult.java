/*
 * Holds one team's ranking as built by Tab.getRankList: the team, the tab where it ended, its rank
 * and text, and a mode of 1, 2 or 0.
 */
package jp.fenroto.evenhead.tnmnt.data;

/**
 * チームタブと順位を持つクラス.
 */
public class TeamResult {

	private final Stage m_team;
	private final int m_mode;
	private final Tab m_tab;
	private final int m_rank;
	private final String m_str;

	TeamResult(Stage team, int mode, Tab tab, int rank, String str) {
		m_tab = tab;
		m_team = team;
		m_mode = mode;
		m_rank = rank;
		m_str = str;
	}

	public Tab getTab() {
		return m_tab;
	}

	public String getTeamName() {
		return m_team.getName();
	}

	int getMode() {
		return m_mode;
	}

	int getRank() {
		return m_rank;
	}

	public String getString() {
		return m_str;
	}
}
