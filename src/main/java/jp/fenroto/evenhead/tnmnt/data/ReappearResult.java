package jp.fenroto.evenhead.tnmnt.data;

/** 再出現結果
 */
public enum ReappearResult {
    /** 勝者
     */
    WINNER,
    /** 敗者
     */
    LOSER
}
