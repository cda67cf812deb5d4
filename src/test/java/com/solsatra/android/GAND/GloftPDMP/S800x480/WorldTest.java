/*
 * Runs the starting map from assets/data on a clock of the test's own. startingMap loads the data,
 * starts a new game, takes GameData.currentTime as now and draws one frame. frame() then adds 100
 * ms and makes the per-frame calls in order: beginFrame, input, scroll, camera move, object
 * updates, list rebuild, paint, effects and endFrame. Tests advance time with run(), touch through
 * GameData.touch and read results from GameObject's static slots and GameData.playerData.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.solsatra.android.wrapper.GameContext;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.ui.graphics.Canvas;

/** The world on the starting map of assets/data, run through GameObject's frame and taps. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest
{
	/**
	 * The test's clock: each frame passes it to beginFrame, so game time moves exactly 100 ms per
	 * frame.
	 */
	private long now;
	private final Canvas screen = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

	@Before
	public void startingMap() throws Exception
	{
		GameContext.setContext(RuntimeEnvironment.getApplication());
		GameData.load(RuntimeEnvironment.getApplication());
		GameData.newGame(RuntimeEnvironment.getApplication());
		now = GameData.currentTime;
		GLLib.graphics = screen;
		frame();
	}

	/** One frame of 100 ms in the order the game runs it. */
	private void frame()
	{
		now += 100;
		GameData.beginFrame(now);
		GameObject.handleInput();
		GameObject.updateScroll();
		GameObject.updateCameraMove();
		GameObject.updateObjects();
		GameData.rebuildLists();
		GameObject.paint(screen);
		GameObject.drawEffects();
		GameData.endFrame();
	}

	private void run(long ms)
	{
		// Runs whole frames only: run(31000) is 310 frames, and anything up to 100 ms is one
		// frame.
		for (long t = 0; t < ms; t += 100)
			frame();
	}

	/** Brings b on screen and taps it: a press and a release on its tile. */
	private void tap(Building b)
	{
		GameObject.centerCameraOn(b);
		frame();
		// The press lands 48 px right of posX, on b's first tile, and the camera has just been
		// centred on b.
		int x = b.posX + 48 - GameData.cameraX;
		int y = b.posY - GameData.cameraY;
		// Actions 0 and 1 are a press and a release, each followed by its own frame, so they are
		// handled in separate frames.
		GameData.touch(0, x, y);
		frame();
		GameData.touch(1, x, y);
		frame();
	}

	private static Building building(int type)
	{
		return GameObject.findFirstOfType(type);
	}

	@Test
	public void habitatEarnsUntilCapacityAndATapCollectsWithIconAndParticles() throws Exception
	{
		Building habitat = building(2);
		GameObject.centerCameraOn(habitat);
		run(31000);
		// two creatures, a coin each per 10 s
		assertEquals(6, habitat.collected);
		run(120000);
		// A further 120 s would give 30, but the count stops at 20 and the first unit reports
		// storageFull.
		assertEquals(20, habitat.collected);
		assertTrue(habitat.units[0].storageFull);
		tap(habitat);
		int icons = 0;
		int particles = 0;
		// After the tap, slot 4 must hold exactly one type-12 object drawn with sheet 24 and one
		// with sheet 0.
		for (GameObject go : GameObject.objectSlots[0][4])
			if (go != null && go.type == 12)
			{
				icons += go.sprite.sheet == GameData.spriteSheets[3][24] ? 1 : 0;
				particles += go.sprite.sheet == GameData.spriteSheets[3][0] ? 1 : 0;
			}
		assertEquals(1, icons);
		assertEquals(1, particles);
		// with all 100 reward slots taken a collect icon is not spawned; the 100 (away from the
		// last touch) land, 5 coins each
		GameData.playerData.values[10] = 1;
		int coins = GameData.playerData.values[3];
		// i runs from 0 to 100, so 101 icons are requested, one more than the 100 slots; only 100
		// land, and 100 × 5 = 500 coins.
		for (int i = 0; i <= 100; i++)
			Building.spawnCollectIcon(GameObject.getMainBuilding(), 0, 5);
		run(1000);
		Thread.sleep(450);
		run(2000);
		assertEquals(coins + 500, GameData.playerData.values[3]);
	}

	@Test
	public void creatureAnimationStepsThroughKeyframesAndWalksBetweenBuildingPoints()
	{
		Building habitat = building(2);
		CreatureActor c = habitat.units[0];
		GameObject.centerCameraOn(habitat);
		ArrayList<Integer> keyframes = new ArrayList<Integer>();
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		// 300 frames are 30 s of game time; over them, frames[1][3] must take exactly three
		// distinct values.
		for (int i = 0; i < 300; i++)
		{
			frame();
			if (!keyframes.contains(c.frames[1][3]))
				keyframes.add(c.frames[1][3]);
			minX = Math.min(minX, c.posX - habitat.posX);
			maxX = Math.max(maxX, c.posX - habitat.posX);
		}
		assertEquals(3, keyframes.size());
		int[] points = habitat.image.getFramePoints(habitat.frameIndex, null, 0, -1);
		assertTrue(maxX - minX > 30);
		// Relative to the habitat, the creature must range over more than 30 px while staying,
		// within 2 px, between entries slot*4 and slot*4+2 of the habitat frame's points.
		assertTrue(minX >= points[c.slot * 4] - 2 && maxX <= points[c.slot * 4 + 2] + 2);
	}

	@Test
	public void savedRecordsRebuildTheSameWorld()
	{
		run(5000);
		String before = describe();
		String tiles = java.util.Arrays.deepToString(GameData.tileGrid);
		byte[] save = GameData.save();
		// The restore reuses the same now, so the frame after it compares against the state saved
		// after 5 s of frames.
		GameData.restore(save, now);
		frame();
		assertEquals(before, describe());
		assertEquals(tiles, java.util.Arrays.deepToString(GameData.tileGrid));
	}

	/** The buildings of map 0 with their state, stage, place and housed creatures. */
	private static String describe()
	{
		StringBuilder s = new StringBuilder();
		// Slot [0][1] holds map 0's buildings; each gives one line of type/subtype, state, stage,
		// position, collected and its creatures.
		for (GameObject go : GameObject.objectSlots[0][1])
			if (go != null)
			{
				Building b = (Building) go;
				s.append(b.type).append('/').append(b.subtype).append(' ').append(b.stateType).append(' ').append(b.stage)
						.append(' ').append(b.posX).append(',').append(b.posY).append(' ').append(b.collected).append(" [");
				// A building with no units array contributes empty brackets.
				for (CreatureActor c : b.units == null ? new CreatureActor[0] : b.units)
					if (c != null)
						s.append(c.subtype).append(':').append(c.stateType).append(':').append(c.level).append(' ');
				s.append("]\n");
			}
		return s.toString();
	}
}
