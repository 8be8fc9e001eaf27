package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a non-null stage with a winner whose getStage() number equals the round
 * set at construction.
 */
class ColorInfLoseN implements ColorInfKind {
    private final int m_round;

    ColorInfLoseN(int round) {
        m_round = round;
    }

    public boolean equals(Object o) {
        return o instanceof ColorInfLoseN && m_round == ((ColorInfLoseN)o).m_round;
    }

    public String getName() {
        return m_round + "回戦敗退";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // Uses exact equality, unlike the >= in ColorInfAdvanceN: with m_round 3, stage number 3
        // matches and 4 does not.
        return stage != null && stage.getWinner() != null && stage.getStage() == m_round;
    }

    public int hashCode() {
        return 0;
    }

}
