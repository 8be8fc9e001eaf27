package jp.fenroto.evenhead.tnmnt.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.tnmnt.excep.FileErrException;

/**
 * ランキング情報
 */
public class RankInfo implements Cloneable, Serializable {
    /** TAB ID */
    private int m_tab_id;
    /** 区分 */
    private int m_stage;
    /** チーム名称 */
    private String m_name;

    /**
     * コンストラクタ
     */
    public RankInfo() {
    }

    /**
     * コンストラクタ
     * @param tab_id TAB ID
     * @param stage 区分
     * @param name 名称
     */
    public RankInfo(int tab_id, int stage, String name) {
        m_tab_id = tab_id;
        m_stage = stage;
        m_name = name;
    }

    /** クローン生成
     * @return ランキング情報
     */
    @Override
    public RankInfo clone() {
        try {
            // The fields are primitives and an immutable String, so this shallow copy shares no
            // mutable state.
            RankInfo t = (RankInfo)super.clone();
            t.m_tab_id = m_tab_id;
            t.m_stage = m_stage;
            t.m_name = m_name;
            return t;
        }
        catch (CloneNotSupportedException e) {
            // Assumption: Clonable オブジェクトである
            throw new InternalError (e.getMessage());
        }
    }

    /** ランキング情報を設定
     * @param tab_id TAB ID
     * @param stage 区分
     * @param name 名称
     */
    public void setInfo(int tab_id, int stage, String name) {
        m_tab_id = tab_id;
        m_stage = stage;
        m_name = name;
    }

    /** ファイルから読み込む
     * @param bf 読み込みバッファ
     * @param ver バージョン
     * @return ランキング情報
     * @throws FileErrException ファイルエラー
     */
    static RankInfo load(ByteBuffer bf, int ver) throws FileErrException {
        RankInfo info = new RankInfo();
        try {
            info.m_tab_id = bf.get() + 1;   // 保存されたTABの添字に1を加算してTAB IDとする
            info.m_stage = bf.get();
            info.m_name = FileUtil.getString(bf, 1);
        }
        catch (BufferUnderflowException e) {
            throw new FileErrException();
        }
        return info;
    }

    /** ファイルに保存する
     * @param pw 出力ストリーム
     * @param tab TAB
     * @param ver バージョン
     * @throws IOException 書き込みエラー
     */
    void save(DataOutputStream pw, ArrayList<Tab> tab, int ver) throws IOException {
        // The tab's position in the list is written, found by ID through ChkTab. An ID not in the
        // list gives -1, which is written as the byte 0xFF.
        pw.write(tab.indexOf(new ChkTab(m_tab_id)));
        pw.write(m_stage);
        FileUtil.writeString(pw, m_name, 1);
    }

    /** TABがランキング情報と一致しているかチェック
     * @param tab TAB
     * @param stage 対戦ステージ
     * @return 一致か
     */
    public boolean check(Tab tab, Stage stage) {
        // A stage without a winner never matches.
        if (stage != null) {
            if (stage.getWinner() == null) {
                return false;
            }
        }
        // Codes: 11 champion (no stage), 10 lost the final, 9 lost a semi-final, 8 lost a
        // quarter-final, otherwise the round number. With max round 5: round 5 is 10, round 4 is
        // 9, round 3 is 8, round 2 is 2.
        if (m_tab_id == tab.getId()) {
            if (stage == null) {
                return m_stage == 11;
            }
            int max_stage = tab.getMaxRound();
            int stage_no = stage.getStage();
            if (stage_no == max_stage) {
                return m_stage == 10;
            }
            else if (stage_no == max_stage - 1) {
                return m_stage == 9;
            }
            else if (stage_no == max_stage - 2) {
                return m_stage == 8;
            }
            else {
                return m_stage == stage.getStage();
            }
        }
        return false;
    }

    /** TAB ID
     * @return TAB ID
     */
    public int getTabId() {
        return m_tab_id;
    }

    /** 区分
     * @return 区分
     */
    public int getStage() {
        return m_stage;
    }

    /** 区分（名称）
     * @return 区分（名称）
     */
    public String getStageName() {
        return getStageName(m_stage);
    }

    /** 区分（名称）
     */
    public static String getStageName(int stage) {
        // These names follow the codes used by check.
        if (stage == 11) {
            return "優勝";
        }
        else if (stage == 10) {
            return "準優勝";
        }
        else if (stage == 9) {
            return "準決勝敗退";
        }
        else if (stage == 8) {
            return "準々決勝敗退";
        }
        else {
            return String.valueOf(stage) + "回戦敗退";
        }
    }

    /** 名称
     * @return 名称
     */
    public String getString() {
        return m_name;
    }
}
