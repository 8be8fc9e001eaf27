/*
 * Lists the stages a team goes through after the given starting stage, one StageData per stage,
 * and shows each as a row of tab, stage, opponent, result and comment. The constructor walks
 * forward through next, loser and winner stages until there is nowhere left to go, and getView
 * fills a reused or newly inflated row from the item's getters.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.fenroto.evenhead.tnmnt.R;
import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * チームの通り道を表示するアダプタ
 *
 * 【ユースケース】
 * ・チームの通り道を表示する
 */
class StageListAdapter extends ArrayAdapter<StageData> {
	private final int	m_resource_id;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param resource アイテムリソース
	 * @param stage チームに到達したステージ
	 */
	StageListAdapter(Context context, int resource, Stage stage) {
		super(context, resource);
		m_resource_id = resource;

		Stage run_stage = stage;
		// run_stage is the stage whose next stage is looked up; team_stage is the stage
		// representing the team at that point and is paired with each entry.
		Stage team_stage = stage;
		while (true) {
			Stage next_stage = run_stage.getNextStage();
			if (null == next_stage) {
				break;
			}
			add(new StageData(next_stage, team_stage));
			// If the team lost the next match it continues from that match's loser stage; if the
			// next stage has no further stage it continues from its winner stage; otherwise it
			// moves into the next stage itself. A missing loser or winner stage ends the walk.
			if (next_stage.getLoser() == run_stage) {
				Stage loser_stage = next_stage.getLoserStage();
				if (loser_stage == null) {
					break;
				}
				team_stage = loser_stage;
			} else if (next_stage.getNextStage() == null) {
				Stage winner_stage = next_stage.getWinnerStage();
				if (winner_stage == null) {
					break;
				}
				team_stage = winner_stage;
			} else {
				team_stage = next_stage;
			}
			run_stage = team_stage;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (null == view) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			assert null != inflater;
			// A reused convertView keeps its layout, and only the five texts are replaced for the
			// new position.
			view = inflater.inflate(m_resource_id, null);
		}
		StageData data = getItem(position);
		TextView txt_tab = view.findViewById(R.id.txt_team_tab);
		TextView txt_stage = view.findViewById(R.id.txt_team_stage);
		TextView txt_opponent = view.findViewById(R.id.txt_team_opponent);
		TextView txt_result = view.findViewById(R.id.txt_team_result);
		TextView txt_comment = view.findViewById(R.id.txt_team_comment);
		txt_tab.setText(data.getTabName());
		txt_stage.setText(data.getStageName());
		txt_opponent.setText(data.getOpponentTeamName());
		txt_result.setText(data.getResult());
		txt_comment.setText(data.getComment());
		return view;
	}
}
