/*
 * Lookup key whose equals matches any Tab with the same ID, so passing it to ArrayList.indexOf
 * finds that tab's position.
 */
package jp.fenroto.evenhead.tnmnt.data;

/** 比較用チェックTAB */
public class ChkTab {
    /** ID */
    private final int m_id;

    /** コンストラクタ
     * @param id ID
     */
    public ChkTab(int id) {
        m_id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Tab)) {
            return false;
        }
        Tab tab = (Tab)obj;
        return (tab.getId() == m_id);
    }
}
