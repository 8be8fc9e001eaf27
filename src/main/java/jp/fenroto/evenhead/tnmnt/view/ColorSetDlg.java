/*
 * Dialog for editing one colour setting, with a spinner of result kinds, a colour button with a
 * tinted swatch and checkboxes for bold, italic and underline. init fills the choices and starting
 * values. The caller wires OK and the colour button, pushes picked colours through setColor and
 * reads back getKind and getEmbel. m_is_modify tracks unsaved edits, so that cancel can ask for
 * confirmation through the listener. m_is_clicked and m_is_dlg_opening guard against repeated taps
 * and stacked child dialogs, and the flags, the colour and the spinner position survive saving and
 * restoring instance state.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfKind;

class ColorSetDlg extends Dialog{
    /**
     * These are the Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String KEY_CMB_RESULT_POS="position of combo of result";
    private static final String KEY_CMB_RESULT_POPUP="popup of combo of result";
    private static final String KEY_COLOR="team color";
    private static final String KEY_IS_CLICKED="is clicked";
    private static final String KEY_IS_DLG_OPENING="is dialog opening";
    private static final String KEY_IS_MODIFY="is modify";
    
    /**
     * Kinds offered by the spinner, index-aligned with the adapter's display names, so a spinner
     * position maps straight to a kind.
     */
    private final ArrayList<ColorInfKind> m_color_inf=new ArrayList<>();
    private final ExtendSpinner m_cmb_result;
    private final Button m_btn_color;
    private final CheckBox m_chk_bold;
    private final CheckBox m_chk_italic;
    private final CheckBox m_chk_underline;
    private final Button m_btn_ok;
    /**
     * Last spinner position seen; onItemSelected compares against it so that only a real change of
     * choice marks an edit.
     */
    private int m_sel_result;
    private int m_color;
    private boolean m_is_clicked=false;
    private boolean m_is_dlg_opening=false;
    private boolean m_is_modify=false;
    private CancelCheckDlgFragment.ShowCancelCheckListener m_listener=null;
    
    ColorSetDlg(Context in_context){
        super(in_context);
        setContentView(R.layout.color_set_dlg);
        setTitle("色設定");
        m_cmb_result    = findViewById(R.id.cmb_cs_result);
        m_btn_color     = findViewById(R.id.btn_cs_color);
        m_chk_bold      = findViewById(R.id.chk_cs_bold);
        m_chk_italic    = findViewById(R.id.chk_cs_italic);
        m_chk_underline = findViewById(R.id.chk_cs_underline);
        m_btn_ok        = findViewById(R.id.btn_cs_ok);
        Button btn_cancel= findViewById(R.id.btn_cs_cancel);
        
        m_cmb_result.setOnItemSelectedListener(new OnCmbResult());
        m_cmb_result.setClickCheckListener(new SpinnerClickCheckListener());
        m_chk_bold.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
        m_chk_italic.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
        m_chk_underline.setOnCheckedChangeListener(new OnEmbelCheckedChangeListener());
        btn_cancel.setOnClickListener(new OnCancel());
        
        // The window spans the full parent width, and its height follows its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public void cancel(){
        // With unsaved edits and a listener set, cancel shows the confirmation instead of closing,
        // and m_is_dlg_opening blocks a second one while it is open. Without edits or without a
        // listener the dialog closes normally.
        if(m_is_modify && m_listener!=null){
            if(m_is_dlg_opening)return;
            m_is_dlg_opening=true;
            m_listener.show();
            return;
        }
        super.cancel();
    }
    
    @Override
    public Bundle onSaveInstanceState(){
        Bundle out=super.onSaveInstanceState();
        out.putInt(KEY_CMB_RESULT_POS,m_cmb_result.getSelectedItemPosition());
        out.putBundle(KEY_CMB_RESULT_POPUP,m_cmb_result.saveManagedDialogs());
        out.putInt(KEY_COLOR,m_color);
        out.putBoolean(KEY_IS_CLICKED,m_is_clicked);
        out.putBoolean(KEY_IS_DLG_OPENING,m_is_dlg_opening);
        out.putBoolean(KEY_IS_MODIFY,m_is_modify);
        return out;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle out){
        super.onRestoreInstanceState(out);
        // Only the position number is restored here, so when the spinner reports that same
        // position again it does not count as an edit.
        m_sel_result=out.getInt(KEY_CMB_RESULT_POS);
        m_cmb_result.restoreManagedDialogs(out.getBundle(KEY_CMB_RESULT_POPUP));
        m_color=out.getInt(KEY_COLOR);
        // The swatch tint lives in the button's Drawable and is not part of the Bundle, so it is
        // applied again from the restored colour.
        setButtonBackgroundColor();
        m_is_clicked=out.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening=out.getBoolean(KEY_IS_DLG_OPENING);
        m_is_modify=out.getBoolean(KEY_IS_MODIFY);
    }
    
    /**
     * The default kind being edited is offered alone. Otherwise kinds already in in_list are left
     * out, except the kind being edited.
     */
    void init(ArrayList<ColorInf> in_list,ColorInf in_inf){
        m_color_inf.clear();
        ColorInfKind kind=ColorInfFactory.create(ColorInfFactory.DEFAULT);
        ArrayList<String> disp=new ArrayList<>();
        if((in_inf!=null)&&(in_inf.getKind().equals(kind))){
            // 種別22の設定を編集する場合は、その種別のみを選択肢にする
            m_color_inf.add(kind);
            disp.add(kind.getName());
        }else{
            for(int i=0;i<ColorInfFactory.NUM;i++){
                kind=ColorInfFactory.create(i);
                // The kind being edited stays offered even though in_list already contains it.
                if((in_inf==null)||(!in_inf.getKind().equals(kind))){
                    boolean exist=false;
                    for(ColorInf in : in_list){
                        if(in.getKind().equals(kind)){
                            exist=true;
                            break;
                        }
                    }
                    if(exist){
                        continue;
                    }
                }
                m_color_inf.add(kind);
                disp.add(kind.getName());
            }
        }
        ArrayAdapter<String> adap=new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item,
                disp);
        adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_cmb_result.setAdapter(adap);
        if(in_inf!=null){
            // m_sel_result is set before setSelection so that the resulting onItemSelected sees no
            // change.
            m_sel_result=m_color_inf.indexOf(in_inf.getKind());
            m_cmb_result.setSelection(m_sel_result);
            Embel embel = in_inf.getColor();
            RgbColor color  = embel.getColor();
            m_color=Color.rgb(color.getRed(),color.getGreen(),color.getBlue());                    
            setButtonBackgroundColor();
            m_chk_bold.setChecked(embel.isBold());
            m_chk_italic.setChecked(embel.isItalic());
            m_chk_underline.setChecked(embel.isUnderline());
        }else{
            // A new entry starts on the first offered kind, in black, with no styles.
            m_sel_result=0;
            m_color=Color.BLACK;
            setButtonBackgroundColor();
            m_chk_bold.setChecked(false);
            m_chk_italic.setChecked(false);
            m_chk_underline.setChecked(false);
        }
        // This is assigned last because the setChecked calls above fire the checkbox listener,
        // which sets m_is_modify. A new entry counts as modified from the start, while an existing
        // one becomes modified only after a change.
        m_is_modify=(in_inf==null);
    }
    
    void setOnOkClickListener(View.OnClickListener in_listener){
        m_btn_ok.setOnClickListener(in_listener);
    }
    
    void setOnBtnColorClickListener(View.OnClickListener in_listener){
        m_btn_color.setOnClickListener(in_listener);
    }
    
    void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener in_listener){m_listener=in_listener;}
    
    /**
     * A colour picked from outside always counts as an edit, even if it equals the current one.
     */
    void setColor(int in_color){
        m_color=in_color;
        setButtonBackgroundColor();
        m_is_modify=true;
    }
    
    /**
     * Relies on m_color_inf being index-aligned with the adapter that init set on the spinner.
     */
    ColorInfKind getKind(){
        return m_color_inf.get(m_cmb_result.getSelectedItemPosition());
    }
    
    int getColor(){return m_color;}
    
    Embel getEmbel(){
        RgbColor color=new RgbColor(Color.red(m_color), Color.green(m_color), Color.blue(m_color));
        return new Embel(m_chk_bold.isChecked(), 
                m_chk_italic.isChecked(), 
                m_chk_underline.isChecked(), 
                color);
    }
    
    /**
     * Test-and-set: the first call returns false and sets the flag, and later calls return true.
     * Within this class only onRestoreInstanceState can clear it.
     */
    boolean isClicked(){
        if(m_is_clicked)return true;
        m_is_clicked=true;
        return false;
    }
    
    /**
     * Same test-and-set for child dialogs, and closeChildDialog clears the flag so the next child
     * can open.
     */
    boolean isChildDlgOpening(){
        if(m_is_dlg_opening)return true;
        m_is_dlg_opening=true;
        return false;
    }
    
    void closeChildDialog(){
        m_is_dlg_opening=false;
    }
    
    /**
     * Only the color_layer of the button's LayerDrawable is tinted, using SRC_ATOP, so the colour
     * covers just that layer's shape; the drawable is then set back as the background.
     */
    private void setButtonBackgroundColor(){
        LayerDrawable ld=(LayerDrawable) m_btn_color.getBackground();
        Drawable back=ld.findDrawableByLayerId(R.id.color_layer);
        DeprecationClass.setColorFilter(back, m_color, PorterDuff.Mode.SRC_ATOP);
        ld.setDrawableByLayerId(R.id.color_layer, back);
        DeprecationClass.setBackgroundDrawable(m_btn_color, ld);
    }
    
    private class OnCmbResult implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent,
                View in_view,
                int in_position,
                long id) {
            if(in_position!=m_sel_result){
                m_sel_result=in_position;
                m_is_modify=true;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    
    /**
     * Clearing m_is_modify before cancel() lets the Cancel button close without the confirmation,
     * and m_is_clicked ignores a second tap.
     */
    private class OnCancel implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(m_is_clicked)return;
            m_is_clicked = true;
            m_is_modify = false;
            cancel();
        }
    }
    
    /**
     * ExtendSpinner shares m_is_dlg_opening with the dialog, so its popup and the other child
     * dialogs use one flag.
     */
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener{
        @Override
        public void openDialog() {
            m_is_dlg_opening=true;
        }
        
        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog() {
            m_is_dlg_opening=false;
        }
    }
    
    /**
     * Any checkbox toggle counts as an edit, even toggling back to the original value.
     */
    private class OnEmbelCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton in_button, boolean in_is_checked) {
            m_is_modify=true;
        }
    }
}
