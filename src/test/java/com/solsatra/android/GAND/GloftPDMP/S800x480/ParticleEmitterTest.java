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
 * Particles drawn with frame 0 of animation 1 of the example bank: a 16 x 16 square centred on
 * each particle. Positions are in half pixels, velocities per second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticleEmitterTest
{
	private AnimationFrames bank;
	private Bitmap bitmap;

	@Before
	public void setUp()
	{
		GameContext.setContext(RuntimeEnvironment.getApplication());
		bank = AnimationFrames.load("example");
		bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
	}

	private void render(ParticleEmitter emitter)
	{
		bitmap.eraseColor(0);
		emitter.render(new Canvas(bitmap), bank, 1, 0, 0, false, 1000, (byte)0);
	}

	private boolean painted(int x, int y)
	{
		return bitmap.getPixel(x, y) >>> 24 != 0;
	}

	/** x of the centre of what is painted on row y (one particle). */
	private int centreX(int y)
	{
		int[] row = new int[bitmap.getWidth()];
		bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
		int first = -1;
		int last = -1;
		for (int x = 0; x < row.length; x++)
		{
			if (row[x] >>> 24 != 0)
			{
				first = first < 0 ? x : first;
				last = x;
			}
		}
		return (first + last + 1) / 2;
	}

	@Test
	public void spawnsAfterItsDelayMovesAndDiesAtItsLifetime()
	{
		// 4 particles spread over a 1000 ms delay, living 500 ms, spawned at 100, 50, moving 200 a
		// second (100 px) to the right
		ParticleEmitter emitter = ParticleEmitter.create(4, 1000, 500, 100, 50, 1, 1, 200, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		emitter.reset();
		assertFalse(emitter.isFinished());
		render(emitter);
		assertFalse(painted(100, 50));
		emitter.update(100);
		render(emitter);
		assertEquals(100, centreX(50));
		emitter.update(100);
		render(emitter);
		assertEquals(110, centreX(50));
		// at 300 ms the second particle has spawned where the first did
		emitter.update(100);
		render(emitter);
		assertTrue(painted(92, 50));
		assertTrue(painted(127, 50));
		assertFalse(painted(91, 50));
		assertFalse(painted(128, 50));
		assertFalse(painted(110, 40));
		emitter.update(100);
		render(emitter);
		assertTrue(painted(137, 50));
		// the first reaches 500 ms and is gone
		emitter.update(100);
		render(emitter);
		assertFalse(painted(137, 50));
		assertTrue(painted(127, 50));
		assertEquals(4, emitter.aliveCount);
		for (int t = 600; t < 1300; t += 100)
		{
			emitter.update(100);
		}
		assertEquals(1, emitter.aliveCount);
		// the last one reaches 500 ms at 1300 ms, and the update after finds none left
		emitter.update(100);
		assertFalse(emitter.isFinished());
		emitter.update(100);
		assertTrue(emitter.isFinished());
		render(emitter);
		assertFalse(painted(100, 50));
		// a restart plays again
		emitter.reset();
		assertEquals(4, emitter.aliveCount);
		emitter.update(100);
		render(emitter);
		assertEquals(100, centreX(50));
	}

	@Test
	public void dampingKeepsThreeQuartersOfTheVelocityAnUpdate()
	{
		ParticleEmitter damped = ParticleEmitter.create(1, 0, 100000, 20, 50, 1, 1, 100, 100, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0);
		ParticleEmitter free = ParticleEmitter.create(1, 0, 100000, 20, 50, 1, 1, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		damped.reset();
		free.reset();
		damped.update(1);
		free.update(1);
		int[] dampedX = { 70, 108, 136, 157 };
		for (int i = 0; i < 4; i++)
		{
			damped.update(1000);
			free.update(1000);
			render(damped);
			assertEquals(dampedX[i], centreX(50));
			render(free);
			assertEquals(70 + 50 * i, centreX(50));
		}
	}

	@Test
	public void attractionPullsTowardsTheAreaWhichEndsTheParticle()
	{
		// at rest at 20, 50; pulled by a strength of 100 (100 px/s2 here) towards the centre of
		// 200, 40, 21 x 21, which it reaches after about 2 s
		ParticleEmitter emitter = ParticleEmitter.create(1, 0, 100000, 20, 50, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 40, 21, 21, 100);
		emitter.reset();
		emitter.update(100);
		int x = 20;
		for (int t = 100; t < 2000; t += 100)
		{
			emitter.update(100);
			render(emitter);
			assertTrue(centreX(50) >= x);
			x = centreX(50);
		}
		assertTrue(x > 150);
		assertFalse(painted(x, 41));
		assertFalse(emitter.isFinished());
		for (int t = 2000; t < 2300; t += 100)
		{
			emitter.update(100);
		}
		assertTrue(emitter.isFinished());
		// one that starts on the centre's pixel is not pulled and ends there
		ParticleEmitter centred = ParticleEmitter.create(1, 0, 100000, 210, 50, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 40, 20, 20, 100);
		centred.reset();
		for (int t = 0; t < 300; t += 100)
		{
			centred.update(100);
		}
		assertTrue(centred.isFinished());
		// without attraction the area is nothing special: the particle passes through
		ParticleEmitter moving = ParticleEmitter.create(1, 0, 100000, 20, 50, 1, 1, 400, 400, 0, 0, 0, 0, 0, 0, 0, 200, 40, 20, 20, 0);
		moving.reset();
		for (int t = 0; t < 1000; t += 100)
		{
			moving.update(100);
		}
		render(moving);
		assertEquals(200, centreX(50));
		assertFalse(moving.isFinished());
	}
}
