package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches the last stage in its chain, one with no next stage, when a winner is
 * set; a null stage never matches.
 */
class ColorInfSemiWinner implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfSemiWinner;
    }

    public String getName() {
        return "準優勝";
    }

    public boolean check(Stage stage, Stage loserSource) {
        return stage != null && stage.getNextStage() == null && stage.getWinner() != null;
    }

    public int hashCode() {
        return 0;
    }

}
