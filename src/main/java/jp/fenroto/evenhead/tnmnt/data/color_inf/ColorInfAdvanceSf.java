package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a null stage or a stage at most two links from the end of its next-stage
 * chain.
 */
class ColorInfAdvanceSf implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfAdvanceSf;
    }

    public String getName() {
        return "準決勝以上進出";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // The || chain short-circuits before any null dereference; in A→B→C, B and C match and A
        // does not.
        return stage == null || stage.getNextStage() == null || stage.getNextStage().getNextStage() == null;
    }

    public int hashCode() {
        return 0;
    }

}
