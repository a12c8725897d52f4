package com.daldanor.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Spins a color wheel bitmap with the drawable level and draws a white disc and a light grey
 * square over its centre.
 */
public class ColorWheelDrawable extends Drawable {

  private Paint paint = new Paint();
  private static final int SQUARE_HALF_SIDE = 10;

  /**
   * The level drives the rotation, so redraw on every change; returning true reports that the look
   * changed.
   */
  @Override
  protected boolean onLevelChange(int level) {
    invalidateSelf();
    return true;
  }

  @Override
  public void draw(Canvas canvas) {
    Resources resources = DaldanorApplication.getInstance().getResources();

    canvas.save();
    Rect bounds = getBounds();
    int width = bounds.width();
    int radius = width/2;
    // Levels run 0 to 10000, giving five full turns: level 2000 is 360 degrees. The pivot (radius,
    // radius) is the centre of the width-by-width square drawn at 0,0.
    canvas.rotate((getLevel() / 10000f) * 360 * 5, radius, radius);
    canvas.drawBitmap(
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.color_wheel),
                    width, width, false),
            0, 0, paint);
    // Restore before the disc and square so that only the wheel is rotated.
    canvas.restore();

    paint.setColor(resources.getColor(R.color.white));
    canvas.drawCircle(radius, radius, radius - 5, paint);

    paint.setColor(resources.getColor(R.color.light_grey));
    canvas.drawRect(radius - SQUARE_HALF_SIDE, radius - SQUARE_HALF_SIDE, radius + SQUARE_HALF_SIDE, radius + SQUARE_HALF_SIDE, paint);
  }

  @Override
  public void setAlpha(int i) { }

  @Override
  public void setColorFilter(ColorFilter colorFilter) { }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

}
