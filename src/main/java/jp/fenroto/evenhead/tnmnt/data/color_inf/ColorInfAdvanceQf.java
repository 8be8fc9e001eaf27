package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches a null stage or a stage at most three links from the end of its
 * next-stage chain.
 */
class ColorInfAdvanceQf implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfAdvanceQf;
    }

    public String getName() {
        return "準々決勝以上進出";
    }

    public boolean check(Stage stage, Stage loserSource) {
        // For a chain A→B→C→D with D last, B, C and D match. A fails because A's third next is D,
        // not null.
        return stage == null || stage.getNextStage() == null || stage.getNextStage().getNextStage() == null
                || stage.getNextStage().getNextStage().getNextStage() == null;
    }

    public int hashCode() {
        return 0;
    }

}
