package platform.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * The graphics context the game draws on, over Android's canvas. It keeps one current colour, a
 * clip rectangle in screen pixels and a zoom that scales everything painted after it (the clip is
 * not zoomed).
 */
public class Canvas
{
	/** The Android canvas painted on; images are drawn on it directly. */
	public final android.graphics.Canvas canvas;
	private final Paint paint = new Paint();
	private final int baseCount;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private float zoom = 1.0f;

	public Canvas(android.graphics.Canvas canvas)
	{
		this.canvas = canvas;
		baseCount = canvas.save();
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
		paint.setColor(0xFF000000);
	}

	public Canvas(Bitmap bitmap)
	{
		this(new android.graphics.Canvas(bitmap));
	}

	/** Sets the colour of following fills and lines, 0xRRGGBB, always opaque. */
	public void setColor(int rgb)
	{
		paint.setColor(0xFF000000 | rgb);
	}

	public void fillRect(float x, float y, float width, float height)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawLine(float x1, float y1, float x2, float y2)
	{
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/** Replaces the clip (it may grow again, unlike Android's clipRect). */
	public void setClip(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		apply();
	}

	/** Scales what is painted from now on: 50 draws at half size, 100 as it is. */
	public void setZoom(int percent)
	{
		zoom = percent / 100.0f;
		apply();
	}

	private void apply()
	{
		canvas.restoreToCount(baseCount);
		canvas.save();
		canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		canvas.scale(zoom, zoom);
	}
}
