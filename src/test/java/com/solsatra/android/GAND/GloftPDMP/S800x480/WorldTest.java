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

import tracking.TrackingRecorder;

/** The world on the starting map of assets/data, run through GameObject's frame and taps. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest
{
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
		for (long t = 0; t < ms; t += 100)
			frame();
	}

	/** Brings b on screen and taps it: a press and a release on its tile. */
	private void tap(Building b)
	{
		GameObject.centerCameraOn(b);
		frame();
		int x = b.posX + 48 - GameData.cameraX;
		int y = b.posY - GameData.cameraY;
		GameData.touch(0, x, y);
		frame();
		GameData.touch(1, x, y);
		frame();
	}

	private static Building building(int type)
	{
		return GameObject.findFirstOfKind(type);
	}

	private static int coins()
	{
		return GameData.playerData.values[3];
	}

	private static int experience()
	{
		return GameData.playerData.values[2];
	}

	@Test
	public void startingMapBuildingsComeFromTheDataWithTheirTilesMarked()
	{
		int[] types = { 5, 2, 1, 3, 4, 7, 8, 16 };
		for (int type : types)
		{
			Building b = building(type);
			assertNotNull("type " + type, b);
			assertEquals(GameObject.getTileRow((byte) type, b.subtype)[1], b.spriteId);
			int flags = GameObject.getTileFlagsAt(b.posX + 48, b.posY);
			assertEquals("tile of type " + type, b.slotIndex, flags >> 16);
			assertTrue((flags & 0xff) > 0);
		}
		assertEquals(2, building(2).unitTotal);
		assertEquals(0, building(2).units[0].subtype);
		assertEquals(14, building(1).units[0].stateType);
		assertEquals(10, GameObject.objectSlots[0][2][0].type);
	}

	@Test
	public void aDragScrollsTheCameraKeptInsideTheMap()
	{
		GameData.setCamera(600, 300);
		GameData.touch(0, 400, 240);
		frame();
		GameData.touch(2, 350, 220);
		frame();
		assertEquals(650, GameData.cameraX);
		assertEquals(320, GameData.cameraY);
		GameData.setCamera(-100, 99999);
		assertEquals(0, GameData.cameraX);
		assertEquals(GameData.mapHeight - 480, GameData.cameraY);
	}

	@Test
	public void constructionTimerRunsOutAndATapFinishesItWithItsExperience()
	{
		GameObject.placeNewObject(0, 2, 0, GameObject.tileToWorldX(22, 4), GameObject.tileToWorldY(22, 4), false);
		Building b = GameObject.selected;
		int coins = coins();
		assertTrue(GameObject.tryPurchase());
		assertEquals(coins - 100, coins());
		assertEquals(2, b.stateType);
		GameObject.centerCameraOn(b);
		run(20000);
		assertEquals(2, b.stateType);
		run(11000);
		assertEquals(3, b.stateType);
		int xp = experience();
		TrackingRecorder tracking = new TrackingRecorder();
		GameData.tracker = tracking;
		tap(b);
		GameData.tracker = null;
		assertEquals(4, b.stateType);
		assertEquals(xp + 5, experience());
		assertTrue(tracking.events.contains("trackEvent 115452 INT:0,INT:0,128209,INT:5,INT:1"));
	}

	@Test
	public void noMoneyNoPurchase()
	{
		GameData.playerData.values[3] = 99;
		GameObject.placeNewObject(0, 2, 0, -1, -1, false);
		Building b = GameObject.selected;
		assertFalse(GameObject.tryPurchase());
		assertEquals(99, coins());
		assertEquals(1, b.stateType);
	}

	@Test
	public void habitatEarnsUntilCapacityAndATapCollectsWithIconAndParticles()
	{
		Building habitat = building(2);
		GameObject.centerCameraOn(habitat);
		run(31000);
		// two creatures, a coin each per 10 s
		assertEquals(6, habitat.collected);
		run(120000);
		assertEquals(20, habitat.getCollected());
		assertEquals(20, habitat.collected);
		assertTrue(habitat.units[0].storageFull);
		int coins = coins();
		tap(habitat);
		assertEquals(coins + 20, coins());
		assertEquals(0, habitat.collected);
		int icons = 0;
		int particles = 0;
		for (GameObject go : GameObject.objectSlots[0][4])
			if (go != null && go.type == 12)
			{
				icons += go.sprite.sheet == GameData.spriteSheets[3][24] ? 1 : 0;
				particles += go.sprite.sheet == GameData.spriteSheets[3][0] ? 1 : 0;
			}
		assertEquals(1, icons);
		assertEquals(1, particles);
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
		assertTrue(minX >= points[c.slot * 4] - 2 && maxX <= points[c.slot * 4 + 2] + 2);
	}

	@Test
	public void eggHatchesAfterItsTime()
	{
		CreatureActor egg = building(1).units[0];
		GameObject.centerCameraOn(building(1));
		run(50000);
		assertEquals(14, egg.stateType);
		run(11000);
		assertEquals(15, egg.stateType);
		assertEquals("Your Emberkin egg has hatched!", GameData.message);
		run(3000);
		assertNull(GameData.message);
	}

	@Test
	public void twoGrownCreaturesBreedAndTheEggAppears()
	{
		Building habitat = building(2);
		Building breeding = building(3);
		CreatureActor[] parents = { habitat.units[0], habitat.units[1] };
		for (int i = 0; i < 2; i++)
		{
			habitat.removeUnit(parents[i].slot);
			habitat.disableSlot(parents[i].slot);
			breeding.addUnit(parents[i]);
			parents[i].setContainer(breeding);
		}
		breeding.beginPairing(parents[0], parents[1]);
		assertEquals(23, breeding.stateType);
		GameObject.centerCameraOn(breeding);
		run(61000);
		assertEquals(22, breeding.stateType);
		Building nursery = building(1);
		int housed = nursery.unitTotal;
		tap(breeding);
		assertEquals(4, breeding.stateType);
		assertEquals(housed + 1, nursery.unitTotal);
		CreatureActor egg = nursery.units[1];
		assertEquals(breeding.targetIndex, egg.subtype);
		assertEquals(14, egg.stateType);
		assertSame(habitat, parents[0].getBuilding());
	}

	@Test
	public void jobUpgradeAndObstacleClearingRunTheirTimersAndPay()
	{
		Building workshop = building(4);
		workshop.setTypeIndex(0);
		GameObject.centerCameraOn(workshop);
		run(61000);
		assertEquals(11, workshop.stateType);
		int cash = GameData.playerData.values[4];
		int xp = experience();
		tap(workshop);
		assertEquals(cash + 5, GameData.playerData.values[4]);
		assertEquals(xp + 5, experience());

		Building habitat = building(2);
		habitat.onStateChanged((byte) 6);
		GameObject.centerCameraOn(habitat);
		run(61000);
		assertEquals(4, habitat.stateType);
		assertEquals(3, habitat.count);
		assertEquals(xp + 15, experience());

		Building obstacle = (Building) GameObject.objectSlots[0][2][0];
		obstacle.requestStage();
		GameObject.centerCameraOn(obstacle);
		run(61000);
		assertEquals(21, obstacle.stateType);
		tap(obstacle);
		assertEquals(xp + 25, experience());
		assertNull(GameObject.objectSlots[0][2][0]);
		assertEquals(-1, GameObject.getTileFlagsAt(obstacle.posX + 48, obstacle.posY));
	}

	@Test
	public void savedRecordsRebuildTheSameWorld()
	{
		run(5000);
		String before = describe();
		String tiles = java.util.Arrays.deepToString(GameData.tileGrid);
		byte[] save = GameData.save();
		GameData.restore(save, now);
		frame();
		assertEquals(before, describe());
		assertEquals(tiles, java.util.Arrays.deepToString(GameData.tileGrid));
	}

	@Test
	public void timersAreRebasedByTheTimeAway()
	{
		Building workshop = building(4);
		workshop.setTypeIndex(0);
		run(10000);
		byte[] save = GameData.save();
		GameData.restore(save, now);
		workshop = building(4);
		GameObject.centerCameraOn(workshop);
		frame();
		assertEquals(10, workshop.stateType);
		GameData.restore(save, now + 55000);
		now += 55000;
		workshop = building(4);
		GameObject.centerCameraOn(workshop);
		frame();
		assertEquals(11, workshop.stateType);
	}

	/** The buildings of map 0 with their state, stage, place and housed creatures. */
	private static String describe()
	{
		StringBuilder s = new StringBuilder();
		for (GameObject go : GameObject.objectSlots[0][1])
			if (go != null)
			{
				Building b = (Building) go;
				s.append(b.type).append('/').append(b.subtype).append(' ').append(b.stateType).append(' ').append(b.count)
						.append(' ').append(b.posX).append(',').append(b.posY).append(' ').append(b.collected).append(" [");
				for (CreatureActor c : b.units == null ? new CreatureActor[0] : b.units)
					if (c != null)
						s.append(c.subtype).append(':').append(c.stateType).append(':').append(c.level).append(' ');
				s.append("]\n");
			}
		return s.toString();
	}
}
