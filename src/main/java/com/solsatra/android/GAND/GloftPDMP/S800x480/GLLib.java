package com.solsatra.android.GAND.GloftPDMP.S800x480;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import platform.ui.graphics.Canvas;

import com.solsatra.android.wrapper.GameContext;

/**
 * The game's library: the frame's time and graphics, random numbers and integer maths, drawing on
 * the current Canvas, render effects, the pointers, and reading data files. Numbers in byte arrays
 * and data files are big-endian (most significant byte first), for reading and writing alike.
 */
final class GLLib
{
	/** Milliseconds since the last frame; the game loop sets it each frame. */
	static int frameTime;
	/** The Canvas of the frame being drawn; the game loop sets it. */
	static Canvas graphics;

	/** Camera glide speed in world pixels per second. */
	static int cameraSpeed = 800;
	/** Angle units in a full turn, for sin. */
	static int angleUnits = 256;

	/** Result of interpolateCurve. */
	static int curveX;
	static int curveY;

	/** The clip last set with setClip (the whole screen at first). */
	static int clipX;
	static int clipY;
	static int clipWidth = Config.screenWidth;
	static int clipHeight = Config.screenHeight;

	/**
	 * Parameters of the render effects, by effect id: [18][6] rotation in angleUnits (18 rotates
	 * what is painted while it is on), [19][0] an ARGB colour laid over what is painted while
	 * [19][1] is 1 (19 is the colour pulse).
	 */
	static int[][] effectParams = new int[20][8];
	/** The effects begun and not yet ended. */
	static final boolean[] effectOn = new boolean[20];

	/**
	 * Pointers: activePointer is the active pointer. With Config.touchPoints > 1 the per-pointer
	 * arrays hold the previous (pointerPrevX, pointerPrevY) and current (pointerX, pointerY)
	 * positions; with one pointer touchPrevX, touchPrevY are the previous and touchX, touchY the
	 * current position (handleInput scrolls by previous minus current).
	 * Touch input writes them.
	 */
	static int activePointer;
	static int[] pointerPrevX = new int[Config.touchPoints];
	static int[] pointerPrevY = new int[Config.touchPoints];
	static int[] pointerX = new int[Config.touchPoints];
	static int[] pointerY = new int[Config.touchPoints];
	static int touchPrevX;
	static int touchPrevY;
	static int touchX;
	static int touchY;

	private static final Random rand = new Random();
	private static byte[] data;
	private static int dataPos;

	/** A random int from min up to max - 1 (min when the range is empty). */
	static int random(int min, int max)
	{
		if (max <= min)
			return min;
		return min + rand.nextInt(max - min);
	}

	/** A debug check; does nothing in the release build. */
	static void checkParam()
	{
	}

	static long getTime()
	{
		return System.currentTimeMillis();
	}

	/** Integer square root, rounded down. */
	static int sqrt(int n)
	{
		if (n <= 0)
			return 0;
		int r = (int)Math.sqrt(n);
		while ((long)r * r > n)
			r--;
		while ((long)(r + 1) * (r + 1) <= n)
			r++;
		return r;
	}

	/** The length of (dx, dy) by Newton's method, stopped after at most the given steps. */
	static int approxDistance(int dx, int dy, int steps)
	{
		long n = (long)dx * dx + (long)dy * dy;
		if (n == 0)
			return 0;
		long r = Math.abs(dx) + Math.abs(dy);
		for (int i = 0; i < steps; i++)
		{
			long next = (r + n / r) >> 1;
			if (next >= r)
				break;
			r = next;
		}
		return (int)r;
	}

	/** Sine of an angle in angleUnits per turn, in fixed point (1.0 = 1 << Config.fixedShift). */
	static int sin(int angle)
	{
		return (int)Math.round(Math.sin(angle * 2 * Math.PI / angleUnits) * (1 << Config.fixedShift));
	}

	/**
	 * The point at t (fixed point, 0 to 1 << Config.fixedShift) of the quadratic curve from
	 * (x0, y0) to (x1, y1) pulled towards (cx, cy); the result goes to curveX, curveY.
	 */
	static void interpolateCurve(int x0, int y0, int cx, int cy, int x1, int y1, int t)
	{
		long one = 1L << Config.fixedShift;
		long u = one - t;
		int shift = Config.fixedShift << 1;
		long half = 1L << (shift - 1);
		curveX = (int)((u * u * x0 + 2 * u * t * cx + (long)t * t * x1 + half) >> shift);
		curveY = (int)((u * u * y0 + 2 * u * t * cy + (long)t * t * y1 + half) >> shift);
	}

	/** text with every search replaced by replacement. */
	static String replace(String text, String search, String replacement)
	{
		return text.replace(search, replacement);
	}

	/** Fills array with value. */
	static void fill(int[] array, int value)
	{
		Arrays.fill(array, value);
	}

	/** Grows rect {x1, y1, x2, y2} to hold the rectangle (x1, y1)-(x2, y2) too. */
	static void growRect(int[] rect, int x1, int y1, int x2, int y2)
	{
		rect[0] = Math.min(rect[0], x1);
		rect[1] = Math.min(rect[1], y1);
		rect[2] = Math.max(rect[2], x2);
		rect[3] = Math.max(rect[3], y2);
	}

	/** Draws a line on the current Canvas. */
	static void drawLine(float x1, float y1, float x2, float y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	/** Colour of following fills and lines, 0xRRGGBB. */
	static void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	static void fillRect(int x, int y, float width, float height)
	{
		graphics.fillRect(x, y, width, height);
	}

	/** Clips following paints to the rectangle (screen pixels, not zoomed). */
	static void setClip(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		graphics.setClip(x, y, width, height);
	}

	/** World zoom in percent for following paints. */
	static void setZoom(int percent)
	{
		graphics.setZoom(percent);
	}

	/** Starts render effect id for the paints up to endEffect; the flag is not read. */
	static void beginEffect(int id, boolean flag)
	{
		effectOn[id] = true;
	}

	static void endEffect(int id, boolean flag)
	{
		effectOn[id] = false;
	}

	/** Unsigned byte at offset. */
	static int readByte(byte[] array, int offset)
	{
		return array[offset] & 0xFF;
	}

	static int readInt(byte[] array, int offset)
	{
		return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF);
	}

	static void writeByte(byte[] array, int offset, byte value)
	{
		array[offset] = value;
	}

	static void writeInt(byte[] array, int offset, int value)
	{
		array[offset] = (byte)(value >> 24);
		array[offset + 1] = (byte)(value >> 16);
		array[offset + 2] = (byte)(value >> 8);
		array[offset + 3] = (byte)value;
	}

	static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/**
	 * Opens data file id, shipped with the app as assets/data/<id>.bin, for nextByte, nextShort
	 * and nextInt to read in order.
	 */
	static void openData(int id)
	{
		try (InputStream in = GameContext.getContext().getAssets().open("data/" + id + ".bin"))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			data = out.toByteArray();
			dataPos = 0;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("data file " + id, e);
		}
	}

	/** Next byte of the open data file, 0 to 255. */
	static int nextByte()
	{
		return data[dataPos++] & 0xFF;
	}

	/** Next two bytes, 0 to 65535. */
	static int nextShort()
	{
		int v = (data[dataPos] & 0xFF) << 8 | (data[dataPos + 1] & 0xFF);
		dataPos += 2;
		return v;
	}

	static int nextInt()
	{
		int v = readInt(data, dataPos);
		dataPos += 4;
		return v;
	}
}
