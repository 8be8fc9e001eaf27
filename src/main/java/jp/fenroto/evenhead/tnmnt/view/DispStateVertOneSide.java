/*
 * Draws a tournament bracket with team names along the bottom and later stages stacked upward. It
 * also maps board coordinates back to a stage, reports the board size, and lays out where lottery
 * labels go. paint, getStage and getLotInfo each walk the teams from getStart through getNextTeam
 * and give team cnt a vertical line at x 48*cnt+56. At each stage, the xs slot holds the first
 * branch's x until its sibling arrives, and their midpoint becomes the parent's x, so the three
 * walks agree only while they share this geometry. Coordinates are density-independent: paint
 * scales the canvas by density, and getWidth and getHeight multiply by it.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

//**************************************************************************************************
//  一辺縦のブラケット描画状態
//**************************************************************************************************
class DispStateVertOneSide extends AbstDispState {
	//----------------------------------------------------------------------------------------------
	//  コンストラクタ
	//----------------------------------------------------------------------------------------------
	DispStateVertOneSide(TnmntActivity parent, Tab tab){
		super(parent, tab);
	}
	
	//----------------------------------------------------------------------------------------------
	//  タブを描画する
	//----------------------------------------------------------------------------------------------
	@Override
	public void paint(Canvas g, GraphicView view){
		// The visible window is converted to unscaled units so the clipping tests below compare
		// against the same units the drawing uses once the canvas is scaled.
		float density = m_parent.getDensity();
		int sx = (int)(view.getStartX() / density);
		int sy = (int)(view.getStartY() / density);
		int ex = (int)(view.getEndX() / density);
		int ey = (int)(view.getEndY() / density);
		g.scale (density, density);

		//  背景色を設定する
		RgbColor bc = m_tab.getBackColor();
		g.drawColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
		Paint paint = view.getPaint();
		paint.setTextSize(16.0f);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();

		// Scratch arrays indexed by stage number minus one, so stage numbers must lie in 1..10.
		// stages holds the node reached at each level and xs the x of a branch waiting for its
		// sibling; 0 means empty, which works because every line x is at least 56. xmins and xmaxs
		// hold the x range of lines crossing the band below each stage, used to frame lottery
		// rounds.
		Stage stages[] = new Stage[10];
		int xs[] = new int[10];
		int xmins[] = new int[10];
		int xmaxs[] = new int[10];
		for(int i = 0 ; i < 10 ; i++){
			xmins[i] = Integer.MAX_VALUE;
			xmaxs[i] = 0;
		}

		int nwidth = m_tab.getTeamNameWidth(); //  チーム名エリアの幅
		int sstage = m_tab.getRound1StageWidth(); //  最初の戦ステージの幅
		int pstage = m_tab.getStageWidth(); //  同階層の戦ステージの幅
		// Stage s's line sits at y0 - ((s-1)*pstage + x0). With nwidth 100, sstage 40, pstage 30
		// and maxRound 3: x0 is 140 and y0 is 262, names fill y 162..262, and stages 1, 2 and 3
		// sit at 122, 92 and 62, leaving 32 at the top for the title.
		int x0 = nwidth + sstage;
		int y0 = m_tab.getMaxRound() * pstage + x0 + 32;

		//  タイトルを描画する
		if(sy <= 16) {
			Embel ti = m_tab.getTitleColor();
			RgbColor ti0 = ti.getColor();
			paint.setColor(Color.rgb(ti0.getRed(), ti0.getGreen(), ti0.getBlue()));
			paint.setFakeBoldText(ti.isBold());
			paint.setTextSkewX(ti.isItalic() ? -0.5f : 0);
			paint.setUnderlineText(ti.isUnderline());
			if(sx <= paint.measureText(m_tab.getTitle()) + 80)
				g.drawText(m_tab.getTitle(), 80, -fm.ascent, paint);
		}

		//  線色を設定する
		RgbColor lc0 = m_tab.getDefaultColor();
		int lc = Color.rgb(lc0.getRed(), lc0.getGreen(), lc0.getBlue());
		paint.setColor(lc);
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0);
		paint.setUnderlineText(false);

		// Vertical text below is sized as one character per tsize along y, so str.length()*tsize
		// is its extent.
		int tsize = fm.descent - fm.ascent;
		if(sx <= 48) {
			//  Roundの名前を描画する
			String str = getRoundStr(1);
			int dx = y0 - nwidth - sstage;
			// Round 1's band runs from the stage 1 line down to the name area (height sstage), and
			// the label is centred in it: with dx 122, sstage 40, two characters and tsize 20, dy
			// is 122.
			int dy = dx + (sstage - str.length() * tsize) / 2;
			if(dy + str.length() * tsize >= sy && dy <= ey)
				drawHText(g, str, 32, dy, false, paint);
			for(int i = 1 ; i < m_tab.getMaxRound() ; i++){
				str = getRoundStr(i + 1);
				// Round i+1's band lies pstage*i higher and is pstage tall.
				dx = y0 - nwidth - sstage - pstage * i;
				dy = dx + (pstage - str.length() * tsize) / 2;
				if(dy + str.length() * tsize >= sy && dy <= ey)
					drawHText(g, str, 32, dy, false, paint);
			}
		}

		//  勝者の色を設定する
		Stage st = m_tab.getStart();
		RgbColor wc = m_tab.getWinColor();
		int wc0 = Color.rgb(wc.getRed(), wc.getGreen(), wc.getBlue());
		// Characters that fit in the name area less an 8-unit margin, e.g. (100-8)/20 gives 4.
		int len = (nwidth - 8) / tsize; //  名前用に使えるエリアの幅
		int cnt = 0;
		while(st != null){
			//  チーム名を描画する
			int x = (cnt + 1) * 48;
			int y = y0 - nwidth + 8;
			if(x + 16 >= sx && x <= ex && y + nwidth >= sy && y <= ey){
				Embel em = m_tab.getTeamColor(st);
				RgbColor tc = em.getColor();
				paint.setColor(Color.rgb(tc.getRed(), tc.getGreen(), tc.getBlue()));
				paint.setFakeBoldText(em.isBold());
				paint.setTextSkewX(em.isItalic() ? -0.5f : 0);
				String nm = st.getName();
				if(nm.length() > len)
					nm = nm.substring(0, len);
				drawHText(g, nm, x, y, em.isUnderline(), paint);
			}

			//  ラインを描画する
			Stage st1 = st.getNextStage();
			// s is the level of the first stage this team enters; a team entering above stage 1
			// gets one straight line up to it.
			int s = st1.getStage();
			x = 48 * cnt + 56;
			int y1 = y0 - (pstage * (s - 1) + x0);
			int y2 = y0 - nwidth + 1;
			if(y2 >= sy && y1 <= ey){
				if(y1 < sy)
					y1 = sy;
				if(y2 > ey)
					y2 = ey;
				// A loser gets a thin line; a winner gets a 5-wide bar (x-2..x+3) in the win
				// colour.
				if(st1.getWinner() != st){
					//  このチームが勝ち上がってなければ下に線を1本引く
					if(x >= sx && x <= ex){
						paint.setColor(lc);
						g.drawLine(x, y1, x, y2, paint);
					}
				}
				else if(x + 3 >= sx && x - 2 <= ex){
					paint.setColor(wc0);
					g.drawRect(x - 2, y1, x + 3, y2, paint);
				}
			}
			stages[s - 1] = st1; //  ステージを保持

			//  上と下で勝ち上がってるスタートを記録
			for(int i = 0 ; i < s ; i++){
				if(xmins[i] > x)
					xmins[i] = x;
				if(xmaxs[i] < x)
					xmaxs[i] = x;
			}

			//  上と下の幅のセンターを引く
			while(true){
				int x2 = xs[s - 1];
				if(x2 <= 0){
					xs[s - 1] = x;
					break;
				}
				// Midpoint of the two branches, e.g. 56 and 104 give 80.
				int x0f = (x2 + x) / 2;
				//  ライン上でＶ状の線以降の線を出来るだけ被らない様にずらず
				int x2n = (!m_tab.isAfterLotRound(s) && stages[s - 1].getUpStage().getWinner() != null) ?
																x2 + 3 : x2;
				// x2n and x1f pull the thin horizontal ends 3 units inward when that child has a
				// winner, so the thin line stays off its thick bar; this is skipped after a
				// lottery round.
				int x1f = (!m_tab.isAfterLotRound(s) && stages[s - 1].getDownStage().getWinner() != null) ?
																x - 3 : x;
				// s1 is the parent's level; without a parent, s+1 gives y2 and the lottery scan a
				// value.
				st1 = stages[s - 1].getNextStage();
				int s1 = s + 1;
				if(st1 != null) s1 = st1.getStage();

				//  下に線を描画する
				Stage w = stages[s - 1].getWinner();
				y1 = y0 - (pstage * (s - 1) + x0);
				if(w != null){ //  どちらが勝った
					// When the up stage won, the thick bar spans from the parked branch x2 to the
					// midpoint and the thin line from the midpoint to x; the opposite case below
					// mirrors this.
					if(w == stages[s - 1].getUpStage()){ //  上が勝った
						if(y1 >= sy && y1 <= ey &&
									x1f + 1 >= sx && x0f <= ex){
							int xf1 = x0f < sx ? sx : x0f;
							int xf2 = x1f + 1;
							if(xf2 > ex) xf2 = ex;
							paint.setColor(lc);
							g.drawLine(xf1, y1, xf2, y1, paint);
						}
						int xf1 = x2 - 2;
						int xf2 = x0f + 1;
						if(y1 + 3 >= sy
									&& y1 - 2 <= ey
									&& xf2 >= sx && xf1 <= ex){
							if(xf1 < sx) xf1 = sx;
							if(xf2 > ex) xf2 = ex;
							int yf1 = y1 - 2;
							int yf2 = y1 + 3;
							paint.setColor(wc0);
							g.drawRect(xf1, yf1, xf2, yf2, paint);
						}
					}
					else{ //  下が勝った
						if(y1 >= sy && y1 <= ey &&
									x0f + 1 >= sx && x2n <= ex){
							int xf1 = x2n < sx ? sx : x2n;
							int xf2 = x0f + 1;
							if(xf2 > ex) xf2 = ex;
							paint.setColor(lc);
							g.drawLine(xf1, y1, xf2, y1, paint);
						}
						if(y1 + 3 >= sy
									&& y1 - 2 <= ey
									&& x + 3 >= sx
									&& x0f <= ex){
							int xf1 = x0f < sx ? sx : x0f;
							int xf2 = x + 3;
							if(xf2 > ex) xf2 = ex;
							int yf1 = y1 - 2;
							int yf2 = y1 + 3;
							paint.setColor(wc0);
							g.drawRect(xf1, yf1, xf2, yf2, paint);
						}
					}
					//  下や下の次が抽選か調べる
					int ls = s + 1;
					while(ls <= s1 && !m_tab.isLotRound(ls)) ls++;
					// ls scans levels s+1..s1 for a lottery round and stays at or below s1 only if
					// one is found.
					y2 = y0 - (pstage * (s1 - 1) + x0);
					if(ls <= s1){ //  下が抽選の時
						//  下の線を描画する
						int y3 = (int)(y0 - (pstage * (ls - 1.5) + x0)); //  下の線を引くＹ座標を求める
						// Across a lottery, the winner bar stops at y3, halfway into the band
						// below stage ls, and only a thin line continues up to the parent level
						// y2.
						if(x0f >= sx && x0f <= ex && y3 >= sy && y2 <= ey){
							int dy1 = y2 < sy ? sy : y2;
							int dy2 = y3 > ey ? ey : y3;
							paint.setColor(lc);
							g.drawLine(x0f, dy1, x0f, dy2, paint);
						}
						//  上の線を下の線と接続する
						if(x0f + 3 >= sx && x0f - 2 <= ex &&
									y1 + 3 >= sy && y3 <= ey){
							int dy1 = y3 < sy ? sy : y3;
							int dy2 = y1 + 3 > ey ? ey : y1 + 3;
							paint.setColor(wc0);
							g.drawRect(x0f - 2, dy1,
										x0f + 3, dy2, paint);
						}
					}
					else{ //  下が抽選じゃない時
						//  上の線を下の線と接続する
						if(x0f + 3 >= sx && x0f - 2 <= ex &&
									y1 + 3 >= sy && y2 <= ey){
							// Without a lottery, the winner bar runs from just below this stage's
							// line (y1+3) up to the parent level.
							int dy1 = y2 < sy ? sy : y2;
							int dy2 = y1 + 3 > ey ? ey : y1 + 3;
							paint.setColor(wc0);
							g.drawRect(x0f - 2, dy1,
										x0f + 3, dy2, paint);
						}
					}
				}
				else{//  同着だった
					//  左右に線を1本引く
					if(y1 >= sy && y1 <= ey &&
								x1f + 1 >= sx && x2n <= ex){
						// With no winner, both branches are joined by a thin horizontal line and a
						// thin vertical line up to the parent.
						int xf1 = x2n < sx ? sx : x2n;
						int xf2 = x1f + 1 > ex ? ex : x1f + 1;
						paint.setColor(lc);
						g.drawLine(xf1, y1, xf2, y1, paint);
					}
					//  下に線を1本引く
					if(x0f >= sx && x0f <= ex){
						y2 = y0 - (pstage * (s1 - 1) + x0);
						int y3 = y1 + 1;
						if(y3 >= sy && y2 <= ey){
							if(y2 < sy)
								y2 = sy;
							if(y3 > ey)
								y3 = ey;
							paint.setColor(lc);
							g.drawLine(x0f, y2, x0f, y3, paint);
						}
					}
				}
				
				//  ラインが終わったら終了
				if(st1 == null) break;

				//  上と下で勝ち上がってるスタートを記録
				for(int i = s ; i < s1 ; i++){
					// The midpoint line crosses the bands of stages s+1..s1, i.e. indices s..s1-1.
					if(xmins[i] > x0f)
						xmins[i] = x0f;
					if(xmaxs[i] < x0f)
						xmaxs[i] = x0f;
				}
				// Clearing the slot lets the next pair at this level start fresh; the walk then
				// continues from the parent with the midpoint.
				xs[s - 1] = 0;
				stages[s1 - 1] = st1;
				x = x0f;
				s = s1;
			}
			st = st.getNextTeam();
			cnt++;
		}
		
		//  抽選範囲を描画する
		paint.setColor(getLotColor());
		// Each lottery round from 2 to maxRound-1 is framed around every line crossing its band,
		// widened 5 left and 6 right, spanning 20% to 80% of the band below stage i; with the
		// geometry above, i = 2 gives y 98..116.
		for(int i = 2 ; i < m_tab.getMaxRound() ; i++){
			if(!m_tab.isLotRound(i)) continue;
			int x1 = xmins[i - 1] - 5;
			int x2 = xmaxs[i - 1] + 6;
			int y1 = (int)(y0 - (pstage * (i - 1.2) + x0));
			int y2 = (int)(y0 - (pstage * (i - 1.8) + x0));
			if(x2 >= sx && x1 <= ex && y2 >= sy && y1 <= ey){
				if(x1 < sx) x1 = sx;
				if(x2 > ex) x2 = ex;
				if(y1 < sy) y1 = sy;
				if(y2 > ey) y2 = ey;
				g.drawRect(x1, y1, x2, y2, paint);
			}
		}
		
		//  抽選情報を描画する
		LotInfo info = view.getLotInfo();
		// With an active lottery, its frame is blanked with the background, then group labels and
		// destinations are drawn at each record's position.
		if(info != null){
			int i = info.getStage() - 1;
			int x1 = xmins[i] - 5;
			int x2 = xmaxs[i] + 6;
			int y1 = (int)(y0 - (pstage * (i + 1 - 1.2) + x0));
			int y2 = (int)(y0 - (pstage * (i + 1 - 1.8) + x0));
			if(x2 >= sx && x1 <= ex && y2 >= sy && y1 <= ey){
				if(x1 < sx) x1 = sx;
				if(x2 > ex) x2 = ex;
				if(y1 < sy) y1 = sy;
				if(y2 > ey) y2 = ey;
				paint.setColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
				g.drawRect(x1, y1, x2, y2, paint);
			}
			
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setUnderlineText(false);
			for(i = 0 ; i < info.getNum() ; i++){
				LotInfoRec rec = info.getRecord(i);
				// Two-letter label from the record index: 0 gives "AA", 1 gives "AB", 27 gives
				// "BB".
				String str = "" + (char)('A' + i / 26) + (char)('A' + i % 26);
				//  グループの名前を描画する
				int x = rec.getGroupStrX();
				int y = rec.getGroupStrY();
				int ww = str.length() * 16;
				if(x + 16 >= sx &&
																			x <= ex &&
																			y + ww >= sy &&
																			y <= ey){
					paint.setColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
					g.drawRect(x, y, x + 16, y + ww, paint);
					// Colour: selected group first, then a group already set, otherwise the line
					// colour.
					RgbColor cl = info.getGroup() == i + 1 ? getLotSelColor() :
											info.hasSetGroup(i + 1) ? getLotFinColor() : lc0;
					paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
					drawHText(g, str, x, y, false, paint);
				}

				//  進出先を描画する
				int gr = info.getGroup(i + 1);
				if(info.getPlace() == i + 1){
					x = rec.getPlaceStrX();
					y = rec.getPlaceStrY();
					if(x + 16 >= sx &&
																x <= ex &&
																y + 32 >= sy &&
																y <= ey){
						paint.setColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
						g.drawRect(x, y, x + 16, y + 32, paint);
						RgbColor cl = getLotSelColor();
						paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
						drawHText(g, "--", x, y, false, paint);
					}
				}
				else if(gr > 0){
					gr--;
					str = "" + (char)('A' + gr / 26) + (char)('A' + gr % 26);
					x = rec.getPlaceStrX();
					y = rec.getPlaceStrY();
					ww = str.length() * 16;
					if(x + 16 >= sx &&
																x <= ex &&
																y + ww >= sy &&
																y <= ey){
						paint.setColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
						g.drawRect(x, y, x + 16, y + ww, paint);
						RgbColor cl = getLotFinColor();
						paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
						drawHText(g, str, x, y, false, paint);
					}
				}
			}
		}
		else{
			//  同階層のコメントを描画
			for(int i = 0 ; i < m_tab.getTeamNum() - 1 ; i++){
				// Without a lottery, each gap between adjacent team columns shows a comment; x1
				// lands inside the span of a junction's line, and getStage just above the name
				// area returns the first junction in walk order whose span covers it.
				int x = (i + 1) * 48;
				int x1 = x + 24;
				int x2 = x + 24 + 16;
				if(x2 < sx || x1 > ex) continue;

				stages[0] = st = getStage(x1, y0 - (nwidth + 10));
				Embel em = st.getLineCommentColor();
				paint.setFakeBoldText(em.isBold());
				paint.setTextSkewX(em.isItalic() ? -0.5f : 0);
				// Characters fitting from the stage line down to the bottom, less 3, e.g. stage 1
				// with tsize 20 gives 140/20-3, which is 4.
				len = ((stages[0].getStage() - 1) * pstage + x0) / tsize - 3; //  メッセージ用に使えるエリアの幅
				String str = stages[0].getLineComment();
				if(str.length() > len)
					str = str.substring(0, len);
				// The comment starts 8 units below its stage's line.
				int y = y0 - ((stages[0].getStage() - 1) * pstage + x0 - 8);
				int wfont = str.length() * 16;
				if(y + wfont < sy || y > ey) continue;
				paint.setColor(Color.rgb(bc.getRed(), bc.getGreen(), bc.getBlue()));
				g.drawRect(x1, y, x2, y + wfont, paint);
				RgbColor cl = em.getColor();
				paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
				drawHText(g, str, x1, y, em.isUnderline(), paint);
			}
		}

		// Free strings are drawn last, on top of the bracket.
		paintFreeStr(g, paint, view);
	}

	//----------------------------------------------------------------------------------------------
	//  ウィンズボードの座標からステージを取得
	//----------------------------------------------------------------------------------------------
	@Override
	public Stage getStage(int x1, int y1){
		int nwidth = m_tab.getTeamNameWidth(); //  チーム名エリアの幅
		int sstage = m_tab.getRound1StageWidth(); //  最初の戦ステージの幅
		int pstage = m_tab.getStageWidth(); //  同階層の戦ステージの幅
		int x0 = sstage + nwidth;
		int y0 = pstage * m_tab.getMaxRound() + x0 + 32;

		// In the name area, the team index is (x1-48)/48, e.g. x1 100 gives team 1; x below 48 or
		// past the team count gives null.
		if(y1 > y0 - nwidth){ //  y座標がチーム名なら
			if(x1 < 48) return null;
			int cnt = (x1 - 48) / 48;
			if(cnt >= m_tab.getTeamNum()) return null;
			return m_tab.getTeam(cnt);
		}

		Stage st = m_tab.getStart();
		Stage stages[] = new Stage[10];
		int xs[] = new int[10];
		for(int i = 0 ; i < 10 ; i++)
			xs[i] = 0;
		int cnt = 0;
		while(st != null){
			Stage st1 = st.getNextStage();
			int s = st1.getStage();
			int x = 48 * cnt + 56;
			stages[s - 1] = st1;

			//  上と下の幅のセンターを取る
			while(true){
				int x2 = xs[s - 1];
				if(x2 <= 0){
					xs[s - 1] = x;
					break;
				}
				// Same pairing walk as paint without drawing; a junction matches when the point
				// lies below its line and x1 falls in [x2, x).
				if(y1 > y0 - (pstage * (s - 1) + x0) &&
											x1 >= x2 && x1 < x){ //  ヒットしたらそのステージを返す
					return stages[s - 1];
				}
				x = (x2 + x) / 2;
				xs[s - 1] = 0;
				st1 = stages[s - 1].getNextStage();
				if(st1 == null) break;
				s = st1.getStage();
				stages[s - 1] = st1;
			}
			st = st.getNextTeam();
			cnt++;
		}
		return null;
	}
	
	//----------------------------------------------------------------------------------------------
	//  ウィンズボードの高さを取得
	//----------------------------------------------------------------------------------------------
	@Override
	public int getHeight(){
		// Height in unscaled units is the bracket's full y0, raised to the tallest free string if
		// that is taller.
		int h = m_tab.getTeamNameWidth() + m_tab.getRound1StageWidth() +
						m_tab.getMaxRound() * m_tab.getStageWidth() +
						32;
		int fh = getFreeStrMaxHeight();
		if(h < fh) h = fh;
		return (int)(h * m_parent.getDensity());
	}
	
	//-----------------------------------------------------------------------
	//  ウィンズボードの幅を取得
	//-----------------------------------------------------------------------
	@Override
	public int getWidth(){
		Paint paint = new Paint();
		paint.setTextSize(16.0f);
		// One 48-wide column per team plus a 48 lead margin, e.g. 8 teams give 432, raised to the
		// title width plus 80 or the free string width.
		int w = m_tab.getTeamNum() * 48 + 48;
		Embel em = m_tab.getTitleColor();
		paint.setFakeBoldText(em.isBold());
		paint.setTextSkewX(em.isItalic() ? -0.5f : 0);
		int tw = (int)paint.measureText(m_tab.getTitle()) + 80;
		if(w < tw) w = tw;
		int fw = getFreeStrMaxWidth();
		if(w < fw) w = fw;
		return (int)(w * m_parent.getDensity());
	}

	//----------------------------------------------------------------------
	//  抽選情報を取得する
	//----------------------------------------------------------------------
	@Override
	public LotInfo getLotInfo(){
		// Records are placed where branches first reach ls, the lowest lottery round.
		int ls = m_tab.getMinLotRound();
		int nwidth = m_tab.getTeamNameWidth(); //  チーム名エリアの幅
		int sstage = m_tab.getRound1StageWidth(); //  最初の戦ステージの幅
		int pstage = m_tab.getStageWidth(); //  同階層の戦ステージの幅
		int y0 = nwidth + 32 + sstage + pstage * m_tab.getMaxRound();
		int x0 = nwidth + sstage;
		// An extra 8-unit margin applies only when a stage band is taller than 48.
		int margin = pstage <= 48 ? 0 : 8;
		// With the geometry above, ls 2 and pstage 30: group slot y1 130 and y1_2 116, place slot
		// y2 98 and y2_2 92.
		int y1 = y0 - ((ls - 2) * pstage + x0 - 8);
		int y1_2 = y0 - (int)((ls - 1.8) * pstage + x0);
		int y2 = y0 - (int)(x0 + (ls - 1.2) * pstage - margin);
		int y2_2 = y0 - (x0 + (ls - 1) * pstage);
		
		LotInfo info = new LotInfo(ls, m_tab);
		// Slot heights grow with pstage: 46 and 38 when pstage is 30.
		info.setSize(16, (int)(40 + pstage * 0.2),
						16,
						(int)(margin + 32 + pstage * 0.2));

		Stage st = m_tab.getStart();
		Stage stages[] = new Stage[10];
		int xs[] = new int[10];
		for(int i = 0 ; i < 10 ; i++)
			xs[i] = 0;
		int cnt = 0;
		while(st != null){
			Stage st1 = st.getNextStage();
			int s = st1.getStage();
			int x = 48 * cnt + 56;
			// A team entering at or above ls directly gets a record at its name column.
			if(s >= ls){
				LotInfoRec rec = new LotInfoRec();
				int rx = 48 * cnt + 48;
				rec.setGroupInfo(rx, y1, rx, y1_2);
				rec.setPlaceInfo(rx, y2, rx, y2_2);
				info.addLotRecord(rec);
			}
			stages[s - 1] = st1;

			//  上と下の幅のセンターを取る
			while(true){
				int x2 = xs[s - 1];
				if(x2 <= 0){
					xs[s - 1] = x;
					break;
				}
				x = (x2 + x) / 2;
				xs[s - 1] = 0;
				st1 = stages[s - 1].getNextStage();
				if(st1 == null) break;
				int s1 = st1.getStage();
				// A merged branch crossing from below ls to ls or above gets a record at the
				// midpoint minus 8, centring the 16-wide label on its line.
				if(s < ls && s1 >= ls){
					LotInfoRec rec = new LotInfoRec();
					int rx = x - 8;
					rec.setGroupInfo(rx, y1, rx, y1_2);
					rec.setPlaceInfo(rx, y2, rx, y2_2);
					info.addLotRecord(rec);
				}
				stages[s1 - 1] = st1;
				s = s1;
			}
			st = st.getNextTeam();
			cnt++;
		}
		return info;
	}
	
}
