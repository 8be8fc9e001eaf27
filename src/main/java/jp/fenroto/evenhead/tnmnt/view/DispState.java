/*
 * Contract for a display state: paints onto a GraphicView's canvas, reports size, maps points to
 * stages, supplies lot info.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Canvas;

import jp.fenroto.evenhead.tnmnt.data.Stage;

/**
* 表示の状態クラスのインターフェース
*/
interface DispState{
    void paint(Canvas canvas, GraphicView obj);
    int getWidth();
    int getHeight();
    Stage getStage(int x, int y);

    LotInfo getLotInfo();
}
