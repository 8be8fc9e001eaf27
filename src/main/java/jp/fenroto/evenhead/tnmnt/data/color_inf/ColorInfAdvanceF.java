package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a null stage or a stage with no next stage, which is the end of its
 * chain.
 */
class ColorInfAdvanceF implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfAdvanceF;
    }

    public String getName() {
        return "決勝進出";
    }

    public boolean check(Stage stage, Stage loserSource) {
        return stage == null || stage.getNextStage() == null;
    }

    public int hashCode() {
        return 0;
    }

}
