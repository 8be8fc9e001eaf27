package jp.fenroto.evenhead.tnmnt.data;

/** 表示モード
 */
public enum DispMode {
    /** 横、片方向
     */
    HORZ_ONE_SIDE,
    /** 横、両方向
     */
    HORZ_BOTH_SIDE,
    /** 縦、片方向
     */
    VERT_ONE_SIDE,
    /** 縦、両方向
     */
    VERT_BOTH_SIDE
}
