/*
 * Shows a dialog that lists team results through RankListAdapter, closed by its OK button or the
 * back key. One m_is_clicked flag lets the first of those actions win and ignores the rest. The
 * flag is saved into the Bundle along with the list's first visible row and offset, and read back
 * on restore.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.TeamResult;

public class RankDlg extends Dialog 
{
	private static final String KEY_LV_RANK_POSITION = 
			"position of list view of rank";
	private static final String KEY_LV_RANK_Y =
			"y of list view of rank";
	private static final String KEY_IS_CLICKED =
			"is clicked";
	
	private final ListView m_lv_rank;
	private int m_lv_rank_pos;
	/**
	 * Fallback scroll position: zero at start, replaced on restore, and saved when the list has no
	 * measurable child view.
	 */
	private int m_lv_rank_y;
	private boolean m_is_clicked = false;
	
	RankDlg(final Context context, final ArrayList<TeamResult> rank)
	{
		super(context);
		
		this.setContentView(R.layout.rank);
		this.setTitle("戦績一覧");
		
		m_lv_rank = 
				(ListView)this.findViewById(R.id.lv_rank);
		final Button btn_ok = 
				(Button)this.findViewById(R.id.btn_rank_ok);
		
		m_lv_rank_pos = 0;
		m_lv_rank_y = 0;
		
		m_lv_rank.setAdapter(
				new RankListAdapter(context, rank));
		
		btn_ok.setOnClickListener(new OnOk());
		
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is handled like OK: once either has fired, further presses do nothing.
		if (m_is_clicked)
		{
			return;
		}
		
		m_is_clicked = true;
		super.onBackPressed();
	}
	
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		
		if (    m_lv_rank == null || 
				m_lv_rank.getAdapter() == null || 
				m_lv_rank.getAdapter().isEmpty() ||
				m_lv_rank.getChildAt(0) == null)
		{
			// リストが表示されていないことがある。
			bundle.putInt(KEY_LV_RANK_POSITION, m_lv_rank_pos);
			bundle.putInt(KEY_LV_RANK_Y, m_lv_rank_y);
		}
		else
		{
			bundle.putInt(KEY_LV_RANK_POSITION, 
					m_lv_rank.getFirstVisiblePosition());
			// Top of the first visible child in pixels relative to the list, so
			// setSelectionFromTop returns to the same partial scroll.
			bundle.putInt(KEY_LV_RANK_Y, 
					m_lv_rank.getChildAt(0).getTop());
		}
		
		bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		m_lv_rank_pos = bundle.getInt(KEY_LV_RANK_POSITION);
		m_lv_rank_y = bundle.getInt(KEY_LV_RANK_Y);
		m_lv_rank.setSelectionFromTop(m_lv_rank_pos, m_lv_rank_y);
		// Restoring the flag keeps a dialog that is recreated after closing began from reacting
		// again.
		m_is_clicked = bundle.getBoolean(KEY_IS_CLICKED);
	}
	
	private class OnOk implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if (m_is_clicked)
			{
				return;
			}
			
			m_is_clicked = true;
			
			RankDlg.this.cancel();
		}
	}
}
