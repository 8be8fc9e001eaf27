/*
 * Hit-testing for a lot stage. It holds one record per entry, plus cell sizes for group and place.
 * Group and place numbers are the record index plus one, and 0 means no hit. The chosen groups and
 * places are stored in the Tab. setGroup and setPlace return true once the tab's result count
 * equals the number of records.
 */
package jp.fenroto.evenhead.tnmnt.view;

import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.data.Tab;

public class LotInfo
{
	private final int m_stage;
	private final ArrayList<LotInfoRec> m_rec;

	private int m_group_width;
	private int m_group_height;
	private int m_place_width;
	private int m_place_height;
	private final Tab m_tab;

	public LotInfo(int stage, Tab tab)
	{
		m_stage = stage;
		m_tab = tab;
		m_rec = new ArrayList<>();
	}

	void setSize(int group_width, int group_height, int place_width, int place_height)
	{
		m_group_width = group_width;
		m_group_height = group_height;
		m_place_width = place_width;
		m_place_height = place_height;
	}

	void addLotRecord(LotInfoRec rec)
	{
		m_rec.add(rec);
	}

	public int getStage()
	{
		return m_stage;
	}

	int getNum()
	{
		return m_rec.size();
	}

	LotInfoRec getRecord(int index)
	{
		return m_rec.get(index);
	}

	int getGroup()
	{
		return m_tab.getLotGroup();
	}

	/**
	 * Returns the first record whose group cell contains the point and whose group is not yet set.
	 * For example, if records 0 and 1 both contain the point and group 1 is set, the result is 2.
	 */
	int getGroup(int x, int y)
	{
		int index = 0;
		for (final LotInfoRec rec: m_rec)
		{
			if (rec.isInGroup(x, y, m_group_width, m_group_height))
			{
				if (!hasSetGroup(index + 1))
				{
					return index + 1;
				}
			}
			index++;
		}
		return 0;
	}

	boolean hasSetGroup(int group)
	{
		return m_tab.hasSetLotGroup(group);
	}

	int getGroup(int place)
	{
		return m_tab.getLotGroup(place);
	}

	int getPlace()
	{
		return m_tab.getLotPlace();
	}

	/**
	 * Returns the first record whose place cell contains the point and whose place has no group
	 * yet.
	 */
	int getPlace(int x, int y)
	{
		int index = 0;
		for (final LotInfoRec rec: m_rec)
		{
			if (rec.isInPlace(x, y, m_place_width, m_place_height))
			{
				if (getGroup(index + 1) == 0)
				{
					return index + 1;
				}
			}
			index++;
		}
		return 0;
	}

	boolean setGroup(int group)
	{
		m_tab.setLotGroup(group);
		return m_tab.getLotResultCount() == m_rec.size();
	}

	boolean setPlace(int place)
	{
		m_tab.setLotPlace(place);
		return m_tab.getLotResultCount() == m_rec.size();
	}
}
