package jp.fenroto.evenhead.tnmnt.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;

/**
 *
 * チーム色を表示するリストビューのアダプタ。
 *
 */
class TeamColorViewAdapter extends ArrayAdapter<ColorInf> {
  /**
   * Row layout to inflate; it must contain the kind, swatch and style views that getView looks up.
   */
  private final int m_res_id;

  TeamColorViewAdapter(final Context context, int res_id, final List<ColorInf> colors) {
    super(context, res_id, colors);

    m_res_id = res_id;
  }

  @Override
  public View getView(final int position, View convert_view, final ViewGroup parent) {
    final View view;
    // A recycled row is reused as it is; every field is set again below, so nothing from the row's
    // previous item remains.
    if (convert_view == null) {
      final String service_name = Context.LAYOUT_INFLATER_SERVICE;
      final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(service_name);
      view = inflater.inflate(m_res_id, null);
    } else {
      view = convert_view;
    }

    final TextView txt_kind = view.findViewById(R.id.txt_tcl_kind);
    final View expression = view.findViewById(R.id.view_tcl_color);
    final TextView txt_embel = view.findViewById(R.id.txt_tcl_embel);

    final ColorInf now = getItem(position);
    txt_kind.setText(now.getKind().getName());
    final Embel now_embel = now.getColor();
    final RgbColor now_color = now_embel.getColor();
    expression.setBackgroundColor(Color.rgb(now_color.getRed(), now_color.getGreen(), now_color.getBlue()));
    String embels = now_embel.isBold() ? "B" : "";
    if (now_embel.isItalic()) {
      embels += "I";
    }
    if (now_embel.isUnderline()) {
      embels += "U";
    }
    txt_embel.setText(embels);

    return view;
  }
}
