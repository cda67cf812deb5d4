package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * One sprite playing an animation of a bank: advanced by elapsed time, drawn on GLLib.graphics at
 * x, y with its flags (1 mirrors horizontally), palette, scale and alpha.
 */
final class Unit
{
	AnimationFrames sheet;
	/** Current animation of the bank, -1 for none. */
	int animation = -1;
	/** Current frame within the animation. */
	int frame;
	int x;
	int y;
	int flags;
	int palette;
	/** Size in percent when Config.scaleSprites; -1 draws at full size. */
	int scale = -1;
	/** Opacity in percent when Config.alphaSupported. */
	int alpha = 100;
	private int loops;
	private int played;
	private int time;
	private boolean finished;

	Unit()
	{
	}

	Unit(AnimationFrames sheet, int x, int y)
	{
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	void setSpriteSheet(AnimationFrames sheet)
	{
		this.sheet = sheet;
	}

	/** Starts animation anim from its first frame; it plays loops times, or forever when loops <= 0. */
	void setAnimation(int anim, int loops)
	{
		animation = anim;
		this.loops = loops;
		reset();
	}

	/** Back to the first frame of the animation, which plays again in full. */
	void reset()
	{
		frame = 0;
		time = 0;
		played = 0;
		finished = false;
	}

	void setFrame(int frame)
	{
		this.frame = frame;
		time = 0;
	}

	int getCurrentFrame()
	{
		return frame;
	}

	int getFrameCount()
	{
		return sheet.getFrameCount(animation);
	}

	/** The bank frame the current animation frame shows. */
	int getAbsoluteFrame()
	{
		return sheet.getAnimFrame(animation, frame);
	}

	/** True once an animation of limited loops has played them all; it then holds its last frame. */
	boolean isFinished()
	{
		return finished;
	}

	/**
	 * Moves the animation on by ms milliseconds: a frame is shown for its duration times
	 * Defaults.frameStepMillis ms (a duration of 0 holds it).
	 */
	void advance(int ms)
	{
		if (sheet == null || animation < 0 || finished)
			return;
		time += ms;
		for (int duration; (duration = sheet.getFrameDuration(animation, frame) * Defaults.frameStepMillis) > 0 && time >= duration; )
		{
			time -= duration;
			if (frame + 1 < getFrameCount())
			{
				frame++;
			}
			else if (loops > 0 && ++played >= loops)
			{
				finished = true;
				time = 0;
				return;
			}
			else
			{
				frame = 0;
			}
		}
	}

	/** Paints the current frame at x, y; nothing without a bank or an animation. */
	void draw()
	{
		if (sheet == null || animation < 0)
			return;
		sheet.setPalette(palette);
		sheet.paint(GLLib.graphics, animation, frame, x, y, flags, Config.scaleSprites && scale > 0 ? scale : 100, Config.alphaSupported ? alpha : 100);
	}
}
