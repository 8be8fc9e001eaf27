/*
 * Add-string mode: a confirmed single tap converts the touch point to density-independent units
 * and asks the activity to open the add dialog there. Every other gesture is ignored, and no state
 * is kept.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.os.Bundle;
import android.view.MotionEvent;

import jp.fenroto.evenhead.tnmnt.data.FreeStr;

class GestureStateString implements GestureState
{
	private final TnmntActivity m_parent;

	GestureStateString(TnmntActivity parent)
	{
		m_parent = parent;
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		return null;
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
	}

	@Override
	public GestureMode getGestureMode()
	{
		return GestureMode.ADD_STRING;
	}

	/**
	 * Returning true on down is what lets the GestureDetector go on to report the tap.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onUp()
	{
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, DispState state)
	{
		final float density = m_parent.getDensity();

		int x = (int) (e.getX() / density);
		int y = (int) (e.getY() / density);
		m_parent.showFreeStrEditDlgForAdd(x, y);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e, DispState state)
	{
	}

	@Override
	public void post()
	{
	}

	@Override
	public void clear()
	{
	}

	@Override
	public LotInfo getLotInfo()
	{
		return null;
	}

	@Override
	public FreeStr getSelFreeStr()
	{
		return null;
	}
}
