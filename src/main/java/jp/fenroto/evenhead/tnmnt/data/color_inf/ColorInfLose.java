package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches any non-null stage with a winner set; a null stage never matches and
 * loserSource is ignored.
 */
class ColorInfLose implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfLose;
    }

    public String getName() {
        return "敗退";
    }

    public boolean check(Stage stage, Stage loserSource) {
        return stage != null && stage.getWinner() != null;
    }

    public int hashCode() {
        return 0;
    }

}
