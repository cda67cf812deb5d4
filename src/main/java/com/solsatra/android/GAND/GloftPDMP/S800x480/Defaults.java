package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * Timing defaults of this build.
 */
final class Defaults
{
	/** Milliseconds of one step of an animation frame's duration (see AnimationFrames.load). */
	static int frameStepMillis = 50;
}
