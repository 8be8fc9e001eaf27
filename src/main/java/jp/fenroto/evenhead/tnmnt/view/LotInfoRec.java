/*
 * Keeps two separate sets of integer coordinates, one for a group and one for a place, each with a
 * str point and a min corner. It can test whether a point lies in a box anchored at either min
 * corner. The box size is not stored, so callers pass width and height on each test.
 */
package jp.fenroto.evenhead.tnmnt.view;

class LotInfoRec 
{
	private int m_group_str_x;
	private int m_group_str_y;
	private int m_group_min_x;
	private int m_group_min_y;
	
	private int m_place_str_x;
	private int m_place_str_y;
	private int m_place_min_x;
	private int m_place_min_y;

	void setGroupInfo(
			final int str_x, final int str_y, final int min_x, final int min_y) 
	{
		m_group_str_x = str_x;
		m_group_str_y = str_y;
		m_group_min_x = min_x;
		m_group_min_y = min_y;
	}
	
	void setPlaceInfo(
			final int str_x, final int str_y, final int min_x, final int min_y) 
	{
		m_place_str_x = str_x;
		m_place_str_y = str_y;
		m_place_min_x = min_x;
		m_place_min_y = min_y;
	}
	
	int getGroupStrX()
	{
		return m_group_str_x;
	}
	
	int getGroupStrY()
	{
		return m_group_str_y;
	}
	
	int getPlaceStrX()
	{
		return m_place_str_x;
	}
	
	int getPlaceStrY()
	{
		return m_place_str_y;
	}
	
	/**
	 * Both edges count as inside. With min (10, 20), width 30 and height 40, x from 10 to 40 and y
	 * from 20 to 60 pass, so (40, 60) returns true.
	 */
	boolean isInGroup(final int x, final int y, 
			final int width, final int height) 
	{
		if (    x >= m_group_min_x && 
				x <= m_group_min_x + width && 
				y >= m_group_min_y && 
				y <= m_group_min_y + height)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	boolean isInPlace(final int x, final int y, 
			final int width, final int height) 
	{
		if (    x >= m_place_min_x && 
				x <= m_place_min_x + width && 
				y >= m_place_min_y && 
				y <= m_place_min_y + height)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
