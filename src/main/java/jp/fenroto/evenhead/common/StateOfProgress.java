/*
 * Tracks progress per integer handle: a maximum, a current value and a cancel flag, stored in a
 * concurrent map. Message, error and argument data are kept by the StateHolder given to the
 * constructor, and this class passes those calls straight through. Handles come from clear, which
 * also asks the holder for a handle, but every setter first creates a default entry (max 1, value
 * 0) for a handle it has not seen. isEnd combines both sides and needs the local count to be
 * reached and the holder to hold a message, unless the holder reports an error.
 */
package jp.fenroto.evenhead.common;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class StateOfProgress
{
	/**
	 * Mutable progress record; the synchronized methods of the outer class read and write it.
	 */
	static class StateValue
	{
		private int m_max;
		private int m_value;
		private boolean m_is_cancel;
	}
	//////////////////////////////////////////////////////////////////////////
	// 変数
	//////////////////////////////////////////////////////////////////////////
	private final ConcurrentHashMap<Integer, StateValue> m_state_val =
			new ConcurrentHashMap<Integer, StateValue>();
	private final StateHolder m_holder;

	//////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	//////////////////////////////////////////////////////////////////////////
	public StateOfProgress(StateHolder holder)
	{
		m_holder = holder;
	}

	//////////////////////////////////////////////////////////////////////////
	// 状態クリア＆ハンドル取得
	//////////////////////////////////////////////////////////////////////////
	public synchronized void clearAll()
	{
		m_holder.clearStateAll();
		m_state_val.clear();
	}
	/**
	 * 状態をクリアしてハンドルを取得.
	 */
	public synchronized int clear()
	{
		// A new handle starts at max 1, value 0, so it counts as unfinished until end or setValue
		// reaches max.
		final int handle= m_holder.clearState();
		final StateValue sv = new StateValue();
		sv.m_max = 1;
		sv.m_value = 0;
		sv.m_is_cancel = false;
		m_state_val.put(handle, sv);
		return handle;
	}

	//////////////////////////////////////////////////////////////////////////
	// 指定ハンドルの状態更新
	//////////////////////////////////////////////////////////////////////////
	public synchronized void start(int handle, int length)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			sv.m_is_cancel = false;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		// Adds to the existing max instead of replacing it: on a fresh handle, start(h, 10) gives
		// max 11, and a later start(h, 5) gives 16.
		sv.m_max += length;
	}
	public synchronized void setMax(int handle, int maximum)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			sv.m_is_cancel = false;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		sv.m_max = maximum;
	}
	public synchronized void setValue(int handle, int value)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			sv.m_is_cancel = false;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		sv.m_value = value;
	}
	public synchronized void setMaxAndValue(int handle, int maximum, int value)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			sv.m_is_cancel = false;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		sv.m_max = maximum;
		sv.m_value = value;
	}
	public synchronized void incrementBy(int handle, int diff)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		sv.m_value += diff;
	}
	public synchronized void end(int handle)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		// Jumps the value to the current max, so isEnd then depends only on the holder having a
		// message.
		sv.m_value = sv.m_max;
	}
	/**
	 * Not synchronized; only the holder stores the message.
	 */
	public void setMessage(int handle, int arg1, int arg2, Serializable obj)
	{
		m_holder.setMessage(handle, arg1, arg2, obj);
	}
	public void setError(int handle, String error_msg)
	{
		m_holder.setErrorMessage(handle, error_msg);
	}
	public synchronized void cancel(int handle)
	{
		if (!m_state_val.containsKey(handle))
		{
			final StateValue sv = new StateValue();
			sv.m_max = 1;
			sv.m_value = 0;
			sv.m_is_cancel = false;
			m_state_val.put(handle, sv);
		}
		StateValue sv = m_state_val.get(handle);
		sv.m_is_cancel = true;
	}

	//////////////////////////////////////////////////////////////////////////
	// 指定ハンドルの状態取得
	//////////////////////////////////////////////////////////////////////////
	public synchronized int getMax(int handle)
	{
		// An unknown handle reads as max 0 here, while isEnd treats it as max 1, value 1.
		return (m_state_val.containsKey(handle))
				? m_state_val.get(handle).m_max
				: 0;
	}
	public synchronized int getValue(int handle)
	{
		return (m_state_val.containsKey(handle))
				? m_state_val.get(handle).m_value
				: 0;
	}
	public synchronized boolean isEnd(int handle)
	{
		final int sta_max;
		final int sta_val;
		if (m_state_val.containsKey(handle))
		{
			StateValue sv = m_state_val.get(handle);
			sta_max = sv.m_max;
			sta_val = sv.m_value;
		}
		else
		{
			// With no local entry the count counts as complete, so completion depends on the
			// holder's message or error alone.
			sta_max = sta_val = 1;
		}
		boolean has_message = m_holder.hasMessage(handle);
		boolean is_error = m_holder.isError(handle);
		// An error ends the task whatever the count; otherwise both a full count and a message are
		// required. Example: max 4, value 4 and no message gives false.
		return (sta_val >= sta_max && has_message) || is_error;
	}
	boolean isError(int handle)
	{
		return m_holder.isError(handle);
	}
	public String getErrorMessage(int handle)
	{
		return m_holder.getErrorMessage(handle);
	}
	int getArg1(int handle)
	{
		return m_holder.getArg1(handle);
	}
	int getArg2(int handle)
	{
		return m_holder.getArg2(handle);
	}
	Serializable getObj(int handle)
	{
		return m_holder.getObj(handle);
	}
	public synchronized boolean isCanceled(int handle)
	{
		// An unknown handle counts as not canceled; cancel itself creates the entry if it is
		// missing.
		return (m_state_val.containsKey(handle))
				? m_state_val.get(handle).m_is_cancel
				: false;
	}
}
