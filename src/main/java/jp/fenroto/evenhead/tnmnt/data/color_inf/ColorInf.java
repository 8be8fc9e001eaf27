/*
 * Pairs a colouring condition, a ColorInfKind, with the Embel style that goes with it, and asks
 * the kind whether a given stage meets the condition. The int constructor builds the kind through
 * ColorInfFactory.create, while the other constructor takes one ready-made. clone copies the style
 * deeply but keeps the same kind object.
 */
package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * 色付けデータ
 * @see ColorInfKind
 */
public class ColorInf implements Cloneable {
    /** 色付けデータ種類 */
    private ColorInfKind m_kind;
    /** 色付け実データ */
    private Embel m_embel;

    /**
     * 色付け情報を生成する.
     * @param kindCode ColorInfKindファクトリメソッドに渡すコード
     * @param embel 色付け
     */
    public ColorInf(int kindCode, Embel embel) {
        this.m_kind = ColorInfFactory.create(kindCode);
        this.m_embel = embel;
    }

    /**
     * 色付け情報を生成する.
     * @param kind 色付け種別
     * @param embel 色付け
     */
    public ColorInf(ColorInfKind kind, Embel embel) {
        this.m_kind = kind;
        this.m_embel = embel;
    }

    public ColorInf clone() {
        try {
            ColorInf ret = (ColorInf)super.clone();
            final RgbColor c = m_embel.getColor();
            ret.m_kind = m_kind;
            // A new Embel and RgbColor are built so the clone's style can be edited or replaced
            // without touching the original; m_embel must be non-null here or getColor throws.
            ret.m_embel = new Embel(m_embel.isBold(), m_embel.isItalic(), m_embel.isUnderline(), new RgbColor(c.getRed(), c.getGreen(), c.getBlue()));
            return ret;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable; wrapping it as an Error means
            // callers need not catch it.
            throw new InternalError(e.getMessage());
        }
    }

    public void setKind(ColorInfKind kind) {
        this.m_kind = kind;
    }

    public void setColor(Embel color) {
        this.m_embel = color;
    }

    /**
     * 対象となるステージが条件に該当するかを調べる.
     * @param stage 対象ステージ
     * @return trueで合致
     */
    public boolean check(Stage stage, Stage loserSource) {
        return m_kind.check(stage, loserSource);
    }

    public ColorInfKind getKind() {
        return m_kind;
    }

    public Embel getColor() {
        return m_embel;
    }
}
