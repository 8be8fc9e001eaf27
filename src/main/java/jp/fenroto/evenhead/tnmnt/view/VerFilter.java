package jp.fenroto.evenhead.tnmnt.view;

import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.tnmnt.data.DataMgr;

/**
 * 保存用ファイルフィルター
 */
class VerFilter {

    /**
     * フィルタリスト
     * @return フィルタリスト
     */
    static SelFileDlg.FilterList getFilterList() {
        SelFileDlg.FilterList filters = new SelFileDlg.FilterList();
        filters.addFilter(new SelFileDlg.Filter("Ver1.50形式トーナメント表ファイル", "tnm"));
        filters.addFilter(new SelFileDlg.Filter("Ver1.40形式トーナメント表ファイル", "tnm"));
        filters.addFilter(new SelFileDlg.Filter("Ver1.30形式トーナメント表ファイル", "tnm"));
        filters.addFilter(new SelFileDlg.Filter("Ver1.20形式トーナメント表ファイル", "tnm"));
        filters.addFilter(new SelFileDlg.Filter("Ver1.10形式トーナメント表ファイル", "tnm"));
        filters.addFilter(new SelFileDlg.Filter("Ver1.00形式トーナメント表ファイル", "tnm"));
        return filters;
    }

    /**
     * フィルタIndexに対応するバージョン
     * @param filter_idx フィルタIndex
     * @return バージョン
     */
    static int getVersion(final int filter_idx) {
        // The cases follow the order of getFilterList, for example index 1 is Ver1.40 and index 5
        // is Ver1.00. Index 0 and any unknown index give NEWEST_VER, so both lists must change together.
        switch (filter_idx) {
            case 1: return 140;
            case 2: return 130;
            case 3: return 120;
            case 4: return 110;
            case 5: return 100;
            default:
                return DataMgr.NEWEST_VER;
        }
    }
}
