/*
 * Queues activity and permission results while paused and replays them in arrival order on resume;
 * while running, results are handled at once. Subclasses implement pauseOnActivityResult and may
 * override pauseOnRequestPermissionsResult. The owner must call pause and resume from its own
 * lifecycle.
 */
package jp.fenroto.evenhead.common;

import android.content.Intent;

import java.util.ArrayList;

/**
 * 停止中に受けた結果を保持し、復帰時に処理する.
 * 結果はアクティビティの onResume より前に届くため、ダイアログ表示などは復帰後に行う.
 */
public abstract class PauseOnResultHandler
{
	private final ArrayList<Runnable> m_queue = new ArrayList<>();
	/** 生成直後は停止中（最初の onResume より前に作られるため） */
	private boolean m_is_paused = true;

	/**
	 * アクティビティの結果.
	 */
	public void onActivityResult(final int request_code, final int result_code, final Intent data)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				pauseOnActivityResult(request_code, result_code, data);
			}
		});
	}

	/**
	 * パーミッション要求の結果.
	 */
	public void onRequestPermissionsResult(final int request_code, final String[] permissions, final int[] grant_results)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				pauseOnRequestPermissionsResult(request_code, permissions, grant_results);
			}
		});
	}

	public void pause()
	{
		m_is_paused = true;
	}

	/**
	 * 復帰し、保持していた結果を届いた順に処理する.
	 */
	public void resume()
	{
		m_is_paused = false;
		// Rechecks m_is_paused, so a handler that calls pause leaves the rest queued for the next
		// resume.
		while (!m_is_paused && !m_queue.isEmpty())
		{
			// Removed before running, so no result is replayed twice.
			m_queue.remove(0).run();
		}
	}

	/** 復帰中に処理するアクティビティの結果 */
	protected abstract void pauseOnActivityResult(int request_code, int result_code, Intent data);

	/** 復帰中に処理するパーミッション要求の結果 */
	protected void pauseOnRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results)
	{
	}

	private void post(final Runnable r)
	{
		if (m_is_paused)
		{
			m_queue.add(r);
		}
		else
		{
			r.run();
		}
	}
}
