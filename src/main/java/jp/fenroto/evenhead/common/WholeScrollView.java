/*
 * A FrameLayout whose single child is measured without limits and scrolled on both axes by
 * dragging or flinging. Every offset goes through scrollTo, which clamps it to the child's extent.
 * computeScroll, onLayout and the touch handlers all rely on that clamp. Touches are watched in
 * onInterceptTouchEvent and taken over once they pass the touch slop. While setChildScroll(true)
 * is set, both touch handlers return false at once.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * 縦横両方向にスクロールするビュー（子は1つ）.
 * スクロール位置はこのビュー自身が持つ.
 */
public class WholeScrollView extends FrameLayout
{
	private final OverScroller m_scroller;
	private final int m_touch_slop;
	private final int m_min_velocity;
	private final int m_max_velocity;
	private VelocityTracker m_velocity = null;
	private float m_last_x;
	private float m_last_y;
	/**
	 * True once the current gesture belongs to this view; onInterceptTouchEvent returns it to
	 * claim the following events.
	 */
	private boolean m_is_dragging = false;
	/** 子が内容を移動している間はスクロールしない */
	private boolean m_is_child_scroll = false;
	private boolean m_is_fill_viewport = false;

	public WholeScrollView(Context context)
	{
		this(context, null);
	}
	public WholeScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	public WholeScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_scroller = new OverScroller(context);
		final ViewConfiguration conf = ViewConfiguration.get(context);
		m_touch_slop = conf.getScaledTouchSlop();
		m_min_velocity = conf.getScaledMinimumFlingVelocity();
		m_max_velocity = conf.getScaledMaximumFlingVelocity();
	}

	/**
	 * 子が表示領域より小さい時、表示領域まで広げるか.
	 */
	public void setFillViewport(boolean fill_viewport)
	{
		m_is_fill_viewport = fill_viewport;
		requestLayout();
	}

	/**
	 * 子によるドラッグ中か（その間このビューはスクロールしない）.
	 */
	public void setChildScroll(boolean child_scroll)
	{
		m_is_child_scroll = child_scroll;
		// Drops any gesture in progress, so a later touch must pass the slop again before this
		// view takes it.
		m_is_dragging = false;
	}

	@Override
	protected void measureChildWithMargins(View child, int width_spec, int width_used, int height_spec, int height_used)
	{
		// Both axes are UNSPECIFIED, so the child takes its natural size, which may exceed the
		// viewport either way. The parent's specs and margins are ignored.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onMeasure(int width_spec, int height_spec)
	{
		super.onMeasure(width_spec, height_spec);
		if (!m_is_fill_viewport || getChildCount() == 0)
		{
			return;
		}
		final View child = getChildAt(0);
		final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		// Example: an inner area of 300x400 and a child of 500x200 give a second measure at
		// exactly 500x400. The child fills the height and keeps its width.
		if (child.getMeasuredWidth() < width || child.getMeasuredHeight() < height)
		{
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, child.getMeasuredWidth()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(height, child.getMeasuredHeight()), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Reclamps the current offset after a size change, for example when the child has shrunk
		// below the old scroll position.
		scrollTo(getScrollX(), getScrollY());
	}

	/**
	 * 子の範囲内に制限してスクロール.
	 */
	@Override
	public void scrollTo(int x, int y)
	{
		int max_x = 0;
		int max_y = 0;
		if (getChildCount() > 0)
		{
			final View child = getChildAt(0);
			// Example: a child 500 wide in a 320-wide view with 10px padding on each side leaves
			// 300 visible. That makes max_x 200, so scrollTo(250, y) stops at 200; a child
			// narrower than the viewport gives 0.
			max_x = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
			max_y = Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
		}
		super.scrollTo(Math.max(0, Math.min(x, max_x)), Math.max(0, Math.min(y, max_y)));
	}

	@Override
	public void computeScroll()
	{
		if (m_scroller.computeScrollOffset())
		{
			scrollTo(m_scroller.getCurrX(), m_scroller.getCurrY());
			// Requests another frame while the scroller still moves, so the fling runs until
			// computeScrollOffset returns false.
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (m_is_child_scroll)
		{
			return false;
		}
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A touch during a running fling is claimed at once, so it stops the fling instead of
			// reaching the child.
			m_is_dragging = !m_scroller.isFinished();
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			// Either axis passing the slop starts a drag. The last position is reset here so the
			// first scroll step does not jump by the slop distance.
			if (Math.abs(ev.getX() - m_last_x) > m_touch_slop || Math.abs(ev.getY() - m_last_y) > m_touch_slop)
			{
				m_is_dragging = true;
				m_last_x = ev.getX();
				m_last_y = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_is_dragging = false;
			break;
		}
		return m_is_dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (m_is_child_scroll)
		{
			return false;
		}
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			// Content moves against the finger: a finger moving 30px left raises the x offset by
			// 30.
			scrollTo(getScrollX() + (int) (m_last_x - ev.getX()), getScrollY() + (int) (m_last_y - ev.getY()));
			m_last_x = ev.getX();
			m_last_y = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
			trackVelocity(ev, false);
			m_velocity.computeCurrentVelocity(1000, m_max_velocity);
			// Velocities are in pixels per second, capped at the maximum fling velocity. They are
			// negated because the scroll offset runs opposite to the finger.
			final int vx = (int) -m_velocity.getXVelocity();
			final int vy = (int) -m_velocity.getYVelocity();
			if ((Math.abs(vx) > m_min_velocity || Math.abs(vy) > m_min_velocity) && getChildCount() > 0)
			{
				final View child = getChildAt(0);
				m_scroller.fling(getScrollX(), getScrollY(), vx, vy,
						0, Math.max(0, child.getWidth() - getWidth()), 0, Math.max(0, child.getHeight() - getHeight()));
				postInvalidateOnAnimation();
			}
			m_is_dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			m_is_dragging = false;
			return true;
		}
		return true;
	}

	/**
	 * タッチ開始（慣性スクロールを止め、位置と速度の計測を始める）.
	 */
	private void startTouch(MotionEvent ev)
	{
		m_last_x = ev.getX();
		m_last_y = ev.getY();
		m_scroller.abortAnimation();
		trackVelocity(ev, true);
	}

	private void trackVelocity(MotionEvent ev, boolean reset)
	{
		if (m_velocity == null)
		{
			m_velocity = VelocityTracker.obtain();
		}
		else if (reset)
		{
			// The tracker is obtained once and reused; clearing it at each gesture start keeps the
			// previous gesture's samples out of the velocity.
			m_velocity.clear();
		}
		m_velocity.addMovement(ev);
	}
}
