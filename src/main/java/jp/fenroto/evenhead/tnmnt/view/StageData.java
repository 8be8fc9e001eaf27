/*
 * Holds a fixed snapshot of one match as seen from one team's side: tab and stage names, the
 * opponent's name, a result label (win, lost or not yet played) and the line comment, all read
 * once in the constructor.
 */
package jp.fenroto.evenhead.tnmnt.view;

import jp.fenroto.evenhead.tnmnt.data.Stage;

class StageData {

    private final Stage m_stage;

    private final String m_tab_name;
    private final String m_stage_name;
    private final String m_opponent_team;
    private final String m_result;
    private final String m_comment;

    StageData(Stage stage, Stage team) {
        m_stage = stage;
        m_tab_name = stage.getTab().getName();
        m_stage_name = stage.getStageName();
        // The team counts as the upper side when it is the up stage; the opponent is then the down
        // stage, and in every other case, including a team on neither side, the up stage's name is
        // used.
        if (stage.getUpStage() == team)
            m_opponent_team = stage.getDownStage().getName();
        else
            m_opponent_team = stage.getUpStage().getName();
        // Identity comparison: with no winner or loser set yet, the label falls through to not yet
        // played.
        if (stage.getWinner() == team)
            m_result = "勝利";
        else if (stage.getLoser() == team)
            m_result = "敗退";
        else
            m_result = "未対戦";
        m_comment = stage.getLineComment();
    }

    Stage getStage() {
        return m_stage;
    }

    String getTabName() {
        return m_tab_name;
    }

    String getStageName() {
        return m_stage_name;
    }

    String getOpponentTeamName() {
        return m_opponent_team;
    }

    String getResult() {
        return m_result;
    }

    String getComment() {
        return m_comment;
    }
}
