/*
 * A drawing surface that records finger strokes into an offscreen bitmap the size of the display
 * and shows that bitmap on screen. Touch events build a smoothed Path through Touch_Down,
 * Touch_Move and Touch_Up. On release, the path is painted into the bitmap through mCanvas. onDraw
 * shows the bitmap plus the stroke still in progress. Pictures and text are drawn into the same
 * bitmap, and clean swaps in a blank one. setTimeoutTimer must be called before the first touch,
 * because onTouchEvent restarts that timer on every event.
 */
package com.dalledor.apps.iform.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;

public class DrawingView extends View {

	/**
	 * Canvas bound to mBitmap; every committed stroke, picture and text is drawn through it.
	 */
	private Canvas mCanvas;

	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mPaint;
	private Paint mEraserPaint;
	/**
	 * Last accepted touch point, used as the control point for the next curve segment.
	 */
	private float mX;
	private float mY;
	/**
	 * True selects the pen, false the eraser; this decides which paint onDraw and Touch_Up use.
	 */
	private boolean isPaint = true;
	/**
	 * While true, onTouchEvent ignores drawing input.
	 */
	private boolean showing = false;

	private int paintWidth = 10;
	private int paintColor = Color.rgb(202, 65, 46);

	private int eraserWidth = 50;

	private ArrayList<Object> redoNodes = new ArrayList<Object>();
	private int height;
	private int width;
	private IdleTimeoutTimer mIdleTimeoutTimer;

	/**
	 * Message 1 invalidates the view carried in msg.obj; clean uses it to queue a redraw.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				((View) msg.obj).invalidate();
			}
			super.handleMessage(msg);

		}

	};

	private Bitmap mBitmap;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor, setup is skipped and all drawing objects stay null.
		if (isInEditMode()) {
		} else {
			mPaint = new Paint();
			mEraserPaint = new Paint();
			initPaint(paintColor, paintWidth);
			initEraser(eraserWidth);

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();

			// The backing bitmap uses the display size, not the view's measured size.
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}
	}

	private void initEraser(int width) {
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setDither(true);
		mEraserPaint.setColor(0xFFFFFFFF);
		mEraserPaint.setStrokeWidth(width);
		mEraserPaint.setStyle(Paint.Style.STROKE);
		mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
		mEraserPaint.setStrokeCap(Paint.Cap.SQUARE);
		// DST_OUT removes destination alpha wherever the stroke lands, so erased pixels turn
		// transparent whatever the paint colour is.
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	private void initPaint(int color, int width) {
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(width);
	}

	public void setIsRecordPath(boolean isRecord, PathNode path) {
	}

	public void setIsRecordPath(boolean isRecord) {
	}

	public void setOnPathListener(OnPathListener l) {
	}

	/**
	 * Cuts x into pieces of size characters, with a shorter last piece. For example, "abcdefg"
	 * with 3 gives partCount 2+1=3: "abc", "def", "g". An empty string gives an empty array.
	 */
	private static String[] splitByNumber(String x, int size) {
		int partCount = x.length() / size;
		if (x.length() % size > 0)
			partCount++;
		String[] xarr = new String[partCount];
		for (int i = 0; i < partCount; i++) {
			if (x.length() > size) {
				xarr[i] = x.substring(0, size);
				x = x.substring(size);
			} else {
				xarr[i] = x;
			}
		}
		return xarr;
	}

	public void Eraser() {
		isPaint = false;
		initEraser(eraserWidth);
	}

	public void Paint() {
		isPaint = true;
		initPaint(paintColor, paintWidth);
	}

	public void Touch_Down(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	public static final float TOUCH_TOLERANCE = 4;

	public void Touch_Move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		// Moves under 4 pixels on both axes are dropped, which keeps jitter out of the path.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Each segment ends at the midpoint between the previous and current points, with the
			// previous point as control. For example, from (0,0) to (10,2) the curve ends at
			// (5,1), which smooths corners.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	/**
	 * The final lineTo reaches the last accepted point, which the midpoint curves stop short of.
	 * Resetting after commit stops onDraw from drawing the stroke a second time.
	 */
	public void Touch_Up(Paint paint) {
		mPath.lineTo(mX, mY);
		mCanvas.drawPath(mPath, paint);
		mPath.reset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		if (isPaint) {
			canvas.drawPath(mPath, mPaint);
		} else {
			mCanvas.drawPath(mPath, mEraserPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is consumed and the timer restarted even while showing blocks drawing.
		mIdleTimeoutTimer.startTimer();
		if (!isShowing()) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Touch_Down(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					Touch_Move(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					if (isPaint) {
						Touch_Up(mPaint);
					} else {
						Touch_Up(mEraserPaint);
					}
					invalidate();
					break;
			}
		}
		// Returning true keeps MOVE and UP events coming for this gesture.
		return true;
	}

	public void clean() {
		// The old bitmap is not cleared; a new blank one replaces it, so bitmaps fetched earlier
		// through getBitmap keep their content.
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);

		try {
			Message msg = new Message();
			msg.obj = this;
			msg.what = 1;
			handler.sendMessage(msg);
			Thread.sleep(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void clearReUnList() {
		redoNodes.clear();
	}

	public void drawBitmapToCanvas(Bitmap bitmap) {
		ZLog.d("DrawingView", "Drawing bitmap size height = " + bitmap.getHeight() + " width = " + bitmap.getWidth());
		ZLog.d("DrawingView", "Window size height = " + height + " width = " + width);
		// A picture that fits the display is scaled to full width with its aspect ratio kept. For
		// example, on 1080x1920 a 540x720 picture gives newheight 1080*720/540=1440, drawn as
		// 1080x1440. If newheight would pass the display height, the picture fills the whole
		// display instead.
		if (bitmap.getHeight() <= height && bitmap.getWidth() <= width) {
			int newheight = width * bitmap.getHeight() / bitmap.getWidth();
			if(newheight < height)
			{				
				RectF rectF = new RectF(0, 0,width , newheight);
				mCanvas.drawBitmap(bitmap, null, rectF, mBitmapPaint);
			}else
			{
				RectF rectF = new RectF(0, 0, width, height);
				mCanvas.drawBitmap(bitmap, null, rectF, mBitmapPaint);
			}
			invalidate();
		} else {
			// Larger pictures are stretched to the full display without keeping the aspect ratio.
			RectF rectF = new RectF(0, 0,width, height);
			mCanvas.drawBitmap(bitmap, null, rectF, mBitmapPaint);
			invalidate();
		}
	}

	public void drawText(String str, int alignMode, float xAxis, int yAxis) {

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(mPaint.getColor());
		p.setTextSize(50);
		p.setStyle(Style.FILL);

		boolean multiLine = false;
		boolean alignCenter = false;
		boolean alignBottom = false;
		float leadingY = 45;
		float leadingX = 15;
		Rect bounds = new Rect();
		p.getTextBounds(str, 0, str.length(), bounds);

		// Strings over 30 characters are cut into 30-character lines.
		if (str.length() > 30)
			multiLine = true;

		if (multiLine) {
			String[] texts = splitByNumber(str, 30);
			float height = -p.ascent() + p.descent();
			// stroked text needs room for the stroke width as well
			if (p.getStyle() == Style.FILL_AND_STROKE || p.getStyle() == Style.STROKE)
				height += p.getStrokeWidth();

			// add space for 10% extra
			float extraspace = height * 0.1F;

			// Mode 1 moves the text toward the right edge. Mode 2 centres it horizontally at
			// yAxis/2. Mode 3 places it at yAxis. Mode 4 combines 1 and 3. Any other value keeps
			// the top-left default of (15,45).
			switch (alignMode) {
				case 1:
					leadingX = this.getWidth() - bounds.width() / texts.length;
					break;
				case 2:
					alignCenter = true;
					leadingX = (this.getWidth() - bounds.width() / texts.length) / 2;
					leadingY = yAxis / 2;
					break;
				case 3:
					alignBottom = true;
					leadingY = yAxis;
					break;
				case 4:
					alignBottom = true;
					leadingX = this.getWidth() - bounds.width() / texts.length;
					leadingY = yAxis;
					break;

			}
			if (alignCenter) {
				// The block is lifted by half its height to centre it, or by its full height to
				// end at leadingY. Each line steps 1.1 times the line height, so 3 lines under
				// bottom alignment start 3.3 line heights above yAxis.
				leadingY = leadingY - ((height + extraspace) * texts.length) / 2;
			} else if (alignBottom) {
				leadingY = leadingY - ((height + extraspace) * texts.length);
			}
			for (int i = 0; i < texts.length; i++) {
				mCanvas.drawText(texts[i], leadingX, leadingY + (extraspace + height) * i, p);
			}
		} else {
			switch (alignMode) {
				case 1:
					leadingX = this.getWidth() - bounds.width();
					break;
				case 2:
					leadingX = (this.getWidth() / 2) - (bounds.width() / 2);
					leadingY = yAxis / 2;
					break;
				case 3:
					leadingY = yAxis;
					break;
				case 4:
					leadingX = this.getWidth() - bounds.width();
					leadingY = yAxis;
					break;

			}
			mCanvas.drawText(str, leadingX, leadingY, p);
		}

	}

	public void setPaintColor(int paintColor) {
		mPaint.setColor(paintColor);
		this.paintColor = paintColor;
	}

	public void setPaintWidth(int paintWidth) {
		mPaint.setStrokeWidth(paintWidth);
		// The eraser width follows the pen width but takes effect only at the next Eraser() call.
		eraserWidth = this.paintWidth = paintWidth;
	}

	public int getPaintColor() {
		return paintColor;
	}

	/**
	 * Unlike Eraser() and Paint(), this does not reinitialise either paint.
	 */
	public void setIsPaint(boolean isPaint) {
		this.isPaint = isPaint;
	}

	public int getPaintWidth() {
		return paintWidth;
	}

	/**
	 * This width lasts only until Eraser() resets it to eraserWidth.
	 */
	public void setmEraserPaint(int width) {
		mEraserPaint.setStrokeWidth(width);
	}

	public Paint getmEraserPaint() {
		return mEraserPaint;
	}

	public Paint getmPaint() {
		return mPaint;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setTimeoutTimer(IdleTimeoutTimer mIdleTimeoutTimer) {
		this.mIdleTimeoutTimer = mIdleTimeoutTimer;
	}

}
