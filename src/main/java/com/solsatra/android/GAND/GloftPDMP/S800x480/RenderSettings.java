package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * Render settings of this build.
 */
final class RenderSettings
{
	/** Milliseconds per animation duration step for the reward particles, as for every sprite. */
	static int particleFrameStep = Defaults.frameStepMillis;
}
