/*
 * Extends WholeScrollView so that scroll and size changes are also passed to one optional
 * ScrollViewListener, after the superclass has handled each event. With no listener set, the
 * superclass alone handles both events.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.fenroto.evenhead.common.WholeScrollView;

public class ObservableWholeScrollView extends WholeScrollView
{
	/**
	 * The listener of the custom scroll view.
	 */
	public interface ScrollViewListener 
	{
		void onScrollChanged(int l, int t, int oldl, int oldt);
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Holds a single listener: setting another one replaces it, and null stops forwarding.
	 */
	private ScrollViewListener m_scroll_view_listener = null;

	public ObservableWholeScrollView(Context context) 
	{
		super(context);
	}

	public ObservableWholeScrollView(Context context, AttributeSet attrs, 
			int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public ObservableWholeScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (m_scroll_view_listener == null)
		{
			return;
		}
		
		m_scroll_view_listener.onSizeChanged(w, h, oldw, oldh);
	}

	public void setOnScrollViewListener(
			final ScrollViewListener scroll_view_listener) 
	{
		m_scroll_view_listener = scroll_view_listener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The superclass runs first, so the listener sees the view after the superclass has
		// finished its own scroll handling.
		super.onScrollChanged(l, t, oldl, oldt);

		if (m_scroll_view_listener == null)
		{
			return;
		}
		else
		{
			m_scroll_view_listener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
