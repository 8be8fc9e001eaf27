/*
 * Loads and saves tournament data files and routes edits to a shared Holder, which keeps the tabs,
 * reappearance info, ranking info, current file, version and edit flag. A load reads the whole
 * file into a big-endian buffer, checks the TNM header and version, and parses the tabs and then
 * the ranking entries. It then cross-checks the reappearances, and only after that hands
 * everything to the holder. A save writes the same layout for the chosen version. Edit methods set
 * the holder's modified flag, while load, save and clear reset it.
 */
package jp.fenroto.evenhead.tnmnt.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.tnmnt.excep.DataKindErrException;
import jp.fenroto.evenhead.tnmnt.excep.FileErrException;
import jp.fenroto.evenhead.tnmnt.excep.FileOpenErrException;
import jp.fenroto.evenhead.tnmnt.excep.VerErrException;
import jp.fenroto.evenhead.tnmnt.holder.Holder;
import jp.fenroto.evenhead.tnmnt.holder.ReappearInfo;
import jp.fenroto.evenhead.tnmnt.holder.TabInfo;

/**
 * データ管理
 */
public class DataMgr {
    /** 最新のデータバージョン */
    public static final int NEWEST_VER = 150;

    /** データホルダ */
    private final Holder m_holder;
    /** 進捗状態 */
    private final StateOfProgress m_state;

    /** コンストラクタ
     * @param holder データホルダ
     */
    public DataMgr(Holder holder) {
        m_holder = holder;
        // The progress state is built over the same holder, so it sees every change made through
        // this manager.
        m_state = new StateOfProgress(holder);
    }

    /**
     * クリア
     */
    public void clear() {
        // Only detaches the current file and resets the edit flag; no holder data is cleared here.
        m_holder.setFile(null);
        m_holder.clearModify();
    }

    /**
     * 保存用データをクリア
     */
    public void clearTmp() {
        m_holder.clearTmp();
    }

    /** ファイルを読み込んでデータとする
     * @param fc ファイルコントラクト
     * @throws FileOpenErrException ファイルオープンエラー
     * @throws DataKindErrException データ種類エラー
     * @throws VerErrException バージョンエラー
     * @throws FileErrException ファイルエラー
     */
    public void load(FileContract fc)
        throws FileOpenErrException, DataKindErrException, VerErrException, FileErrException
    {
        ByteBuffer bf;
        try {
            InputStream is = fc.openInputStream();
            try {
                // The buffer is sized from the stream's available byte count and filled in one
                // readFully call. If fewer bytes arrive, readFully throws EOFException, which the
                // catch below reports as an open error.
                bf = ByteBuffer.allocate(is.available());
                bf.order(ByteOrder.BIG_ENDIAN);
                // An empty file gives a zero-length buffer and is reported as an open error.
                if (bf.capacity() == 0) {
                    throw new FileOpenErrException();
                }
                new DataInputStream(is).readFully(bf.array());
            }
            finally {
                // The finally block closes the stream even when the empty-file check throws.
                is.close();
            }
        }
        catch (IOException | SecurityException e) {
            throw new FileOpenErrException();
        }
        String header;
        try {
            // A buffer too short for the three header characters is treated as the wrong kind of
            // data, not as a damaged file.
            header = FileUtil.getFixString(bf, 3);
        }
        catch (BufferUnderflowException e) {
            throw new DataKindErrException();
        }
        if (!header.equals("TNM")) {
            throw new DataKindErrException();
        }
        short ver;
        short sub_ver;
        try {
            // Version and sub-version are two big-endian shorts that follow the header.
            ver = bf.getShort();
            sub_ver = bf.getShort();
        }
        catch (BufferUnderflowException e) {
            throw new FileErrException();
        }
        // Files newer than NEWEST_VER are rejected, and the error carries the file's sub-version.
        if (ver > NEWEST_VER) {
            throw new VerErrException(sub_ver);
        }
        // Files before version 130 store no tab count and hold exactly one tab, which matches how
        // save writes them.
        byte tab_num = 1;
        if (ver >= 130) {
            try {
                tab_num = bf.get();
            }
            catch (BufferUnderflowException e) {
                throw new FileErrException();
            }
        }
        // 再出現情報とTAB情報の読み込み
        int topno = 1;
        ReappearInfo reapinfo = new ReappearInfo();
        ArrayList<TabInfo> tab = new ArrayList<>();
        for (byte i = 0; i < tab_num; i++) {
            TabInfo tab_info = TabInfo.load(bf, ver, topno, reapinfo);
            tab.add(tab_info);
            topno += tab_info.getStage().size();
        }
        // ランキング情報の読み込み
        ArrayList<RankInfo> rankinfo = new ArrayList<>();
        // Ranking entries exist only from version 140; older files load with an empty ranking
        // list.
        if (ver >= 140) {
            byte rank_num;
            try {
                rank_num = bf.get();
            }
            catch (BufferUnderflowException e) {
                throw new FileErrException();
            }
            for (byte i = 0; i < rank_num; i++) {
                rankinfo.add(RankInfo.load(bf, ver));
            }
        }
        // Reappearances are checked only after all tabs are read, because a link can refer to a
        // stage in another tab.
        if (!reapinfo.check(tab)) {
            throw new FileErrException();
        }
        // This method changes nothing in the holder before this point, so any earlier exception
        // leaves the previously loaded data in place.
        m_holder.setLoadData(tab, reapinfo, rankinfo);
        m_holder.setFile(fc);
        m_holder.setVersion(ver);
        // Freshly loaded data counts as unmodified.
        m_holder.clearModify();
    }

    /** ファイルを保存（SaveAs）する
     * @param fc ファイルコントラクト
     * @param ver バージョン
     * @param tab TAB
     * @param top 先頭対戦ID
     * @throws FileOpenErrException ファイルオープンエラー
     * @throws FileErrException ファイルエラー
     */
    public void save(FileContract fc, int ver, ArrayList<Tab> tab, int top)
        throws FileOpenErrException, FileErrException
    {
        DataOutputStream os;
        try {
            // Failure to open the output is reported separately from failures while writing.
            os = new DataOutputStream(fc.openOutputStream());
        }
        catch (IOException e) {
            throw new FileOpenErrException();
        }
        try {
            // These three bytes are the header that load checks for.
            os.write('T');
            os.write('N');
            os.write('M');

            // Version 12 writes sub-version 100; any other version writes its own number twice,
            // e.g. 150 gives 150, 150.
            os.writeShort(ver);
            // バージョン12の場合はサブバージョンを100で書き込む
            if (ver == 12) {
                os.writeShort(100);
            }
            else {
                os.writeShort(ver);
            }

            // Before version 130 only the tab at index top is written, with no tab count and no
            // ranking section.
            if (ver < 130) {
                tab.get(top).save(os, tab, ver);
            }
            else {
                // データ部を書き込む
                os.write(tab.size());
                for (Tab t : tab) {
                    t.save(os, tab, ver);
                }
                // Ranking entries are taken from the holder, not from the tab parameter. Each
                // entry stores its tab as an index into that list.
                ArrayList<RankInfo> rankinfo = m_holder.getRankInfo();
                os.write(rankinfo.size());
                for (RankInfo r : rankinfo) {
                    r.save(os, tab, ver);
                }
            }
            // 終了
            os.close();
        }
        catch (IOException e) {
            try {
                // The stream is closed on the error path as well, and any second exception is
                // dropped.
                os.close();
            }
            catch (IOException e2) {
                // 書き込みエラーを優先する
            }
            throw new FileErrException();
        }
        // The holder is updated only after a complete write, and the saved file becomes the
        // current file.
        m_holder.setFile(fc);
        m_holder.setVersion(ver);
        m_holder.clearModify();
    }

    /** データ初期化
     * @param team_num チーム数
     * @param tab_name TAB名称
     * @param color ステージ背景色
     * @return TAB
     */
    public Tab init(int team_num, String tab_name, RgbColor color) {
        // The holder is cleared before the new Tab is constructed against it.
        m_holder.clear();
        Tab tab = new Tab(m_holder, team_num, tab_name, color);
        m_holder.setFile(null);
        // 最新のバージョンで初期化
        m_holder.setVersion(NEWEST_VER);
        // New data has no file and is marked modified, so it counts as unsaved.
        m_holder.setModify();
        return tab;
    }

    /** TABの削除
     * @param tab TAB
     */
    public void releaseTab(Tab tab) {
        // 再出現の削除
        tab.releaseReappear();
        // TABの削除
        m_holder.releaseTab(tab.getId());

        // Reappearance links are released first, then the tab is removed by ID, and the data is
        // flagged as changed.
        m_holder.setModify();
    }

    /** 順位情報の設定
     * @param rank_info 順位情報
     */
    public void setRankInfo(ArrayList<RankInfo> rank_info) {
        m_holder.setRankInfo(rank_info);
        m_holder.setModify();
    }

    /** 表示TAB番号を設定
     * @param no 表示TAB番号
     */
    public void setCurrentTab(int no) {
        // Switching the displayed tab is a view change and does not set the edit flag.
        m_holder.setCurrentTab(no);
    }

    /** 編集フラグON */
    public void setModify() {
        m_holder.setModify();
    }

    /** データホルダを取得
     * @return データホルダ
     */
    public Holder getHolder() {
        return m_holder;
    }

    /** 進捗状態を取得
     * @return 進捗状態
     */
    public StateOfProgress getStateOfProgress() {
        return m_state;
    }

    /** データファイル（ファイルがない場合はnull）
     * @return ファイルコントラクト
     */
    public FileContract getFile() {
        return m_holder.getFile();
    }

    /** バージョンを取得
     * @return バージョン
     */
    public int getDataVersion() {
        return m_holder.getVersion();
    }

    /** TAB数
     * @return TAB数
     */
    public int getTabNum() {
        return m_holder.getTabNum();
    }

    /** TAB番号（保存順）を取得
     * @param tab TAB
     * @return TAB番号
     */
    public int getTabNo(Tab tab) {
        return m_holder.getTabNo(tab.getId());
    }

    /** TAB情報を取得
     * @return TAB情報
     */
    public ArrayList<Tab> getTab() {
        return m_holder.getTab();
    }

    /** 対戦一覧を取得
     * @param tab TAB
     * @return 対戦一覧
     */
    public ArrayList<Stage> getMatchList(ArrayList<Tab> tab) {
        // Each tab's matches are appended in list order, so the result follows the given tab
        // order.
        ArrayList<Stage> s = new ArrayList<>();
        for (Tab t: tab) {
            s.addAll(t.getMatchList());
        }
        return s;
    }

    /** 順位一覧を取得
     * @param tab TAB
     * @return 順位一覧
     */
    public ArrayList<TeamResult> getRankList(ArrayList<Tab> tab) {
        // Every tab filters against the same ranking list, and the merged results are then ordered
        // by CmpRank.
        ArrayList<RankInfo> rank_info = m_holder.getRankInfo();
        ArrayList<TeamResult> team_results = new ArrayList<>();
        for (Tab t: tab) {
            team_results.addAll(t.getRankList(rank_info));
        }
        Collections.sort(team_results, new CmpRank());
        return team_results;
    }

    /** 順位情報を取得
     * @return 順位情報
     */
    public ArrayList<RankInfo> getRankInfo() {
        return m_holder.getRankInfo();
    }

    /** 表示TAB番号を取得
     * @return 表示TAB番号
     */
    public int getCurrentTab() {
        return m_holder.getCurrentTab();
    }

    /** 編集済みか
     * @return 編集済みか
     */
    public boolean isModify() {
        return m_holder.isModify();
    }

    /**
     * 比較用
     */
    private class CmpRank implements Comparator<TeamResult> {
        /**
         * Orders by mode ascending, then by tab save order unless the mode is 1, then by rank
         * ascending. For example, two mode-0 results from tab 2 rank 1 and tab 1 rank 3 sort tab 1
         * first.
         */
        @Override
        public int compare(TeamResult o1, TeamResult o2) {
            int mode1 = o1.getMode();
            int mode2 = o2.getMode();
            if (mode1 > mode2) {
                return 1;
            }
            else if (mode1 < mode2) {
                return -1;
            }
            // Mode-1 results from different tabs are compared by rank alone.
            if (mode1 != 1) {
                int tab_no1 = m_holder.getTabNo(o1.getTab().getId());
                int tab_no2 = m_holder.getTabNo(o2.getTab().getId());
                if (tab_no1 > tab_no2) {
                    return 1;
                }
                else if (tab_no1 < tab_no2) {
                    return -1;
                }
            }
            // Equal mode and tab fall through to the rank difference; a negative value puts o1
            // first.
            return o1.getRank() - o2.getRank();
        }
    }
}
