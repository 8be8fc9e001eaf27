package jp.fenroto.evenhead.tnmnt.view;

import android.os.Bundle;
import android.view.MotionEvent;

import jp.fenroto.evenhead.tnmnt.data.FreeStr;
import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
 * ジェスチャ状態デフォルト
 */
class GestureStateDef implements GestureState {
	/**
	 * 親
	 */
	private final TnmntActivity m_parent;

	/**
	 * コンストラクタ
	 *
	 * @param parent 親
	 */
	GestureStateDef(TnmntActivity parent) {
		// フィールドを設定
		m_parent = parent;
	}

	/**
	 * ジェスチャモードを取得する<br>
	 *
	 * @return ジェスチャモード
	 */
	@Override
	public GestureMode getGestureMode() {
		return GestureMode.DEFAULT;
	}

	/**
	 * シングルタップ確定時の処理を行う<br>
	 *
	 * @param e タップしたイベント
	 * @param d_state 現在の画面表示状態
	 * @return ステージを表示した場合はtrue
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, DispState d_state) {
		// タップ座標に対応するステージを取得
		// (対応するステージがない場合はnull)
		Stage stage = d_state.getStage((int)(e.getX() / m_parent.getDensity()),
				(int)(e.getY() / m_parent.getDensity()));
		// The coordinates are divided by density before the hit test. A tap is ignored while a
		// dialog is open.
		if ((stage != null) && !m_parent.isDialogOpening()) {
			// 表示するステージが存在する場合は
			// ステージスタックを消去し、ステージを表示する
			m_parent.clearStageStack();
			// The stage stack is cleared first, so the tapped stage starts a new history.
			m_parent.display(stage, null);
			return true;
		}
		// 表示するステージが存在しない場合はfalseを返し終了
		return false;
	}

	/**
	 * タップダウン処理を行う<br>
	 *
	 * @param e タップしたイベント
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * スクロールを行う<br>
	 *
	 * @param e2 タップイベント
	 */
	@Override
	public boolean onScroll(MotionEvent e2) {
		return false;
	}

	/**
	 * 組合せメニューを表示する<br>
	 *
	 * @param e タップしたイベント
	 * @param d_state 画面表示情報
	 */
	@Override
	public void onLongPress(MotionEvent e, DispState d_state) {

		// 画面表示情報からタップ座標に対応するステージ情報を取得する
		Stage stage = d_state.getStage((int)(e.getX() / m_parent.getDensity()),
				(int)(e.getY() / m_parent.getDensity()));
		// Unlike a tap, a long press does not check for an open dialog.
		if (stage != null) {
			// 該当するステージが存在する場合は組合せメニューダイアログを表示する
			m_parent.showMenu(stage);
		}
	}

	/**
	 * タップアップ処理を行う
	 */
	@Override
	public void onUp() { }

	/**
	 * 画面回転時用退避データを生成する<br>
	 *
	 * @return 画面回転時用退避データ
	 */
	@Override
	public Bundle onSaveInstanceState() {
		// There is no state to keep, so null is returned instead of a Bundle.
		return null;
	}

	/**
	 * 画面回転時用退避データから復元する<br>
	 *
	 * @param bundle データ
	 */
	@Override
	public void onRestoreInstanceState(Bundle bundle) { }

	/**
	 * 状態をクリアする<br>
	 */
	@Override
	public void clear() { }

	/**
	 * 後処理を行う<br>
	 */
	@Override
	public void post() { }

	/**
	 * 組合せ情報を取得する
	 *
	 * @return 組合せ情報
	 */
	@Override
	public LotInfo getLotInfo() {
		return null;
	}

	/**
	 * 選択された文字を取得する
	 *
	 * @return 選択された文字
	 */
	@Override
	public FreeStr getSelFreeStr() {
		return null;
	}
}
