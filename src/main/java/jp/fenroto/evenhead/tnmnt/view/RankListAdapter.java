/*
 * Fills each row of the rank list with a TeamResult's string in one text view and its team name in
 * the other, reusing a recycled row when one is given.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.TeamResult;

class RankListAdapter extends ArrayAdapter<TeamResult>
{
	RankListAdapter(final Context context, final List<TeamResult> objects)
	{
		super(context, R.layout.rank_list, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			final LayoutInflater inflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates the same row layout that is passed to the superclass constructor, and
			// parent is passed without attaching so the list can add the row itself.
			convertView = inflater.inflate(R.layout.rank_list, parent, false);
		}
		
		final TeamResult rank = getItem(position);
		
		final TextView txt_result = 
				(TextView)convertView.findViewById(R.id.txt_result);
		final TextView txt_team = 
				(TextView)convertView.findViewById(R.id.txt_team);
		
		txt_result.setText(rank.getString());
		txt_team.setText(rank.getTeamName());
		
		return convertView;
	}
}
