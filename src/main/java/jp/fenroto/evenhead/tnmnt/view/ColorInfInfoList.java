/*
 * Serializable list of ColorInfInfo snapshots: the constructor converts each ColorInf in order,
 * and getColorInfList builds a fresh ColorInf list in the same order on every call.
 */
package jp.fenroto.evenhead.tnmnt.view;

import java.io.Serializable;
import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;

class ColorInfInfoList implements Serializable {
    private final ArrayList<ColorInfInfo> m_list=new ArrayList<>();
    ColorInfInfoList(ArrayList<ColorInf> in_list){
        for(ColorInf inf : in_list){
            m_list.add(new ColorInfInfo(inf));
        }
    }
    
    ArrayList<ColorInf> getColorInfList(){
        ArrayList<ColorInf> list=new ArrayList<>();
        for(ColorInfInfo inf : m_list){
            list.add(inf.getColorInf());
        }
        return list;
    }
}
