/*
 * Background thread that polls a StateOfProgress every 100 ms until work number m_no ends. It
 * then, on the handler's thread, closes the dialog and either posts the error Runnable or sends
 * message 0 with arg1, arg2 and the object. stopThread ends both the polling and that final
 * delivery.
 */
package jp.fenroto.evenhead.common;

import android.os.Handler;

/**
 * 進捗の監視.
 * 状態番号の処理が終わるまでポーリングし、終わったらダイアログを閉じて、
 * エラーならエラー処理を、そうでなければハンドラにメッセージを送る.
 */
public class ProgressTask extends Thread
{
	private static final long INTERVAL = 100;

	private final ProgressDlg m_dlg;
	private final int m_no;
	private final StateOfProgress m_state;
	private final Handler m_handler;
	private final Runnable m_on_error;
	/**
	 * volatile because stopThread and the poll run on different threads.
	 */
	private volatile boolean m_is_run = true;

	public ProgressTask(ProgressDlg dlg, int no, StateOfProgress state, Handler handler, Runnable on_error)
	{
		m_dlg = dlg;
		m_no = no;
		m_state = state;
		m_handler = handler;
		m_on_error = on_error;
	}

	@Override
	public void run()
	{
		while (m_is_run && !m_state.isEnd(m_no))
		{
			try
			{
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the thread without touching the dialog or the handler.
				return;
			}
		}

		// Also reached after stopThread, where the posted check drops the result.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// 停止後は何もしない（再開時に新しいタスクが結果を届ける）
				if (!m_is_run)
				{
					return;
				}
				// Cleared before delivery, so a later stopThread has no effect.
				m_is_run = false;
				m_dlg.dismiss();
				if (m_state.isError(m_no))
				{
					m_handler.post(m_on_error);
				}
				else
				{
					m_handler.sendMessage(m_handler.obtainMessage(0,
							m_state.getArg1(m_no), m_state.getArg2(m_no), m_state.getObj(m_no)));
				}
			}
		});
	}

	/**
	 * 監視のみ終了する（処理自体は続く）.
	 */
	public void stopThread()
	{
		m_is_run = false;
	}
}
