/*
 * Converts a RankInfo list into a serializable list of RankInfoInfo and back, keeping the order.
 * Each getRankInfoList call returns a new list holding new RankInfo objects.
 */
package jp.fenroto.evenhead.tnmnt.view;

import java.io.Serializable;
import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.data.RankInfo;

class RankInfoInfoList implements Serializable
{
	private final ArrayList<RankInfoInfo> m_list = new ArrayList<>();
	
	RankInfoInfoList(ArrayList<RankInfo> list)
	{
		for (RankInfo rank_info : list)
		{
			m_list.add(new RankInfoInfo(rank_info));
		}
	}
	
	ArrayList<RankInfo> getRankInfoList()
	{
		final ArrayList<RankInfo> list = new ArrayList<>();
		
		for (RankInfoInfo rank_info : m_list)
		{
			list.add(rank_info.getRankInfo());
		}
		
		return list;
	}
}
