package jp.fenroto.evenhead.tnmnt.view;

/**
 * ジェスチャモード
 */
enum GestureMode {
	/** 初期状態 */
	DEFAULT,

	/** 組合せ確認・変更 */
	LOT,

	/** 文字追加 */
	ADD_STRING,

	/** 文字選択 */
	SELECT_STRING;
}
