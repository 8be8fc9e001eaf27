/*
 * Sizes a ListView inside a scroll container to the full height of all its rows. It measures each
 * row view from the adapter and writes the sum into the list's layout params.
 */
package jp.fenroto.evenhead.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ビュー関連の処理.
 */
public final class ViewUtil
{
	private ViewUtil()
	{
	}

	/**
	 * ScrollView内の ListViewの高さを、全ての行が表示されるように設定.
	 * @param lv 対象のリストビュー
	 */
	public static void setListViewHeightBasedOnChildren(ListView lv)
	{
		final ListAdapter adapter = lv.getAdapter();
		if (adapter == null)
		{
			return;
		}

		// Before the first layout the list width is 0, so rows are then measured with no width
		// limit instead of being squeezed to nothing.
		final int width_spec = (lv.getWidth() > 0)
				? View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			final View item = adapter.getView(i, null, lv);
			item.measure(width_spec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Dividers sit only between rows: 3 rows of 40px with a 2px divider give 120 + 2*2 = 124.
		if (adapter.getCount() > 0)
		{
			height += lv.getDividerHeight() * (adapter.getCount() - 1);
		}

		final ViewGroup.LayoutParams lp = lv.getLayoutParams();
		lp.height = height;
		lv.setLayoutParams(lp);
		lv.requestLayout();
	}
}
