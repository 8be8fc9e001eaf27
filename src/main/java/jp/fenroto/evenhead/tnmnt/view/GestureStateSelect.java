/*
 * Lets the user select free strings on a tab and drag the selected one, auto-scrolling the scroll
 * view near its edges. A confirmed single tap selects the string under the finger, or clears the
 * selection on empty space; tapping the string that is already selected opens its menu dialog
 * instead. A down on the selected string starts a move: it records the start positions, tells the
 * activity a move began, and starts a Scroller that reposts itself every 50 ms. onScroll moves the
 * string and sets the edge speed, and the Scroller keeps applying that speed while the finger
 * rests. onUp ends the move.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import jp.fenroto.evenhead.common.WholeScrollView;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.FreeStr;
import jp.fenroto.evenhead.tnmnt.data.Tab;

class GestureStateSelect implements GestureState
{
	private final TnmntActivity m_parent;
	private final GraphicView m_view;

	private final WholeScrollView m_scroll_view;
	private FreeStr m_sel_free_str;
	private FreeStr m_move_free_str = null;

	/**
	 * m_old_x and m_old_y hold the string position when the move began, in density-independent
	 * units, and are fixed for the whole drag.
	 */
	private int m_old_x;
	private int m_old_y;
	/**
	 * Finger position at the down, in density-independent units, with y measured from the scroll
	 * view's top in the window.
	 */
	private int m_down_raw_x;
	private int m_down_raw_y;

	/**
	 * Pixels the scroll view has actually scrolled since the down. They are added to the finger
	 * offset so the string stays under the finger while the content moves.
	 */
	private int m_scroll_x;
	private int m_scroll_y;
	private final Handler m_scroll_handler = new Handler(Looper.getMainLooper());
	private final Scroller m_scroller = new Scroller();

	private boolean m_is_scroll = false;
	private final Tab m_tab;

	private static final String KEY_SELECT_STRING = "id of select string";

	private class Scroller implements Runnable
	{
		private int	m_speed_x;
		private int	m_speed_y;
		private int	m_x;
		private int	m_y;

		private void setSpeed(int speed_x, int speed_y, int x, int y)
		{
			m_speed_x = speed_x;
			m_speed_y = speed_y;
			m_x = x;
			m_y = y;
		}

		@Override
		public void run()
		{
			final float density = m_parent.getDensity();

			{
				// Example at density 2 with speed -10: delta is -20 px. If scrollX is 10, the
				// target of -10 is clamped to 0, so m_scroll_x changes by -10 (the real scroll)
				// and not by -20.
				int delta_x = (int) (m_speed_x * density);
				int scroll_x = m_scroll_view.getScrollX() + delta_x;
				if (scroll_x < 0) scroll_x = 0;
				m_scroll_x += scroll_x - m_scroll_view.getScrollX();
				// New position is the start position, plus the finger movement, plus the scrolled
				// distance converted back to density-independent units, clamped at 0.
				int new_x = m_old_x + m_x - m_down_raw_x + (int) (m_scroll_x / density);
				if (new_x < 0) new_x = 0;
				int scroll_y = m_scroll_view.getScrollY() + (int) (m_speed_y * density);
				if (scroll_y < 0) scroll_y = 0;
				m_scroll_y += scroll_y - m_scroll_view.getScrollY();
				int new_y  = m_old_y + m_y - m_down_raw_y + (int) (m_scroll_y / density);
				if (new_y < 0) new_y = 0;

				m_sel_free_str.move(new_x, new_y);

				// Only positive speeds re-apply the display state's minimum size, so that there is
				// room to scroll right or down before layout.
				if (m_speed_x > 0)
				{
					m_view.setMinimumWidth();
				}
				if (m_speed_y > 0)
				{
					m_view.setMinimumHeight();
				}
				if (m_speed_x != 0 || m_speed_y != 0)
				{
					m_view.requestLayout();

					m_view.invalidate();
					m_scroll_view.scrollTo(scroll_x, scroll_y);
				}
			}

			// Reposts every 50 ms until onUp or onSingleTapConfirmed removes the handler's
			// callbacks.
			m_scroll_handler.postDelayed(this, 50);
		}
	}

	GestureStateSelect(TnmntActivity parent, WholeScrollView scroll_view, GraphicView view, Tab tab)
	{
		m_parent = parent;
		m_scroll_view = scroll_view;
		m_view = view;
		m_tab = tab;
		m_sel_free_str = null;
		// Long press is off in this mode so that holding a finger still during a drag is not
		// reported as a long press. post() turns it back on when the mode is left.
		view.setIsLongpressEnabled(false);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// -1 marks "nothing selected", and onRestoreInstanceState skips negative ids.
		bundle.putInt(KEY_SELECT_STRING, (m_sel_free_str != null) ? m_sel_free_str.getId() : -1);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		int id = inState.getInt(KEY_SELECT_STRING);
		if (id >= 0) {
			m_sel_free_str = m_tab.getFreeStr(id);
		}
	}

	@Override
	public GestureMode getGestureMode()
	{
		return GestureMode.SELECT_STRING;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		final float density = m_parent.getDensity();

		int x = (int) (e.getX() / density);
		int y = (int) (e.getY() / density);
		for (final FreeStr str: m_tab.getFreeStr())
		{
			if (isSelect(str, x, y))
			{
				// A move starts only on the string that is already selected. Touching any other
				// string does nothing here, because selection changes only on a confirmed tap.
				if (m_sel_free_str != null && m_sel_free_str.getId() == str.getId())
				{
					m_down_raw_x = (int) (e.getRawX() / density);
					int[] pos = new int[2];
					m_scroll_view.getLocationInWindow(pos);
					m_down_raw_y = (int) ((e.getRawY() - pos[1]) / density);
					m_old_x = m_sel_free_str.getX();
					m_old_y = m_sel_free_str.getY();
					m_view.invalidate();
					m_parent.startFreeStrMove();
					m_scroll_x = 0;
					m_scroll_y = 0;
					// Zero speed at first, so the Scroller only re-applies the position until
					// onScroll reports an edge.
					m_scroller.setSpeed(0, 0, m_down_raw_x, m_down_raw_y);
					m_scroll_handler.postDelayed(m_scroller , 50);
					m_move_free_str = m_sel_free_str;
					break;
				}
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e, DispState state)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e)
	{
		// No drag is handled unless onDown started a move on the selected string.
		if (m_sel_free_str == null || m_move_free_str == null)
		{
			return false;
		}

		m_is_scroll = true;

		final float density = m_parent.getDensity();

		int width = (int) (m_scroll_view.getWidth() / density);
		int height = (int) (m_scroll_view.getHeight() / density);
		int x = (int) (e.getRawX() / density);
		int[] pos = new int[2];
		m_scroll_view.getLocationInWindow(pos);
		int y = (int) ((e.getRawY() - pos[1])/ density);
		int speed_x = 0;
		// The edge zones are 32 units wide. Left: x from 1 to 31 gives speed -31 to -1. Right,
		// with width 400 and x 390: speed is 32 - 10 = 22. Faster near the edge.
		if (x > 0 && x < 32)
		{
			speed_x = x - 32;
		}
		else if (x > width - 32 && x < width)
		{
			speed_x = 32 - (width - x);
		}
		int speed_y = 0;
		if (y > 0 && y < 32)
		{
			speed_y = y - 32;
		}
		else if (y > height - 32 && y < height)
		{
			speed_y = 32 - (height - y);
		}
		m_scroller.setSpeed(speed_x, speed_y, x, y);

		int new_x = m_old_x + x - m_down_raw_x + (int) (m_scroll_x / density);
		if (new_x < 0) new_x = 0;
		int new_y = m_old_y + y - m_down_raw_y + (int) (m_scroll_y / density);
		if (new_y < 0) new_y = 0;

		m_sel_free_str.move(new_x, new_y);

		m_view.invalidate();

		return true;
	}

	@Override
	public void onUp()
	{
		if (m_move_free_str != null)
		{
			m_parent.endFreeStrMove();
			m_scroll_handler.removeCallbacksAndMessages(null);
			m_move_free_str = null;
		}
		if (m_is_scroll)
		{
			// After any drag, both minimum dimensions are recomputed from the display state.
			m_view.setMinimum();
			m_view.requestLayout();
			m_is_scroll = false;
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, DispState state)
	{
		// Stops any auto-scroll still pending before the tap is handled.
		m_scroll_handler.removeCallbacksAndMessages(null);

		final float density = m_parent.getDensity();

		FreeStr str_new = null;
		int x = (int) (e.getX() / density);
		int y = (int) (e.getY() / density);
		for (final FreeStr str: m_tab.getFreeStr())
		{
			if (isSelect(str, x, y))
			{
				str_new = str;
				break;
			}
		}

		// The first string hit wins. Hitting the selected string again opens the menu; otherwise
		// the selection becomes the hit string, or null.
		if (m_sel_free_str != null && str_new != null && m_sel_free_str.getId() == str_new.getId())
		{
			m_parent.showFreeStrMenuDlg();
		}
		else
		{
			m_sel_free_str = str_new;
			m_view.invalidate();
		}
		return true;
	}

	private boolean isSelect(FreeStr str, int x, int y)
	{
		// The hit box uses text size 16 in density-independent units. The box's height is descent
		// minus ascent, and the string's x and y are its top-left corner.
		Paint paint = new Paint();
		paint.setTextSize(16);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int height = fm.descent - fm.ascent;

		if (str.isVertical())
		{
			// A vertical string is a column one line-height wide and one line-height per character
			// tall.
			if (str.getX() <= x && x <= str.getX() + height &&
				str.getY() <= y && y <= str.getY() + height * str.getString().length())
			{
				return true;
			}
			return false;
		}

		// An empty horizontal string can never be hit.
		if (str.getString().isEmpty())
		{
			return false;
		}

		Embel embel = str.getEmbel();
		// Bold and italic from the Embel change the measured width, so the hit box matches how the
		// string is styled.
		paint.setFakeBoldText(embel.isBold());
		paint.setTextSkewX(embel.isItalic() ? -0.5f: 0);
		int width = (int) paint.measureText(str.getString());
		if (str.getX() <= x && x <= str.getX() + width &&
			str.getY() <= y && y <= str.getY() + height)
		{
			return true;
		}

		return false;
	}

	@Override
	public void post()
	{
		m_view.setIsLongpressEnabled(true);
	}

	@Override
	public void clear()
	{
		m_sel_free_str = null;
	}

	@Override
	public FreeStr getSelFreeStr()
	{
		return m_sel_free_str;
	}

	@Override
	public LotInfo getLotInfo()
	{
		return null;
	}
}
