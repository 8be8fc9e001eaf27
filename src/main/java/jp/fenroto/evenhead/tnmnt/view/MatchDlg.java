/*
 * Shows a dialog that lists matches through MatchListAdapter. Tapping a row passes its Stage to
 * the NextDlgListener and dismisses the dialog, while the OK button cancels it. One m_is_clicked
 * flag is shared by both handlers, so only the first tap takes effect. The flag is saved into the
 * Bundle along with the list's scroll position and read back on restore. setNextDlgListener must
 * be called before a row is tapped, because the row handler calls the listener directly.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;

public class MatchDlg extends Dialog 
{
	private static final String KEY_LV_MATCH_POSITION = 
			"position of list view of match";
	private static final String KEY_LV_MATCH_Y =
			"y of list view of match";
	private static final String KEY_IS_CLICKED =
			"is clicked";
	
	private final ListView m_lv_match;
	/**
	 * Last known first visible row and its top offset. They are zero at start, replaced only on
	 * restore, and saved as the fallback when the list has no child view to measure.
	 */
	private int m_lv_match_pos;
	private int m_lv_match_y;
	private boolean m_is_clicked = false;
	
	private NextDlgListener m_next_dlg_listener;
	
	MatchDlg(final Context context, final ArrayList<Stage> match)
	{
		super(context);
		
		this.setContentView(R.layout.match);
		this.setTitle("試合一覧");
		
		m_lv_match = 
				(ListView)this.findViewById(R.id.lv_match);
		final Button btn_ok = 
				(Button)this.findViewById(R.id.btn_match_ok);
		
		m_lv_match_pos = 0;
		m_lv_match_y = 0;
		
		m_lv_match.setAdapter(
				new MatchListAdapter(context, R.layout.match_list, match));
		
		m_lv_match.setOnItemClickListener(new OnLvMatch());
		btn_ok.setOnClickListener(new OnOk());
		
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public Bundle onSaveInstanceState()
	{
		return this.onSaveInstanceState(m_is_clicked);
	}
	
	/**
	 * Lets a caller store a chosen clicked flag instead of the current one; the no-argument
	 * override passes m_is_clicked.
	 */
	public Bundle onSaveInstanceState(boolean is_clicked)
	{
		Bundle bundle = super.onSaveInstanceState();
		
		if (    m_lv_match == null || 
				m_lv_match.getAdapter() == null || 
				m_lv_match.getAdapter().isEmpty() ||
				m_lv_match.getChildAt(0) == null)
		{
			// リストが表示されていないことがある。
			bundle.putInt(KEY_LV_MATCH_POSITION, m_lv_match_pos);
			bundle.putInt(KEY_LV_MATCH_Y, m_lv_match_y);
		}
		else
		{
			// Top of the first visible child relative to the list, which is negative when that row
			// is partly scrolled off. setSelectionFromTop uses it to return to the same pixel
			// position.
			bundle.putInt(KEY_LV_MATCH_POSITION, 
					m_lv_match.getFirstVisiblePosition());
			bundle.putInt(KEY_LV_MATCH_Y, 
					m_lv_match.getChildAt(0).getTop());
		}
		
		bundle.putBoolean(KEY_IS_CLICKED, is_clicked);
		
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		m_lv_match_pos = bundle.getInt(KEY_LV_MATCH_POSITION);
		m_lv_match_y = bundle.getInt(KEY_LV_MATCH_Y);
		m_lv_match.setSelectionFromTop(m_lv_match_pos, m_lv_match_y);
		// Restoring the flag keeps a dialog that is recreated after a tap from acting on a second
		// tap.
		m_is_clicked = bundle.getBoolean(KEY_IS_CLICKED);
	}
	
	void setNextDlgListener(final NextDlgListener listener)
	{
		m_next_dlg_listener = listener;
	}
	
	
	private class OnLvMatch implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id)
		{
			// Once either handler has run, any later tap on a row or on OK is ignored.
			if (m_is_clicked)
			{
				return;
			}
			
			m_is_clicked = true;
			
			// The adapter's items are Stage objects, so the tapped row's item is cast back to the
			// Stage it shows.
			final Stage stage = (Stage)parent.getItemAtPosition(position);
			
			m_next_dlg_listener.nextDlg(stage);
			
			MatchDlg.this.dismiss();
		}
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
			
			MatchDlg.this.cancel();
		}
	}
}
