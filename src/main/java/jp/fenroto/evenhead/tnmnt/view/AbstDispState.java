/*
 * Base for tournament display states: it keeps the owning activity and the Tab whose colours,
 * round widths and free strings it reads, and gives subclasses helpers to pick colours, label
 * rounds and draw free text. paintFreeStr goes through every free string of the tab in order. For
 * each one it may draw a selection frame, then a background box, then the text, and each drawing
 * happens only when it overlaps the visible rectangle. Vertical strings are drawn through
 * drawHText, which stacks one character per step. getFreeStrMaxWidth and getFreeStrMaxHeight
 * measure the same strings at text size 16 and add a margin of 32, giving the extent the content
 * needs.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;

import java.util.Locale;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.FreeStr;
import jp.fenroto.evenhead.tnmnt.data.Tab;

abstract class AbstDispState implements DispState {
    protected final TnmntActivity m_parent;
    protected final Tab m_tab;
    AbstDispState(TnmntActivity in_parent,Tab in_tab){
        m_parent=in_parent;
        m_tab=in_tab;
    }
    
    /**
     * Derives a colour from the tab background by shifting red by 129 and green and blue by 1,
     * each wrapped mod 256. For example, background (200,10,255) gives (73,11,0).
     */
    int getLotColor(){
        RgbColor bc=m_tab.getBackColor();
        int r=(bc.getRed()+129)%256;
        int g=(bc.getGreen()+1)%256;
        int b=(bc.getBlue()+1)%256;
        return Color.rgb(r,g,b);
    }
    
    RgbColor getLotSelColor(){
        return m_tab.getWinColor();
    }
    
    /**
     * Adding 128 mod 256 flips the top bit of each channel of the default colour, so (0,100,200)
     * becomes (128,228,72).
     */
    RgbColor getLotFinColor(){
        RgbColor c=m_tab.getDefaultColor();
        int r=(c.getRed()+128)%256;
        int g=(c.getGreen()+128)%256;
        int b=(c.getBlue()+128)%256;
        return new RgbColor(r, g, b);
    }
    
    /**
     * The label depends on the column width, and round 1 has its own width. Over 64 gives full
     * Japanese names for the last three rounds, over 32 gives F, SF and QF, and 32 or less gives
     * single letters; any earlier round shows its number. For example, max round 5, width 40 and
     * round 3 give QF.
     */
    String getRoundStr(int round){
        int strlen;
        if(round==1){
            strlen=m_tab.getRound1StageWidth();
        }else{
            strlen=m_tab.getStageWidth();
        }
        int max_round=m_tab.getMaxRound();
        if(strlen>64){
            if(round==max_round){
                return "決勝";
            }else if(round==max_round-1){
                return "準決勝";
            }else if(round==max_round-2){
                return "準々決勝";
            }else{
                return String.format(Locale.JAPAN, "%d回戦", round);
            }
        }else if(strlen>32){
            if(round==max_round){
                return "F";
            }else if(round==max_round-1){
                return "SF";
            }else if(round==max_round-2){
                return "QF";
            }else{
                return String.format(Locale.JAPAN, "%d", round);
            }
        }else{
            if(round==max_round){
                return "F";
            }else if(round==max_round-1){
                return "S";
            }else if(round==max_round-2){
                return "Q";
            }else{
                return String.format(Locale.JAPAN, "%d", round);
            }
        }
    }
    
    /**
     * Draws in_str downwards from in_y, moving 16 pixels per character whatever the font height.
     * With in_line it also draws a vertical line at in_x spanning height times the character count
     * plus one.
     */
    void drawHText(Canvas canvas,String in_str,int in_x,int in_y,boolean in_line,Paint in_p){
        int height;
        FontMetricsInt fmi=in_p.getFontMetricsInt();
        height=fmi.descent-fmi.ascent;
        int y=in_y;
        for(int i=0;i<in_str.length();i++){
            String c=in_str.substring(i, i+1);
            char   chr=c.toCharArray()[0];
            // Half-width characters are ASCII up to 0x7e, the yen mark, the overline and the
            // half-width katakana block. They are shifted right by a quarter of the line height.
            if(chr<=0x7e
            || chr==0xa5 || chr==0x203e //YEN MARK,OVERLINE(半角）
            || (chr>=0xff61 && chr<=0xff9f)){
                // Parentheses and the hyphen are rotated 90 degrees about the current point so
                // they follow the vertical flow, as their full-width forms are in the other
                // branch.
                if(c.equals("(") || c.equals(")")
                || c.equals("-") ){
                    // save and restore confine the rotation and the translation by one line height
                    // to this one character.
                    canvas.save();
                    canvas.rotate(90, in_x, y);
                    canvas.translate(0, -height);
                    canvas.drawText(c, in_x+height/4.0f, y-fmi.ascent, in_p);
                    canvas.restore();
                }else{
                    canvas.drawText(c, in_x+height/4.0f, y-fmi.ascent, in_p);
                }
            }else{
                if(c.equals("（") || c.equals("）")
                || c.equals("ー") ){
                    canvas.save();
                    canvas.rotate(90, in_x, y);
                    canvas.translate(0, -height);
                    canvas.drawText(c, in_x, y-fmi.ascent, in_p);
                    canvas.restore();
                }else{
                    canvas.drawText(c, in_x, y-fmi.ascent, in_p);
                }
            }
            y+=16;
        }
        if(in_line){
            canvas.drawLine(
                    in_x, in_y,
                    in_x, in_y+height*in_str.length()+1,
                    in_p
                    );
        }
    }


    /**
     * The view's start and end coordinates divided by the activity density give the visible
     * rectangle that each string's box is tested against.
     */
    void paintFreeStr(Canvas canvas, Paint p, GraphicView in_view){
        FreeStr free_stg=in_view.getSelFreeStr();
        float density=m_parent.getDensity();
        int vs_left =(int) (in_view.getStartX() / density);
        int vs_top  =(int) (in_view.getStartY() / density);
        int vs_right=(int) (in_view.getEndX()   / density);
        int vs_bottom=(int) (in_view.getEndY()  / density);
        FontMetricsInt fmi=p.getFontMetricsInt();
        int height=fmi.descent-fmi.ascent;
        for(FreeStr str : m_tab.getFreeStr()){
            int left=str.getX();
            int top=str.getY();
            String text=str.getString();
            Embel embel=str.getEmbel();
            RgbColor c=embel.getColor();
            // The same Paint is reused for every string, so bold and skew are set again before
            // each measurement and drawing; italic is imitated by a skew of -0.5.
            p.setFakeBoldText(embel.isBold());
            p.setTextSkewX(embel.isItalic()?-0.5f: 0f);
            int width;
            int p_height;
            // A vertical string is one line height wide and one line height tall per character,
            // while a horizontal one is measured by the paint.
            if(str.isVertical()){
                width = height;
                p_height = height*text.length();
            }else{
                width = (int) p.measureText(text);
                p_height = height;
            }
            // The selected string gets a frame in the default colour, 5 px beyond its top and left
            // and 6 px beyond its bottom and right. It is drawn before the background box, so only
            // a border of it stays visible.
            if(free_stg!=null && str.getId()==free_stg.getId()){
                if(left+width  +6>=vs_left
                && left        -5<=vs_right
                && top   + p_height  +6>=vs_top
                && top         -5<=vs_bottom){
                    RgbColor sc=m_tab.getDefaultColor();
                    p.setColor(Color.rgb(sc.getRed(), sc.getGreen(), sc.getBlue()));
                    canvas.drawRect(   left       -5,
                                       top        -5,
                                 left  +width  +6,
                                 top   +p_height  +6,
                                 p                 );
                }
            }
            // The background box is 1 px larger than the text extent and covers whatever lies
            // beneath the text. Each of the three drawings uses an overlap test that matches its
            // own bounds.
            if(left  +width   +6>=vs_left
            && left           -5<=vs_right
            && top   +p_height   +6>=vs_top
            && top            -5<=vs_bottom){
                RgbColor bc=m_tab.getBackColor();
                p.setColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
                canvas.drawRect(   left       ,
                                   top        ,
                             left  +width   +1,
                             top   +p_height   +1,
                             p                 );
            }
            if(left       +width>=vs_left
            && left                <=vs_right
            && top+p_height        >=vs_top 
            && top                 <=vs_bottom){
                p.setColor(Color.rgb(c.getRed(), c.getGreen(), c.getBlue()));
                // Vertical text gets its underline as a side line from drawHText, so Paint
                // underlining is switched off for it.
                if(str.isVertical()){
                    p.setUnderlineText(false);
                    drawHText(canvas, text, left, top, embel.isUnderline(), p);
                }else{
                    p.setUnderlineText(embel.isUnderline());
                    canvas.drawText(
                            text, left, 
                            top-fmi.ascent, p);
                }
            }
        }
    }
    
    /**
     * Returns the largest right edge over all free strings, measured with a fresh Paint at size
     * 16, plus 32. With no strings the result is 32.
     */
    int getFreeStrMaxWidth(){
        Paint paint=new Paint();
        paint.setTextSize(16);
        int width=0;
        FontMetricsInt fmi=paint.getFontMetricsInt();
        int height=fmi.descent-fmi.ascent;
        for(FreeStr str : m_tab.getFreeStr()){
            Embel embel=str.getEmbel();
            paint.setFakeBoldText(embel.isBold());
            paint.setTextSkewX(embel.isItalic()?-0.5f: 0f);
            int stg_width;
            if(str.isVertical()){
                stg_width=str.getX()+height;
            }else{
                stg_width=str.getX()+(int) paint.measureText(str.getString());
            }
            if(width<stg_width){
                width=stg_width;
            }
        }
        width+=32;
        return width;
    }

    /**
     * Returns the largest bottom edge plus 32: a vertical string extends one line height per
     * character and a horizontal one a single line height. With no strings the result is 32.
     */
    int getFreeStrMaxHeight(){
        Paint paint=new Paint();
        paint.setTextSize(16);
        int max_height=0;
        FontMetricsInt fmi=paint.getFontMetricsInt();
        int height=fmi.descent-fmi.ascent;
        for(FreeStr str : m_tab.getFreeStr()){
            int stg_height;
            if(str.isVertical()){
                stg_height=str.getY()+str.getString().length()*height;
            }else{
                stg_height=str.getY()+height;
            }
            if(max_height<stg_height){
                max_height=stg_height;
            }
        }
        max_height+=32;
        return max_height;
    }
    
}
