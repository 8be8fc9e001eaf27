package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a stage with a winner that sits exactly three links from the end of its
 * next-stage chain.
 */
class ColorInfLoseQf implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfLoseQf;
    }

    public String getName() {
        return "準々決勝敗退";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // In A→B→C with C last, only A qualifies: its next and next-next exist and the third link
        // is null. The && chain stops at the first null.
        return stage != null && stage.getNextStage() != null 
                && stage.getNextStage().getNextStage() != null 
                && stage.getNextStage().getNextStage().getNextStage() == null 
                && stage.getWinner() != null;
    }

    public int hashCode() {
        return 0;
    }

}
