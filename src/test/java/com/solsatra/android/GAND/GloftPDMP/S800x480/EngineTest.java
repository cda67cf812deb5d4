/*
 * Exercises the sprite bank loaded from the example asset through Unit playback, frame geometry,
 * drawing through GLLib and GLLib's integer maths. setUp points GameContext at the application
 * before AnimationFrames.load reads the asset. It then gives GLLib a canvas over an 800 x 480
 * bitmap with a full-screen clip, so draws land in pixels the tests read back.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.solsatra.android.wrapper.GameContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import platform.ui.graphics.Canvas;

/**
 * Units, banks and GLLib on the example bank (assets/data/example.txt): frame 0 a 32 x 32 disc
 * centred on the anchor, frame 2 two discs side by side (64 x 32); animation 0 shows frame 0 for
 * 2 steps and frame 2 for 3 steps 10 px lower.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest
{
	private AnimationFrames bank;
	private Bitmap bitmap;

	@Before
	public void setUp()
	{
		GameContext.setContext(RuntimeEnvironment.getApplication());
		bank = AnimationFrames.load("example");
		bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		GLLib.graphics = new Canvas(bitmap);
		GLLib.setClip(0, 0, 800, 480);
	}

	@Test
	public void unitPlaysItsAnimationByElapsedTime()
	{
		Unit unit = new Unit();
		unit.setSpriteSheet(bank);
		// Played once, the asserts show 50 ms a step: frame 0 lasts 100 ms and frame 2 lasts 150
		// ms, so it finishes at 250 ms.
		unit.setAnimation(0, 1);
		assertEquals(2, unit.getFrameCount());
		unit.advance(99);
		assertEquals(0, unit.frame);
		unit.advance(1);
		assertEquals(1, unit.frame);
		// frame counts within the animation, while getAbsoluteFrame gives the bank frame shown, 2.
		assertEquals(2, unit.getAbsoluteFrame());
		unit.advance(149);
		assertFalse(unit.isFinished());
		unit.advance(1);
		assertTrue(unit.isFinished());
		assertEquals(1, unit.frame);
		unit.advance(1000);
		assertEquals(1, unit.frame);
		// looping for ever: 250 ms is one pass, a long frame time skips whole frames
		unit.setAnimation(0, -1);
		assertFalse(unit.isFinished());
		// 260 ms is one 250 ms pass plus 10 ms, so it is back on frame 0.
		unit.advance(260);
		assertEquals(0, unit.frame);
		// 1000 ms is exactly four passes, so the 10 ms remainder stays. The next 100 ms makes 110,
		// which is past frame 0's 100 ms.
		unit.advance(1000);
		assertEquals(0, unit.frame);
		unit.advance(100);
		assertEquals(1, unit.frame);
		// The 99 ms after setFrame(0) stay within frame 0, so the time already spent on frame 1 is
		// not carried over.
		unit.setFrame(0);
		unit.advance(99);
		assertEquals(0, unit.frame);
	}

	@Test
	public void framesMeasureAndMirrorAboutTheAnchor()
	{
		int[] rect = new int[4];
		bank.getAnimFrameRect(rect, 0, 1, 100, 100, 0);
		// Frame 2 is 64 x 32 around the anchor and 10 px lower: x 100 ± 32, y 110 ± 16.
		assertArrayEquals(new int[] { 68, 94, 132, 126 }, rect);
		bank.getAnimFrameRect(rect, 0, 1, 100, 100, 2);
		// With 2 as the last argument the 10 px offset counts upward: 90 ± 16 gives 74 to 106.
		assertArrayEquals(new int[] { 68, 74, 132, 106 }, rect);
		bank.getFrameRect(rect, 1, 0, 0, 0, true);
		assertArrayEquals(new int[] { -8, -8, 7, 7 }, rect);
		assertEquals(0, bank.getFrameOffsetX(0, 1));
		assertEquals(10, bank.getFrameOffsetY(0, 1));
		assertEquals(64, bank.getFrameWidth(2));
		bank.getModuleRect(2, 1, rect, 1);
		assertArrayEquals(new int[] { -32, -16, 32, 32 }, rect);
		assertArrayEquals(new int[] { 0, -16, 0, 16 }, bank.getFramePoints(0, null, 0, -1));
		assertArrayEquals(new int[] { 0, -16 }, bank.getFramePoints(0, null, 2, 1));
		// A frame without points gives null, not an empty array.
		assertNull(bank.getFramePoints(1, null, 0, -1));
		int[] out = new int[4];
		assertSame(out, bank.getAnimationPoints(0, 1, out, 1, -1));
		assertArrayEquals(new int[] { 16, 10, 0, 0 }, out);
	}

	@Test
	public void unitsPaintWithPaletteScaleAlphaAndEffects()
	{
		Unit unit = new Unit(bank, 100, 100);
		unit.setAnimation(0, -1);
		unit.draw();
		assertEquals(0xFFFF961E, bitmap.getPixel(100, 100));
		assertEquals(0, bitmap.getPixel(100, 117));
		unit.palette = 1;
		unit.scale = 50;
		unit.x = 200;
		unit.draw();
		assertEquals(0xFF605E1E, bitmap.getPixel(200, 100));
		// At scale 50 the disc's radius is 8, so 9 px below the centre stays clear.
		assertEquals(0, bitmap.getPixel(200, 109));
		unit.palette = 0;
		unit.scale = -1;
		unit.alpha = 50;
		unit.x = 300;
		unit.draw();
		// Alpha 50 gives coverage 0x7F, half of 255 rounded down.
		assertEquals(0x7F, bitmap.getPixel(300, 100) >>> 24);
		// a quarter turn stands the two discs of frame 2 on end; the white pulse lightens them
		unit.alpha = 100;
		// 100 ms moves the unit on to frame 2, whose discs sit 10 px below y 90, at row 100.
		unit.advance(100);
		unit.x = 400;
		unit.y = 90;
		GLLib.beginEffect(18, false);
		GLLib.effectParams[18][6] = 64;
		GLLib.beginEffect(19, false);
		GLLib.effectParams[19][0] = 0x80FFFFFF;
		GLLib.effectParams[19][1] = 1;
		unit.draw();
		GLLib.endEffect(18, false);
		GLLib.endEffect(19, false);
		// Unrotated, the pair would reach 24 px left of the centre; stood on end, it leaves that
		// pixel clear.
		assertEquals(0, bitmap.getPixel(376, 100));
		int pixel = bitmap.getPixel(400, 125);
		assertEquals(0xFF, pixel >>> 24);
		assertTrue((pixel & 0xFF) > 0x70);
		unit.x = 500;
		unit.draw();
		// After endEffect the same draw is unrotated and untinted again, so the left disc covers x
		// 476 in the base colour.
		assertEquals(0xFFFF961E, bitmap.getPixel(476, 100));
	}

	@Test
	public void libraryMaths()
	{
		// sqrt truncates: 17² = 289 ≤ 300 < 18² = 324.
		assertEquals(17, GLLib.sqrt(300));
		// The asserts show 64 as a quarter turn and 256 as 1.0, so sin(64) is sin 90°.
		assertEquals(256, GLLib.sin(64));
		assertEquals(-256, GLLib.sin(192));
		// This is a quadratic curve with start 0,0, control 200,0 and end 100,100, with t out of
		// 256. At 128 it gives x 0.25·0 + 0.5·200 + 0.25·100 = 125 and y 0.25·100 = 25; at 256 it
		// gives the end point.
		GLLib.interpolateCurve(0, 0, 200, 0, 100, 100, 128);
		assertEquals(125, GLLib.curveX);
		assertEquals(25, GLLib.curveY);
		GLLib.interpolateCurve(0, 0, 200, 0, 100, 100, 256);
		assertEquals(100, GLLib.curveX);
		int[] rect = { 10, 10, 20, 20 };
		// The rect, as min x, min y, max x, max y, grows to cover 5,12 and 15,30: min x drops to 5
		// and max y rises to 30.
		GLLib.growRect(rect, 5, 12, 15, 30);
		assertArrayEquals(new int[] { 5, 10, 20, 30 }, rect);
	}
}
