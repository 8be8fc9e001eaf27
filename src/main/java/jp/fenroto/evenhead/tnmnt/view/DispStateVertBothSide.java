/*
 * Draws a tournament bracket vertically with its two halves facing each other. The first tecnt
 * teams in getNextTeam order (tecnt is the final's up-stage team count) are named along the bottom
 * edge and their lines rise; the rest are named along the top and their lines fall; the final's
 * line lies in the middle band. paint, getStage, getLotInfo and getCenterX all replay one walk:
 * each team climbs its stages, a per-stage slot holds the first sibling's x until the second
 * sibling arrives, and the climb then continues from their midpoint. getCenterX finds each half's
 * root x so that paint, getStage and getLotInfo can shift both roots onto one shared column XC[2].
 * Drawing and hit-testing use unscaled units; getWidth and getHeight multiply by density.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

//
//	試合内容表示クラス
//		試合内容を縦表示、両側TOP形式で表示するクラス
//		本クラスはスレッドを持っていない。
//
class DispStateVertBothSide extends AbstDispState
{
	/**
	 * コンストラクタ
	 * @param owner		Activityクラス
	 * @param m_data	タブデータ
	 */
	DispStateVertBothSide(TnmntActivity owner, Tab m_data )
	{
		super( owner, m_data );
	}

	/**
	 * 試合全表表示メイン
	 * 
	 * @param cvs		Canvasクラス
	 * @param owner		Viewクラス
	 */
	@Override
	public void paint(Canvas cvs, GraphicView owner)
	{
		int		x, y;				//	座標
		String		strw;				//	文字列
		Stage		st;				//	選手データ
		Stage		st1;				//	ステージデータ
		Embel		e;				//	装飾
		RgbColor	tcolor;				//	描画色
		// Per-round min/max x of lines crossing that round, indexed [round-1][half], used to size
		// the lot-round boxes; the tables hold ten rounds, so stage numbers must stay within
		// 1..10.
		int [] []	xl = new int [10][2];		//	ステージ毎の線の左端(上半分:0, 下半分:1)
		int [] []	xr = new int [10][2];		//	ステージ毎の線の右端(上半分:0, 下半分:1)
		int		nkt;				//	選手名の最大表示文字数
		// ls1 holds the match being climbed at each stage index; xl1 holds the x of the first
		// child to arrive at that stage, with 0 meaning no child is waiting.
		Stage []	ls1 = new Stage [10];		//	ステージテーブル
		int []		xl1 = new int [10];		//	中央線テーブル
		int		tecnt;				//	選手数上半分
		int []		XC;				//	選手中心
		float		density;			//	画面の密度
		int		stgcx;				//	ステージ幅(実サイズ)
		int		tcw;				//	チーム名欄幅(実サイズ)
		int		fsw;				//	最初のステージ枠の幅(実サイズ)
		int		slw;				//	チーム名欄と最初のステージ枠の幅の合計
		int		hd;				//	全体の高さ
		int		CX;				//	文字の高さ
		byte		stg;				//	ステージ番号
		int		ci;				//	選手カウンタ
		int		i;
		//	描画範囲
		int		SX, SY, LX, LY;

		// The canvas is scaled by density below, so the visible rectangle is divided by density to
		// compare it with the unscaled layout coordinates used throughout.
		density = m_parent.getDensity();
		SX = (int)(owner.getStartX() / density);
		SY = (int)(owner.getStartY() / density);
		LX = (int)(owner.getEndX() / density);
		LY = (int)(owner.getEndY() / density);
		//	背景色クリア
		cvs.scale(density, density);
		RgbColor scolor = m_tab.getBackColor();
		cvs.drawColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
		Paint p = new Paint();
		//	文字サイズ
		p.setTextSize(16);
		Paint.FontMetricsInt fmi = p.getFontMetricsInt();
		//	選手数
		for(st = m_tab.getStart();st.getNextStage() != null;st = st.getNextStage())
			;
		// The walk above ends at the final (the stage with no next stage), and its up-stage team
		// count splits the team chain into the two halves.
		tecnt = st.getUpStage().getTeamNum();
		// XC[0] and XC[1] are each half's root x in that half's own frame, and XC[2] is the shared
		// column; adding XC[2]-XC[k] to a half's x lines its root up with the final.
		XC = getCenterX(tecnt);
		//	ラインテーブル初期化
		for(i = 0;i < 10;i ++)
		{
			// Sentinels so the first real x always replaces both bounds; a round no line crosses
			// keeps them.
			xl[i][0] = xl[i][1] = 0x7fffffff;
			xr[i][0] = xr[i][1] = 0;
		}
		//	
		tcw = m_tab.getTeamNameWidth();
		fsw = m_tab.getRound1StageWidth();
		stgcx = m_tab.getStageWidth();
		slw = tcw + fsw;
		// Both halves stack name column, first-round band and later-round bands, plus 32 for the
		// title row; e.g. tcw=80, fsw=60, stgcx=50, maxRound=4 gives (140+150)*2+32 = 612.
		hd = (slw + (m_tab.getMaxRound() - 1) * stgcx) * 2 + 32;
		//	タブ題名
		if(SY <= 16)
		{
			e = m_tab.getTitleColor();
			tcolor = e.getColor();
			p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
			p.setFakeBoldText(e.isBold());
			p.setTextSkewX(e.isItalic() ? -0.5f : 0.0f);
			p.setUnderlineText(e.isUnderline());
			// The title starts at x=80, so it is skipped when the visible area begins right of its
			// end.
			if(SX <= p.measureText(m_tab.getTitle()) + 80)
				cvs.drawText(m_tab.getTitle(), 80, -fmi.ascent, p);
		}
		//	 色初期化
		RgbColor dcolor = m_tab.getDefaultColor();
		int dcol = Color.rgb(dcolor.getRed(), dcolor.getGreen(), dcolor.getBlue());
		p.setColor(dcol);
		p.setFakeBoldText(false);
		p.setTextSkewX(0x00000000);
		p.setUnderlineText(false);
		//	描画サイズ
		CX = fmi.descent - fmi.ascent;
		int maxr = m_tab.getMaxRound();
		//	ステージ名表記
		if(SX <= 48)
		{
			//	一回戦
			strw = getRoundStr(1);
			//	上半分
			y = hd - tcw - fsw + (fsw - strw.length() * CX) / 2;
			// Each label is drawn at x=32 and occupies strw.length()*CX vertically, so it is drawn
			// only when that span meets [SY, LY]; the bottom half's round-1 band lies just above
			// its name column at hd - tcw.
			if(y + strw.length() * CX >= SY && y <= LY)
				drawHText(cvs, strw, 32, y, false, p);
			//	下半分
			int lw = tcw + 32;
			// The top half's first band starts right below its name column, which begins at 32.
			y = lw + (fsw - strw.length() * CX) / 2;
			if(y + strw.length() * CX >= SY && y <= LY)
				drawHText(cvs, strw, 32, y, false, p);
			//	二回戦以降（決勝を除く）
			for(i = 1;i < maxr - 1;i ++)
			{
				strw = getRoundStr(i + 1);
				//	上半分
				y = hd - (slw + i * stgcx) + (stgcx - strw.length() * CX) / 2;
				// Round i+1 in the bottom half is centred in the band i stages above the round-1
				// band; in the top half the band lies i-1 stages below the round-1 band.
				if(y + strw.length() * CX >= SY && y <= LY)
					drawHText(cvs, strw, 32, y, false, p);
				//	下半分
				y = lw + fsw + (i - 1) * stgcx + (stgcx - strw.length() * CX) / 2;
				if(y + strw.length() * CX >= SY && y <= LY)
					drawHText(cvs, strw, 32, y, false, p);
			}
			//	決勝
			strw = getRoundStr(maxr);
			// The final's label is centred on the final line itself rather than in a band; len*CX
			// is divided by 2 before subtracting.
			y = lw + fsw + (maxr - 1) * stgcx - strw.length() * CX / 2;
			if(y + strw.length() * CX >= SY && y <= LY)
				drawHText(cvs, strw, 32, y, false, p);
		}
		st = m_tab.getStart();
		//	勝者線の色
		RgbColor wcolor = m_tab.getWinColor();
		int wcol  = Color.rgb(wcolor.getRed(), wcolor.getGreen(), wcolor.getBlue());
		//	選手ループ
		//	選手名有効文字数
		nkt = (tcw - 8) / CX;
		ci = 0;
		do
		{
			int nx, ny;
			//	選手名位置＆色
			if(ci < tecnt)
			{
				// Teams are 48 apart; the name column starts 8 left of the team's line at 56 +
				// 48*index, shifted so the half's root meets XC[2].
				nx = (ci * 48) + 48 + XC[2] - XC[0];
				ny = hd - tcw;
			}
			else
			{
				nx = ((ci - tecnt) * 48) + 48 + XC[2] - XC[1];
				ny = 32;
			}
			//	選手名欄は描画範囲内？
			if(nx + 16 >= SX && nx <= LX && ny + tcw >= SY && ny <= LY)
			{
				e = m_tab.getTeamColor(st);
				tcolor = e.getColor();
				p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
				p.setFakeBoldText(e.isBold());
				p.setTextSkewX(e.isItalic() ? -0.5f : 0.0f);
				//	選手名描画
				strw = st.getName();
				// Names longer than nkt are cut rather than wrapped.
				if(strw.length() > nkt)
					strw = strw.substring(0, nkt);
				// Bottom-half names start 8 below the column top; top-half names end at tcw+24 so
				// they sit against the bracket.
				if(ci < tecnt)
					drawHText(cvs, strw, nx, hd - tcw + 8, e.isUnderline(), p);
				else
					drawHText(cvs, strw, nx,
							tcw + 24 - strw.length() * CX, e.isUnderline(), p);
			}
			//	最初のステージ
			st1 = st.getNextStage();
			stg = st1.getStage();
			// x of this team's vertical line, on the same 48-unit grid as its name.
			if(ci < tecnt)
				x = (ci * 48) + 56 + XC[2] - XC[0];
			else
				x = ((ci - tecnt) * 48) + 56 + XC[2] - XC[1];
			int ty, le;
			// The lead line runs from the name column to the team's first match line, so a team
			// entering at a later stage gets a line longer by (stg-1)*stgcx; for the top half ty
			// and le are set so ty < le.
			if(ci < tecnt)
			{
				le = hd - tcw;
				ty = le - fsw - (stg - 1) * stgcx;
			}
			else
			{
				ty = tcw + 32;
				le = ty + fsw + (stg - 1) * stgcx;
			}
			// le is extended by one so the one-pixel line reaches the row it ends on.
			le ++;
			//	引込み線
			if(st1.getWinner() == st)
			{
				//	勝者
				if(x + 3 >= SX && x - 2 <= LX && le >= SY && ty <= LY)
				{
					// Clamp to the visible rectangle only after the overlap test, so partially
					// visible lines are still drawn.
					if(ty < SY)
						ty = SY;
					if(le > LY)
						le = LY;
					p.setColor(wcol);
					cvs.drawRect(x - 2, ty, x + 3, le, p);
				}
			}
			else if(x >= SX && x <= LX && le >= SY && ty <= LY)
			{
				if(ty < SY)
					ty = SY;
				if(le > LY)
					le = LY;
				p.setColor(dcol);
				cvs.drawLine(x, ty, x, le, p);
			}
			//	ステージテーブルに登録
			ls1[stg - 1] = st1;
			// The lead line crosses rounds 1..stg, so each of those rounds' span in this half
			// includes x.
			if(ci < tecnt)
				for(i = 0;i < stg;i ++)
				{
					if(xl[i][0] > x)
						xl[i][0] = x;
					if(xr[i][0] < x)
						xr[i][0] = x;
				}
			else
				for(i = 0;i < stg;i ++)
				{
					if(xl[i][1] > x)
						xl[i][1] = x;
					if(xr[i][1] < x)
						xr[i][1] = x;
				}
			//	トーナメントの配線
			while(true)
			{
				// If no sibling has arrived at this stage yet, store x and move to the next team;
				// the later sibling completes the pair and continues the climb.
				int si = stg - 1;
				int lx = xl1[si];
				if(lx <= 0)
				{
					//	相手側の線を待つ
					xl1[si] = x;
					break;
				}
				//	中央線
				int mx = (lx + x) / 2;
				int rx;
				// Before the lot rounds, a decided child has a 5-unit winner bar at its x, so the
				// thin horizontal ends are moved 3 units inward to start beyond it.
				if(!m_tab.isAfterLotRound(stg))
				{
					if(ls1[si].getUpStage().getWinner() != null)
						lx += 3;
					if(ls1[si].getDownStage().getWinner() != null)
						rx = x - 3;
					else
						rx = x;
				}
				else
				{
					//	くじ戦以降は選手間隔を詰めない
					rx = x;
				}
				//	トレース中ステージ
				Stage nst = ls1[si].getNextStage();
				// wst is compared with the up and down children below; the child stored first in
				// xl1 is treated as the up side.
				Stage wst = ls1[si].getWinner();
				// A pair with no next stage is the final, joining the two halves' roots on column
				// XC[2].
				if(nst == null)
				{
					//	決勝戦
					int uy = hd - tcw - fsw - (ls1[si].getUpStage().getStage() - 1) * stgcx;
					// uy is the top half's root line, dy the bottom half's root line, and fy the
					// final line between them; the ±3 shifts clear a decided child's winner bar.
					int base = tcw + 32 + fsw;
					int dy = (ls1[si].getDownStage().getStage() - 1) * stgcx + base;
					int fy = (ls1[si].getStage() - 1) * stgcx + base;
					if(ls1[si].getUpStage().getWinner() != null)
						uy -= 3;
					if(ls1[si].getDownStage().getWinner() != null)
						dy += 3;
					// The up side won: the down side's thin line reaches fy-2, a winner bar runs
					// from fy-2 to the up root, and a horizontal winner bar of length stgcx ending
					// at XC[2]+3 marks the champion.
					if(wst == ls1[si].getUpStage())
					{
						//	下半分からの線
						if(XC[2] >= SX && XC[2] <= LX)
						{
							int ey = fy - 2;
							if(ey >= SY && dy <= LY)
							{
								if(dy < SY)
									dy = SY;
								if(ey > LY)
									ey = LY;
								p.setColor(dcol);
								cvs.drawLine(XC[2], dy, XC[2], ey, p);
							}
						}
						//	上半分からの勝者線
						if(XC[2] + 3 >= SX && XC[2] - 2 <= LX)
						{
							int sy = fy - 2;
							int ey = uy + 6;
							if(ey >= SY && sy <= LY)
							{
								if(sy < SY)
									sy = SY;
								if(ey > LY)
									ey = LY;
								p.setColor(wcol);
								cvs.drawRect(XC[2] - 2, sy, XC[2] + 3, ey, p);
							}
						}
						//	優勝線
						if(fy + 3 >= SY && fy - 2 <= LY)
						{
							int hl = XC[2] - stgcx;
							int hr = XC[2] + 3;
							if(hr >= SX && hl <= LX)
							{
								if(hl < SX)
									hl = SX;
								if(hr > LX)
									hr = LX;
								p.setColor(wcol);
								cvs.drawRect(hl, fy - 2, hr, fy + 3, p);
							}
						}
					}
					else if(wst == ls1[si].getDownStage())
					{
						//	上半分からの線
						if(XC[2] >= SX && XC[2] <= LX)
						{
							int sy = fy + 3;
							int ey = uy + 1;
							if(ey >= SY && sy <= LY)
							{
								if(sy < SY)
									sy = SY;
								if(ey > LY)
									ey = LY;
								p.setColor(dcol);
								cvs.drawLine(XC[2], sy, XC[2], ey, p);
							}
						}
						//	下半分からの勝者線
						if(XC[2] + 3 >= SX && XC[2] - 2 <= LX)
						{
							dy -= 5;
							int ey = fy + 3;
							if(ey >= SY && dy <= LY)
							{
								if(dy < SY)
									dy = SY;
								if(ey > LY)
									ey = LY;
								p.setColor(wcol);
								cvs.drawRect(XC[2] - 2, dy, XC[2] + 3, ey, p);
							}
						}
						//	優勝線
						if(fy + 3 >= SY && fy - 2 <= LY)
						{
							int hl = XC[2] - stgcx;
							int hr = XC[2] + 3;
							if(hr >= SX && hl <= LX)
							{
								if(hl < SX)
									hl = SX;
								if(hr > LX)
									hr = LX;
								p.setColor(wcol);
								cvs.drawRect(hl, fy - 2, hr, fy + 3, p);
							}
						}
					}
					else
					{
						//	勝者未定
						if(XC[2] >= SX && XC[2] <= LX)
						{
							// Undecided: one thin line joins both roots through the final, and a
							// thin horizontal of length stgcx marks the final line.
							int ey = uy + 1;
							if(ey >= SY && dy <= LY)
							{
								if(dy < SY)
									dy = SY;
								if(ey > LY)
									ey = LY;
								p.setColor(dcol);
								cvs.drawLine(XC[2], dy, XC[2], ey, p);
							}
						}
						if(fy >= SY && fy <= LY)
						{
							int hl = XC[2] - stgcx;
							int hr = XC[2] + 1;
							if(hr >= SX && hl <= LX)
							{
								if(hl < SX)
									hl = SX;
								if(hr > LX)
									hr = LX;
								p.setColor(dcol);
								cvs.drawLine(hl, fy, hr, fy, p);
							}
						}
					}
				}
				else
				{
					//	横線の位置
					int cy;
					// cy is this pair's horizontal line: above the names in the bottom half and
					// below them in the top half, moved one stgcx per stage index.
					if(ci < tecnt)
						cy = hd - tcw - fsw - stgcx * si;
					else
						cy = tcw + 32 + fsw + stgcx * si;
					// For a decided match the loser's part of the horizontal is thin and the
					// winner's part, from its child's x to the midpoint, is a 5-unit winner bar.
					if(wst != null)
					{
						if(cy >= SY && cy <= LY)
						{
							//	引込み線
							if(wst == ls1[si].getUpStage())
							{
								rx ++;
								lx = mx;
							}
							else
								rx = mx + 1;
							if(rx >= SX && lx <= LX)
							{
								if(lx < SX)
									lx = SX;
								if(rx > LX)
									rx = LX;
								p.setColor(dcol);
								cvs.drawLine(lx, cy, rx, cy, p);
							}
						}
						// The winner bar is 5 units tall (cy-2 to cy+3) and is tested against the
						// widened range.
						if(cy + 3 >= SY && cy - 2 <= LY)
						{
							//	勝者側の線
							int hl, hr;
							if(wst == ls1[si].getUpStage())
							{
								hl = xl1[si] - 2;
								hr = mx + 1;
							}
							else
							{
								hr = x + 3;
								hl = mx;
							}
							if(hr >= SX && hl <= LX)
							{
								if(hl < SX)
									hl = SX;
								if(hr > LX)
									hr = LX;
								p.setColor(wcol);
								cvs.drawRect(hl, cy - 2, hr, cy + 3, p);
							}
						}
					}
					else if(cy >= SY && cy <= LY && ++rx >= SX && lx <= LX)
					{
						if(lx < SX)
							lx = SX;
						if(rx > LX)
							rx = LX;
						p.setColor(dcol);
						cvs.drawLine(lx, cy, rx, cy, p);
					}
					// When the next match is the final, the final branch draws the vertical on a
					// later pass, so only non-final next matches get a vertical here.
					byte nstg = nst.getStage();
					if(nst.getNextStage() != null)
					{
						int k;
						//	次のステージまでにあるくじ戦ラウンドを探す
						for(k = stg + 1;k <= nstg && !m_tab.isLotRound(k);k ++)
							;
						int ky, ty2;
						// k is the first lot round after this stage, or nstg+1 if none; top and
						// bottom halves swap which y is the start so ty2 stays the smaller
						// coordinate.
						if(ci < tecnt)
						{
							int base = hd - tcw - fsw;
							ty2 = base - (nstg - 1) * stgcx;
							// ky lies halfway into the band before round k; e.g. base=400,
							// stgcx=50, k=3 gives 400 - 75 = 325.
							ky = (int)(base - stgcx * (k - 1.5));
						}
						else
						{
							int base = tcw + 32 + fsw;
							ky = (int)(base + stgcx * (k - 1.5));
							ty2 = cy;
							cy = base + stgcx * (nstg - 1);
						}
						if(wst != null)
						{
							// With a lot round ahead, the whole vertical is drawn thin and the
							// winner bar stops at ky, so the advance past the lot is not shown as
							// won.
							if(k <= nstg)
							{
								//	くじ戦から先は通常線
								if(mx >= SX && mx <= LX)
								{
									int ey = cy + 1;
									if(ey >= SY && ty2 <= LY)
									{
										int sy = ty2 < SY ? SY : ty2;
										if(ey > LY)
											ey = LY;
										p.setColor(dcol);
										cvs.drawLine(mx, sy, mx, ey, p);
									}
								}
								//	くじ戦までは勝者線
								if(mx + 3 >= SX && mx - 2 <= LX)
								{
									if(ci < tecnt)
										cy += 3;
									else
									{
										ty2 -= 2;
										cy = ky + 1;
										ky = ty2;
									}
									if(cy >= SY && ky <= LY)
									{
										if(ky < SY)
											ky = SY;
										if(cy > LY)
											cy = LY;
										p.setColor(wcol);
										cvs.drawRect(mx - 2, ky, mx + 3, cy, p);
									}
								}
							}
							else
							{
								// Without a lot round the winner bar covers the whole vertical;
								// the 2-unit shift overlaps the horizontal bar at the start.
								if(ci < tecnt)
									cy += 2;
								else
									ty2 -= 2;
								if(mx + 3 >= SX && mx - 2 <= LX)
								{
									int ey = cy + 1;
									if(ey >= SY && ty2 <= LY)
									{
										if(ty2 < SY)
											ty2 = SY;
										if(ey > LY)
											ey = LY;
										p.setColor(wcol);
										cvs.drawRect(mx - 2, ty2, mx + 3, ey, p);
									}
								}
							}
						}
						else if(mx >= SX && mx <= LX)
						{
							int ey = cy + 1;
							if(ey >= SY && ty2 <= LY)
							{
								if(ty2 < SY)
									ty2 = SY;
								if(ey > LY)
									ey = LY;
								p.setColor(dcol);
								cvs.drawLine(mx, ty2, mx, ey, p);
							}
						}
					}
					//	ステージ毎の線の範囲を更新
					if(ci < tecnt)
						for(int k = stg;k < nstg;k ++)
						{
							if(xl[k][0] > mx)
								xl[k][0] = mx;
							if(xr[k][0] < mx)
								xr[k][0] = mx;
						}
					else
						for(int k = stg;k < nstg;k ++)
						{
							if(xl[k][1] > mx)
								xl[k][1] = mx;
							if(xr[k][1] < mx)
								xr[k][1] = mx;
						}
				}
				// The final's pair ends this team's climb.
				if(nst == null)
					break;
				// The slot is cleared so the stage can pair its next two children; the climb then
				// continues from the midpoint at the next stage.
				xl1[si] = 0;
				stg = nst.getStage();
				ls1[stg - 1] = nst;
				x = mx;
			}
			st = st.getNextTeam();
			ci ++;
		}while(st != null);
		//	くじ戦描画
		p.setColor(getLotColor());
		// Only rounds 2..maxRound-1 can carry a lot box, drawn 5 units left of the span's minimum
		// and 6 units right of its maximum.
		for(i = 2;i < m_tab.getMaxRound();i ++)
		{
			if(m_tab.isLotRound(i))
			{
				//	上半分
				int lx = xl[i - 1][0] - 5;
				int rx = xr[i - 1][0] + 6;
				// The box spans 0.2 to 0.8 of the band before round i; e.g. stgcx=50, i=3 gives
				// base-90 to base-60.
				int ty = (int)(hd - tcw - fsw - (i - 1.2) * stgcx);
				int by = (int)(hd - tcw - fsw - (i - 1.8) * stgcx);
				if(rx >= SX && lx <= LX && by >= SY && ty <= LY)
				{
					if(lx < SX)
						lx = SX;
					if(rx > LX)
						rx = LX;
					if(ty < SY)
						ty = SY;
					if(by > LY)
						by = LY;
					cvs.drawRect(lx, ty, rx, by, p);
				}
				//	下半分
				lx = xl[i - 1][1] - 5;
				rx = xr[i - 1][1] + 6;
				ty = (int)(32 + tcw + fsw + (i - 1.8) * stgcx);
				by = (int)(32 + tcw + fsw + (i - 1.2) * stgcx);
				if(rx >= SX && lx <= LX && by >= SY && ty <= LY)
				{
					if(lx < SX)
						lx = SX;
					if(rx > LX)
						rx = LX;
					if(ty < SY)
						ty = SY;
					if(by > LY)
						by = LY;
					cvs.drawRect(lx, ty, rx, by, p);
				}
			}
		}
		//	くじ戦ダイアログ描画
		LotInfo li = owner.getLotInfo();

		// A lot in progress replaces line comments: the selected round's boxes are painted over in
		// the background color, then group and place labels are drawn.
		if(li != null)
		{
			//	選択中のくじ戦の枠を消去
			int li_st = li.getStage();
			// The selected round's boxes are recomputed with the same formulas as the lot boxes so
			// the background fill covers them exactly.
			int lx = xl[li_st - 1][0] - 5;
			int rx = xr[li_st - 1][0] + 6;
			int ty = (int)(hd - tcw - fsw - (li_st - 1.2) * stgcx);
			int by = (int)(hd - tcw - fsw - (li_st - 1.8) * stgcx);
			if(rx >= SX && lx <= LX && by >= SY && ty <= LY)
			{
				if(lx < SX)
					lx = SX;
				if(rx > LX)
					rx = LX;
				if(ty < SY)
					ty = SY;
				if(by > LY)
					by = LY;
				p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
				cvs.drawRect(lx, ty, rx, by, p);
			}
			lx = xl[li_st - 1][1] - 5;
			rx = xr[li_st - 1][1] + 6;
			ty = (int)(32 + tcw + fsw + (li_st - 1.8) * stgcx);
			by = (int)(32 + tcw + fsw + (li_st - 1.2) * stgcx);
			if(rx >= SX && lx <= LX && by >= SY && ty <= LY)
			{
				if(lx < SX)
					lx = SX;
				if(rx > LX)
					rx = LX;
				if(ty < SY)
					ty = SY;
				if(by > LY)
					by = LY;
				p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
				cvs.drawRect(lx, ty, rx, by, p);
			}
			p.setFakeBoldText(false);
			p.setTextSkewX(0x00000000);
			p.setUnderlineText(false);
			for(ci = 0;ci < li.getNum();ci ++)
			{
				//	組名
				LotInfoRec lir = li.getRecord(ci);
				// Group labels are two letters from the index; e.g. ci=27 gives 'A'+1 and 'A'+1,
				// "BB".
				strw = String.valueOf((char)('A' + ci / 26)) + (char)('A' + ci % 26);
				int xi = lir.getGroupStrX();
				int yi = lir.getGroupStrY();
				int xi1 = xi + 16;
				int yi1 = yi + strw.length() * 16;
				if(xi1 >= SX && xi <= LX && yi1 >= SY && yi <= LY)
				{
					p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
					cvs.drawRect(xi, yi, xi1, yi1, p);
					// The selected group takes the selection color, a group already placed the
					// finished color, and any other group the default color.
					if(li.getGroup() == ci + 1)
						tcolor = getLotSelColor();
					else if(li.hasSetGroup(ci + 1))
						tcolor = getLotFinColor();
					else
						tcolor = dcolor;
					p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
					drawHText(cvs, strw, xi, yi, false, p);
				}
				//	くじ選手
				int grp = li.getGroup(ci + 1);
				// The place being chosen shows "--"; a place with an assigned group shows that
				// group's label, with grp reduced by one to match the 0-based label index.
				if(li.getPlace() == ci + 1)
				{
					//	選択中
					xi = lir.getPlaceStrX();
					yi = lir.getPlaceStrY();
					xi1 = xi + 16;
					yi1 = yi + 32;
					if(xi1 >= SX && xi <= LX && yi1 >= SY && yi <= LY)
					{
						p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
						cvs.drawRect(xi, yi, xi1, yi1, p);
						tcolor = getLotSelColor();
						p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
						drawHText(cvs, "--", xi, yi, false, p);
					}
				}
				else if(grp > 0)
				{
					grp --;
					strw = String.valueOf((char)('A' + grp / 26)) + (char)('A' + grp % 26);
					//	確定した選手
					xi = lir.getPlaceStrX();
					yi = lir.getPlaceStrY();
					xi1 = xi + 16;
					yi1 = yi + strw.length() * 16;
					if(xi1 >= SX && xi <= LX && yi1 >= SY && yi <= LY)
					{
						p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
						cvs.drawRect(xi, yi, xi1, yi1, p);
						tcolor = getLotFinColor();
						p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
						drawHText(cvs, strw, xi, yi, false, p);
					}
				}
			}
		}
		else
		{
			//	線コメント描画
			for(int w = 0;w < m_tab.getTeamNum() - 2;w ++)
			{
				// Comments sit in the gaps between neighbouring team lines, 16 units right of each
				// line; the top half's gaps follow the bottom half's tecnt-1 gaps, teamNum-2 in
				// total.
				if(w < tecnt - 1)
				{
					//	上半分
					x = (w * 48) + 72 + XC[2] - XC[0];
					int xi1 = x + 16;
					if(xi1 >= SX && x <= LX)
					{
						// The match owning this gap is found by hit-testing a point 10 units
						// inside the bracket from the name column.
						st = getStage(x, hd - (tcw + 10));
						//	FONTポインタ
						e = st.getLineCommentColor();
						p.setFakeBoldText(e.isBold());
						p.setTextSkewX(e.isItalic() ? -0.5f : 0.0f);
						//	コメント有効文字数
						nkt = (slw + (st.getStage() - 1) * stgcx) / CX - 3;
						strw = st.getLineComment();
						if(strw.length() > nkt)
							strw = strw.substring(0, nkt);
						int ty = hd - (slw + (st.getStage() - 1) * stgcx - 8);
						int by = strw.length() * CX + ty;
						if(by >= SY && ty <= LY)
						{
							//	クリア
							p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
							cvs.drawRect(x, ty, xi1, by, p);
							tcolor = e.getColor();
							p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
							drawHText(cvs, strw, x, ty, e.isUnderline(), p);
						}
					}
				}
				else
				{
					//	下半分
					x = (((w - tecnt + 1) * 48) + 72) + XC[2] - XC[1];
					int xi1 = x + 16;
					if(xi1 >= SX && x <= LX)
					{
						st = getStage(x, tcw + 42);
						//	FONTポインタ
						e = st.getLineCommentColor();
						p.setFakeBoldText(e.isBold());
						p.setTextSkewX(e.isItalic() ? -0.5f : 0.0f);
						//	コメント有効文字数
						nkt = (slw + (st.getStage() - 1) * stgcx) / CX - 3;
						strw = st.getLineComment();
						if(strw.length() > nkt)
							strw = strw.substring(0, nkt);
						// Top-half comments end 8 units before their match line, so the start y
						// subtracts the text height.
						int ty = tcw + 32 + fsw + (st.getStage() - 1) * stgcx - 8 - strw.length() * CX;
						int by = strw.length() * CX + ty;
						if(by >= SY && ty <= LY)
						{
							//	クリア
							p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
							cvs.drawRect(x, ty, xi1, by, p);
							tcolor = e.getColor();
							p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
							drawHText(cvs, strw, x, ty, e.isUnderline(), p);
						}
					}
				}
			}
			//	決勝コメント描画
			int fy = 32 + tcw + fsw + (m_tab.getMaxRound() - 1) * stgcx;
			//	位置
			int ty = fy - 8;
			// The final's comment gets a 16-unit-high box centred on the final line.
			int by = fy + 8;
			if(by >= SY && ty <= LY)
			{
				//	座標設定
				st = getStage(XC[2] + 10, ty);
				//	FONTポインタ
				e = st.getLineCommentColor();

				// getStage with x right of XC[2] and y between the roots returns the final;
				// breakText then limits the comment to the width right of XC[2]+8 less 16,
				// converted from scaled pixels.
				p.setFakeBoldText(e.isBold());
				p.setTextSkewX(e.isItalic() ? -0.5f : 0.0f);
				p.setUnderlineText(e.isUnderline());
				strw = st.getLineComment().substring(0,
						p.breakText(st.getLineComment(), true, (int) (getWidth() / density) - (XC[2] + 8) - 16, null));
				// The background strip is cleared to the measured text width before the text is
				// drawn.
				float ls = p.measureText(strw);
				if(XC[2] + 8 + ls >= SX && XC[2] + 8 <= LX)
				{
					//	クリア
					p.setColor(Color.rgb(scolor.getRed(), scolor.getGreen(), scolor.getBlue()));
					cvs.drawRect(XC[2] + 8, ty, XC[2] + 8 + ls, by, p);
					tcolor = e.getColor();
					p.setColor(Color.rgb(tcolor.getRed(), tcolor.getGreen(), tcolor.getBlue()));
					cvs.drawText(strw, XC[2] + 8, ty - fmi.ascent, p);
				}
			}
		}
		//	フリー文字列描画
		paintFreeStr(cvs, p, owner);
	}

	/**
	 * 表示中のStageのうち、指定位置にあるものを取得する
	 * @param x		X座標
	 * @param y		Y座標
	 * @return		該当するStage、 未発見の場合は null が返る
	 */
	@Override
	public Stage getStage(int x, int y)
	{
		Stage st;
		Stage st1;
		int tecnt;				//	選手数
		Stage [] ls = new Stage [10];		//	ステージテーブル
		int [] xl = new int [10];		//	中央線テーブル
		int [] XC;					//	x中心座標
		int	tcw;				//	チーム名欄幅(実サイズ)
		int	fsw;				//	最初のステージ枠の幅(実サイズ)
		int	stgcx;				//	ステージ幅(実サイズ)
		int	slw;				//	チーム名欄と最初のステージ枠の幅の合計
		int	hd;				//	全体の高さ
		int	xi;
		int	cx;				//	線のX座標
		int	ci;				//	選手カウンタ
		//	選手数
		for(st = m_tab.getStart();st.getNextStage() != null;st = st.getNextStage())
			;
		tecnt = st.getUpStage().getTeamNum();
		XC = getCenterX(tecnt);
		//	
		tcw  = m_tab.getTeamNameWidth();
		fsw  = m_tab.getRound1StageWidth();
		stgcx = m_tab.getStageWidth();
		slw = tcw + fsw;
		hd = ((m_tab.getMaxRound() - 1) * stgcx + slw) * 2 + 32;
		//	選手名位置(上半分)
		if(y > hd - tcw)
		{
			// Names start 8 left of the first team line, so x is converted to a column index at 48
			// per team; x beyond the last team returns null.
			if(x < XC[2] + 48 - XC[0])
				return null;
			xi = (x - (XC[2] + 48 - XC[0])) / 48;
			if(xi >= tecnt)
				return null;
			return m_tab.getTeam(xi);
		}
		//	選手名位置(下半分)
		if(y > 32 && y < 32 + tcw)
		{
			if(x < XC[2] + 48 - XC[1])
				return null;
			// Bottom-half column indices are offset by tecnt to index the full team list.
			xi = (x - (XC[2] + 48 - XC[1])) / 48 + tecnt;
			if(xi >= m_tab.getTeamNum())
				return null;
			return m_tab.getTeam(xi);
		}
		// Otherwise the wiring walk from paint is replayed and each completed pair is hit-tested
		// when it forms.
		st = m_tab.getStart();
		ci = 0;
		do
		{
			//	次ステージ
			st1 = st.getNextStage();
			xi  = st1.getStage();
			//	線捺印位置
			if(ci < tecnt)
				cx = (ci * 48) + 56 + XC[2] - XC[0];
			else
				cx = ((ci - tecnt) * 48) + 56 + XC[2] - XC[1];
			//	ステージ設定
			ls[xi - 1] = st1;
			//	ステージの接続完了まで登り
			while(true)
			{
				// Decrementing first makes xi a zero-based index; it is reset to a 1-based stage
				// number before the next pass.
				xi --;
				if(xl[xi] <= 0)
				{
					xl[xi] = cx;
					break;
				}
				st1 = ls[xi].getNextStage();
				// The final owns the middle region between the two roots' lines right of XC[2];
				// other matches own x from the first child's line up to, but not including, the
				// second's, on the name side of their horizontal.
				if(st1 == null)
				{
					//	決勝戦
					if(y > tcw + 32 + fsw + (ls[xi].getDownStage().getStage() - 1) * stgcx &&
							y < hd - ((ls[xi].getUpStage().getStage() - 1) * stgcx + slw) && x > XC[2])
						return ls[xi];
				}
				else if(x >= xl[xi] && x < cx &&
						(ci < tecnt && y > hd - (xi * stgcx + slw) ||
						ci >= tecnt && y < tcw + 32 + fsw + xi * stgcx))
					return ls[xi];
				// The pair's midpoint becomes the line position at the next stage, as in paint.
				cx = (xl[xi] + cx) / 2;
				xl[xi] = 0;
				if(st1 == null)
					break;
				xi = st1.getStage();
				ls[xi - 1] = st1;
			}
			//	次選手
			st = st.getNextTeam();
			ci ++;
		}while(st != null);
		return null;
	}

	/**
	 * GraphicViewの高さを取得する
	 * @return		高さ（方向指定画面サイズ）
	 */
	@Override
	public int getHeight()
	{
		int lv;		//	必要な高さ
		int wval;

		// Same stacked height as paint's hd with 8 extra units; the free-string area can enlarge
		// it.
		lv = (m_tab.getTeamNameWidth() +
				m_tab.getRound1StageWidth() + (m_tab.getMaxRound() - 1) * m_tab.getStageWidth()) * 2 + 40;
		//	メモ高さ
		wval = getFreeStrMaxHeight();
		if(lv < wval)
			lv = wval;
		return (int)(lv * m_parent.getDensity());
	}

	/**
	 * GraphicViewの幅を取得する
	 * @return		幅（方向指定画面サイズ）
	 */
	@Override
	public int getWidth()
	{
		int lv;			//	必要な幅
		int wval;
		int [] wval1;
		Stage st;
		//	選手数
		Paint p = new Paint();
		//	文字サイズ
		p.setTextSize(16);

		for(st = m_tab.getStart();st.getNextStage() != null;st = st.getNextStage())
			;
		wval = st.getUpStage().getTeamNum();
		wval1 = getCenterX(wval);
		// Each half's right edge is its last team's column, 48 past its last line, shifted onto
		// XC[2]; the wider half wins.
		lv = wval1[2] + 48 + 48 * wval - wval1[0];
		wval = st.getDownStage().getTeamNum();
		wval = wval1[2] + 48 + 48 * wval - wval1[1];
		if(lv < wval)
			lv = wval;
		// Room for at least 168 units right of the shared column, where the final's comment is
		// drawn.
		wval = wval1[2] + 168;
		if(lv < wval)
			lv = wval;
		//	タブ題名幅
		Embel e = m_tab.getTitleColor();
		p.setFakeBoldText(e.isBold());
		p.setTextSkewX(e.isItalic() ? -0.5f : 0.0f);
		// The title starts at x=80, as in paint.
		wval = 80 + (int)p.measureText(m_tab.getTitle());
		if(lv < wval)
			lv = wval;
		//	メモ幅
		wval = getFreeStrMaxWidth();
		if(lv < wval)
			lv = wval;
		//	拡大前サイズ計算
		return (int)(lv * m_parent.getDensity());
	}

	/**
	 * くじ戦情報の取得
	 * @return		くじ戦情報
	 */
	@Override
	public LotInfo getLotInfo()
	{
		LotInfo ret;
		Stage st;
		Stage [] ls = new Stage [10];
		int [] xl1 = new int [10];
		int tecnt;
		int [] XC;
		byte xi;
		byte loopc;
		int lrec;
		int tcw, fsw, stgcx, slw;
		int hd;
		int x;
		Stage st1;
		int ci;
		int i;

		//	選手数
		for(st = m_tab.getStart();st.getNextStage() != null;st = st.getNextStage())
			;
		tecnt = st.getUpStage().getTeamNum();
		XC = getCenterX(tecnt);
		// lrec is the first lot round; labels are placed in the band before it.
		lrec = m_tab.getMinLotRound();
		//	
		tcw   = m_tab.getTeamNameWidth();
		fsw   = m_tab.getRound1StageWidth();
		stgcx = m_tab.getStageWidth();
		slw = tcw + fsw;
		hd = ((m_tab.getMaxRound() - 1) * stgcx + slw) * 2 + 32;
		// Group labels sit just above (top half) or below (bottom half) the band before lrec; each
		// half gets its own y pair.
		int lw = (lrec - 2) * stgcx;
		//	組名のY座標（上半分）
		int gy0 = hd - (slw + lw - 8);
		int gy1 = hd - (int)(slw + (lrec - 1.8) * stgcx);
		//	組名のY座標（下半分）
		int gyl = tcw + 32 + fsw + lw - 40;
		//	基準Y座標
		if(stgcx > 48)
			i = 8;
		else
			i = 0;
		// Place labels sit 0.2 into that band, moved 8 units further when stages are wider than
		// 48.
		double py = slw + (lrec - 1.2) * stgcx;
		//	選手位置のY座標（上半分）
		int py0 = hd - (int)(py - i);
		int py1 = hd - (slw + (lrec - 1) * stgcx);
		//	選手位置のY座標（下半分）
		int pyl = (int)py - i;
		//	くじ戦情報作成開始
		ret = new LotInfo(lrec, m_tab);
		double sz = stgcx * 0.2;
		// Record sizes grow with stage width, 0.2*stgcx added to the 40-unit and i+32 base
		// heights.
		ret.setSize(16, (int)(40.0 + sz), 16, (int)((i + 32) + sz));

		st = m_tab.getStart();
		ci = 0;
		do
		{
			LotInfoRec lir;

			//	次選手
			st1 = st.getNextStage();
			xi = st1.getStage();
			if(ci < tecnt)
				x = (ci * 48) + 56 + XC[2] - XC[0];
			else
				x = ((ci - tecnt) * 48) + 56 + XC[2] - XC[1];
			// A team whose first match is already at or after the lot round enters the lot
			// directly and gets a record at its own line.
			if(xi >= lrec)
			{
				//	くじ対象の選手
				lir = new LotInfoRec();
				if(ci < tecnt)
				{
					lir.setGroupInfo(x - 8, gy0, x - 8, gy1);
					lir.setPlaceInfo(x - 8, py0, x - 8, py1);
				}
				else
				{
					lir.setGroupInfo(x - 8, gyl, x - 8, gyl);
					lir.setPlaceInfo(x - 8, pyl, x - 8, pyl);
				}
				ret.addLotRecord(lir);
			}
			ls[xi - 1] = st1;
			//	ステージの接続完了まで登り
			while(true)
			{
				// Same pairing walk as paint; a record is added at the midpoint when a match below
				// lrec feeds one at or above it, since its winner is drawn into the lot.
				if(xl1[xi - 1] > 0)
				{
					x = (xl1[xi - 1] + x) / 2;
					xl1[xi - 1] = 0;
					//	次ステージ
					st1 = ls[xi - 1].getNextStage();
					if(st1 == null)
						break;
					loopc = st1.getStage();
					if(xi < lrec && loopc >= lrec)
					{
						//	くじ戦で勝ち上がる枠
						lir = new LotInfoRec();
						if(ci < tecnt)
						{
							lir.setGroupInfo(x - 8, gy0, x - 8, gy1);
							lir.setPlaceInfo(x - 8, py0, x - 8, py1);
						}
						else
						{
							lir.setGroupInfo(x - 8, gyl, x - 8, gyl);
							lir.setPlaceInfo(x - 8, pyl, x - 8, pyl);
						}
						ret.addLotRecord(lir);
					}
					ls[loopc - 1] = st1;
					xi = loopc;
				}
				else
				{
					xl1[xi - 1] = x;
					break;
				}
			}
			//	次選手
			st = st.getNextTeam();
			ci ++;
		}while(st != null);
		return ret;
	}
	
	/**
	 * トーナメント中心座標の配列
	 * @param tecnt		上半分の選手数
	 * @return		配列（第一、第二要素に中心座標、第三要素に基準線）
	 */
	private int [] getCenterX(int tecnt)
	{
		int []		ret;			//	戻り値
		int		X;
		Stage		st;
		Stage		st1;
		Stage []	ls = new Stage[10];
		int		stg;
		int []		xl = new int[10];
		int		ci;

		// ret[0]/ret[1] default to 0 when a half has no root below the final; ret[2], set after
		// the walk, is the larger root x but at least stageWidth+56, e.g. roots 128 and 104 with
		// stageWidth 64 give 128.
		ret = new int [3];
		ret[0] = ret[1] = 0;
		for(ci = 0;ci < 10;ci ++)
			xl[ci] = 0;
		ci = 0;
		st = m_tab.getStart();
		do
		{
		    // Each half is laid out in its own frame, starting at 56 with 48 per team.
		    if(ci < tecnt)
		    	X = ci * 48;
		    else
		    	X = (ci - tecnt) * 48;
		    X += 56;
			//	シード選手のX座標をセット
			st1 = st.getNextStage();
			// A team playing the final directly is its half's root, so its own x is the center.
			if(st1.getNextStage() == null)
			{
				if(ci < tecnt)
					ret[0] = X;
				else
					ret[1] = X;
			}
			stg = st1.getStage();
			ls[stg - 1] = st1;
		    while(true)
		    {
				//	同位ノードのX値平均をテーブルに登録
				if(xl[stg - 1] > 0)
				{
					// Two siblings place their parent at the average of their x; e.g. 56 and 104
					// give 80, and 80 with 176 gives 128.
					X = (xl[stg - 1] + X) / 2;
					xl[stg - 1] = 0;
					st1 = ls[stg - 1].getNextStage();
					if(st1 == null)
						break;
					//	シード選手のX座標をセット
					if(st1.getNextStage() == null)
					{
						if(ci < tecnt)
							ret[0] = X;
						else
							ret[1] = X;
					}
					stg = st1.getStage();
					ls[stg - 1] = st1;
				}
				else
				{
					// The first sibling's x waits here; the zero check relies on every x being at
					// least 56.
					xl[stg - 1] = X;
					break;
				}
		    }
		    //	次の選手へ
		    st = st.getNextTeam();
		    ci ++;
		}while(st != null);
		//	中心座標
		ret[2] = Math.max(Math.max(ret[0], ret[1]), m_tab.getStageWidth() + 56);
		return ret;
	}
}
