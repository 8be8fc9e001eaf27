package jp.fenroto.evenhead.tnmnt.view;

import android.os.Bundle;
import android.view.MotionEvent;

import jp.fenroto.evenhead.tnmnt.data.FreeStr;

/**
 * ジェスチャ状態
 */
interface GestureState {
	/**
	 * ジェスチャモードを取得する<br>
	 *
	 * @return ジェスチャモード
	 */
	GestureMode getGestureMode();

	/**
	 * シングルタップ確定時の処理を行う<br>
	 *
	 * @param e タップしたイベント
	 * @param d_state 現在の画面表示状態
	 * @return 処理した場合はtrue
	 */
	boolean onSingleTapConfirmed(MotionEvent e, DispState d_state);

	/**
	 * タップダウン処理を行う<br>
	 *
	 * @param e タップしたイベント
	 */
	boolean onDown(MotionEvent e);

	/**
	 * スクロールを行う<br>
	 *
	 * @param e2 タップイベント
	 */
	boolean onScroll(MotionEvent e2);

	/**
	 * 長押し時の処理を行う<br>
	 *
	 * @param e タップしたイベント
	 * @param d_state 画面表示情報
	 */
	void onLongPress(MotionEvent e, DispState d_state);

	/**
	 * タップアップ処理を行う
	 */
	void onUp();

	/**
	 * 画面回転時用退避データを生成する<br>
	 *
	 * @return 画面回転時用退避データ
	 */
	Bundle onSaveInstanceState();

	/**
	 * 画面回転時用退避データから復元する<br>
	 *
	 * @param bundle データ
	 */
	void onRestoreInstanceState(Bundle bundle);

	/**
	 * 状態をクリアする<br>
	 */
	void clear();

	/**
	 * 後処理を行う<br>
	 */
	void post();

	/**
	 * 組合せ情報を取得する
	 *
	 * @return 組合せ情報
	 */
	LotInfo getLotInfo();

	/**
	 * 選択された文字を取得する
	 *
	 * @return 選択された文字
	 */
	FreeStr getSelFreeStr();
}
