package jp.fenroto.evenhead.tnmnt.data.color_inf;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * The shown kinds compare equal by class and round, with a constant hashCode, so fresh factory
 * instances match.
 */
public interface ColorInfKind {
    /**
     * 対象となるステージが条件に該当するかを調べる.
     * @param stage 対象ステージ
     * @return trueで合致
     */
    boolean check(Stage stage, Stage loserSource);

    /**
     * お名前取得
     * @return 名称
     */
    String getName();

}
