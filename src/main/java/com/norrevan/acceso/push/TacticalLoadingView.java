/*
 * Loading animation that draws three asset images side by side, each bobbing up and down out of
 * step with the others. A gold rounded bar is drawn in place of any image that failed to load.
 * onDraw scales a 180-unit square to fit the smaller side of the view and schedules its own next
 * frame while the view is visible.
 */
package com.norrevan.acceso.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

public final class TacticalLoadingView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Bitmap[] items = new Bitmap[3];
  private final RectF rect = new RectF();

  public TacticalLoadingView(Context context) {
    super(context);
    for (int i = 0; i < items.length; i++) {
      // Files municion-1 to municion-3 are read in order; a missing or unreadable file leaves its
      // slot null.
      try (InputStream input = context.getAssets().open("loading/municion-" + (i + 1) + ".png")) {
        items[i] = BitmapFactory.decodeStream(input);
      } catch (Exception ignored) {}
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    float side = Math.min(getWidth(), getHeight());
    // The square is centered along the longer side, so a 360×200 view draws a 200-unit square
    // shifted 80 pixels right.
    canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
    float scale = side / 180f;
    canvas.scale(scale, scale);
    canvas.translate(0f, 10f);
    // Each item bobs on a two-second sine wave, a third of a cycle apart.
    double phase = (SystemClock.uptimeMillis() % 2000L) / 2000d * Math.PI * 2d;
    for (int i = 0; i < items.length; i++) {
      // Example: at 500 ms the phase is π/2, so item 0 sits at y 30 and items 1 and 2 both sit at
      // y 15.
      float y = 20f + (float) Math.sin(phase - i * Math.PI * 2d / 3d) * 10f;
      // Items start at x −20, 35 and 90, and each is 110 wide and 104 tall, so neighbouring items
      // overlap.
      float x = -20f + i * 55f;
      rect.set(x, y, x + 110f, y + 104f);
      Bitmap image = items[i];
      if (image != null) {
        canvas.drawBitmap(image, null, rect, paint);
      } else {
        paint.setColor(0xFFC7A154);
        canvas.drawRoundRect(x + 45f, y + 35f, x + 65f, y + 95f, 5f, 5f, paint);
      }
    }
    canvas.restore();
    // A new frame is requested only while the view is shown in a visible window; once hidden, the
    // loop stops until something invalidates the view again.
    if (isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
  }
}
