package jp.fenroto.evenhead.tnmnt.view;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable list of tab display names kept in tab order.
 */
class TabNameInfoList implements Serializable
{
	private final ArrayList<TabNameInfo>	m_list = new ArrayList<>();

	/**
	 * コンストラクタ
	 */
	TabNameInfoList()
	{
		// 何もしない
	}

	/**
	 * 要素の追加
	 * @param tab_info タブ情報
	 */
	void add(TabNameInfo tab_info)
	{
		m_list.add(tab_info);
	}

	/**
	 * 要素数の取得
	 * @return 要素数
	 */
	int getNum()
	{
		return m_list.size();
	}

	/**
	 * タブ情報の取得
	 * @param tab_id タブID
	 * @return タブ情報
	 */
	TabNameInfo getInfo(int tab_id)
	{
		// ArrayList.indexOf calls the probe's equals with each element, so this matches by tab id.
		// An id not in the list makes indexOf return -1, and get then throws.
		return m_list.get(m_list.indexOf(new ChkTabNameInfo(tab_id)));
	}

	/**
	 * タブ情報の取得
	 * @param idx タブ情報のインデックス値（リスト上の順序）
	 * @return タブ情報
	 */
	TabNameInfo getInfoByIdx(int idx)
	{
		return m_list.get(idx);
	}

	/**
	 * タブ情報比較用クラス
	 */
	private static class ChkTabNameInfo
	{
		private final int	m_chk_tab_id;

		/**
		 * コンストラクタ
		 * @param tab_id タブID
		 */
		ChkTabNameInfo(int tab_id)
		{
			m_chk_tab_id = tab_id;
		}

		@Override
		public boolean equals(Object obj)
		{
			// A probe matches only a TabNameInfo with the same id; anything else is unequal.
			if (!(obj instanceof TabNameInfo)) {
				return false;
			}
			return ((TabNameInfo)obj).getTabId() == m_chk_tab_id;
		}
	}
}
