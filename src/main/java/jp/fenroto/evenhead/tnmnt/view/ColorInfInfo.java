/*
 * Serializable snapshot of a ColorInf. The constructor turns the kind into its index in
 * ColorInfFactory and flattens the Embel into a packed colour int and three style flags.
 * getColorInf builds a new ColorInf from those values on each call.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Color;

import java.io.Serializable;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfKind;

class ColorInfInfo implements Serializable {
    private int m_kind;
    private final int m_color;
    private final boolean m_bold;
    private final boolean m_italic;
    private final boolean m_underline;
    ColorInfInfo(ColorInf in_inf){
        ColorInfKind kind=in_inf.getKind();
        // Linear search over every kind; if no kind matches, m_kind ends at ColorInfFactory.NUM.
        m_kind=0;
        while(m_kind<ColorInfFactory.NUM){
            if(kind.equals(ColorInfFactory.create(m_kind)))break;
            m_kind++;
        }
        Embel embel = in_inf.getColor();
        RgbColor c  = embel.getColor();
        // Color.rgb forces full opacity, so the round trip keeps only red, green and blue.
        m_color     = Color.rgb(c.getRed(), c.getGreen(), c.getBlue());
        m_bold      = embel.isBold();
        m_italic    = embel.isItalic();
        m_underline = embel.isUnderline();
    }
    
    ColorInf getColorInf(){
        RgbColor color=new RgbColor(Color.red(m_color), Color.green(m_color), Color.blue(m_color));
        return new ColorInf(m_kind,new Embel(m_bold, m_italic, m_underline, color));
    }
}
