package jp.fenroto.evenhead.tnmnt.data;

/** 再出現ステージ
 */
public class ReappearStage {
    /** ステージ */
    private final Stage m_stage;
    /** 結果 */
    private final ReappearResult m_result;

    /** コンストラクタ
     * @param stage ステージ
     * @param result 結果
     */
    public ReappearStage(Stage stage, ReappearResult result) {
        m_stage = stage;
        m_result = result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReappearStage)) {
            return false;
        }
        ReappearStage st = (ReappearStage)obj;
        // Equal only when the stage and the result both match, so one stage can appear twice, once
        // as winner and once as loser.
        return (m_stage.equals(st.m_stage) && m_result == st.m_result);
    }

    /** ステージを取得
     * @return ステージ
     */
    public Stage getStage() {
        return m_stage;
    }

    /** 結果を取得
     * @return 結果
     */
    public ReappearResult getResult() {
        return m_result;
    }
}
