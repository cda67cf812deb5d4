package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import com.solsatra.android.wrapper.GameContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The world on the starting map, run through GameObject's frame. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest
{
	private long now = 1_000_000_000L;

	@Before
	public void startingMap() throws Exception
	{
		GameContext.setContext(RuntimeEnvironment.getApplication());
		GameData.load(RuntimeEnvironment.getApplication());
		GameData.newGame(RuntimeEnvironment.getApplication());
		GameData.currentTime = now;
	}

	/** Runs the world for ms milliseconds, in frames of 100 ms. */
	private void run(long ms)
	{
		for (long t = 0; t < ms; t += 100)
		{
			now += 100;
			GLLib.frameTime = 100;
			GameData.beginFrame(now);
			GameObject.updateObjects();
			GameData.endFrame();
		}
	}

	@Test
	public void smoke()
	{
		run(5000);
	}
}
