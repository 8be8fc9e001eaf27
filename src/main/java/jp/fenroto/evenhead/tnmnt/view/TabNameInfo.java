package jp.fenroto.evenhead.tnmnt.view;

import java.io.Serializable;

import jp.fenroto.evenhead.tnmnt.data.DataMgr;
import jp.fenroto.evenhead.tnmnt.data.Tab;

/**
 * タブの表示名情報（タブIDと番号付きタブ名）
 */
class TabNameInfo implements Serializable
{
	private final int	m_tab_id;
	private final String	m_tab_name;

	/**
	 * コンストラクタ
	 * @param tab タブ
	 * @param data_mgr データ管理
	 */
	TabNameInfo(Tab tab, DataMgr data_mgr)
	{
		m_tab_id = tab.getId();
		int no = data_mgr.getTabNo(tab);
		// Tab numbers are 0-based, but the display is 1-based: number 0 with name "A" gives "1.A".
		m_tab_name = (no + 1) + "." + tab.getName();
	}

	/**
	 * タブIDの取得
	 *
	 * @return タブID
	 */
	int getTabId()
	{
		return m_tab_id;
	}

	/**
	 * タブ表示名の取得
	 *
	 * @return タブ表示名
	 */
	String getTabName()
	{
		return m_tab_name;
	}
}
