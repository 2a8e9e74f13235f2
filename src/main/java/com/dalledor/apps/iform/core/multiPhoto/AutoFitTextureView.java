/*
 * Sizes a TextureView so it keeps a width:height ratio given through setAspectRatio, shrinking one
 * side of the space the parent offers. Until a non-zero ratio is set, it takes the full measured
 * size. Setting a ratio triggers a new layout pass, which calls onMeasure again.
 */
package com.dalledor.apps.iform.core.multiPhoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import timber.log.Timber;

public final class AutoFitTextureView extends TextureView {
  private float mRatioWidth = 0;
  private float mRatioHeight = 0;

  public AutoFitTextureView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // A zero in either part means no ratio, which is also the starting state.
    if (0 == mRatioWidth || 0 == mRatioHeight) {
      setMeasuredDimension(width, height);
    } else {
      Timber.e("frac: " + (mRatioWidth / mRatioHeight));

      // The ratio is fitted inside the offered space. Example: a 4:3 ratio with a 1080x1920 spec
      // needs a width of 1920*4/3=2560, which is more than 1080, so the view becomes 1080 wide and
      // 810 tall.
      if (width < height * mRatioWidth / mRatioHeight) {
        setMeasuredDimension(width, (int) (width * mRatioHeight / mRatioWidth));
        Timber.e("onMeasure1: " + width + "X" + (width * mRatioHeight / mRatioWidth));
      } else {
        setMeasuredDimension((int) (height * mRatioWidth / mRatioHeight), height);
        Timber.e("onMeasure2: " + (height * mRatioWidth / mRatioHeight) + "X" + height);
      }
    }
  }

  /**
   * Zero is allowed and turns the ratio off; negative values throw.
   */
  public void setAspectRatio(int width, int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    mRatioWidth = width;
    mRatioHeight = height;
    Timber.e("setAspectRatio: " + mRatioWidth + "X" + mRatioHeight);
    requestLayout();
  }
}
