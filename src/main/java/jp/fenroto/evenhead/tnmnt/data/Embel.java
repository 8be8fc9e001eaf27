package jp.fenroto.evenhead.tnmnt.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.fenroto.evenhead.common.RgbColor;

/**
 * 修飾情報
 */
public class Embel {
    /** 太字 */
    private boolean m_is_bold = false;
    /** 斜体 */
    private boolean m_is_italic = false;
    /** 下線 */
    private boolean m_is_underline = false;
    /** 色 */
    private RgbColor m_color = new RgbColor(0, 0, 0);

    /**
     * コンストラクタ
     */
    public Embel() {
    }

    /** コンストラクタ
     * @param is_bold 太字か
     * @param is_italic 斜体か
     * @param is_underline 下線か
     * @param color 色
     */
    public Embel(boolean is_bold, boolean is_italic, boolean is_underline, RgbColor color) {
        m_is_bold = is_bold;
        m_is_italic = is_italic;
        m_is_underline = is_underline;
        m_color = color;
    }

    /** ファイルから読み込む
     * @param bf 読み込みバッファ
     * @return 修飾情報
     */
    public static Embel load(ByteBuffer bf) {
        Embel info = new Embel();
        byte embel = bf.get();
        // Flag bits are 1 bold, 2 italic and 4 underline, followed by the RGB color. The byte is
        // always read, which matches what save writes for version 140 and later.
        info.m_is_bold = ((embel & 1) != 0);
        info.m_is_italic = ((embel & 2) != 0);
        info.m_is_underline = ((embel & 4) != 0);
        info.m_color = RgbColor.loadRgb(bf);
        return info;
    }

    /** ファイルに保存する
     * @param pw 出力ストリーム
     * @param ver バージョン
     * @throws IOException 書き込みエラー
     */
    void save(DataOutputStream pw, int ver) throws IOException {
        if (ver >= 140) {
            // Same bits as load: bold and underline give 1 + 4 = 5. Before version 140 only the
            // color is written and the style flags are dropped.
            byte embel = 0;
            if (m_is_bold) {
                embel++;
            }
            if (m_is_italic) {
                embel += 2;
            }
            if (m_is_underline) {
                embel += 4;
            }
            pw.write(embel);
        }
        m_color.saveRgb(pw);
    }

    /** 色を設定
     * @param color 色
     */
    public void setColor(RgbColor color) {
        m_color = color;
    }

    /** 色を取得
     * @return 色
     */
    public RgbColor getColor() {
        return m_color;
    }

    /** 太字を取得
     * @return 太字か
     */
    public boolean isBold() {
        return m_is_bold;
    }

    /** 斜体を取得
     * @return 斜体か
     */
    public boolean isItalic() {
        return m_is_italic;
    }

    /** 下線を取得
     * @return 下線か
     */
    public boolean isUnderline() {
        return m_is_underline;
    }

}
