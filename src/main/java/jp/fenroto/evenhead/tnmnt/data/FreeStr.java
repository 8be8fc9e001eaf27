package jp.fenroto.evenhead.tnmnt.data;

import java.io.DataOutputStream;
import java.io.IOException;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.tnmnt.holder.Holder;

/** 自由文字列
 */
public class FreeStr {
    /** データホルダ */
    private final Holder m_holder;
    /** ID */
    private final int m_id;
    /** X座標 */
    private int m_x;
    /** Y座標 */
    private int m_y;
    /** 文字列 */
    private String m_str;
    /** 縦にするか */
    private boolean m_is_vertical;
    /** 修飾情報 */
    private Embel m_embel;

    /**
     * The holder is kept so that later edits and moves are also recorded there under this ID.
     */
    public FreeStr(Holder h, int id, int x, int y, String str, boolean is_vertical, Embel embel) {
        m_holder = h;
        m_id = id;
        m_x = x;
        m_y = y;
        m_str = str;
        m_is_vertical = is_vertical;
        m_embel = embel;
    }

    /** ファイルに保存する
     * @param pw 出力ストリーム
     * @param ver バージョン
     * @throws IOException 書き込みエラー
     */
    void save(DataOutputStream pw, int ver) throws IOException {
        // writeShort keeps only the low 16 bits of each coordinate.
        pw.writeShort(m_x);
        pw.writeShort(m_y);
        FileUtil.writeString(pw, m_str, 2);
        if (ver >= 140) {
            // The bit layout differs from Embel: 1 vertical, 2 bold, 4 italic, 8 underline, so
            // vertical italic gives 5. Before version 140 neither the flags nor the color are
            // written.
            byte embel = 0;
            if (m_is_vertical) {
                embel++;
            }
            if (m_embel.isBold()) {
                embel += 2;
            }
            if (m_embel.isItalic()) {
                embel += 4;
            }
            if (m_embel.isUnderline()) {
                embel += 8;
            }
            pw.write(embel);
            m_embel.getColor().saveRgb(pw);
        }
    }

    /** 自由文字列情報を設定する
     * @param str 文字列
     * @param is_vertical 縦にするか
     * @param embel 修飾情報
     */
    public void setInfo(String str, boolean is_vertical, Embel embel) {
        // The holder is updated first, then the local copy, so both hold the same values.
        m_holder.setFreeStringInfo(m_id, str, is_vertical, embel);
        m_str = str;
        m_is_vertical = is_vertical;
        m_embel = embel;
    }

    /** 自由文字列を移動する
     * @param x X座標
     * @param y Y座標
     */
    public void move(int x, int y) {
        m_x = x;
        m_y = y;
        // The local copy is updated first, then the holder.
        m_holder.moveFreeString(m_id, x, y);
    }

    /** IDを取得
     * @return ID
     */
    public int getId() {
        return m_id;
    }

    /** X座標を取得
     * @return X座標
     */
    public int getX() {
        return m_x;
    }

    /** Y座標を取得
     * @return Y座標
     */
    public int getY() {
        return m_y;
    }

    /** 文字列を取得
     * @return 文字列
     */
    public String getString() {
        return m_str;
    }

    /** 縦書きかどうかを取得
     * @return 縦書きか
     */
    public boolean isVertical() {
        return m_is_vertical;
    }

    /** 修飾情報を取得
     * @return 修飾情報
     */
    public Embel getEmbel() {
        return m_embel;
    }

}
