/*
 * A custom View that draws a tab through a DispState chosen from the tab's display mode, and
 * passes touches through a GestureDetector to the current GestureState. The gesture state is
 * swapped by setGestureMode or on restore. While a finger is down, an orange crosshair is drawn
 * across the visible part of the scroll view. Free-string edits act on the current state's
 * selected string, then call paint(), which rebuilds the DispState and the minimum size.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.WholeScrollView;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.FreeStr;
import jp.fenroto.evenhead.tnmnt.data.Tab;

@SuppressLint("ViewConstructor")
public class GraphicView extends View
{
	/**
	 * m_state is set by setState() in the constructor and in paint(). Drawing and LOT mode need it
	 * to be non-null.
	 */
	private DispState m_state;
	private GestureDetector m_gesture = null;
	private Paint m_paint;
	/**
	 * Touch point in view pixels, used for the crosshair while m_is_clicked is true.
	 */
	private double m_clk_x;
	private double m_clk_y;
	private boolean m_is_clicked = false;
	private Tab m_tab;
	private GestureState m_gesture_state;
	private TnmntActivity m_parent;
	private ObservableWholeScrollView m_parent_view;

	private static final String KEY_GESTURE_MODE = "gesture mode";
	private static final String KEY_GESTURE_INFO = "gesture indo";

	public GraphicView(Context context) {
		super(context);
	}

	public GraphicView(final TnmntActivity parent, ObservableWholeScrollView parent_view, final Tab tab)
	{
		super(parent);
		m_parent = parent;
		m_parent_view = parent_view;
		m_tab = tab;

		m_gesture = new GestureDetector(parent, new OnGesture());

		m_gesture_state = new GestureStateDef(parent);

		m_paint = new Paint();

		setState();

		setMinimum();
	}

	@Override
	public void onDraw(Canvas canvas) {
		m_state.paint(canvas, this);

		if (m_is_clicked)
		{
			final float density = m_parent.getDensity();

			int x1 = (int) (getStartX() / density);
			int y1 = (int) (getStartY() / density);
			int x2 = (int) (getEndX() / density);
			int y2 = (int) (getEndY() / density);
			double clk_x = m_clk_x / density;
			double clk_y = m_clk_y / density;

			m_paint.setColor(m_parent.getOrangeColor());
			canvas.drawLine((int)clk_x, y1, (int)clk_x, y2, m_paint);
			canvas.drawLine(x1, (int)clk_y, x2, (int)clk_y, m_paint);
			// Resets the color to black because m_paint is shared with other drawing through
			// getPaint().
			m_paint.setColor(Color.BLACK);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The listener gets no general end-of-gesture callback, so the end of a drag or cancel is
		// handled here, before the detector sees the event. The crosshair is cleared at the same
		// time.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			m_gesture_state.onUp();
			m_is_clicked = false;
            invalidate();
		}

		if (m_gesture.onTouchEvent(event))
		{
			return true;
		}
        return super.onTouchEvent(event);
    }

	void onSaveInstanceState(Bundle state)
    {
		state.putSerializable(KEY_GESTURE_MODE, m_gesture_state.getGestureMode());
		state.putBundle(KEY_GESTURE_INFO, m_gesture_state.onSaveInstanceState());
	}

	void onRestoreInstanceState(Bundle inState)
	{
		// The saved mode picks the state to rebuild, and that state then reads its own bundle.
		// SELECT_STRING uses this view's own scroll view.
		GestureMode mode = (GestureMode) DeprecationClass.getSerializable(inState, KEY_GESTURE_MODE);
		switch (mode)
		{
			case LOT:
				m_gesture_state = new GestureStateLot(m_parent, this, m_tab, m_state.getLotInfo());
				break;
			case SELECT_STRING:
				m_gesture_state = new GestureStateSelect(m_parent, m_parent_view, this, m_tab);
				break;
			case ADD_STRING:
				m_gesture_state = new GestureStateString(m_parent);
				break;
			case DEFAULT:
				m_gesture_state = new GestureStateDef(m_parent);
				break;
		}
		m_gesture_state.onRestoreInstanceState(inState.getBundle(KEY_GESTURE_INFO));
	}

	void setMinimum()
	{
		setMinimumHeight(m_state.getHeight());
		setMinimumWidth(m_state.getWidth());
	}

	void setMinimumHeight()
	{
		setMinimumHeight(m_state.getHeight());
	}

	void setMinimumWidth()
	{
		setMinimumWidth(m_state.getWidth());
	}

	/**
	 * Maps each of the tab's four display modes to its DispState.
	 */
	private void setState()
	{
		switch (m_tab.getDispMode())
		{
			case HORZ_ONE_SIDE:
				m_state = new DispStateHorzOneSide(m_parent, m_tab);
				break;
			case HORZ_BOTH_SIDE:
				m_state = new DispStateHorzBothSide(m_parent, m_tab);
				break;
			case VERT_ONE_SIDE:
				m_state = new DispStateVertOneSide(m_parent, m_tab);
				break;
			case VERT_BOTH_SIDE:
				m_state = new DispStateVertBothSide(m_parent, m_tab);
				break;
		}
	}

	/**
	 * Rebuilds the display state and minimum size so that changes to the tab's mode or free
	 * strings take effect on the next layout.
	 */
	public void paint()
	{
		setState();
		setMinimum();
		requestLayout();
	}

	private class OnGesture extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * A down shows the crosshair. Tap, long press and scroll all hide it before passing on to
		 * the gesture state.
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			m_is_clicked = true;
			m_clk_x = e.getX();
			m_clk_y = e.getY();
			invalidate();
			return m_gesture_state.onDown(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			m_is_clicked = false;
			invalidate();
			return m_gesture_state.onSingleTapConfirmed(e, m_state);
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			m_is_clicked = false;
			invalidate();
			m_gesture_state.onLongPress(e, m_state);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			m_is_clicked = false;
			invalidate();
			return m_gesture_state.onScroll(e2);
		}
	}

	private void saveBitmap(Bitmap bitmap)
	{
		FileOutputStream fileout;

		try
		{
			Calendar cal = Calendar.getInstance();
			// The PNG file name is built from the current year, month (1-based), day, hour, minute
			// and second.
			String name = String.format(Locale.JAPAN, "/sdcard/mydata/tnmnt_%04d%02d%02d_%02d%02d%02d.png",
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND));
			fileout = new FileOutputStream(name);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileout);
		}
		catch(FileNotFoundException e)
		{
		}
	}

	/**
	 * The outgoing state's post() runs before it is replaced, so it can undo settings such as the
	 * long-press change made in select mode.
	 */
	void setGestureMode(GestureMode mode, WholeScrollView scroll_view)
	{
		if (m_gesture_state != null)
		{
			m_gesture_state.post();
		}
		switch (mode)
		{
			case LOT:
				m_gesture_state = new GestureStateLot(m_parent, this, m_tab, m_state.getLotInfo());
				break;
			case SELECT_STRING:
				m_gesture_state = new GestureStateSelect(m_parent, scroll_view, this, m_tab);
				break;
			case ADD_STRING:
				m_gesture_state = new GestureStateString(m_parent);
				break;
			case DEFAULT:
				m_gesture_state = new GestureStateDef(m_parent);
				break;
		}
		invalidate();
	}

	/**
	 * Redraws on scroll or size change, because the crosshair spans the scroll view's visible
	 * area.
	 */
	class OnScrollChange implements ObservableWholeScrollView.ScrollViewListener
	{
		@Override
		public void onSizeChanged(int w, int h, int old_w, int old_h) {
			invalidate();
		}

		@Override
		public void onScrollChanged(int x, int y, int old_x, int old_y)
		{
			invalidate();
		}
	}

	OnScrollChange createOnScrollChange()
	{
		return new OnScrollChange();
	}

	GestureMode getGestureMode()
	{
		return m_gesture_state.getGestureMode();
	}

	boolean hasLot()
	{
		return m_tab.hasLot();
	}

	void setLotResult(int id)
	{
		m_tab.setLotResult(id);
	}

	void addFreeString(int x, int y, String string, boolean is_vert, Embel embel)
	{
		m_tab.addFreeString(x, y, string, is_vert, embel);
		paint();
	}

	/**
	 * Needs a selected string; only select mode returns one.
	 */
	FreeStrEditDlg getFreeStrEditDlg()
	{
		FreeStr f_str = m_gesture_state.getSelFreeStr();
		return new FreeStrEditDlg(m_parent, f_str.getString(), f_str.isVertical(), f_str.getEmbel());
	}

	void editFreeString(String string, boolean is_vert, Embel embel)
	{
		FreeStr f_str = m_gesture_state.getSelFreeStr();
		f_str.setInfo(string, is_vert, embel);

		paint();
	}

	void delFreeString()
	{
		FreeStr f_str = m_gesture_state.getSelFreeStr();
		m_tab.delFreeString(f_str);

		// The selection is cleared before the repaint so that the removed string is not still
		// selected.
		m_gesture_state.clear();

		paint();
	}

	void setIsLongpressEnabled(boolean is_enabled)
	{
		m_gesture.setIsLongpressEnabled(is_enabled);
	}

	Paint getPaint()
	{
		return m_paint;
	}

	LotInfo getLotInfo()
	{
		return m_gesture_state.getLotInfo();
	}

	FreeStr getSelFreeStr()
	{
		return m_gesture_state.getSelFreeStr();
	}

	/**
	 * getStartX through getEndY give the visible rectangle of the scroll view in content pixels.
	 */
	int getStartX()
	{
		return m_parent_view.getScrollX();
	}

	int getStartY()
	{
		return m_parent_view.getScrollY();
	}

	int getEndX()
	{
		return m_parent_view.getScrollX() + m_parent_view.getWidth();
	}

	int getEndY()
	{
		return m_parent_view.getScrollY() + m_parent_view.getHeight();
	}
}
