/*
 * Draws a tournament bracket laid out horizontally. The first tNum teams in getNextTeam order
 * (tNum is the team count under the final's upper stage) are listed at the left edge, the rest at
 * the right edge, and both sides climb toward the final at the centre. paint, getStage, getLotInfo
 * and getCenterY all replay the same pairing walk: per round, the first child's line y waits in a
 * slot until its sibling arrives, and the pair's midpoint becomes the parent's y. All coordinates
 * are unscaled layout units, and the right side is the left side mirrored about midLineX.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

//=================================================================================================
// 表示モード[両側から中央(横向き)]
//=================================================================================================
class DispStateHorzBothSide extends AbstDispState {

	//--- コンストラクタ
	// 引数	TnmntActivity	(in)	親Activity
	//		Tab				(in)	トーナメント
	DispStateHorzBothSide(TnmntActivity _parent,Tab _tab) {

		// 基底クラスのコンストラクタ
		super(_parent,_tab);

	}

	//--- 描画
	// 引数	Canvas		(in)	Canvas
	//		GraphicView	(in)	自View
	@Override
	public void paint(Canvas _cv,GraphicView _view) {

		// 画面用の倍率を取得
		float	screenDensity = m_parent.getDensity();

		// 描画範囲を取得
		int drawStartX = (int) (_view.getStartX() / screenDensity);
		// The visible range is divided by the density so that it uses the same unscaled units as
		// the layout, because the canvas is scaled by the density right after this.
		int drawStartY = (int) (_view.getStartY() / screenDensity);
		int drawEndX = (int) (_view.getEndX() / screenDensity);
		int drawEndY = (int) (_view.getEndY() / screenDensity);

		// View全体に対して拡大
		_cv.scale(screenDensity,screenDensity);

		// 背景色を設定
		RgbColor	bc = m_tab.getBackColor();
		// The background is filled first, and later steps paint over it in the same background
		// colour to blank out a label's box before drawing text on it.
		_cv.drawColor(Color.rgb(bc.getRed(),bc.getGreen(),bc.getBlue()));

		// 描画用Paintを取得
		Paint		paint = _view.getPaint();
		// Every text row is 16 units high; drawing at y - ascent puts the top of the glyphs at y,
		// so y always means the top of a 16-unit row.
		paint.setTextSize(16.0f);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();

		// 最終ステージを取得
		Stage stg = m_tab.getStart();
		// The final is the stage with no next stage, and its upper stage's team count gives tNum,
		// the number of teams on the left side.
		while (stg.getNextStage() != null) {

			// 次ステージ取得
			stg = stg.getNextStage();

		}

		// チーム総数を取得
		int tNum = stg.getUpStage().getTeamNum();

		// 中央のY座標を取得
		int[] centerY = getCenterY(tNum);

		// スレッド縦線配列を作成
		Stage[]	tLineStg = new Stage[10];

		// スレッド位置配列を作成
		int[]	tPos = new int[10];
		// tPos and tLineStg are indexed by round - 1, so rounds 1 to 10 fit. A tPos value of 0
		// means no child line in that round is waiting for its sibling; any positive value is the
		// y of the waiting upper child.
		for (int r = 0;(r < 10);r++) {

			// 位置配列を初期化
			tPos[r] = 0;

		}

		//--- 各トーナメントの最大最小Y座標を作成
		int[][]	drawMostTop = new int[10][2];
		// Per round column, [0] holds the left side and [1] the right side. The starting values
		// MAX_VALUE and 0 make the first real y replace both extents.
		int[][] drawMostEnd = new int[10][2];
		for (int r = 0;(r < 10);r++) {

			// 最大・最小Y座標を初期化
			drawMostTop[r][0] = (int) Integer.MAX_VALUE;
			drawMostTop[r][1] = (int) Integer.MAX_VALUE;
			drawMostEnd[r][0] = 0;
			drawMostEnd[r][1] = 0;

		}

		// 設定値をローカル変数にコピー
		int teamNameWidth = m_tab.getTeamNameWidth();
		int round1StageWidth = m_tab.getRound1StageWidth();
		int stageWidth = m_tab.getStageWidth();
		// midLineX is the x of the final's vertical line. Example: name width 100, round-1 width
		// 80, stage width 60 and 4 rounds give 100+80+60*3 = 360, so the whole drawing is 720 wide
		// and a left-side x maps to 720 - x on the right.
		int midLineX = teamNameWidth + round1StageWidth
			+ stageWidth * (m_tab.getMaxRound() - 1);
		int drawWidth = midLineX * 2;

		//--- トーナメント名の描画
		if (drawStartY <= 16) {
			// The title is drawn at x = 80 in the top 16-unit row, and only when that row or its
			// text can be in view.
			Embel emb = m_tab.getTitleColor();
			RgbColor col = emb.getColor();
			paint.setColor(Color.rgb(col.getRed(),col.getGreen(),col.getBlue()));
			paint.setFakeBoldText(emb.isBold());
			paint.setTextSkewX(emb.isItalic() ? -0.5f : 0);
			paint.setUnderlineText(emb.isUnderline());
			String title = m_tab.getTitle();
			// 画面に入るなら描画
			if (drawStartX <= 80 + paint.measureText(title))
				_cv.drawText(title,80,
					-metrics.ascent,paint);
		}


		//--- 色設定
		RgbColor defc = m_tab.getDefaultColor();
		// The decoration is reset to the default colour with no bold, skew or underline, so the
		// round names and lines below don't inherit the title's style.
		int defaultCol = Color.rgb(defc.getRed(),defc.getGreen(),defc.getBlue());
		RgbColor col;
		paint.setColor(defaultCol);
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0);
		paint.setUnderlineText(false);

		//--- ラウンド名の描画
		if (drawStartY <= 48) {

			// ラウンド名を取得
			int maxRound = m_tab.getMaxRound();
			// The round-1 label is centred in the round-1 column, which starts at teamNameWidth;
			// the same label then appears on the mirrored right-hand column. Round labels sit in
			// the row from y = 32 to 48.
			String roundStr = getRoundStr(1);
			float strWidth = paint.measureText(roundStr);

			// 描画X座標を取得
			int drawX = (int) (teamNameWidth
						+ (round1StageWidth - strWidth) / 2);

			// 左右それぞれの対戦名を描画
			if (drawX + strWidth >= drawStartX && drawX <= drawEndX)
				_cv.drawText(roundStr,drawX,
					32 - metrics.ascent,paint);
			// This mirrors the centred left x of the column instead of the label's start. Example:
			// drawWidth 720, names 100, round-1 width 80, label 40 gives 720 - (180 - 20) = 560,
			// so the label spans 560 to 600 inside the 540 to 620 column.
			drawX = (int) (drawWidth - (teamNameWidth + round1StageWidth
						- (round1StageWidth - strWidth) / 2));
			if (drawX + strWidth >= drawStartX && drawX <= drawEndX)
				_cv.drawText(roundStr,drawX,
					32 - metrics.ascent,paint);
			// Rounds 2 to maxRound-1 are each centred in their stageWidth column on both sides.
			// This loop runs no times when maxRound is 2 or less.
			for (int r = 1;(r < maxRound - 1);r++) {
				roundStr = getRoundStr(r + 1);
				strWidth = paint.measureText(roundStr);
				drawX = (int) (teamNameWidth + round1StageWidth
							+ stageWidth * (r - 1)
							+ (stageWidth - strWidth) / 2);
				if (drawX + strWidth >= drawStartX && drawX <= drawEndX)
					_cv.drawText(roundStr,drawX,
						32 - metrics.ascent,paint);
				drawX = (int) (drawWidth - (teamNameWidth + round1StageWidth
							+ stageWidth * r
							- (stageWidth - strWidth) / 2));
				if (drawX + strWidth >= drawStartX && drawX <= drawEndX)
					_cv.drawText(roundStr,drawX,
						32 - metrics.ascent,paint);
			}
			// The final's label is centred on midLineX, which is the centre of the drawing, so it
			// is drawn only once.
			roundStr = getRoundStr(maxRound);
			strWidth = paint.measureText(roundStr);
			drawX = (int) (teamNameWidth + round1StageWidth
					+ stageWidth * (maxRound - 1)
					- strWidth / 2);
			if (drawX + strWidth >= drawStartX && drawX <= drawEndX)
				_cv.drawText(roundStr,drawX,
					32 - metrics.ascent,paint);
		}

		//--- 主要ノードの描画
		stg = m_tab.getStart();
		RgbColor winc = m_tab.getWinColor();
		int winColor = Color.rgb(winc.getRed(),winc.getGreen(),winc.getBlue());
		// Each team is visited in getNextTeam order. Its name and first horizontal line are drawn,
		// and then the walk climbs through parents as long as its arrival completes a pair.
		for (int nd = 0;(stg != null);nd++) {

			// Y座標を取得
			int drawY;
			int drawX;
			// The side offset centerY[2] - centerY[n] shifts each side down so that the line
			// feeding the final lands at centerY[2] on both sides. Team rows start at 48 and are
			// spaced 48 apart.
			if (nd < tNum) {
				// 左側の大会の場合
				drawY = (nd + 1) * 48
						+ centerY[2] - centerY[0];
				drawX = 0;
			}
			else {
				// 右側の大会の場合
				drawY = (nd - tNum + 1) * 48
						+ centerY[2] - centerY[1];
				drawX = drawWidth - teamNameWidth;
			}

			// チーム名を書く
			if (drawX + teamNameWidth >= drawStartX && drawX <= drawEndX
				&& drawY + 16 >= drawStartY
				&& drawY <= drawEndY) {
				//--- 色・装飾を取得
				Embel emb = m_tab.getTeamColor(stg);
				col = emb.getColor();
				paint.setColor(Color.rgb(col.getRed(),col.getGreen(),col.getBlue()));
				paint.setFakeBoldText(emb.isBold());
				paint.setTextSkewX(emb.isItalic() ? -0.5f : 0);
				paint.setUnderlineText(emb.isUnderline());
				// 表示する名前を作成
				String dspName = stg.getName().substring(0,
								paint.breakText(stg.getName(),true,
								teamNameWidth - 8, null));
				// Left names are right-aligned to end 8 units before the name column edge; right
				// names start 8 units past the mirrored edge. Both were first cut by breakText to
				// fit teamNameWidth - 8.
				if (nd < tNum) {
					float width = paint.measureText(dspName);
					_cv.drawText(dspName,teamNameWidth - width - 8,
						drawY - metrics.ascent,paint);
				}
				else {
					_cv.drawText(dspName,drawWidth - teamNameWidth + 8,
						drawY - metrics.ascent,paint);
				}
			}

			// 親ノードを取得
			Stage localStg = stg.getNextStage();
			// The horizontal line runs from the name column to the vertical line of the team's
			// first match round, so a team with a bye has a longer line. Example: first match in
			// round 3 gives localX2 = names + round1 + 2*stageWidth + 1.
			int round = localStg.getStage();
			int localY;
			if (nd < tNum)
				localY = (nd + 1) * 48 + 8
						+ centerY[2] - centerY[0];
			else
				localY = (nd - tNum + 1) * 48 + 8
						+ centerY[2] - centerY[1];
			int localX1;
			int localX2;
			if (nd < tNum) {
				localX1 = teamNameWidth;
				localX2 = teamNameWidth + round1StageWidth
					+ (round - 1) * stageWidth + 1;
			}
			else {
				localX1 = drawWidth - (teamNameWidth + round1StageWidth
						+ (round - 1) * stageWidth);
				localX2 = drawWidth - teamNameWidth - 1;
			}
			// A team that won its first match gets a 5-unit-high band from localY-2 to localY+3 in
			// the win colour; otherwise it gets a 1-unit line in the default colour. Both are
			// clipped to the visible range.
			if (localStg.getWinner() == stg) {
				// 自分が勝者の場合
				if (localX2 >= drawStartX && localX1 <= drawEndX
					&& localY + 3 >= drawStartY
					&& localY - 2 <= drawEndY) {
					paint.setColor(winColor);
					if (localX1 < drawStartX)
						localX1 = drawStartX;
					if (localX2 > drawEndX)
						localX2 = drawEndX;
					_cv.drawRect(localX1,localY - 2,
						localX2,localY + 3,paint);
				}
			}
			else {
				// 敗者の場合
				if (localX2 >= drawStartX && localX1 <= drawEndX
					&& localY >= drawStartY && localY <= drawEndY) {
					paint.setColor(defaultCol);
					if (localX1 < drawStartX)
						localX1 = drawStartX;
					if (localX2 > drawEndX)
						localX2 = drawEndX;
					_cv.drawLine(localX1,localY,
						localX2,localY,paint);
				}
			}
			// The match is stored as the pending stage of its round. Every column up to that
			// round, 0 to round-1, has its y extents widened, because the team's horizontal line
			// crosses all of them.
			tLineStg[round - 1] = localStg;
			int depth;
			if (nd < tNum)
				depth = -1;
			else
				depth = 1;
			if (depth < 0) {
				// 左側の大会
				for (int r = 0;(r < round);r++) {
					if (drawMostTop[r][0] > localY)
						drawMostTop[r][0] = localY;
					if (drawMostEnd[r][0] < localY)
						drawMostEnd[r][0] = localY;
				}
			}
			else {
				// 右側の大会
				for (int r = 0;(r < round);r++) {
					if (drawMostTop[r][1] > localY)
						drawMostTop[r][1] = localY;
					if (drawMostEnd[r][1] < localY)
						drawMostEnd[r][1] = localY;
				}
			}
			// The pairing loop runs once per level. It parks the line and stops if no sibling is
			// waiting, and otherwise draws the vertical connector at this round and climbs to the
			// parent with the midpoint y.
			while (true) {
				// 縦線の上端Y座標を取得
				int topY = tPos[round - 1];
				// The upper child arrives first, so its y is recorded and the climb stops until
				// the lower child of the same match is processed.
				if (topY <= 0) {
					// 対になる線がまだ無いので位置を記録
					tPos[round - 1] = localY;
					break;
				}
				// Y座標を取得(縦線の中間)
				int midY = (topY + localY) / 2;
				// 縦線の下端Y座標を取得
				int btmY;
				// Unless isAfterLotRound reports this round, the thin segment is trimmed where a
				// child stage already has a winner, so it starts below and stops at the edges of
				// that child's thick band.
				if (!m_tab.isAfterLotRound(round)) {
					if (tLineStg[round - 1].getUpStage()
							.getWinner() != null)
						topY += 3;
					if (tLineStg[round - 1].getDownStage()
							.getWinner() != null)
						btmY = localY - 3;
					else
						btmY = localY;
				}
				else {
					btmY = localY;
				}
				int midLY;
				int midRY;
				// The pending stage of this round is the match being closed, so its next stage is
				// the parent and its winner decides which half of the connector is thick.
				Stage parentStg = tLineStg[round - 1].getNextStage();
				Stage winner = tLineStg[round - 1].getWinner();
				// With no parent, the pending stage is the final, and the connector is a
				// horizontal line at centerY[2] joining both sides instead of a vertical one.
				if (parentStg == null) {
					// upEndX and dnEndX are the x positions where the two finalists' lines end on
					// the left and right sides; grdEndX is the final's own x. Each end moves 3
					// units toward the centre when that finalist's stage has a winner.
					int upEndX = teamNameWidth + round1StageWidth
						+ (tLineStg[round - 1].getUpStage().getStage() - 1)
						* stageWidth;
					int dnEndX = drawWidth - (teamNameWidth + round1StageWidth
							+ (tLineStg[round - 1].getDownStage().getStage()
								- 1) * stageWidth);
					int grdEndX = teamNameWidth + round1StageWidth
								+ (tLineStg[round - 1].getStage() - 1)
									* stageWidth;
					if (tLineStg[round - 1].getUpStage()
							.getWinner() != null)
						upEndX += 3;
					if (tLineStg[round - 1].getDownStage()
							.getWinner() != null)
						dnEndX -= 3;
					// When the upper (left) finalist won, the thick band runs from the left end to
					// the centre and the thin line from the centre to the right end. The
					// lower-winner branch below mirrors this.
					if (winner == tLineStg[round - 1].getUpStage()) {
						// 上部大会の場合
						if (centerY[2] >= drawStartY
							&& centerY[2] <= drawEndY
							&& dnEndX + 1 >= drawStartX
							&& grdEndX + 3 <= drawEndX) {
							if (grdEndX + 3 < drawStartX)
								midLY = drawStartX;
							else
								midLY = grdEndX + 3;
							if (dnEndX + 1 > drawEndX)
								midRY = drawEndX;
							else
								midRY = dnEndX + 1;
							paint.setColor(defaultCol);
							_cv.drawLine(midLY,centerY[2],
								midRY,centerY[2],paint);
						}
						if (centerY[2] + 3 >= drawStartY
							&& centerY[2] - 2 <= drawEndY
							&& grdEndX + 3 >= drawStartX
							&& upEndX - 5 <= drawEndX) {
							if (upEndX - 5 < drawStartX)
								midLY = drawStartX;
							else
								midLY = upEndX - 5;
							if (grdEndX + 3 > drawEndX)
								midRY = drawEndX;
							else
								midRY = grdEndX + 3;
							paint.setColor(winColor);
							_cv.drawRect(midLY,
								centerY[2] - 2,
								midRY,
								centerY[2] + 3,paint);
						}
						// A thick vertical bar of height stageWidth rises from the final line at
						// grdEndX to mark the champion. midLY and midRY hold clipped y values
						// here, not x values.
						if (grdEndX + 3 >= drawStartX
							&& grdEndX - 2 <= drawEndX
							&& centerY[2] + 3 >= drawStartY
							&& centerY[2] - stageWidth <= drawEndY) {
							if (centerY[2] - stageWidth < drawStartY)
								midLY = drawStartY;
							else
								midLY = centerY[2] - stageWidth;
							if (centerY[2] + 3 > drawEndY)
								midRY = drawEndY;
							else
								midRY = centerY[2] + 3;
							paint.setColor(winColor);
							_cv.drawRect(grdEndX - 2,
								midLY,
								grdEndX + 3,
								midRY,paint);
						}
					}
					else if (winner == tLineStg[round - 1].getDownStage()) {
						// 下部大会の場合
						if (centerY[2] >= drawStartY
							&& centerY[2] <= drawEndY
							&& grdEndX - 2 >= drawStartX
							&& upEndX <= drawEndX) {
							if (upEndX < drawStartX)
								midLY = drawStartX;
							else
								midLY = upEndX;
							if (grdEndX - 2 > drawEndX)
								midRY = drawEndX;
							else
								midRY = grdEndX - 2;
							paint.setColor(defaultCol);
							_cv.drawLine(midLY,centerY[2],
								midRY,centerY[2],paint);
						}
						if (centerY[2] + 3 >= drawStartY
							&& centerY[2] - 2 <= drawEndY
							&& dnEndX + 6 >= drawStartX
							&& grdEndX - 2 <= drawEndX) {
							if (grdEndX - 2 < drawStartX)
								midLY = drawStartX;
							else
								midLY = grdEndX - 2;
							if (dnEndX + 6 > drawEndX)
								midRY = drawEndX;
							else
								midRY = dnEndX + 6;
							paint.setColor(winColor);
							_cv.drawRect(midLY,
								centerY[2] - 2,
								midRY,
								centerY[2] + 3,paint);
						}
						if (grdEndX + 3 >= drawStartX
							&& grdEndX - 2 <= drawEndX
							&& centerY[2] + 3 >= drawStartY
							&& centerY[2] - stageWidth <= drawEndY) {
							if (centerY[2] - stageWidth < drawStartY)
								midLY = drawStartY;
							else
								midLY = centerY[2] - stageWidth;
							if (centerY[2] + 3 > drawEndY)
								midRY = drawEndY;
							else
								midRY = centerY[2] + 3;
							paint.setColor(winColor);
							_cv.drawRect(grdEndX - 2,
								midLY,
								grdEndX + 3,
								midRY,paint);
						}
					}
					else {
						// どれでもない場合
						if (centerY[2] >= drawStartY
							&& centerY[2] <= drawEndY
							&& dnEndX + 1 >= drawStartX
							&& upEndX <= drawEndX) {
							if (upEndX < drawStartX)
								midLY = drawStartX;
							else
								midLY = upEndX;
							if (dnEndX + 1 > drawEndX)
								midRY = drawEndX;
							else
								midRY = dnEndX + 1;
							paint.setColor(defaultCol);
							_cv.drawLine(midLY,centerY[2],
								midRY,centerY[2],paint);
						}
						// With no winner yet, the centre mark is a thin vertical line of the same
						// height instead of the bar.
						if (grdEndX >= drawStartX && grdEndX <= drawEndX
							&& centerY[2] >= drawStartY
							&& centerY[2] - stageWidth <= drawEndY) {
							if (centerY[2] - stageWidth < drawStartY)
								midLY = drawStartY;
							else
								midLY = centerY[2] - stageWidth;
							if (centerY[2] > drawEndY)
								midRY = drawEndY;
							else
								midRY = centerY[2];
							paint.setColor(defaultCol);
							_cv.drawLine(grdEndX,midLY,
								grdEndX,midRY,paint);
						}
					}
				}
				else {
					// X座標を取得
					int localX;
					// localX is the vertical line of this round on the team's side, mirrored for
					// the right side.
					if (nd < tNum)
						localX = teamNameWidth + round1StageWidth
											+ stageWidth * (round - 1);
					else
						localX = drawWidth - (teamNameWidth + round1StageWidth
									+ stageWidth * (round - 1));
					// An upper-child winner makes the upper half thick, from the stored upper y -
					// 2 down to midY + 1, while the lower half stays thin from midY to btmY + 1.
					if (winner == tLineStg[round - 1].getUpStage()) {
						// 上部大会の場合
						if (localX >= drawStartX && localX <= drawEndX
							&& btmY + 1 >= drawStartY
							&& midY <= drawEndY) {
							if (midY < drawStartY)
								midLY = drawStartY;
							else
								midLY = midY;
							if (btmY + 1 > drawEndY)
								midRY = drawEndY;
							else
								midRY = btmY + 1;
							paint.setColor(defaultCol);
							_cv.drawLine(localX,midLY,localX,midRY,paint);
						}
						if (localX + 3 >= drawStartX
							&& localX - 2 <= drawEndX
							&& midY + 1 >= drawStartY
							&& tPos[round - 1] - 2 <= drawEndY) {
							if (tPos[round - 1] - 2 < drawStartY)
								midLY = drawStartY;
							else
								midLY = tPos[round - 1] - 2;
							if (midY + 1 > drawEndY)
								midRY = drawEndY;
							else
								midRY = midY + 1;
							paint.setColor(winColor);
							_cv.drawRect(localX - 2,midLY,
								localX + 3,midRY,paint);
						}
					}
					else if (winner == tLineStg[round - 1].getDownStage()) {
						// 下部大会の場合
						if (localX >= drawStartX && localX <= drawEndX
							&& midY + 1 >= drawStartY
							&& topY <= drawEndY) {
							// A lower-child winner makes the lower half thick, from midY to localY
							// + 3, and leaves the upper half thin from topY.
							if (topY < drawStartY)
								midLY = drawStartY;
							else
								midLY = topY;
							if (midY + 1 > drawEndY)
								midRY = drawEndY;
							else
								midRY = midY + 1;
							paint.setColor(defaultCol);
							_cv.drawLine(localX,midLY,localX,midRY,paint);
						}
						if (localX + 3 >= drawStartX
							&& localX - 2 <= drawEndX
							&& localY + 3 >= drawStartY
							&& midY <= drawEndY) {
							if (midY < drawStartY)
								midLY = drawStartY;
							else
								midLY = midY;
							if (localY + 3 > drawEndY)
								midRY = drawEndY;
							else
								midRY = localY + 3;
							paint.setColor(winColor);
							_cv.drawRect(localX - 2,midLY,
								localX + 3,midRY,paint);
						}
					}
					else {
						// どれでもない場合
						if (localX >= drawStartX && localX <= drawEndX
							&& btmY + 1 >= drawStartY
							&& topY <= drawEndY) {
							// With no winner, one thin line spans from topY to btmY + 1.
							if (topY < drawStartY)
								midLY = drawStartY;
							else
								midLY = topY;
							if (btmY + 1 > drawEndY)
								midRY = drawEndY;
							else
								midRY = btmY + 1;
							paint.setColor(defaultCol);
							_cv.drawLine(localX,midLY,localX,midRY,paint);
						}
					}

					// 親ノードのラウンドを取得
					int parentRound = parentStg.getStage();
					// For a non-final parent, the first lot round after this round and up to the
					// parent's round is searched. Example: round 2, parent round 4 and lot round 3
					// give roundEnd 3; with no lot round, roundEnd ends at parentRound + 1.
					if (parentStg.getNextStage() != null) {
						// 抽選ラウンドを探す
						int roundEnd;
						for (roundEnd = round + 1;(roundEnd <= parentRound);roundEnd++) {
							if (m_tab.isLotRound(roundEnd))
								break;
						}
						int grdEndX;
						int lotX;
						// On both sides, localX is the smaller and grdEndX the larger x of the
						// horizontal line toward the parent. lotX is the centre of the lot band,
						// stageWidth * (roundEnd - 1.5) from the base.
						if (nd < tNum) {
							grdEndX = teamNameWidth + round1StageWidth
									+ stageWidth * (parentRound - 1);
							lotX = (int) (teamNameWidth + round1StageWidth
									+ stageWidth * (roundEnd - 1.5));
						}
						else {
							grdEndX = localX;
							lotX = (int) (drawWidth - (teamNameWidth + round1StageWidth
								+ stageWidth * (roundEnd - 1.5)));
							localX = drawWidth - (teamNameWidth + round1StageWidth
								+ stageWidth * (parentRound - 1));
						}
						// With a winner and a lot round on the way, a thin line spans the whole
						// run, and the thick band covers only the stretch from the child's
						// vertical line to the lot band's centre.
						if (winner != null) {
							if (roundEnd <= parentRound) {
								if (midY >= drawStartY && midY <= drawEndY
									&& grdEndX + 1 >= drawStartX
									&& localX <= drawEndX) {
									if (localX < drawStartX)
										midLY = drawStartX;
									else
										midLY = localX;
									if (grdEndX + 1 > drawEndX)
										midRY = drawEndX;
									else
										midRY = grdEndX + 1;
									paint.setColor(defaultCol);
									_cv.drawLine(midLY,midY,midRY,midY,paint);
								}
								if (midY + 3 >= drawStartY
									&& midY - 2 <= drawEndY) {
									// On the left, the thick part starts 2 before localX and ends
									// 1 past lotX. On the right it runs from lotX to 3 past
									// grdEndX, the child's vertical.
									if (nd < tNum) {
										localX -= 2;
										lotX++;
									}
									else {
										localX = lotX;
										lotX = grdEndX + 3;
									}
									if (lotX >= drawStartX && localX <= drawEndX) {
										if (localX < drawStartX)
											localX = drawStartX;
										if (lotX > drawEndX)
											lotX = drawEndX;
									}
									paint.setColor(winColor);
									_cv.drawRect(localX,
										midY - 2,
										lotX,
										midY + 3,paint);
								}
							}
							else {
								// With no lot round before the parent, the whole run to the
								// parent's vertical is thick, widened by 2 units toward the
								// child's side.
								if (midY + 3 >= drawStartY
									&& midY - 2 <= drawEndY) {
									if (nd < tNum)
										localX -= 2;
									else
										grdEndX += 2;
									if (grdEndX + 1 >= drawStartX && localX <= drawEndX) {
										if (localX < drawStartX)
											midLY = drawStartX;
										else
											midLY = localX;
										if (grdEndX + 1 > drawEndX)
											midRY = drawEndX;
										else
											midRY = grdEndX + 1;
										paint.setColor(winColor);
										_cv.drawRect(midLY,
											midY - 2,
											midRY,
											midY + 3,paint);
									}
								}
							}
						}
						else {
							// Without a winner, the run to the parent is only a thin line.
							if (midY >= drawStartY && midY <= drawEndY
								&& grdEndX + 1 >= drawStartX
								&& localX <= drawEndX) {
								if (localX < drawStartX)
									midLY = drawStartX;
								else
									midLY = localX;
								if (grdEndX + 1 > drawEndX)
									midRY = drawEndX;
								else
									midRY = grdEndX + 1;
								paint.setColor(defaultCol);
								_cv.drawLine(midLY,midY,midRY,midY,paint);
							}
						}
					}

					// The horizontal at midY crosses columns round to parentRound-1, so their
					// extents include it for sizing the lot bands.
					if (nd < tNum) {
						for (int r = round;(r < parentRound);r++) {
							if (drawMostTop[r][0] > midY)
								drawMostTop[r][0] = midY;
							if (drawMostEnd[r][0] < midY)
								drawMostEnd[r][0] = midY;
						}
					}
					else {
						for (int r = round;(r < parentRound);r++) {
							if (drawMostTop[r][1] > midY)
								drawMostTop[r][1] = midY;
							if (drawMostEnd[r][1] < midY)
								drawMostEnd[r][1] = midY;
						}
					}
				}

				// 親ノードが無くなったら終了
				if (parentStg == null)
					break;

				// The slot is cleared for the next pair of this round, and the walk moves up: the
				// parent becomes the pending stage and midY becomes the y it arrives with.
				tPos[round - 1] = 0;
				localStg = parentStg;
				round = localStg.getStage();
				tLineStg[round - 1] = localStg;
				localY = midY;
			}

			// 親をセット
			stg = stg.getNextTeam();
		}

		//--- 予選線描画
		paint.setColor(getLotColor());
		// Each lot round from 2 to maxRound-1 gets a filled band on each side, 0.6 stageWidth wide
		// and centred 1.5 columns before that round's vertical line.
		for (int r = 2;(r < m_tab.getMaxRound());r++) {
			if (m_tab.isLotRound(r)) {
				// 左側の大会の予選線
				int lotX1 = (int) (teamNameWidth + round1StageWidth
							+ stageWidth * (r - 1.8));
				int lotX2 = (int) (teamNameWidth + round1StageWidth
							+ stageWidth * (r - 1.2));
				// The band spans the column's y extents, widened by 5 above and 6 below, so it
				// covers the 5-unit thick bands at both ends.
				int lotY1 = drawMostTop[r - 1][0] - 5;
				int lotY2 = drawMostEnd[r - 1][0] + 6;
				if (lotX2 >= drawStartX && lotX1 <= drawEndX
					&& lotY2 >= drawStartY
					&& lotY1 <= drawEndY) {
					if (lotX1 < drawStartX)
						lotX1 = drawStartX;
					if (lotX2 > drawEndX)
						lotX2 = drawEndX;
					if (lotY1 < drawStartY)
						lotY1 = drawStartY;
					if (lotY2 > drawEndY)
						lotY2 = drawEndY;
					_cv.drawRect(lotX1,lotY1,lotX2,lotY2,paint);
				}
				// 右側の大会の予選線
				lotX1 = (int) (drawWidth - (teamNameWidth + round1StageWidth
							+ stageWidth * (r - 1.2)));
				lotX2 = (int) (drawWidth - (teamNameWidth + round1StageWidth
							+ stageWidth * (r - 1.8)));
				// The right band mirrors the left x range and uses the right side's own extents.
				lotY1 = drawMostTop[r - 1][1] - 5;
				lotY2 = drawMostEnd[r - 1][1] + 6;
				if (lotX2 >= drawStartX && lotX1 <= drawEndX
					&& lotY2 >= drawStartY
					&& lotY1 <= drawEndY) {
					if (lotX1 < drawStartX)
						lotX1 = drawStartX;
					if (lotX2 > drawEndX)
						lotX2 = drawEndX;
					if (lotY1 < drawStartY)
						lotY1 = drawStartY;
					if (lotY2 > drawEndY)
						lotY2 = drawEndY;
					_cv.drawRect(lotX1,lotY1,lotX2,lotY2,paint);
				}
			}
		}

		//--- 抽選画面描画
		LotInfo lotInfo = _view.getLotInfo();
		// During a lot, the selected round's band is painted over in the background colour on both
		// sides, so the group and place labels can sit there.
		if (lotInfo != null) {
			// 抽選中ラウンドの予選線を消す
			int selRound = lotInfo.getStage();
			int lotX1 = (int) (teamNameWidth + round1StageWidth
						+ stageWidth * (selRound - 1.8));
			int lotX2 = (int) (teamNameWidth + round1StageWidth
						+ stageWidth * (selRound - 1.2));
			int lotY1 = drawMostTop[selRound - 1][0] - 5;
			int lotY2 = drawMostEnd[selRound - 1][0] + 6;
			if (lotX2 >= drawStartX && lotX1 <= drawEndX
				&& lotY2 >= drawStartY
				&& lotY1 <= drawEndY) {
				if (lotX1 < drawStartX)
					lotX1 = drawStartX;
				if (lotX2 > drawEndX)
					lotX2 = drawEndX;
				if (lotY1 < drawStartY)
					lotY1 = drawStartY;
				if (lotY2 > drawEndY)
					lotY2 = drawEndY;
				paint.setColor(Color.rgb(bc.getRed(),bc.getGreen(),bc.getBlue()));
				_cv.drawRect(lotX1,lotY1,lotX2,lotY2,paint);
			}
			lotX1 = (int) (drawWidth - (teamNameWidth + round1StageWidth
						+ stageWidth * (selRound - 1.2)));
			lotX2 = (int) (drawWidth - (teamNameWidth + round1StageWidth
						+ stageWidth * (selRound - 1.8)));
			lotY1 = drawMostTop[selRound - 1][1] - 5;
			lotY2 = drawMostEnd[selRound - 1][1] + 6;
			if (lotX2 >= drawStartX && lotX1 <= drawEndX
				&& lotY2 >= drawStartY
				&& lotY1 <= drawEndY) {
				if (lotX1 < drawStartX)
					lotX1 = drawStartX;
				if (lotX2 > drawEndX)
					lotX2 = drawEndX;
				if (lotY1 < drawStartY)
					lotY1 = drawStartY;
				if (lotY2 > drawEndY)
					lotY2 = drawEndY;
				paint.setColor(Color.rgb(bc.getRed(),bc.getGreen(),bc.getBlue()));
				_cv.drawRect(lotX1,lotY1,lotX2,lotY2,paint);
			}

			// 太字とかいらない
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setUnderlineText(false);

			// チームを描画する
			for (int t = 0;(t < lotInfo.getNum());t++) {
				// 抽選レコードを取得
				LotInfoRec rec = lotInfo.getRecord(t);
				// グループ名を生成・描画位置を取得
				String grStr = "" + (char)(65 + t / 26) + (char)(65 + t % 26);
				// The group label maps t to two capital letters, t / 26 then t % 26. For example t
				// = 27 gives "BB".
				float width = paint.measureText(grStr);
				int x = rec.getGroupStrX();
				int y = rec.getGroupStrY();
				if (x + width >= drawStartX && x <= drawEndX
					&& y + 16 >= drawStartY && y <= drawEndY) {
					//--- 室名を描画
					// 対戦名をクリア
					paint.setColor(Color.rgb(bc.getRed(),bc.getGreen(),
											bc.getBlue()));
					_cv.drawRect(x,y,x + width,
								y + 16,paint);
					// 色を選択
					int lotGr = lotInfo.getGroup();
					// Group numbers are 1-based, so record t matches group t + 1. The group being
					// chosen is coloured first, then groups already set, then the default colour.
					if (lotGr == t + 1)
						// 選択中
						col = getLotSelColor();
					else if (lotInfo.hasSetGroup(t + 1))
						// 選択済み
						col = getLotFinColor();
					else
						col = defc;
					paint.setColor(Color.rgb(col.getRed(),col.getGreen(),
											col.getBlue()));
					// 対戦名描画
					_cv.drawText(grStr,x,y - metrics.ascent,paint);
				}

				// プレイス名を生成・描画位置を取得
				String plStr;
				// getGroup(t + 1) gives the group placed at place t + 1, where 0 means none. The
				// place being chosen shows "--" in the selection colour.
				int plGr = lotInfo.getGroup(t + 1);
				if (lotInfo.getPlace() == t + 1) {
					// 選択中
					plStr = "--";
					width = paint.measureText(plStr);
					x = rec.getPlaceStrX();
					y = rec.getPlaceStrY();
					if (x + width >= drawStartX && x <= drawEndX
						&& y + 16 >= drawStartY && y < drawEndY) {
						//--- 室名を描画
						// 対戦名をクリア
						paint.setColor(Color.rgb(bc.getRed(),bc.getGreen(),
												bc.getBlue()));
						_cv.drawRect(x,y,x + width,
									y + 16,paint);
						// 色を選択
						col = getLotSelColor();
						paint.setColor(Color.rgb(col.getRed(),col.getGreen(),
												col.getBlue()));
						// 対戦名描画
						_cv.drawText(plStr,x,y - metrics.ascent,paint);
					}
				}
				else if (plGr > 0) {
					// 選択済み
					plGr--;
					// A filled place shows its group's two-letter label, converted back to a
					// 0-based index first.
					plStr = "" + (char)(65 + plGr / 26) + (char)(65 + plGr % 26);
					width = paint.measureText(plStr);
					x = rec.getPlaceStrX();
					y = rec.getPlaceStrY();
					if (x + width >= drawStartX && x <= drawEndX
						&& y + 16 >= drawStartY && y < drawEndY) {
						//--- 室名を描画
						// 対戦名をクリア
						paint.setColor(Color.rgb(bc.getRed(),bc.getGreen(),
												bc.getBlue()));
						_cv.drawRect(x,y,x + width,
									y + 16,paint);
						// 色を選択
						col = getLotFinColor();
						paint.setColor(Color.rgb(col.getRed(),col.getGreen(),
												col.getBlue()));
						// 対戦名描画
						_cv.drawText(plStr,x,y - metrics.ascent,paint);
					}
				}
			}
		}
		else {
			//--- 試合情報描画
			for (int t = 0;(t < m_tab.getTeamNum() - 2);t++) {
				//--- 情報を描く対戦を取得
				int x;
				int y;
				// Each match comment sits in the 16-unit row centred between two neighbouring team
				// lines. The left side has tNum - 1 gaps and the right side has the rest, teamNum
				// - 2 in total. Rows out of view are skipped.
				if (t < tNum - 1) {
					// 左側の大会
					y = (t + 1) * 48 + 16 + 8
							+ centerY[2] - centerY[0];
					x = teamNameWidth + 10;
					if (y + 16 < drawStartY || y > drawEndY)
						continue;
					// The match owning the gap is found by hit-testing a point 10 units inside the
					// name column edge at the row's y, reusing getStage.
					stg = getStage(x,y);
				}
				else {
					// 右側の大会
					y = (t - tNum + 2) * 48
						+ 16 + 8 + centerY[2] - centerY[1];
					x = drawWidth - (teamNameWidth + 10);
					if (y + 16 < drawStartY || y > drawEndY)
						continue;
					stg = getStage(x,y);
				}

				// コメントを書く準備をする
				Embel emb = stg.getLineCommentColor();
				paint.setFakeBoldText(emb.isBold());
				paint.setTextSkewX(emb.isItalic() ? -0.5f : 0);
				paint.setUnderlineText(emb.isUnderline());
				// コメントを切り出す
				String str = stg.getLineComment().substring(0,
							paint.breakText(stg.getLineComment(),true,
							teamNameWidth + round1StageWidth
							+ (stg.getStage() - 1) * stageWidth
							- 24 - 16, null));
				// The comment was cut to fit from the name column to the match's vertical line,
				// less 40. On the left it is right-aligned to end 8 before that vertical, after
				// its box is blanked.
				if (t < tNum - 1) {
					float width = paint.measureText(str);
					x = (int) (teamNameWidth + round1StageWidth
						+ stageWidth * (stg.getStage() - 1) - width - 8);
					if (x + width >= drawStartX && x < drawEndX) {
						paint.setColor(Color.rgb(bc.getRed(),
												bc.getGreen(),bc.getBlue()));
						_cv.drawRect(x,y,x + width,y + 16,paint);
						col = emb.getColor();
						paint.setColor(Color.rgb(col.getRed(),
												col.getGreen(),col.getBlue()));
						_cv.drawText(str,x,y - metrics.ascent,paint);
					}
				}
				else {
					// On the right it starts 8 units past the mirrored vertical line and runs
					// outward.
					x = drawWidth - (teamNameWidth + round1StageWidth
										+ stageWidth * (stg.getStage() - 1)
										- 8);
					float width = paint.measureText(str);
					if (x + width >= drawStartX && x < drawEndX) {
						paint.setColor(Color.rgb(bc.getRed(),
											bc.getGreen(),bc.getBlue()));
						_cv.drawRect(x,y,x + width,y + 16,paint);
						col = emb.getColor();
						paint.setColor(Color.rgb(col.getRed(),
											col.getGreen(),col.getBlue()));
						_cv.drawText(str,x,y - metrics.ascent,paint);
					}
				}
			}

			//--- 決勝戦のコメントを取得
			int x = teamNameWidth + round1StageWidth
							+ stageWidth * (m_tab.getMaxRound() - 1);
			// The final's comment is drawn vertically in a 16-unit-wide band centred on the
			// final's vertical line.
			int x1 = x - 8;
			int x2 = x + 8;
			if (x2 < drawStartX || x1 > drawEndX)
				// 範囲外
				;
			else {
				// The probe point lies 10 below the final line, inside the region that getStage
				// reports as the final.
				stg = getStage(x1,centerY[2] + 10);
				// コメントを書く準備をする
				Embel emb = stg.getLineCommentColor();
				paint.setFakeBoldText(emb.isBold());
				paint.setTextSkewX(emb.isItalic() ? -0.5f : 0);
				paint.setUnderlineText(false);
				// コメントを切り出す
				int overflowLine = ((int) (getHeight() / screenDensity) - (centerY[2] + 8))
									/ 16 - 1;
				// The text is cut to the 16-unit rows that fit between centerY[2] + 8 and the
				// layout height, less one. Example: height 400 and centerY 116 give (400 - 124) /
				// 16 - 1 = 16 characters.
				String str = stg.getLineComment();
				if (str.length() > overflowLine)
					str = str.substring(0,overflowLine);
				if (centerY[2] + 8 + str.length() * 16 < drawStartY
					|| centerY[2] + 8 > drawEndY)
					// 範囲外
					;
				else {
					paint.setColor(Color.rgb(bc.getRed(),
											bc.getGreen(),bc.getBlue()));
					// One 16-unit row is blanked per character before drawHText draws the text
					// from the top of the band.
					_cv.drawRect(x1,centerY[2] + 8,
								x2,centerY[2] + 8
									+ str.length() * 16,paint);
					col = emb.getColor();
					paint.setColor(Color.rgb(col.getRed(),
									col.getGreen(),col.getBlue()));
					drawHText(_cv,str,x1,centerY[2] + 8,
						emb.isUnderline(),paint);
				}
			}
		}

		// フリー文字列描画
		paintFreeStr(_cv,paint,_view);

	}

	//--- 指定された座標のステージを取得
	// 引数	int		x	(in)	X座標
	//		int		y	(in)	Y座標
	// 戻値	Stage
	@Override
	public Stage getStage(int _x,int _y) {

		// 最終ステージを取得
		Stage stg = m_tab.getStart();
		// getStage reports the team whose name row contains the point, or the match whose
		// connector area contains it, or null. It rebuilds the same layout values as paint.
		while (stg.getNextStage() != null) {

			// 次ステージ取得
			stg = stg.getNextStage();

		}

		// チーム総数を取得
		int tNum = stg.getUpStage().getTeamNum();

		// 中央のY座標を取得
		int[] centerY = getCenterY(tNum);

		// 設定値をローカル変数にコピー
		int teamNameWidth = m_tab.getTeamNameWidth();
		int round1StageWidth = m_tab.getRound1StageWidth();
		int stageWidth = m_tab.getStageWidth();
		int midLineX = teamNameWidth + round1StageWidth
			+ stageWidth * (m_tab.getMaxRound() - 1);
		int drawWidth = midLineX * 2;

		//--- クリックされたかどうかを検出(対戦名)
		if (_x < teamNameWidth) {
			// 左側対戦名をクリックした場合
			int n;
			// Left name rows start at centerY[2] + 48 - centerY[0] and are 48 tall. Example: with
			// an offset of 0, y = 130 gives (130 - 48) / 48 = 1, which is team 1.
			if (_y < centerY[2] + 48 - centerY[0])
				// 上外
				return null;
			else if ((n = (_y - (centerY[2] + 48 - centerY[0]))
				/ 48) >= tNum)
				// 下外
				return null;
			else
				// 左NODE選択
				return m_tab.getTeam(n);
		}
		else if (_x > drawWidth - teamNameWidth) {
			// 右側対戦名をクリックした場合
			int n;
			// Right rows count from tNum, and indexes at or past getTeamNum fall outside.
			if (_y < centerY[2] + 48 - centerY[1])
				// 上外
				return null;
			else if ((n = (_y - (centerY[2] + 48 - centerY[1]))
				/ 48 + tNum) >= m_tab.getTeamNum())
				// 下外
				return null;
			else
				// 右NODE選択
				return m_tab.getTeam(n);
		}

		//--- クリックされたかどうかを検出(勝ち上がり線)
		stg = m_tab.getStart();
		// The pairing walk is replayed without drawing, so the match regions match the drawn
		// lines.
		int[]	tPos = new int[10];
		Stage[]	tLineStg = new Stage[10];
		for (int r = 0;(r < 10);r++) {
			tPos[r] = 0;
		}
		for (int nd = 0;(stg != null);nd++) {
			Stage localStg = stg.getNextStage();
			int round = localStg.getStage();
			int localY;
			if (nd < tNum)
				localY = centerY[2] + (nd + 1) * 48 + 8
						- centerY[0];
			else
				localY = centerY[2] + (nd - tNum + 1) * 48 + 8
						- centerY[1];
			tLineStg[round - 1] = localStg;
			while (true) {
				if (tPos[round - 1] <= 0) {
					// 対になる線がまだ無いので位置を記録
					tPos[round - 1] = localY;
					break;
				}
				// parentノード検索
				Stage parentStg = tLineStg[round - 1].getNextStage();
				if (parentStg == null) {
					// 決勝線
					int lX1 = teamNameWidth + round1StageWidth
								+ stageWidth
									* (tLineStg[round - 1].getUpStage().getStage() - 1);
					int lX2 = drawWidth - (teamNameWidth + round1StageWidth
								+ stageWidth
									* (tLineStg[round - 1].getDownStage().getStage() - 1));
					// The final is hit anywhere between the two finalists' line ends and below
					// centerY[2], with no lower limit.
					if (_x > lX1 && _x < lX2 && _y > centerY[2]) {
						return tLineStg[round - 1];
					}
				}
				else {
					// 途中の勝ち上がり線のヒットを調べる
					if (_y >= tPos[round - 1] && _y < localY) {
						// A match is hit between its upper and lower child lines, on the inner
						// side of its vertical line, which is left of it on the left side and
						// right of it on the right side.
						if ((nd < tNum && _x < teamNameWidth + round1StageWidth
									+ stageWidth * (round - 1))
							|| (nd >= tNum && _x > drawWidth - (teamNameWidth + round1StageWidth
									+ stageWidth * (round - 1))))
							// クリックされたノードのステージ番号を設定して終了
							return tLineStg[round - 1];
					}
				}
				// The midpoint of the pair becomes the y carried up to the parent, as in paint.
				localY = (tPos[round - 1] + localY) / 2;
				tPos[round - 1] = 0;
				if (parentStg == null)
					break;
				round = parentStg.getStage();
				tLineStg[round - 1] = parentStg;
			}
			// 次へ
			stg = stg.getNextTeam();
		}

		//--- クリックされなかった場合
		return null;

	}

	//--- ステージの高さを取得
	// 引数	なし
	// 戻値	int			ステージの縦幅
	@Override
	public int getHeight() {

		// 最終ステージを取得
		Stage stg = m_tab.getStart();
		// The height is the tallest of the two sides' rows, room for the final comment (160 units
		// below centerY[2] + 8), and the free strings, then scaled by the density.
		while (stg.getNextStage() != null) {

			// 次ステージ取得
			stg = stg.getNextStage();

		}

		// チーム総数を取得
		int tNum = stg.getUpStage().getTeamNum();

		// 中央のY座標を取得
		int[] centerY = getCenterY(tNum);

		//--- 高さの最小値を算出
		int height;
		// 左の大会の高さ
		height = tNum * 48 + 48
				+ centerY[2] - centerY[0];

		// 右の大会の高さ
		height = Math.max(height,stg.getDownStage().getTeamNum() * 48
								 + 48 + centerY[2] - centerY[1]);

		// 決勝コメント分の高さ
		height = Math.max(height,centerY[2] + 168);

		// 自由文字列との関係
		int fsh = getFreeStrMaxHeight();
		// Free strings may need more height than the bracket does.
		if (height < fsh)
			height = fsh;

		// 画面用の倍率を乗じて返す
		return (int) (height * m_parent.getDensity());

	}

	//--- ステージの幅を取得
	// 引数	なし
	// 戻値	int			ステージの横幅
	@Override
	public int getWidth() {

		// 画面全体のX座標の最大値を算出
		int width = (m_tab.getTeamNameWidth() + m_tab.getRound1StageWidth()
						+ m_tab.getStageWidth() * (m_tab.getMaxRound() - 1)) * 2;

		// トーナメント名の長さを取得
		Paint paint = new Paint();
		// The title is measured with the same size and style as paint uses, so titleWidth + 80
		// matches where paint draws it.
		paint.setTextSize(16.0f);
		Embel emb = m_tab.getTitleColor();
		paint.setFakeBoldText(emb.isBold());
		paint.setTextSkewX(emb.isItalic() ? -0.5f : 0);
		int titleWidth = (int) paint.measureText(m_tab.getTitle());
		titleWidth += 80;

		// 自由文字列の長さを取得
		if (width < titleWidth) width = titleWidth;
		int fswm = getFreeStrMaxWidth();
		if (width < fswm) width = fswm;

		// 画面用の倍率を乗じて返す
		return (int) (width * m_parent.getDensity());

	}

	//--- 抽選画面を取得
	// 引数	なし
	// 戻値	LotInfo		抽選画面
	@Override
	public LotInfo getLotInfo() {

		// 最終ステージを取得
		Stage stg = m_tab.getStart();
		// getLotInfo builds one record for each line that enters the first lot round, in team walk
		// order, with group and place label positions on that round's band.
		while (stg.getNextStage() != null) {

			// 次ステージ取得
			stg = stg.getNextStage();

		}

		// チーム総数を取得
		int tNum = stg.getUpStage().getTeamNum();

		// 中央のY座標を取得
		int[] centerY = getCenterY(tNum);

		// 抽選開始ラウンドを取得
		int selRound = m_tab.getMinLotRound();

		// 設定値をローカル変数にコピー
		int teamNameWidth = m_tab.getTeamNameWidth();
		int round1StageWidth = m_tab.getRound1StageWidth();
		int stageWidth = m_tab.getStageWidth();
		int midLineX = teamNameWidth + round1StageWidth
			+ stageWidth * (m_tab.getMaxRound() - 1);
		int drawWidth = midLineX * 2;

		// とりあえずのX座標を作っておく
		int grBaseX = teamNameWidth + round1StageWidth
						+ stageWidth * (selRound - 2);
		// grBaseX is the vertical line of the round before the lot round, and plBaseX is the right
		// edge of the lot band.
		double plBaseX = teamNameWidth + round1StageWidth
						+ (selRound - 1.2) * stageWidth;
		// Left labels sit 24 units left of those x positions. Right labels are mirrored with an
		// 8-unit inset and also get the mirrored far x.
		int lGrX = grBaseX - 24;
		int lPlX = (int) (plBaseX - 24.0);
		int rGrX1 = drawWidth - (grBaseX - 8);
		int rGrX2 = drawWidth - (int) (teamNameWidth + round1StageWidth
						+ (selRound - 1.8) * stageWidth);
		int rPlX1 = drawWidth - (int) (plBaseX - 8.0);
		int rPlX2 = drawWidth - (teamNameWidth + round1StageWidth
						+ stageWidth * (selRound - 1));

		// 抽選レコードを設定した抽選画面を作成
		LotInfo lotInfo = new LotInfo(selRound,m_tab);

		// 室名のサイズを設定
		int lotLen = (int) (stageWidth * 0.2 + 24.0);
		// Labels are 0.2 stageWidth + 24 wide and 16 tall. Example: stageWidth 60 gives 36.
		lotInfo.setSize(lotLen,16,lotLen,16);

		// スレッド縦線配列を作成
		stg = m_tab.getStart();
		Stage[] tLineStg = new Stage[10];

		// スレッド位置配列を作成
		int[] tPos = new int[10];
		for (int r = 0;(r < 10);r++) {

			// 位置配列を初期化
			tPos[r] = 0;

		}

		//--- 抽選を行う部分を作成(線の中点で行う)
		for (int nd = 0;(stg != null);nd++) {
			// 親ノードを取得
			Stage localStg = stg.getNextStage();
			int round = localStg.getStage();
			// Y座標を取得
			int localY;
			if (nd < tNum)
				localY = centerY[2] + (nd + 1) * 48 + 8
						- centerY[0];
			else
				localY = centerY[2] + (nd - tNum + 1) * 48 + 8
						- centerY[1];
			// A team whose first match is already in or after the lot round enters it with its own
			// line, 8 above its line y.
			if (round >= selRound) {
				// 抽選ラウンド以降に直接つながるので抽選レコードを設定
				LotInfoRec rec = new LotInfoRec();
				if (nd < tNum) {
					rec.setGroupInfo(lGrX,localY - 8,lGrX,localY - 8);
					rec.setPlaceInfo(lPlX,localY - 8,lPlX,localY - 8);
				}
				else {
					rec.setGroupInfo(rGrX1,localY - 8,rGrX2,localY - 8);
					rec.setPlaceInfo(rPlX1,localY - 8,rPlX2,localY - 8);
				}
				lotInfo.addLotRecord(rec);
			}
			// スレッド開始位置をセット
			tLineStg[round - 1] = localStg;
			while (true) {
				if (tPos[round - 1] <= 0) {
					// 対になる線がまだ無いので位置を記録
					tPos[round - 1] = localY;
					break;
				}
				// 親ノード取得
				localY = (tPos[round - 1] + localY) / 2;
				tPos[round - 1] = 0;
				Stage parentStg = tLineStg[round - 1].getNextStage();
				if (parentStg == null)
					break;
				int parentRound = parentStg.getStage();
				// A line that climbs from before the lot round into a parent at or after it gets
				// its record at the merged midpoint.
				if (round < selRound && parentRound >= selRound) {
					// 抽選ラウンドに入ったら抽選レコードを設定
					LotInfoRec rec = new LotInfoRec();
					if (nd < tNum) {
						rec.setGroupInfo(lGrX,localY - 8,lGrX,localY - 8);
						rec.setPlaceInfo(lPlX,localY - 8,lPlX,localY - 8);
					}
					else {
						rec.setGroupInfo(rGrX1,localY - 8,rGrX2,localY - 8);
						rec.setPlaceInfo(rPlX1,localY - 8,rPlX2,localY - 8);
					}
					lotInfo.addLotRecord(rec);
				}
				tLineStg[parentRound - 1] = parentStg;
				round = parentRound;
			}
			// 親をセット
			stg = stg.getNextTeam();
		}

		// 抽選情報を返す
		return lotInfo;

	}

	//--- 中央のY座標を取得
	// 引数	int		tNum	(in)	第一ラウンド選手数
	// 戻値	int[]					左右大会の決勝直前のY座標と中央のY座標
	private int[] getCenterY(int tNum) {

		// 戻り値を宣言
		int[] retVal = new int[3];

		// スレッド縦線配列を作成
		Stage[] tLineStg = new Stage[10];

		// スレッド位置配列を作成
		int[] tPos = new int[10];
		// getCenterY replays the walk with unshifted rows, where team n's line is at n * 48 + 56,
		// to find each side's line feeding the final.
		for (int r = 0;(r < 10);r++) {

			// 位置配列を初期化
			tPos[r] = 0;

		}

		// 各スレッドの中央のY座標を決める
		Stage stg = m_tab.getStart();
		for (int nd = 0;(stg != null);nd++) {
			int localY;
			if (nd < tNum)
				localY = nd * 48;
			else
				localY = (nd - tNum) * 48;
			localY += 56;
			// 親ノードを取得
			Stage localStg = stg.getNextStage();
			// A team whose own match is the final feeds it directly, so its own line y is that
			// side's value.
			if (localStg.getNextStage() == null) {
				// 決勝に直接つながる場合はその高さを記録
				if (nd < tNum)
					retVal[0] = localY;
				else
					retVal[1] = localY;
			}

			// スレッドを辿って親ノードの位置を求める
			int round = localStg.getStage();
			tLineStg[round - 1] = localStg;
			while (true) {
				if (tPos[round - 1] <= 0) {
					// 対になる線がまだ無いので位置を記録
					tPos[round - 1] = localY;
					break;
				}
				// 親ノード取得
				localY = (tPos[round - 1] + localY) / 2;
				tPos[round - 1] = 0;
				Stage parentStg = tLineStg[round - 1].getNextStage();
				if (parentStg == null)
					break;
				// When the parent is the final, the merged midpoint is the y of that side's
				// finalist line.
				if (parentStg.getNextStage() == null) {
					// 左右大会の最高位の高さを決める
					if (nd < tNum)
						retVal[0] = localY;
					else
						retVal[1] = localY;
				}
				round = parentStg.getStage();
				tLineStg[round - 1] = parentStg;
			}
			// 親をセット
			stg = stg.getNextTeam();
		}

		// 左右大会の最高位を比べる
		retVal[2] = Math.max(retVal[0],retVal[1]);

		// 余裕があるかを考える
		retVal[2] = Math.max(retVal[2],m_tab.getStageWidth() + 56);

		// The result is [left finalist y, right finalist y, centre], where the centre is the
		// larger of the two but at least stageWidth + 56. This keeps the champion bar's top at 56
		// or below. Example: four teams, two per side, give 80 and 80; with stageWidth 60 the
		// centre is 116.
		return retVal;

	}

}
