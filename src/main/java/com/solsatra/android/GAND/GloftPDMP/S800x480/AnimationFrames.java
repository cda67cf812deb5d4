package com.solsatra.android.GAND.GloftPDMP.S800x480;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import platform.ui.graphics.Canvas;

import com.solsatra.android.wrapper.GameContext;

/**
 * A bank of frames and animations over one image. A module is a rectangle of the image; a frame
 * places modules around its anchor (the x, y it is painted at) and has marker points; its size and
 * offset are the box of its modules. An animation is a list of frames, each shown for a duration
 * (in steps of Defaults.frameStepMillis ms) at an offset. Flags and transforms: 1 mirrors
 * horizontally, 2 vertically, about the anchor. Palette 0 paints the image as it is; palette n
 * multiplies it by the n-th colour of the bank (a palette the bank lacks paints as 0).
 */
final class AnimationFrames
{
	/** Transform applied to every paint (xor with the paint's flags). */
	int transform;
	private int palette;
	private Bitmap image;
	/** [module] = {x, y, w, h} in the image. */
	private int[][] modules;
	/** [frame] = {module, x, y, flags} per module. */
	private int[][] frameModules;
	/** [frame] = {x, y, w, h}: the box of the frame's modules, from the anchor. */
	private int[][] frameBoxes;
	/** [frame] = {x, y} per marker point, from the anchor. */
	private int[][] framePoints;
	/** [animation] = {frame, duration, x, y, flags} per animation frame. */
	private int[][] animFrames;
	/** The colour filters of palettes 1, 2 ... */
	private PorterDuffColorFilter[] palettes;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Loads bank name from the app's assets: data/<name>.txt and its image data/<name>.png. The
	 * text has one entry a line, numbers separated by spaces, '#' starts a comment:
	 * <pre>
	 * module X Y W H          the next module: a rectangle of the image
	 * palette RRGGBB          the next palette (1, 2 ...), hex colour multiplied into the image
	 * frame                   starts the next frame
	 * fm M X Y [FLAGS]        module M in the current frame, top left at X, Y from the anchor
	 * point X Y               the next marker point of the current frame
	 * anim                    starts the next animation
	 * af F DURATION [X Y [FLAGS]]  frame F in the current animation for DURATION steps, at X, Y
	 * </pre>
	 * Modules, frames, palettes and animations are numbered from 0 (palettes from 1) in file order.
	 */
	static AnimationFrames load(String name)
	{
		AssetManager assets = GameContext.getContext().getAssets();
		AnimationFrames bank = new AnimationFrames();
		ArrayList<int[]> modules = new ArrayList<int[]>();
		ArrayList<ArrayList<Integer>> frames = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> points = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> anims = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> palettes = new ArrayList<Integer>();
		try
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open("data/" + name + ".txt"), "UTF-8")))
			{
				for (String line; (line = in.readLine()) != null; )
				{
					int comment = line.indexOf('#');
					String[] words = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
					int[] numbers = new int[words.length];
					for (int i = 1; i < words.length; i++)
						numbers[i] = words[0].equals("palette") ? Integer.parseInt(words[i], 16) : Integer.parseInt(words[i]);
					switch (words[0])
					{
					case "":
						break;
					case "module":
						modules.add(new int[] { numbers[1], numbers[2], numbers[3], numbers[4] });
						break;
					case "palette":
						palettes.add(numbers[1]);
						break;
					case "frame":
						frames.add(new ArrayList<Integer>());
						points.add(new ArrayList<Integer>());
						break;
					case "fm":
						add(frames, numbers[1], numbers[2], numbers[3], words.length > 4 ? numbers[4] : 0);
						break;
					case "point":
						add(points, numbers[1], numbers[2]);
						break;
					case "anim":
						anims.add(new ArrayList<Integer>());
						break;
					case "af":
						add(anims, numbers[1], numbers[2], words.length > 4 ? numbers[3] : 0, words.length > 4 ? numbers[4] : 0, words.length > 5 ? numbers[5] : 0);
						break;
					default:
						throw new IOException("bank " + name + ": unknown entry " + words[0]);
					}
				}
			}
			try (InputStream in = assets.open("data/" + name + ".png"))
			{
				bank.image = BitmapFactory.decodeStream(in);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("bank " + name, e);
		}
		bank.modules = modules.toArray(new int[0][]);
		bank.frameModules = toArrays(frames);
		bank.framePoints = toArrays(points);
		bank.animFrames = toArrays(anims);
		bank.palettes = new PorterDuffColorFilter[palettes.size()];
		for (int i = 0; i < bank.palettes.length; i++)
			bank.palettes[i] = new PorterDuffColorFilter(0xFF000000 | palettes.get(i), PorterDuff.Mode.MULTIPLY);
		bank.frameBoxes = new int[bank.frameModules.length][4];
		for (int f = 0; f < bank.frameModules.length; f++)
		{
			int[] fm = bank.frameModules[f];
			int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			for (int i = 0; i < fm.length; i += 4)
			{
				int[] m = bank.modules[fm[i]];
				x1 = i == 0 ? fm[i + 1] : Math.min(x1, fm[i + 1]);
				y1 = i == 0 ? fm[i + 2] : Math.min(y1, fm[i + 2]);
				x2 = i == 0 ? fm[i + 1] + m[2] : Math.max(x2, fm[i + 1] + m[2]);
				y2 = i == 0 ? fm[i + 2] + m[3] : Math.max(y2, fm[i + 2] + m[3]);
			}
			bank.frameBoxes[f] = new int[] { x1, y1, x2 - x1, y2 - y1 };
		}
		return bank;
	}

	private static void add(ArrayList<ArrayList<Integer>> lists, int... values)
	{
		for (int v : values)
			lists.get(lists.size() - 1).add(v);
	}

	private static int[][] toArrays(ArrayList<ArrayList<Integer>> lists)
	{
		int[][] out = new int[lists.size()][];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = new int[lists.get(i).size()];
			for (int j = 0; j < out[i].length; j++)
				out[i][j] = lists.get(i).get(j);
		}
		return out;
	}

	void setPalette(int palette)
	{
		this.palette = palette;
	}

	int getTransform()
	{
		return transform;
	}

	void setTransform(int transform)
	{
		this.transform = transform;
	}

	int getFrameTotal()
	{
		return frameModules.length;
	}

	int getAnimationCount()
	{
		return animFrames.length;
	}

	/** Frames in animation anim. */
	int getFrameCount(int anim)
	{
		return animFrames[anim].length / 5;
	}

	int getFrameDuration(int anim, int frame)
	{
		return animFrames[anim][frame * 5 + 1];
	}

	/** The bank frame shown by frame f of animation anim. */
	int getAnimFrame(int anim, int f)
	{
		return animFrames[anim][f * 5];
	}

	int getFrameWidth(int frame)
	{
		return frameBoxes[frame][2];
	}

	int getFrameHeight(int frame)
	{
		return frameBoxes[frame][3];
	}

	/** Centre of frame f of animation anim, from the anchor. */
	int getFrameOffsetX(int anim, int f)
	{
		int[] box = frameBoxes[getAnimFrame(anim, f)];
		return animFrames[anim][f * 5 + 2] + box[0] + (box[2] >> 1);
	}

	int getFrameOffsetY(int anim, int f)
	{
		int[] box = frameBoxes[getAnimFrame(anim, f)];
		return animFrames[anim][f * 5 + 3] + box[1] + (box[3] >> 1);
	}

	int getModuleCount(int frame)
	{
		return frameModules[frame].length / 4;
	}

	/** x of the first module of frame, from the anchor. */
	int getModuleX(int frame)
	{
		return frameModules[frame][1];
	}

	/** {x, y, w, h} of module m of frame, from the anchor, mirrored by flags. */
	void getModuleRect(int frame, int m, int[] out, int flags)
	{
		int[] fm = frameModules[frame];
		int[] module = modules[fm[m * 4]];
		out[0] = (flags & 1) != 0 ? -fm[m * 4 + 1] - module[2] : fm[m * 4 + 1];
		out[1] = (flags & 2) != 0 ? -fm[m * 4 + 2] - module[3] : fm[m * 4 + 2];
		out[2] = module[2];
		out[3] = module[3];
	}

	void getFrameRect(int[] out, int frame, int x, int y, int flags)
	{
		getFrameRect(out, frame, x, y, flags, false);
	}

	/**
	 * Corners {x1, y1, x2, y2} of frame painted at x, y with flags. x2, y2 are the last pixels
	 * inside when inclusive, else one past them.
	 */
	void getFrameRect(int[] out, int frame, int x, int y, int flags, boolean inclusive)
	{
		int[] box = frameBoxes[frame];
		out[0] = x + ((flags & 1) != 0 ? -box[0] - box[2] : box[0]);
		out[1] = y + ((flags & 2) != 0 ? -box[1] - box[3] : box[1]);
		out[2] = out[0] + box[2] - (inclusive ? 1 : 0);
		out[3] = out[1] + box[3] - (inclusive ? 1 : 0);
	}

	/** Corners {x1, y1, x2, y2} of frame f of animation anim painted at x, y with flags. */
	void getAnimFrameRect(int[] out, int anim, int f, int x, int y, int flags)
	{
		int[] af = animFrames[anim];
		x += (flags & 1) != 0 ? -af[f * 5 + 2] : af[f * 5 + 2];
		y += (flags & 2) != 0 ? -af[f * 5 + 3] : af[f * 5 + 3];
		getFrameRect(out, af[f * 5], x, y, flags ^ af[f * 5 + 4]);
	}

	/**
	 * Marker points of frame as x, y pairs from the anchor, mirrored by flags: all of them when
	 * index is -1, else only that one. They go to out (a new array when out is null); null when
	 * the frame has none and no out is given.
	 */
	int[] getFramePoints(int frame, int[] out, int flags, int index)
	{
		return points(frame, 0, 0, out, flags, index);
	}

	/** As getFramePoints, for frame f of animation anim (its offset added). */
	int[] getAnimationPoints(int anim, int f, int[] out, int flags, int index)
	{
		int[] af = animFrames[anim];
		return points(af[f * 5], af[f * 5 + 2], af[f * 5 + 3], out, flags, index);
	}

	private int[] points(int frame, int dx, int dy, int[] out, int flags, int index)
	{
		int[] p = framePoints[frame];
		if (p.length == 0 && out == null)
			return null;
		int first = index == -1 ? 0 : index * 2;
		int end = index == -1 ? p.length : first + 2;
		if (out == null)
			out = new int[end - first];
		for (int i = first; i < end; i += 2)
		{
			out[i - first] = (flags & 1) != 0 ? -(p[i] + dx) : p[i] + dx;
			out[i - first + 1] = (flags & 2) != 0 ? -(p[i + 1] + dy) : p[i + 1] + dy;
		}
		return out;
	}

	/** Paints frame with its anchor at x, y. */
	void paintFrame(Canvas g, int frame, int x, int y, int flags)
	{
		draw(g, frame, x, y, flags ^ transform, 100, 100);
	}

	/** Paints frame at percent of its size. */
	void paintFrameScaled(Canvas g, int frame, int x, int y, int flags, int percent)
	{
		draw(g, frame, x, y, flags ^ transform, percent, 100);
	}

	/** Paints frame f of animation anim with its anchor at x, y. */
	void paintFrame(Canvas g, int anim, int f, int x, int y, int flags)
	{
		paint(g, anim, f, x, y, flags, 100, 100);
	}

	/** Paints frame f of animation anim at percent of its size and alpha percent opacity. */
	void paint(Canvas g, int anim, int f, int x, int y, int flags, int percent, int alpha)
	{
		int[] af = animFrames[anim];
		flags ^= transform;
		x += ((flags & 1) != 0 ? -af[f * 5 + 2] : af[f * 5 + 2]) * percent / 100;
		y += ((flags & 2) != 0 ? -af[f * 5 + 3] : af[f * 5 + 3]) * percent / 100;
		draw(g, af[f * 5], x, y, flags ^ af[f * 5 + 4], percent, alpha);
	}

	/**
	 * Paints the modules of frame. While GLLib effect 18 is on they turn about the anchor by
	 * effectParams[18][6]; while effect 19 is on with effectParams[19][1] == 1 the colour
	 * effectParams[19][0] is laid over them by its alpha.
	 */
	private void draw(Canvas g, int frame, int x, int y, int flags, int percent, int alpha)
	{
		android.graphics.Canvas c = g.canvas;
		boolean rotate = GLLib.effectOn[18];
		boolean tint = GLLib.effectOn[19] && GLLib.effectParams[19][1] == 1;
		if (rotate)
		{
			c.save();
			c.rotate(GLLib.effectParams[18][6] * 360.0f / GLLib.angleUnits, x, y);
		}
		paint.setAlpha(alpha * 255 / 100);
		float scale = percent / 100.0f;
		int[] fm = frameModules[frame];
		for (int i = 0; i < fm.length; i += 4)
		{
			int[] m = modules[fm[i]];
			float left = x + ((flags & 1) != 0 ? -fm[i + 1] - m[2] : fm[i + 1]) * scale;
			float top = y + ((flags & 2) != 0 ? -fm[i + 2] - m[3] : fm[i + 2]) * scale;
			RectF dst = new RectF(left, top, left + m[2] * scale, top + m[3] * scale);
			Rect src = new Rect(m[0], m[1], m[0] + m[2], m[1] + m[3]);
			int mirror = flags ^ fm[i + 3];
			c.save();
			c.scale((mirror & 1) != 0 ? -1 : 1, (mirror & 2) != 0 ? -1 : 1, dst.centerX(), dst.centerY());
			paint.setColorFilter(palette > 0 && palette <= palettes.length ? palettes[palette - 1] : null);
			c.drawBitmap(image, src, dst, paint);
			if (tint)
			{
				paint.setColorFilter(new PorterDuffColorFilter(GLLib.effectParams[19][0], PorterDuff.Mode.SRC_ATOP));
				c.drawBitmap(image, src, dst, paint);
			}
			c.restore();
		}
		if (rotate)
			c.restore();
	}
}
