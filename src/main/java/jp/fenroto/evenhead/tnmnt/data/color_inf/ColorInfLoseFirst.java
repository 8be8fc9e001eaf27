package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a non-null stage whose loser is the very loserSource object passed in.
 */
class ColorInfLoseFirst implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfLoseFirst;
    }

    public String getName() {
        return "初戦敗退";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // Compares by reference with ==, not equals, so an equal but distinct Stage does not
        // match.
        return stage != null && stage.getLoser() == loserSource;
    }

    public int hashCode() {
        return 0;
    }

}
