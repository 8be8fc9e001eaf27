package jp.fenroto.evenhead.tnmnt.view;

import android.os.Bundle;
import android.view.MotionEvent;

import jp.fenroto.evenhead.tnmnt.data.FreeStr;
import jp.fenroto.evenhead.tnmnt.data.Tab;

/**
 * ジェスチャ状態組合せ変更
 */
class GestureStateLot implements GestureState {
    /**
     * 親
     */
    private final TnmntActivity m_parent;
    /**
     * グラフィックビュー
     */
    private final GraphicView m_view;
    /**
     * 画面表示タブ情報
     */
    private final Tab m_tab;
    /**
     * 組合せ情報
     */
    private final LotInfo m_lot_info;

    /**
     * コンストラクタ
     *
     * @param parent 親
     * @param view   表示用グラフィックビュー
     * @param tab    表示タブ情報
     * @param l_info 組合せ情報
     */
    GestureStateLot(TnmntActivity parent, GraphicView view, Tab tab, LotInfo l_info) {
        // フィールドを設定
        m_parent = parent;
        m_view = view;
        m_tab = tab;
        m_lot_info = l_info;
    }

    /**
     * ジェスチャモードを取得する<br>
     *
     * @return ジェスチャモード
     */
    @Override
    public GestureMode getGestureMode() {
        return GestureMode.LOT;
    }

    /**
     * シングルタップ確定時の処理を行う<br>
     * プレースまたはグループを選択状態にし、選択が完了した場合は組合せ確認画面を表示する。
     *
     * @param e       タップしたイベント
     * @param d_state 現在の画面表示状態
     * @return 選択処理を行った場合はtrue
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, DispState d_state) {
        boolean rv = true;
        boolean selected = false;
        // 密度で割って座標に変換
        float density = m_parent.getDensity();
        // Dividing by density and truncating gives the hit-test coordinate. For example, 301px at
        // density 2.0 gives 150.
        int x = (int) (e.getX() / density);
        int y = (int) (e.getY() / density);
        // 座標に対応するプレースIDを取得
        int place = m_lot_info.getPlace(x, y);
        // An id of 0 means no hit, or nothing selected yet. A place takes precedence: a group is
        // looked up only when the tap hits no place.
        if (place > 0) {
            if (m_lot_info.getPlace() == 0) {
                // プレースを未選択の場合、
                // プレースを選択状態にする。
                selected = m_lot_info.setPlace(place);
                // The view is redrawn whether or not setPlace reports the selection complete.
                m_view.invalidate();
            } else {
                // When a place is already selected, another place tap is not consumed.
                rv = false;
            }
        } else {
            // プレース以外の場合、座標に対応するグループIDを取得
            int group = m_lot_info.getGroup(x, y);
            // A group can be chosen only while no group is selected.
            if ((group > 0) && (m_lot_info.getGroup() == 0)) {
                // グループを未選択の場合、
                // グループを選択状態にする。
                selected = m_lot_info.setGroup(group);
                // The confirm screen below opens only when a setter reports the selection
                // complete.
                m_view.invalidate();
            } else {
                rv = false;
            }
        }
        // 選択が完了した場合は組合せ確認画面を表示
        if (selected)
            m_parent.showLotConfirm(m_lot_info.getStage());
        // The result is true when the tap chose a place or group, even if the selection is not yet
        // complete.
        return rv;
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
     * 長押し時の処理を行う(処理なし)<br>
     *
     * @param e       タップしたイベント
     * @param d_state 画面表示情報
     */
    @Override
    public void onLongPress(MotionEvent e, DispState d_state) {
    }

    /**
     * タップアップ処理を行う
     */
    @Override
    public void onUp() {
    }

    /**
     * 画面回転時用退避データを生成する<br>
     *
     * @return 画面回転時用退避データ
     */
    @Override
    public Bundle onSaveInstanceState() {
        return null;
    }

    /**
     * 画面回転時用退避データから復元する<br>
     *
     * @param bundle データ
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
    }

    /**
     * 状態をクリアする<br>
     */
    @Override
    public void clear() {
    }

    /**
     * 後処理を行い、タブの組合せ情報を消去する<br>
     */
    @Override
    public void post() {
        // This clears the tab's lot info, but m_lot_info is still held here and returned by
        // getLotInfo.
        m_tab.clearLotInfo();
    }

    /**
     * 組合せ情報を取得する
     *
     * @return 組合せ情報
     */
    @Override
    public LotInfo getLotInfo() {
        return m_lot_info;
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
