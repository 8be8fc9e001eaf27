/*
 * A ListView whose rows can be long-pressed and dragged, with a translucent snapshot of the
 * dragged rows floating in its own window over the list. A long click starts the drag through
 * startDrag, and onTouchEvent then sends moves to duringDrag and the release or cancel to
 * stopDrag. A DragListener decides how many rows move and hears the start, each hovered position
 * and the drop. While dragging, the Scroller runnable loops on the main thread and scrolls the
 * list faster the nearer the finger is to the top or bottom edge.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener, AbsListView.RecyclerListener
{
	/**
	 * ドラッグ時にドロップすべき位置を通知
	 *
	 */
	public interface DragListener
	{
		/**ドラッグ開始時*/
		public void onStartDrag(int position, int num);
		/**ドラッグ中*/
		public void onDuringDrag(int position);
		/**ドラッグ終了時*/
		public void onStopDrag(int position);
		/**ドラック個数取得*/
		public int getDragNum(int position);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// 定数
	///////////////////////////////////////////////////////////////////////////
	private static final int SCROLL_SPEED_MIN = 0;
	/**
	 * Peak speed in pixels per second that getSpeed reaches when the finger is at the very top or
	 * bottom edge.
	 */
	private static final int SCROLL_SPEED_MAX = 750;	//実験
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	/**
	 * White at half alpha, so the list stays visible under the floating image.
	 */
	private static final int BACKGROUND_COLOR = Color.argb(128, 255, 255, 255);
	
	///////////////////////////////////////////////////////////////////////////
	// 変数
	///////////////////////////////////////////////////////////////////////////
	private MotionEvent actionDownEvent;
	private final Scroller scroller = new Scroller();
	private final Handler scrollHandler = new Handler(Looper.getMainLooper());
	private DragListener mDragListener = null;
	private WindowManager.LayoutParams layoutParams = null;
	private ImageView imageView = null;
	private Bitmap bitmap = null;
	private boolean isDragging = false;
	/**
	 * Window-relative Y of the snapshot at drag start, and the raw screen Y of the finger then;
	 * updateLayoutParams moves the image by the difference between the current raw Y and m_down_y.
	 */
	private int m_start_y;
	private int m_down_y;
	
	///////////////////////////////////////////////////////////////////////////
	// コンストラクタ/アクセサ
	///////////////////////////////////////////////////////////////////////////
	public SortableListView(Context context)
	{
		super(context);
		initialize();
	}
	public SortableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	public SortableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	public void setDragListener(DragListener listener)
	{
		mDragListener = listener;
	}
	private void initialize()
	{
		setOnItemLongClickListener(this);
		setRecyclerListener(this);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		final int[] location = new int[2];
		getLocationInWindow(location);
	}
	@Override
	public void onMovedToScrapHeap(View view)
	{
		// Any row that was hidden while in use is shown again when the list reuses it.
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * ドラッグ処理開始.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returning true consumes the long click only when a drag really starts; with false the
		// list handles it as usual.
		return startDrag(position, actionDownEvent);
	}
	/**
	 * クリック処理.
	 */
	@Override
	public boolean performClick()
	{
		return super.performClick();
	}
	/**
	 * タッチ処理.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{ 
		case MotionEvent.ACTION_DOWN:
			storeMotionEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// While dragging, the move is consumed so the list does not scroll or select on its
			// own.
			if (duringDrag(event)) return true;
			break;
		case MotionEvent.ACTION_UP:
			if (stopDrag(event, true)) return true;
			performClick();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (stopDrag(event, false)) return true;
			break;
		}
		return super.onTouchEvent(event);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// ドラッグ開始.
	///////////////////////////////////////////////////////////////////////////
	/**
	 * ドラッグ＆ドロップ開始.
	 */
	private boolean startDrag(int index, MotionEvent event)
	{
		// ドラグ個数を調べる.
		final int drag_num = (mDragListener != null) ? mDragListener.getDragNum(index) : 0;
		// A listener that is missing or returns 0 means the row cannot be dragged.
		if (drag_num == 0) return false;
		
		// ドラッグ個数で指定のViewを切り取る
		final View view = getChildAtPosition(index);
		Canvas canvas = new Canvas();
		WindowManager winmgr = getWindowManager();
		// The image is sized from the first row's height times drag_num, so the following rows are
		// expected to be the same height. getChildAtPosition only sees visible children, so rows
		// below the screen are left blank in the image.
		bitmap = Bitmap.createBitmap(
				view.getWidth(),
				view.getHeight() * drag_num,
				BITMAP_CONFIG);
		canvas.setBitmap(bitmap);
		view.draw(canvas);	//開始Viewを描画
		//ドラッグ個数の内２つ目以降のViewを下に描画する.
		canvas.translate(0f, view.getHeight());
		for (int i=1; i<drag_num; i++)
		{
			final View childview = getChildAtPosition(index+ i);
			if (childview == null) break;
			childview.setSelected(true);
			childview.draw(canvas);
			canvas.translate(0f, childview.getHeight());
		}
		// ドラッグ中の表示イメージ作成.
		imageView = new ImageView(getContext());
		imageView.setBackgroundColor(BACKGROUND_COLOR);
		imageView.setImageBitmap(bitmap);
		// 表示イメージを開始Viewの位置に合わせる.
		initLayoutParams(view, event);
		// The image gets a window of its own so it can move freely over the list without changing
		// the layout.
		winmgr.addView(imageView, layoutParams);
		// ドラッグ中のスクロール処理のセットアップ
		scroller.setSpeed(0, (int)event.getX(), (int)event.getY());
		// Starts the auto-scroll loop with zero speed; it reposts itself until stopDrag removes
		// it.
		scrollHandler.postDelayed(scroller, 50);
		
		isDragging = true;
		// ドラッグ開始のフック
		if (mDragListener != null) mDragListener.onStartDrag(index, drag_num);
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// ドラッグ中.
	///////////////////////////////////////////////////////////////////////////
	/**
	 * ドラッグ中処理
	 */
	private boolean duringDrag(MotionEvent event)
	{
		if (!isDragging || imageView == null) return false;
		// ドラッグ中位置から画面スクロール量を決める
		final float yVelocity = getSpeed(event);
		scroller.setSpeed(yVelocity, (int)event.getX(), (int)event.getY());
		// ドラッグイメージを移動位置へ更新する
		updateLayoutParams(event);
		// Only the Y position changes, so the image follows the finger vertically and keeps the
		// row's X.
		getWindowManager().updateViewLayout(imageView, layoutParams);
		// ドラッグ中のリスト位置を取得
		final int pos = pointToPosition((int)event.getX(), (int)event.getY());
		// ドラッグ中のフック
		if (mDragListener != null) mDragListener.onDuringDrag(pos);
		return true;
	}
	/**
	 * スクロールスピードを決める.@n
	 * 画面上下とボタンのY軸が一致する場合スクロールしてない@n
	 * 画面の端に近いほどスクロール量が大きくなる@n
	 */
	private float getSpeed(MotionEvent event)
	{
		final float y = event.getY();
		final int hei = getHeight();
		float speed = 0f;
		final int h = hei /3;
		long time = event.getEventTime() -event.getDownTime();
		if (time >= 500)
		{
			if (y > 0 && y < h)
			{
				// Top third gives negative (upward) speeds. Example: height 900, h 300, y 150
				// gives (0.5 - 1) * 750 = -375; y near 0 approaches -750, and y = h gives 0.
				speed = ((y / h) -1) * SCROLL_SPEED_MAX - SCROLL_SPEED_MIN;
			}
			else if (y < hei && y > (hei-h))
			{
				// Mirror of the top case: height 900, y 750 gives (1 - 150/300) * 750 = +375,
				// rising toward +750 at the bottom edge.
				speed = (1 -(hei -y)/h) * SCROLL_SPEED_MAX + SCROLL_SPEED_MIN;
			}
		}
		return speed;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// ドラッグ終了.
	///////////////////////////////////////////////////////////////////////////
	/**
	 * ドロップ又はドラッグ停止.@n
	 * ドラッグ停止する場合はドロップ位置に-1を設定.
	 */
	private boolean stopDrag(MotionEvent event, boolean done)
	{
		if (!isDragging) return false;
		// Only a real release reports a drop position; a cancel or outside event sends -1.
		// pointToPosition can also give -1 when the finger is off every row.
		final int p = done ? pointToPosition((int)event.getX(), (int)event.getY()) : -1;
		// ドラッグ終了のフック
		if (mDragListener != null) mDragListener.onStopDrag(p);
		
		isDragging = false;
		getWindowManager().removeView(imageView);
		imageView = null;
		bitmap = null;
		actionDownEvent.recycle();
		actionDownEvent = null;
		// Stops the Scroller loop; without this it would keep scrolling and posting after the
		// drop.
		scrollHandler.removeCallbacksAndMessages(null);
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// 
	///////////////////////////////////////////////////////////////////////////
	private WindowManager getWindowManager()
	{
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
	}
	/*
	 * コントロールにタッチした座標を拡張画面部品の座標系に加える.
	 * タッチ座標で表示した拡張画面が、常にタッチ座標位置に表示するようにする.
	 * Button両端など置いても不具合が起きないようにする.
	 */
	public void initLayoutParams(View view, MotionEvent event)
	{
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		layoutParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE lets touches pass through to the list under the image, so the list keeps
		// receiving the moves that drive the drag.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						   | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						   | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						   | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;
		// Button左上X、Y位置を取得.
		view.getLocationInWindow(new int[2]);
		//Button左上X、Y位置を取得(画面上Viewの位置を所得する場合、.getLocationOnScreenを使う).
		int location[] = new int[2];
        view.getLocationOnScreen(location);
		//ステータスバーの高さを取得
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		//Button左上X、Y位置へドラッグイメージの座標系を合わせる
		layoutParams.x = location[0];
        // The row's screen Y minus the top of the visible display frame, which puts the image over
        // the row in window coordinates below the status bar.
        layoutParams.y = location[1] - frame.top;
        // ドラッグのY軸開始位置
        m_start_y = layoutParams.y;
        // ボタンを押した画面のｙ座標を退避しておく.
        m_down_y = (int)event.getRawY();
	}
	private void updateLayoutParams(MotionEvent event)
	{
        layoutParams.y = m_start_y +((int)event.getRawY() -m_down_y);
	}
	private View getChildAtPosition(int index)
	{
		// Maps an adapter position to a child index; the result is null when the position is off
		// screen.
		return getChildAt(index - getFirstVisiblePosition());
	}
	/**
	 * タッチイベントクローン作成＆保持(コピーすると位置ズレ発生).
	 */
	private void storeMotionEvent(MotionEvent event)
	{
		// MotionEvent.obtain makes a copy that the system cannot reuse, which is why stopDrag has
		// to recycle it.
		actionDownEvent = MotionEvent.obtain(event);
	}
	@Override
	public void setSelection(int position)
	{
		super.setSelection(position);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// ドラッグ中のスクロール処理.
	///////////////////////////////////////////////////////////////////////////
	private class Scroller implements Runnable
	{
		final int MINIMUM_DURATION = 50;
		final int MAXIMUM_DURATION = 200;
		int distance = 0;
		int duration = MINIMUM_DURATION;
		int m_x;
		int m_y;
		@Override
		public void run()
		{
			smoothScrollBy(distance, duration);
			// 定期的にスクロールさせるには必要
			if (mDragListener != null)
			{
				// The list can scroll under a finger that is not moving, so the hovered position
				// is re-reported on every tick.
				mDragListener.onDuringDrag(pointToPosition(m_x, m_y));
			}
			scrollHandler.postDelayed(this, duration);
		}
		void setSpeed(float yVelocity, int x, int y)
		{
			// Below 5 px/s, 1000/|v| exceeds 200 ms, so scrolling stops and the loop just polls
			// every 200 ms. Example: v = 10 gives duration 100 and distance 1, v = -10 distance -1.
			if (yVelocity == 0 || 1000.0f / Math.abs(yVelocity) > MAXIMUM_DURATION)
			{
				distance = 0;
				duration = MAXIMUM_DURATION;
			}
			else
			{
				duration = (int)Math.abs(1000.0f / yVelocity);
				if (duration < MINIMUM_DURATION)
				{
					duration = MINIMUM_DURATION;
					// Fast speeds scroll in bigger steps at 50 ms. Example: v = -375 gives
					// 1000/375 = 2 ms, raised to 50, and distance -375 / 1000 * 50 = -18 px per
					// tick.
					distance = (int)(yVelocity / 1000 * MINIMUM_DURATION);
				}
				else
				{
					distance = (yVelocity < 0) ? -1 : 1;
				}
			}
			m_x = x;
			m_y = y;
		}
	}
}
