package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Condition that matches only a null stage and ignores loserSource; any real stage, even the last
 * one, fails.
 */
class ColorInfWinner implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfWinner;
    }

    public String getName() {
        return "優勝";
    }

    public boolean check(Stage stage, Stage loserSource) {
        return stage == null;
    }

    public int hashCode() {
        return 0;
    }

}
