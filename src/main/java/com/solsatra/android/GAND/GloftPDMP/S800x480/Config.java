package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * The S800x480 build: an 800 x 480 landscape touch screen with multi-touch, scaled sprites and
 * alpha drawing.
 */
final class Config
{
	static int screenWidth = 800;
	static int screenHeight = 480;
	/** Fraction bits of the game's fixed-point numbers: 1.0 is 1 << 8 = 256. */
	static int fixedShift = 8;
	/** The platform reports more than one pointer; GLLib then keeps one entry per pointer. */
	static boolean multiTouch = true;
	static int touchPoints = 2;
	/** Unit.scale (50 in half scale, 100 or -1 at full size) is honoured when drawing. */
	static boolean scaleSprites = true;
	/** Unit.alpha (percent) is honoured when drawing. */
	static boolean alphaSupported = true;
}
