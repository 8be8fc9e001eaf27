package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a null stage or any stage whose getStage() number is at least the round
 * given at construction.
 */
class ColorInfAdvanceN implements ColorInfKind {
    private final int m_round;

    ColorInfAdvanceN(int round) {
        m_round = round;
    }

    public boolean equals(Object o) {
        return o instanceof ColorInfAdvanceN && m_round == ((ColorInfAdvanceN)o).m_round;
    }

    public String getName() {
        return m_round + "回戦以上進出";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // The >= lets higher rounds match too: with m_round 3, a getStage() of 5 gives true and 2
        // gives false.
        return stage == null || stage.getStage() >= m_round;
    }

    /**
     * A constant is consistent with equals, since equal objects always share it.
     */
    public int hashCode() {
        return 0;
    }

}
