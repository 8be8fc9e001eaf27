package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * Fallback condition whose check matches every input, including a null stage and a null
 * loserSource.
 */
class ColorInfDef implements ColorInfKind {
    public boolean equals(Object obj) {
        return obj instanceof ColorInfDef;
    }

    public String getName() {
        return "デフォルト";
    }

    public boolean check(Stage stage, Stage loserSource) {
        return true;
    }

    public int hashCode() {
        return 0;
    }

}
