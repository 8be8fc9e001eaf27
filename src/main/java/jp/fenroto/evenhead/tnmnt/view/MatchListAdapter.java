/*
 * Fills each row of the match list from a Stage: its tab name, stage name, a result mark for each
 * side, the two team names and a one-line comment. When the tab's isAfterLotRound is true for the
 * stage, both teams show as undecided. Otherwise a side with no name is labelled as the winner of
 * the stage that feeds it. Tab names are fetched once per Tab and cached for the adapter's
 * lifetime.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

class MatchListAdapter extends ArrayAdapter<Stage>
{
	/**
	 * Cache from Tab to its name. Entries are never removed, so a later change to a Tab's name is
	 * not seen by this adapter.
	 */
	private final HashMap<Tab, String> m_tab_name = 
			new HashMap<Tab, String>();
	
	MatchListAdapter(final Context context, final int resource, 
			final List<Stage> objects)
	{
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled: a null convertView is inflated once, and every text view below is
		// rewritten, so no text from a previous Stage remains.
		if (convertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.match_list, parent, false);
		}
		
		final Stage stage = getItem(position);
		
		final TextView txt_tab_name = 
				(TextView)convertView.findViewById(R.id.txt_tab_name);
		final TextView txt_stage = 
				(TextView)convertView.findViewById(R.id.txt_stage);
		final TextView txt_team_a_result = 
				(TextView)convertView.findViewById(R.id.txt_team_a_result);
		final TextView txt_team_a_name = 
				(TextView)convertView.findViewById(R.id.txt_team_a_name);
		final TextView txt_team_b_result = 
				(TextView)convertView.findViewById(R.id.txt_team_b_result);
		final TextView txt_team_b_name = 
				(TextView)convertView.findViewById(R.id.txt_team_b_name);
		final TextView txt_comment = 
				(TextView)convertView.findViewById(R.id.txt_comment);
		
		txt_tab_name.setText(getTabName(stage.getTab()));
		
		txt_stage.setText(stage.getStageName());
		
		String team_a_result = null;
		String team_b_result = null;
		// Side A is the up stage. If the winner is that same object (compared by reference), A
		// gets ○ and B gets ×; any other non-null winner gives the reverse; no winner leaves both
		// blank.
		if (stage.getWinner() == null)
		{
			team_a_result = "";
			team_b_result = "";
		}
		else if (stage.getWinner() == stage.getUpStage())
		{
			team_a_result = "○";
			team_b_result = "×";
		}
		else
		{
			team_a_result = "×";
			team_b_result = "○";
		}
		txt_team_a_result.setText(team_a_result);
		txt_team_b_result.setText(team_b_result);
		
		String team_a = null;
		String team_b = null;
		if (stage.getTab().isAfterLotRound(stage.getStage()))
		{
			team_a = "未定";
			team_b = "未定";
		}
		else
		{
			team_a = stage.getUpStage().getName();
			// A null name is shown as the winner of the up stage. For example, tab "B" and stage
			// "Final" give "B Finalの勝者", and an empty tab name gets no leading space.
			if (team_a == null)
			{
				final Stage up_stage = stage.getUpStage();
				
				team_a = getTabName(up_stage.getTab());
				if (!team_a.isEmpty())
				{
					team_a += " ";
				}
				team_a += up_stage.getStageName() + "の勝者";
			}
			
			team_b = stage.getDownStage().getName();
			if (team_b == null)
			{
				final Stage down_stage = stage.getDownStage(); 
				
				team_b = getTabName(down_stage.getTab());
				if (!team_b.isEmpty())
				{
					team_b += " ";
				}
				team_b += down_stage.getStageName() + "の勝者";
			}
		}
		txt_team_a_name.setText(team_a);
		txt_team_b_name.setText(team_b);
		
		txt_comment.setText(stage.getLineComment());
		
		return convertView;
	}
	
	/**
	 * Returns the cached name and calls tab.getName only on the first lookup. Because containsKey
	 * is tested rather than the value, a null name is cached too.
	 */
	private String getTabName(final Tab tab)
	{
		String tab_name;
		if (m_tab_name.containsKey(tab))
		{
			tab_name = m_tab_name.get(tab);
		}
		else
		{
			tab_name = tab.getName();
			m_tab_name.put(tab, tab_name);
		}
		
		return tab_name;
	}
}
