package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * Fixed point of the particle emitters: positions are kept in half pixels, so a velocity of 100
 * moves a particle 50 pixels a second.
 */
final class FixedPoint
{
	static int precisionShift = 1;
}
