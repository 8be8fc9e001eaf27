/*
 * Draws a one-sided horizontal tournament bracket on an Android canvas and answers hit tests and
 * layout queries using the same geometry. Teams are rows 48 units apart, taken in list order from
 * getStart through getNextTeam. paint, getStage and getLotInfo each replay one pairing walk. In
 * it, a per-stage slot holds the y of a waiting upper line until a second line reaches that stage;
 * the two then join at their midpoint and the walk climbs to the next stage. All geometry is in
 * unscaled units, and getHeight and getWidth multiply by density.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.Embel;
import jp.fenroto.evenhead.tnmnt.data.Stage;
import jp.fenroto.evenhead.tnmnt.data.Tab;

/**
 * Stage numbers index fixed arrays of ten here, so every stage must lie in 1..10.
 */
class DispStateHorzOneSide extends AbstDispState
{
	DispStateHorzOneSide(TnmntActivity activity, Tab tab)
	{
		super(activity, tab);
	}
	
	@Override
	public void paint(Canvas canvas, GraphicView view)
	{
		// The visible view bounds are divided by density so that culling compares against the same
		// unscaled units the drawing uses after canvas.scale.
		float density = m_parent.getDensity();
		int left, top, right, bottom;
		
		left = (int)(view.getStartX()/density);
		top = (int)(view.getStartY()/density);
		right = (int)(view.getEndX()/density);
		bottom = (int)(view.getEndY()/density);
		
		canvas.scale(density, density);
		// clear background
		RgbColor backColor = m_tab.getBackColor();
		canvas.drawColor(Color.rgb(backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
		RgbColor cl;
		
		Paint paint = view.getPaint();
		// Text size is in unscaled units; every row assumes a 16-unit line height.
		paint.setTextSize(16);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		
		Stage[] stg = new Stage[10];
		int [] y = new int[10];
		int [] minY = new int[10];
		int [] maxY = new int[10];
		
		for(int l=0; l<10; l++) {
			minY[l] = Integer.MAX_VALUE;
			maxY[l] = 0;
		}
		
		int fstw = m_tab.getTeamNameWidth();
		int ostw = m_tab.getStageWidth();
		int fstg = m_tab.getRound1StageWidth();

		// draw title
		if(top<=16) {
			Embel embel = m_tab.getTitleColor();
			cl = embel.getColor();
			paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
			paint.setFakeBoldText(embel.isBold());
			paint.setTextSkewX(embel.isItalic() ? -0.5f : 0.0f);
			paint.setUnderlineText(embel.isUnderline());
			String str = m_tab.getTitle();
			// Horizontal culling: the title starts at x=80, so it is skipped once the left edge is
			// past its end.
			if(left<=80+paint.measureText(str))
				canvas.drawText(str, 80, -metrics.ascent, paint);
		}
		RgbColor defaultColor = m_tab.getDefaultColor();
		int defColor = Color.rgb(defaultColor.getRed(), defaultColor.getGreen(), defaultColor.getBlue());
		paint.setColor(defColor);
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0.0f);
		paint.setUnderlineText(false);

		// draw round strings
		if(top<=48) {
			int x, offs;
			int round = 1;
			String str = getRoundStr(round);
			float slen = paint.measureText(str);
			// Round 1 gets its own width (fstg) starting at the name column edge, and its label is
			// centered in that width.
			offs = (int)(fstw+(fstg-slen)/2.0f);
			if(left<=offs+slen && offs<=right)
				canvas.drawText(str, offs, 32-metrics.ascent, paint);
			while(round<m_tab.getMaxRound()) {
				str = getRoundStr(round+1);
				slen = paint.measureText(str);
				// The post-increment moves the loop forward; for round=1 the label for round 2 is
				// centered in the first ostw-wide column after the round-1 column.
				x = (int)(fstw+fstg+(round++-1)*ostw+(ostw-slen)/2.0f);
				if(left<=x+slen && x<=right)
					canvas.drawText(str, x, 32-metrics.ascent, paint);
			}
		}
		
		// draw stage lines
		int x, mx, my;
		
		Stage nd = m_tab.getStart();
		RgbColor winColor = m_tab.getWinColor();
		int winColorInt = Color.rgb(winColor.getRed(), winColor.getGreen(), winColor.getBlue());
		int cnt = 0;
		
		while(nd!=null) {
			// draw team names
			int nameY = 48 * (cnt+1);
			if(nameY + 16 >= top && nameY <= bottom && left<=fstw) {
				Embel emb = m_tab.getTeamColor(nd);
				cl = emb.getColor();
				paint.setColor(Color.rgb(cl.getRed(),  cl.getGreen(),  cl.getBlue()));
				paint.setFakeBoldText(emb.isBold());
				paint.setTextSkewX(emb.isItalic() ? -0.5f : 0.0f);
				paint.setUnderlineText(emb.isUnderline());
				// breakText cuts the name to fit fstw-8, and the next line right-aligns it 8 units
				// left of the bracket start.
				String str = nd.getName().substring(0, paint.breakText(nd.getName(), true, fstw-8, null));
				canvas.drawText(str, fstw-paint.measureText(str)-8.0f, nameY - metrics.ascent, paint);
			}
			Stage nxtStg = nd.getNextStage(); // nxtStg must be not null, check before call
			int stage = nxtStg.getStage();
			// Team row cnt has its bracket line at mx = 48*cnt+56, for example 56, 104, 152, so
			// every stored y is positive and 0 can mark an empty slot.
			int y0 = 48 * cnt;
			mx = y0 + 56;
			int xBase = fstw+fstg;
			// Each stage's vertical connector sits at xBase+(stage-1)*ostw; the +1 makes the
			// horizontal line reach it.
			int xEnd = xBase + (stage-1) * ostw+1;
			if(xEnd>=left && fstw<=right) {
				int x0;
				if(fstw<left)
					x0 = left;
				else
					x0 = fstw;
				if(xEnd>right)
					xEnd = right;
				if(nxtStg.getWinner() == nd) {
					// A winning entry is a 5-unit bar from y0+54 to y0+59, a band around mx =
					// y0+56, instead of a thin line.
					if(y0+59<top || y0+54>bottom)
						;
					else {
						paint.setColor(winColorInt);
						canvas.drawRect(x0, y0+54, xEnd, y0+59, paint);
					}
				}
				else {
					if(mx<top || mx>bottom)
						;
					else {
						paint.setColor(defColor);
						canvas.drawLine(x0, (float)mx, xEnd, (float)mx, paint);
					}
				}
			}
			
			stg[stage-1] = nxtStg;
			{   // set max and min Y
				// The team's line passes every column before its first stage, so those columns'
				// vertical ranges take mx; the lot rectangles later use these ranges.
				for(x=0; x<stage; x++) {
					if(minY[x]>mx) minY[x] = mx;
					if(maxY[x]<mx) maxY[x] = mx;
				}
			}
			while(true) {
				// An empty slot means this is the upper entrant of the pair, so its y is parked
				// and the walk moves on to the next team.
				int upY = y[stage-1];
				if(upY<=0) {
					y[stage-1] = mx;
					break;
				}
				// draw lines
				my = (upY+mx)/2;
				int downY = mx;
				if(!m_tab.isAfterLotRound(stage)) {
					// leave room for the win bars of the previous stages
					if(stg[stage-1].getUpStage().getWinner()!=null)
						upY += 3;
					if(stg[stage-1].getDownStage().getWinner()!=null)
						downY = mx - 3;
				}

				// For the final there is no next stage, so nxtStage is stage+1 and a one-column
				// stub is drawn to the right.
				Stage tmpNxtStg = stg[stage-1].getNextStage();
				int nxtStage = stage+1;
				if(tmpNxtStg!=null)
					nxtStage = tmpNxtStg.getStage();
				Stage winner = stg[stage-1].getWinner();
				
				x = xBase + (stage-1) * ostw;
				if(winner!=null) {
					// The upper entrant won, so the upper half of the connector is a win bar and
					// the lower half is a plain line; the else branch mirrors this.
					if(winner==stg[stage-1].getUpStage()) {
						if(x>=left && x<=right && downY + 1 >= top && my<=bottom) {
							int dy0 = my;
							if(dy0<top) dy0 = top;
							int dy1 = downY + 1;
							if(dy1>bottom) dy1 = bottom;
							paint.setColor(defColor);
							canvas.drawLine((float)x, dy0, (float)x, dy1, paint);
						}
						if((x+3<left || x-2>right) || (my+1<top || y[stage-1]-2>bottom))
							;
						else {
							int dy0, dy1;
							dy0 = y[stage-1]-2;
							if(dy0<top) dy0 = top;
							dy1 = my + 1;
							if(dy1>bottom) dy1 = bottom;
							paint.setColor(winColorInt);
							canvas.drawRect(x-2, dy0, x+3, dy1, paint);
						}
					}
					else {
						if(x<left || x>right || my+1<top || upY>bottom)
							;
						else {
							int dy0 = upY;
							if(dy0<top) dy0 = top;
							int dy1 = my + 1;
							if(dy1>bottom) dy1 = bottom;
							paint.setColor(defColor);
							canvas.drawLine((float)x, dy0, (float)x, dy1, paint);
						}
						if((x+3<left || x-2>right) || (mx+3<top || my>bottom))
							;
						else {
							int dy0, dy1;
							dy0 = my;
							if(dy0<top) dy0 = top;
							dy1 = mx+3;
							if(dy1>bottom) dy1 = bottom;
							paint.setColor(winColorInt);
							canvas.drawRect(x-2, dy0, x+3, dy1, paint);
						}
					}

					// draw stages without fighting
					mx = my;
					int lotRound;
					// This finds the first round after this stage, up to the next one, that is
					// flagged after-lot; if none is found, lotRound ends at nxtStage+1.
					for(lotRound=stage+1; lotRound<=nxtStage; lotRound++) {
						if(m_tab.isAfterLotRound(lotRound))
							break;
					}
					int xNext = xBase + (nxtStage-1) * ostw;
					// With no lot round between the two stages, the win bar runs straight to the
					// next connector.
					if(lotRound>nxtStage) {
						if((mx+3<top || mx-2>bottom) || (xNext+2<left || x-2>right))
							;
						else {
							int dx0 = x - 2, dx1 = xNext + 2;
							if(dx0<left) dx0 = left;
							if(dx1>right) dx1 = right;
							paint.setColor(winColorInt);
							canvas.drawRect(dx0, mx-2, dx1, mx+3, paint);
						}
					}
					else {
						// Past a lot round, the win bar stops halfway into the column before it;
						// for example, lotRound=3 and ostw=100 give xBase+150, and a plain line
						// continues from there.
						int lotX = (int)(xBase + (lotRound-1.5) * ostw);
						if(mx>=top && mx<=bottom && xNext+1>=left && lotX<=right) {
							int dx0 = lotX, dx1 = xNext+1;
							if(dx0<left) dx0 = left;
							if(dx1>right) dx1 = right;
							paint.setColor(defColor);
							canvas.drawLine((float)dx0, (float)mx, (float)dx1, (float)mx, paint);
						}
						if((mx+3<top || mx-2>bottom) || (lotX<left || x-2>right))
							;
						else {
							int dx0 = x - 2, dx1 = lotX;
							if(dx0<left) dx0 = left;
							if(dx1>right) dx1 = right;
							paint.setColor(winColorInt);
							canvas.drawRect(dx0, mx-2, dx1, mx+3, paint);
						}
					}
				}
				else {
					// no winner yet
					mx = my;
					if(x>=left && x<=right && downY+1>=top && upY<=bottom) {
						int dy0 = upY;
						if(dy0<top) dy0 = top;
						int dy1 = downY + 1;
						if(dy1>bottom) dy1 = bottom;
						paint.setColor(defColor);
						canvas.drawLine((float)x, dy0, (float)x, dy1, paint);
					}
					if(mx>=top && mx<=bottom) {
						int dx1 = xBase + (nxtStage-1) * ostw + 1;
						if(dx1>=left && x<=right) {
							int dx0 = x;
							if(dx0<left) dx0 = left;
							if(dx1>right) dx1 = right;
							paint.setColor(defColor);
							canvas.drawLine((float)dx0, (float)mx, (float)dx1, (float)mx, paint);
						}
					}
				}
				// The final has been drawn, and the team's walk ends.
				if(tmpNxtStg==null)
					break;
				// Columns crossed by the joined line, from this stage up to the next, take the new
				// mx into their ranges.
				for(x=stage; x<nxtStage; x++) {
					if(minY[x]>mx) minY[x] = mx;
					if(maxY[x]<mx) maxY[x] = mx;
				}
				// Clearing the slot lets the next pair that reaches this stage start fresh.
				y[stage-1] = 0;
				stg[nxtStage-1] = tmpNxtStg;
				stage = nxtStage;
			}
			nd = nd.getNextTeam();
			cnt++;
		}
		
		// draw lot areas
		paint.setColor(getLotColor());
		for(cnt=2; cnt<m_tab.getMaxRound(); cnt++) {
			if(!m_tab.isLotRound(cnt)) continue;
			// The lot rectangle covers the middle of the gap before stage cnt, from 0.2 to 0.8 of
			// ostw past stage cnt-1's connector; for cnt=3 and ostw=100 that is about xBase+120 to
			// xBase+181.
			mx = (int)(fstw+fstg + (cnt-1.8) * ostw);
			my = (int)(fstw+fstg + (cnt-1.2) * ostw)+1;
			// It extends 5 units above and 6 below the lines that cross this column.
			int y0 = minY[cnt-1]-5;
			int y1 = maxY[cnt-1]+6;
			if((my<left || mx>right) || (y1<top || y0>bottom))
				;
			else {
				int x0, x1;
				x0 = mx; x1 = my;
				if(mx<left) x0 = left;
				if(my>right) x1 = right;
				if(y0<top) y0 = top;
				if(y1>bottom) y1 = bottom;
				canvas.drawRect(x0, y0, x1, y1, paint);
			}
		}
		
		LotInfo lotInfo = view.getLotInfo();
		if(lotInfo!=null) {
			// clear lot base info
			cnt = lotInfo.getStage();
			// The same rectangle as above, for the lot stage being edited, is filled with the
			// background so the labels sit on a plain area.
			mx = (int)(fstw+fstg + (cnt-1.8) * ostw);
			my = (int)(fstw+fstg + (cnt-1.2) * ostw)+1;
			int y0 = minY[cnt-1]-5;
			int y1 = maxY[cnt-1]+6;
			if((my<left || mx>right) || (y1<top || y0>bottom))
				;
			else {
				int x0, x1;
				x0 = mx; x1 = my;
				if(mx<left) x0 = left;
				if(my>right) x1 = right;
				if(y0<top) y0 = top;
				if(y1>bottom) y1 = bottom;
				paint.setColor(Color.rgb(backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
				canvas.drawRect(x0, y0, x1, y1, paint);
			}
			
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0.0f);
			paint.setUnderlineText(false);
			
			// draw lot area string
			for(cnt=0; cnt<lotInfo.getNum(); cnt++) {
				String place_str, group_str;
				LotInfoRec lt = lotInfo.getRecord(cnt);
				// The label uses two letters from the record index; for example, 0 gives AA and 27
				// gives BB.
				group_str = "" + (char)('A'+(cnt/26)) + (char)('A'+(cnt%26));
				float slen = paint.measureText(group_str);
				int sx = lt.getGroupStrX();
				int sy = lt.getGroupStrY();
				if((sx+slen>=left && sx<=right) && (sy+16>=top && sy<=bottom)) {
					paint.setColor(Color.rgb(backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
					canvas.drawRect(sx, sy, sx+slen, sy+16, paint);
					// Group numbers are 1-based: the group being chosen gets the selection color,
					// groups already assigned get the finished color, and the rest get the default
					// color.
					if(lotInfo.getGroup()==cnt+1)
						cl = getLotSelColor();
					else if(lotInfo.hasSetGroup(cnt+1))
						cl = getLotFinColor();
					else
						cl = defaultColor;
					paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
					canvas.drawText(group_str, sx, sy - metrics.ascent, paint);
				}
				
				int group = lotInfo.getGroup(cnt+1);
				// The record whose place is being chosen shows "--" in the selection color;
				// otherwise an assigned group shows its two-letter code.
				if(lotInfo.getPlace()==cnt+1) {
					sx = lt.getPlaceStrX();
					sy = lt.getPlaceStrY();
					place_str = "--";
					slen = paint.measureText(place_str);
					if((sx+slen>=left && sx<=right) && (sy+16>=top && sy<=bottom)) {
						paint.setColor(Color.rgb(backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
						canvas.drawRect(sx, sy, sx+slen, sy+16, paint);
						cl = getLotSelColor();
						paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
						canvas.drawText(place_str, sx, sy - metrics.ascent, paint);
					}
				}
				else if(group>0) {
					// draw place string
					place_str = "" + (char)('A'+((group-1)/26)) + (char)('A'+((group-1)%26));
					sx = lt.getPlaceStrX();
					sy = lt.getPlaceStrY();
					slen = paint.measureText(place_str);
					if((sx+slen>=left && sx<=right) && (sy+16>=top && sy<=bottom)) {
						paint.setColor(Color.rgb(backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
						canvas.drawRect(sx, sy, sx+slen, sy+16, paint);
						cl = getLotFinColor();
						paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
						canvas.drawText(place_str, sx, sy - metrics.ascent, paint);
					}
				}
			}
		}
		else {
			// draw comments
			for(cnt=0; cnt<m_tab.getTeamNum()-1; cnt++) {
				// baseY puts the text 8 units above the join point of rows cnt and cnt+1; for
				// example, cnt=0 gives 72, and that pair joins at 80.
				int baseY = 48*cnt + 72;
				if(baseY + 16 >= top && baseY <= bottom) {
					// getStage hit-tests just right of the name column at that height to find the
					// stage this comment belongs to; stg[0] serves only as a scratch slot.
					stg[0] = getStage(fstw+10, baseY);
					Embel emb = stg[0].getLineCommentColor();
					paint.setFakeBoldText(emb.isBold());
					paint.setTextSkewX(emb.isItalic() ? -0.5f : 0.0f);
					paint.setUnderlineText(emb.isUnderline());
					// The comment is right-aligned 8 units before the stage's connector and cut to
					// fit lineEnd-40.
					int lineEnd = fstw+fstg + (stg[0].getStage()-1) * ostw;
					String str = stg[0].getLineComment().substring(0, paint.breakText(stg[0].getLineComment(), true,
							    lineEnd-40, null));
					float slen = paint.measureText(str);
					float postX = lineEnd - slen - 8.0f;
					if(postX+slen>=left && postX<=right) {
						paint.setColor(Color.rgb(backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
						canvas.drawRect(postX, baseY, postX+slen, baseY+16, paint);
						cl = emb.getColor();
						paint.setColor(Color.rgb(cl.getRed(), cl.getGreen(), cl.getBlue()));
						canvas.drawText(str, postX, baseY - metrics.ascent, paint);
					}
				}
			}
		}

		paintFreeStr(canvas, paint, view);
	}
	
	@Override
	public Stage getStage(int x, int y)
	{
		int teamNameWidth = m_tab.getTeamNameWidth();
		// In the name column, rows start at y=48 and are 48 tall; for example, y=100 gives
		// (100-48)/48 = 1, which is team 1.
		if(x<teamNameWidth) {
			if(y<48)
				return null;
			y = (y-48) / 48;
			if(y>=m_tab.getTeamNum())
				return null;
			return m_tab.getTeam(y);
		}
		
		Stage nd = m_tab.getStart();
		Stage[] stg = new Stage[10];
		int[] sty = new int [10];
		int i;
		int _y;
		
		for(i=0; i<10; i++)
			sty[i] = 0;
		
		// Here fstw holds the round-1 width, whereas in paint it holds the name-column width.
		int fstw = m_tab.getRound1StageWidth();
		int ostw = m_tab.getStageWidth();
		int cnt = 0;
		while(nd!=null) {
			Stage nxtStg = nd.getNextStage();
			int stage = nxtStg.getStage();
			_y = 48 * cnt + 56;
			stg[stage-1] = nxtStg;
			while(true) {
				int y0 = sty[stage-1];
				if(y0<=0) {
					sty[stage-1] = _y;
					break;
				}
				// This returns the stage whose pair span holds the point, left of that stage's
				// connector; the first match in walk order wins.
				if(x<teamNameWidth+fstw + (stage-1)*ostw && y>=y0 && y<_y)
					return stg[stage-1];
				
				_y = (y0+_y)/2;
				sty[stage-1] = 0;
				Stage tmpNxtStg = stg[stage-1].getNextStage();
				if(tmpNxtStg==null)
					break;
				stage = tmpNxtStg.getStage();
				stg[stage-1] = tmpNxtStg;
			}
			nd = nd.getNextTeam();
			cnt++;
		}
		return null;
	}

	@Override
	public int getHeight()
	{
		// The height is one 48-unit row per team plus the header, or the free-string height if
		// that is taller.
		int i = m_tab.getTeamNum()*48 + 48;
		int j = getFreeStrMaxHeight();
		if(i<j) i = j;
		return (int)(i*m_parent.getDensity());
	}
	
	@Override
	public int getWidth()
	{
		// A fresh Paint set up like the title text measures the title, which starts at x=80.
		Paint paint = new Paint();
		paint.setTextSize(16);
		// Fixed columns plus one stage width per round, with 32 units of margin.
		int i = m_tab.getTeamNameWidth() + 32 + m_tab.getRound1StageWidth() +
		        m_tab.getMaxRound()*m_tab.getStageWidth();
		int j;
		Embel embel = m_tab.getTitleColor();
		paint.setFakeBoldText(embel.isBold());
		paint.setTextSkewX(embel.isItalic() ? -0.5f : 0.0f);
		j = (int)paint.measureText(m_tab.getTitle()) + 80;
		if(i<j) i = j;
		j = getFreeStrMaxWidth();
		if(i<j) i = j;
		
		return (int)(i*m_parent.getDensity());
	}
	
	@Override
	public LotInfo getLotInfo()
	{
		LotInfoRec lt;
		int i;
		int dx, dy, my;
		int cls;
		Stage nd;
		
		cls = m_tab.getMinLotRound();
		// calculate x
		int fstw = m_tab.getTeamNameWidth();
		int ostw = m_tab.getStageWidth();
		int fstg = m_tab.getRound1StageWidth();
		// Group labels sit 24 units left of the connector of stage cls-1, and place labels sit 24
		// units left of 0.8 of the way into the next column.
		dx = fstw + fstg + (cls-2) * ostw - 24;
		dy = (int)(fstw+fstg + (cls-1.2) * ostw - 24.0);
		LotInfo lotInfo = new LotInfo(cls, m_tab);
		// Each label box is 0.2*ostw+24 wide and 16 high; for ostw=100 that gives 44.
		lotInfo.setSize((int)(ostw*0.2+24.0), 16, (int)(ostw*0.2+24.0), 16);
		
		// confirm lot-stage list
		nd = m_tab.getStart();
		int []sty = new int [10];
		Stage []stg = new Stage [10];
		for(i=0; i<10; i++)
			sty[i] = 0;
		int cnt = 0;
		while(nd!=null)	{
			Stage nxtStg = nd.getNextStage();
			int stage = nxtStg.getStage();
			my = 48 * cnt + 56;
			// A team that enters at or after the first lot round gets its own record, labelled 8
			// units above its line.
			if(stage>=cls) {
				// add lt
				lt = new LotInfoRec();
				lt.setGroupInfo(dx, my-8, dx, my-8);
				lt.setPlaceInfo(dy, my-8, dy, my-8);
				lotInfo.addLotRecord(lt);
			}
			stg[stage-1] = nxtStg;
			while(true) {
				if(sty[stage-1]<=0) {
					sty[stage-1] = my;
					break;
				}
				else {
					my = (sty[stage-1]+my)/2;
					sty[stage-1] = 0;
					Stage tmpNxtStg = stg[stage-1].getNextStage();
					int tmpStage; 
					if(tmpNxtStg==null) {
						break;
					}
					tmpStage = tmpNxtStg.getStage();
					// A joined line gets a record only when it crosses from below the first lot
					// round into it, so each line entering the lot round gets exactly one record,
					// in walk order.
					if(stage<cls && tmpStage>=cls) {
						// add lt
						lt = new LotInfoRec();
						lt.setGroupInfo(dx, my-8, dx, my-8);
						lt.setPlaceInfo(dy, my-8, dy, my-8);
						lotInfo.addLotRecord(lt);
					}
					stage = tmpStage;
					stg[stage-1] = tmpNxtStg;
				}
			}
			nd = nd.getNextTeam();
			cnt++;
		}
		
		return lotInfo;
	}	
}
