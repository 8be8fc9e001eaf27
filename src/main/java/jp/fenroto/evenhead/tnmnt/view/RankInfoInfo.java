/*
 * Serializable copy of a RankInfo's tab id, stage and string; getRankInfo builds a new RankInfo
 * from them on each call.
 */
package jp.fenroto.evenhead.tnmnt.view;

import java.io.Serializable;

import jp.fenroto.evenhead.tnmnt.data.RankInfo;

class RankInfoInfo implements Serializable
{
	private final int m_tab_id;
	private final int m_stage;
	private final String m_name;

	RankInfoInfo(RankInfo rank_info)
	{
		m_tab_id = rank_info.getTabId();
		m_stage = rank_info.getStage();
		m_name = rank_info.getString();
	}
	
	RankInfo getRankInfo()
	{
		return new RankInfo(m_tab_id, m_stage, m_name);
	}
}
