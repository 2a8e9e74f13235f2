/*
 * Shows a dialog for choosing a drawing color and a size, and reports the choice to an
 * OnColorSelectedListener. An HSV wheel sets hue by angle and saturation by distance from the
 * center, and a brightness strip beneath it sets value. A seek bar from 0 to 100 sets the size. A
 * wheel touch passes its color to the strip with setColor(color, true), which keeps the strip's
 * brightness. The strip's listener then updates selectedColor and the preview swatch. Touch
 * releases, size changes and both buttons restart the shared IdleTimeoutTimer, and the confirm
 * button sends selectedColor and selectedSize to the caller's listener.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

public class ColorPickerDialog extends AlertDialog
{
	/**
	 * Color arrives as an ARGB int. The inner views always pass a size of 10, and only the dialog
	 * buttons pass the seek bar's size.
	 */
	public static interface OnColorSelectedListener
	{
		void colorSelected(Integer color, Integer size);
	}

	/**
	 * Horizontal brightness strip for the current hue and saturation. It is drawn from a
	 * one-pixel-high bitmap that is stretched to the view's height.
	 */
	private static class HSVValueSlider extends View
	{
		/**
		 * Hue, saturation and value in the format Color.colorToHSV uses. Index 2 is the value this
		 * strip edits.
		 */
		float[] colorHsv = new float[] { 0f, 0f, 1f };
		private Rect dstRect;
		private OnColorSelectedListener listener;
		private Bitmap bitmap;
		private int[] pixels;
		private Rect srcRect;
		private IdleTimeoutTimer timer;

		public HSVValueSlider(Context context, IdleTimeoutTimer timer)
		{
			super(context);
			this.timer = timer;
		}

		private void createBitmap()
		{
			// The bitmap and pixel buffer only exist after onSizeChanged, so a setColor call made
			// before layout just updates colorHsv.
			if (bitmap == null) return;
			int w = getWidth();
			float[] hsv = new float[3];
			hsv[0] = colorHsv[0];
			hsv[1] = colorHsv[1];
			hsv[2] = 1f;
			float v = colorHsv[2];
			// Column where the marker is centered. For example, w=200 and v=0.5 give column 100,
			// so columns 99 to 101 form the marker.
			int row = (int) (v*w);
			float value = 0;
			float inc = 1f/(float)w;
			for (int x=0;x<w;x++)
			{
				// The value is raised before it is used, so column x shows brightness (x+1)/w and
				// the last column reaches 1.
				value += inc;
				if (x >= (row-1) &&
					x <= (row+1))
				{
					// marker drawn in the inverted gray of the current value
					int intVal = (int) (255*value);
					int color = 0xff-intVal;
					// Multiplying by 0x010101 copies the gray byte into R, G and B. For value 0.5,
					// intVal is 127 and color is 0x80, giving 0x808080. Subtracting 0x01000000
					// then wraps to 0xFF808080, which is opaque.
					color *= 0x00010101;
					pixels[x] = color-0x01000000;
				}
				else
				{
					hsv[2] = value;
					pixels[x] = Color.HSVToColor(hsv);
				}
			}
			bitmap.setPixels(pixels, 0, w, 0, 0, w, 1);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (bitmap != null)
			{
				// srcRect is the single pixel row, and dstRect stretches it over the whole view
				// height.
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			srcRect = new Rect(0, 0, w, 1);
			dstRect = new Rect(0, 0, w, h);
			bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
			pixels = new int[w];
			createBitmap();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int action = event.getActionMasked();

			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE)
			{
				int x = (int) event.getX();

				// Clamp the touch to the bitmap's columns. For example, with a width of 200, x=250
				// becomes 199, which gives a value of 0.995.
				x = Math.min(bitmap.getWidth()-1, x);
				x = Math.max(0, x);

				float value = x/(float)bitmap.getWidth();
				// The listener and the redraw only run when the brightness actually changes, so
				// repeated MOVE events at the same column do nothing.
				if (colorHsv[2] != value)
				{
					colorHsv[2] = value;
					if (listener != null) {
						listener.colorSelected(Color.HSVToColor(colorHsv), 10);
					}
					createBitmap();
					invalidate();
				}

				return true;
			}
			else
			{
				// Any other action, such as UP or CANCEL, restarts the idle timer and then gets
				// the default View handling.
				timer.startTimer();
			}

			return super.onTouchEvent(event);
		}

		/**
		 * If keepValue is true, the current value on the slider is preserved.
		 * If keepValue is false, the value is taken from the new color.
		 */
		public void setColor(int color, boolean keepValue)
		{
			// Color.colorToHSV overwrites all three entries, so the old value is saved first.
			float value = colorHsv[2];
			Color.colorToHSV(color, colorHsv);
			if (keepValue)
			{
				colorHsv[2] = value;
			}

			if (listener != null) {
				listener.colorSelected(Color.HSVToColor(colorHsv), 10);
			}

			createBitmap();
		}

		public void setListener(OnColorSelectedListener listener)
		{
			this.listener = listener;
		}
	}

	/**
	 * Hue and saturation wheel. It is rendered at a reduced resolution of 1/scale and then
	 * enlarged, and a crosshair marks the current color.
	 */
	public static class HSVColorWheel extends View
	{
		float[] colorHsv = new float[] { 0f, 0f, 1f };
		private Rect rect;
		private Paint pointerPaint = new Paint();
		private Point selectedPoint = new Point();
		private OnColorSelectedListener listener;
		/**
		 * Low-resolution wheel of scaledWidth by scaledHeight cells. createBitmap enlarges it into
		 * pixels.
		 */
		private int[] scaledPixels;
		private int scaledWidth;
		private int scaledHeight;
		/**
		 * Size in view pixels of one low-resolution cell. It also sets the crosshair's stroke
		 * width.
		 */
		private int scale;
		private int[] pixels;
		private Bitmap bitmap;
		private int pointerLength;
		private float scaledFullCircleRadius;
		private float scaledInnerCircleRadius, innerCircleRadius;
		private float fullCircleRadius;
		private float scaledFadeOutSize;
		private int innerPadding;
		private final Context context;
		private IdleTimeoutTimer timer;

		public HSVColorWheel(Context context, IdleTimeoutTimer timer)
		{
			super(context);
			this.context = context;
			this.timer = timer;
			init();
		}

		private void createBitmap()
		{
			int w = rect.width();
			int h = rect.height();

			float[] hsv = { 0, 0, 1 };

			// Coordinates are relative to the wheel's center, in low-resolution cells.
			int x = (int) -scaledFullCircleRadius;
			int y = (int) -scaledFullCircleRadius;
			for (int i=0;i<scaledPixels.length;i++)
			{
				// At the start of each row of scaledWidth cells, x goes back to the left edge and
				// y moves down one row.
				if (i % scaledWidth == 0)
				{
					x = (int) -scaledFullCircleRadius;
					y++;
				}
				else
				{
					x++;
				}
				double h2 = Math.sqrt(x*x+y*y);
				if (h2 <= scaledFullCircleRadius)
				{
					// atan2 gives -180 to 180 degrees, so hue covers 0 to 360. A point to the
					// right of the center, where atan2 is 0, gets hue 180.
					hsv[0] = 180+(float)((Math.atan2(y, x) / Math.PI) * 180);
					// Saturation reaches 1 at the inner radius.
					hsv[1] = (float) (h2/scaledInnerCircleRadius);
					int alpha = 0xff;
					if (h2 > scaledInnerCircleRadius)
					{
						// In the outer band, alpha falls linearly from 0xff at the inner radius to
						// 0 at the full radius, which is inner plus scaledFadeOutSize.
						alpha -= (int) ((h2-scaledInnerCircleRadius)/scaledFadeOutSize*0xff);
					}
					scaledPixels[i] = Color.HSVToColor(alpha, hsv);
				}
				else
				{
					scaledPixels[i] = 0;
				}
			}
			// Nearest-neighbour enlargement. Each view pixel takes the cell at (xx/scale,
			// yy/scale), capped at the last cell when the size is not a multiple of scale.
			for (int xx=0;xx<w;xx++)
			{
				int sx = xx/scale;
				if (sx >= scaledWidth) sx = scaledWidth - 1;
				for (int yy=0;yy<h;yy++)
				{
					int sy = yy/scale;
					if (sy >= scaledHeight) sy = scaledHeight - 1;
					pixels[xx*h+yy] = scaledPixels[sx*scaledHeight+sy];
				}
			}
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			invalidate();
		}

		private void init()
		{
			float density = context.getResources().getDisplayMetrics().density;
			// Scale is about two density-independent pixels. With a density of 2, scale is 4 and
			// pointerLength is 20.
			scale = (int) (2 * density);
			pointerLength = (int) (10*density);
			pointerPaint.setStrokeWidth(scale);
			// Half the crosshair arm length, used to inset the wheel on every side.
			innerPadding = pointerLength/2;
		}

		public int getColorForPoint(int x, int y, float[] colorHsv)
		{
			// Convert view coordinates into offsets from the wheel's center by removing the
			// padding and the radius.
			int centerX = (int) (x-innerPadding-fullCircleRadius);
			int centerY = (int) (y-innerPadding-fullCircleRadius);

			double h2 = Math.sqrt(centerX*centerX+centerY*centerY);

			colorHsv[0] = 180+(float)((Math.atan2(centerY, centerX) / Math.PI) * 180);
			// Saturation is clamped to 0 to 1, so a touch outside the inner circle gives full
			// saturation at that angle.
			colorHsv[1] = Math.max( 0f, Math.min( 1f, (float) (h2/innerCircleRadius) ));

			// Only hue and saturation are written. Index 2 keeps the brightness last set through
			// setColor.
			return Color.HSVToColor(colorHsv);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (bitmap != null)
			{
				canvas.drawBitmap(bitmap, null, rect, null);

				float colorDegrees = colorHsv[0];
				colorDegrees = colorDegrees / 180 * (float) Math.PI;
				// Inverse of the touch mapping. Hue is converted to radians, and
				// -cos(hue)·sat·radius is the offset from the center because hue was 180 plus the
				// atan2 angle.
				selectedPoint.x = rect.left + (int) (fullCircleRadius + -Math.cos(colorDegrees)*colorHsv[1]*innerCircleRadius);
				selectedPoint.y = rect.top + (int) (fullCircleRadius + -Math.sin(colorDegrees)*colorHsv[1]*innerCircleRadius);

				// Crosshair with arms of pointerLength on each side of the selected point.
				canvas.drawLine(selectedPoint.x-pointerLength, selectedPoint.y, selectedPoint.x+pointerLength, selectedPoint.y, pointerPaint);
				canvas.drawLine(selectedPoint.x, selectedPoint.y-pointerLength, selectedPoint.x, selectedPoint.y+pointerLength, pointerPaint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);

			// The wheel is always square, using the smaller of the two offered sizes.
			int min = Math.min(w, h);
			setMeasuredDimension(min, min);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Drawing area inset by innerPadding on each side. The bitmap has the same size.
			rect = new Rect(innerPadding, innerPadding, w-innerPadding, h-innerPadding);
			bitmap = Bitmap.createBitmap(w - innerPadding * 2, h - innerPadding * 2, Bitmap.Config.ARGB_8888);
			fullCircleRadius = Math.min(rect.width(), rect.height())/2;
			// The outer 3% of the radius is the fade-out band.
			innerCircleRadius = fullCircleRadius * 0.97f;

			scaledWidth = rect.width()/scale;
			scaledHeight = rect.height()/scale;
			// For example, a width of 600 with a density of 2 gives a rect 580 wide and a full
			// radius of 290. At scale 4 there are 145 cells, and a low-resolution radius of 72
			// from integer division.
			scaledFullCircleRadius = Math.min(scaledWidth, scaledHeight)/2;
			scaledInnerCircleRadius = scaledFullCircleRadius * 0.97f;
			scaledFadeOutSize = scaledFullCircleRadius - scaledInnerCircleRadius;

			scaledPixels = new int[scaledWidth*scaledHeight];
			pixels = new int[rect.width()*rect.height()];
			createBitmap();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int action = event.getActionMasked();

			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE)
			{
				if (listener != null) {
					// colorHsv is only updated from the touch when a listener is set. The
					// invalidate below redraws the crosshair at the new position.
					int color = getColorForPoint((int) event.getX(), (int) event.getY(), colorHsv);
					listener.colorSelected(color, 10);
				}

				invalidate();

				return true;
			}
			else
			{
				timer.startTimer();
			}

			return super.onTouchEvent(event);
		}

		public void setColor(int color)
		{
			// Only redraws the view. The listener is not notified.
			Color.colorToHSV(color, colorHsv);
			invalidate();
		}

		public void setListener(OnColorSelectedListener listener)
		{
			this.listener = listener;
		}

	}

	private SeekBar sizeSeekBar;

	private final OnColorSelectedListener listener;
	/**
	 * Color currently shown in the swatch and reported on confirm.
	 */
	private int selectedColor;
	/**
	 * Starting values from the caller. They are used only in onCreate to set up the wheel, strip,
	 * seek bar and label.
	 */
	private int initialColor;
	private int initialSize;
	private View selectedColorView;
	private int selectedSize;
	private TextView selectedTextSizeView;
	private LinearLayout colorSizeResult;
	private LinearLayout buttonLayout;
	private HSVColorWheel colorWheel;
	private HSVValueSlider valueSlider;
	private IdleTimeoutTimer mIdleTimeoutTimer;

	public ColorPickerDialog(Context context, int color, int size, OnColorSelectedListener listener, IdleTimeoutTimer timer)
	{
		super(context);
		this.selectedColor = color;
		this.listener = listener;
		this.initialColor = color;
		this.initialSize = size;
		this.selectedSize = size;

		// AlertDialog buttons handled by clickListener.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);
		this.mIdleTimeoutTimer = timer;
	}

	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					dialog.dismiss();
					// Reports -1 as the color and a fixed size of 10 after dismissing.
					listener.colorSelected(-1, 10);
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Reports the current selection.
					listener.colorSelected(selectedColor,selectedSize);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor_draw_colorpicker);

		// The idle timer restarts each time the dialog is created.
		mIdleTimeoutTimer.startTimer();

		Context c = getContext();

		colorWheel = new HSVColorWheel(c,mIdleTimeoutTimer);
		valueSlider = new HSVValueSlider(c,mIdleTimeoutTimer);

		// pad is the spacing for setView around the content. textPad becomes a 1dp black border
		// around the brightness strip.
		int pad = (int) (100 * c.getResources().getDisplayMetrics().density);
		int textPad = (int) (1 * c.getResources().getDisplayMetrics().density);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.colorpicker_dialog);
		colorSizeResult = (LinearLayout) findViewById(R.id.colorSizeResult);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

		sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar);
		selectedColorView = findViewById(R.id.selected_view);
		selectedTextSizeView = (TextView)findViewById(R.id.selected_size);
		selectedTextSizeView.setText(""+initialSize);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.setMargins(param.leftMargin, param.topMargin, param.rightMargin, (int) (20 * c.getResources().getDisplayMetrics().density));
		// Wheel changes go to the strip, which keeps its own brightness and then notifies its
		// listener below.
		colorWheel.setListener(new OnColorSelectedListener()
		{
			@Override
			public void colorSelected(Integer color, Integer size)
			{
				valueSlider.setColor(color, true);
			}
		});
		colorWheel.setColor(initialColor);
		// The frame's BELOW rule below refers to id 1, so the wheel needs this id.
		colorWheel.setId(1);
		mainLayout.addView(colorWheel, param);
		int valueSliderHeight = (int) (50 * c.getResources().getDisplayMetrics().density);

		FrameLayout frame = new FrameLayout(c);
		// A black frame with textPad padding on every side gives the strip a thin border.
		frame.setBackgroundColor(Color.BLACK);
		frame.setPadding(textPad, textPad, textPad, textPad);
		frame.setId(2);
		param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, valueSliderHeight+textPad*2);
        param.setMargins(param.leftMargin, param.topMargin, param.rightMargin, (int) (20 * c.getResources().getDisplayMetrics().density));
		param.addRule(RelativeLayout.BELOW, 1);
		mainLayout.addView(frame, param);
		// This runs before the strip's listener is set, so the initial color does not trigger that
		// listener.
		valueSlider.setColor(initialColor, false);
		valueSlider.setListener(new OnColorSelectedListener()
		{
			@Override
			public void colorSelected(Integer color ,Integer size)
			{
				// Last step of the chain, where a wheel or strip change becomes the selected color
				// and is shown in the swatch.
				selectedColor = color;
				selectedColorView.setBackgroundColor(selectedColor);
			}
		});

		frame.addView(valueSlider);

		//seekBar
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)sizeSeekBar.getLayoutParams();
		layoutParams.height = valueSliderHeight+textPad*2;
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) (20 * c.getResources().getDisplayMetrics().density));
		layoutParams.setMargins(textPad, textPad, textPad, textPad);
		// Size ranges from 0 to 100 and starts at initialSize.
		sizeSeekBar.setMax(100);
		sizeSeekBar.setProgress(initialSize);
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Each progress change updates the size and its label and restarts the idle timer.
				selectedSize = progress;
				selectedTextSizeView.setText(selectedSize+"");
				mIdleTimeoutTimer.startTimer();
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});


		layoutParams = (LinearLayout.LayoutParams)colorSizeResult.getLayoutParams();
		layoutParams.height = valueSliderHeight+textPad*2;
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) (20 * c.getResources().getDisplayMetrics().density));
		layoutParams.setMargins(textPad, textPad, textPad, textPad);
		colorSizeResult.setLayoutParams(layoutParams);
		// The swatch starts with the initial color.
		selectedColorView.setBackgroundColor(selectedColor);


		layoutParams = (LinearLayout.LayoutParams)buttonLayout.getLayoutParams();
		layoutParams.height = valueSliderHeight+textPad*2;
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) (20 * c.getResources().getDisplayMetrics().density));
		layoutParams.setMargins(textPad, textPad, textPad, textPad);
		buttonLayout.setLayoutParams(layoutParams);

		Button cancel = (Button) findViewById(R.id.cancel_drawingColorPicker);
		// Cancel closes the dialog without notifying the listener.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIdleTimeoutTimer.startTimer();
				ColorPickerDialog.this.dismiss();
			}
		});

		Button confirm = (Button) findViewById(R.id.confirm_drawingColorPicker);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm reports the current color and size, then closes the dialog.
				ColorPickerDialog.this.listener.colorSelected(selectedColor,selectedSize);
				mIdleTimeoutTimer.startTimer();
				ColorPickerDialog.this.dismiss();
			}
		});


		// Content is set with pad spacing on all four sides.
		setView(mainLayout, pad, pad, pad, pad);
	}
}
