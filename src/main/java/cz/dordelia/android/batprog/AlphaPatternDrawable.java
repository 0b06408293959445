package cz.dordelia.android.batprog;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a checker of two light greys, so that a translucent colour drawn over it
 * shows as such.
 */
public class AlphaPatternDrawable extends Drawable {

	private static final int[] colors = {0xFFEEEEEE, 0xFFC4C4C4};

	private final int rectangleSize;
	private final Paint paint = new Paint();

	public AlphaPatternDrawable(int rectangleSize) {
		this.rectangleSize = rectangleSize;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		for (int y = bounds.top, row = 0; y < bounds.bottom; y += rectangleSize, row++) {
			for (int x = bounds.left, col = 0; x < bounds.right; x += rectangleSize, col++) {
				paint.setColor(colors[(row + col) % 2]);
				canvas.drawRect(x, y, Math.min(x + rectangleSize, bounds.right), Math.min(y + rectangleSize, bounds.bottom), paint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// the checker is always opaque
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
