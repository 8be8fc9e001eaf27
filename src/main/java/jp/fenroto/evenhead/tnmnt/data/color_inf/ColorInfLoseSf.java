package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a stage with a winner that is second from the end of its next-stage
 * chain.
 */
class ColorInfLoseSf implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfLoseSf;
    }

    public String getName() {
        return "準決勝敗退";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // In A→B with B last, A matches and B fails at the second test; a null stage never
        // matches.
        return stage != null && stage.getNextStage() != null 
                && stage.getNextStage().getNextStage() == null 
                && stage.getWinner() != null;
    }

    public int hashCode() {
        return 0;
    }

}
