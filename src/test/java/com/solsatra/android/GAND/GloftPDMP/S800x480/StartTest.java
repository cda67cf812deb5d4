package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftPDMP.Start;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The game as SolsatraDRM starts it once licensed: Start, fed touch events and drawn frame by
 * frame to an 800 x 480 bitmap. The world is static: by name, the screen is written first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends RunningGame
{
	private ActivityController<Start> start()
	{
		ActivityController<Start> controller = open();
		// the world is static: a menu an earlier test class left open is closed
		GameData.menuOpen = false;
		return controller;
	}

	/** Draws n frames, the first after ms. */
	private void frames(int n, int ms) throws InterruptedException
	{
		for (int i = 0; i < n; i++)
		{
			Thread.sleep(ms);
			frame();
		}
	}

	/** 20 px above the middle of b's footprint: on b's image, centred over its footprint. */
	private int pixelAbove(Building b)
	{
		return screen.getPixel(b.posX + b.footprint * 48 - GameData.cameraX, b.posY - GameData.cameraY - 20);
	}

	@Test
	public void aStartShowsTheStartingMapAndItsHud() throws Exception
	{
		start();
		frames(3, 20);
		save("game.png");
		Building main = GameObject.getMainBuilding();
		assertNotNull(main);
		// the main building's image, not the ground; the HUD's coin box
		assertFalse(java.util.Arrays.asList(0xFF7CB85A, 0xFF74AE52, 0xFF9C8A5C, 0xFFA8B078).contains(pixelAbove(main)));
		assertEquals(0xFF202830, screen.getPixel(242, 62));
		assertTrue(new File(activity.getFilesDir(), "save.dat").length() > 0);
	}

	@Test
	public void aDragMovesTheViewAndAFlingCarriesOn() throws Exception
	{
		start();
		frames(1, 0);
		int x0 = GameData.cameraX;
		int y0 = GameData.cameraY;
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		for (int x = 380; x >= 300; x -= 20)
			touch(MotionEvent.ACTION_MOVE, x, x - 160);
		assertEquals(x0 + 100, GameData.cameraX);
		assertEquals(y0 + 100, GameData.cameraY);
		touch(MotionEvent.ACTION_UP, 300, 140);
		int released = GameData.cameraX;
		frames(10, 16);
		assertTrue(GameData.cameraX > released);
		GameData.setCamera(-100, 99999);
		assertEquals(0, GameData.cameraX);
		assertEquals(GameData.mapHeight - 480, GameData.cameraY);
	}

	@Test
	public void aTapSelectsTheBuildingUnderItWithAPulse() throws Exception
	{
		start();
		frames(1, 0);
		Building main = GameObject.getMainBuilding();
		int before = pixelAbove(main);
		tap(main);
		assertSame(main, GameObject.focusedObject);
		int pulse = pixelAbove(main);
		assertNotEquals(before, pulse);
		frames(3, 30);
		assertNotEquals(pulse, pixelAbove(main));
	}

	@Test
	public void creaturesAnimateAndWalk() throws Exception
	{
		start();
		CreatureActor creature = GameObject.findFirstOfType(2).units[0];
		GameObject.centerCameraOn(creature.getBuilding());
		int x = creature.posX;
		int frame = creature.frames[0][0];
		boolean animated = false;
		for (int i = 0; i < 100 && creature.posX == x; i++)
		{
			frames(1, 60);
			animated |= creature.frames[0][0] != frame;
		}
		assertTrue(animated);
		assertNotEquals(x, creature.posX);
	}

	@Test
	public void timersRunOutWhileClosedAndCoinsEarnedAwayAreCollectedUnderTheirIcon() throws Exception
	{
		ActivityController<Start> first = start();
		frames(2, 20);
		CreatureActor egg = GameObject.getMainBuilding().units[0];
		assertEquals(14, egg.stateType);
		// the daily bonus comes back in two hours
		GameData.playerData.values[15] = 2 * 3600 * 1000;
		GameObject.findFirstOfType(4).setTypeIndex(0);
		first.pause().stop().destroy();
		// closed for three hours: the save is three hours older
		File file = new File(activity.getFilesDir(), "save.dat");
		Animation save = Animation.fromBytes(Files.readAllBytes(file.toPath()));
		save.values[8] -= 3 * 3600;
		Files.write(file.toPath(), Animation.toBytes(save));

		start();
		frames(2, 20);
		assertEquals(15, GameObject.getMainBuilding().units[0].stateType);
		assertEquals(0, GameData.playerData.values[15]);
		assertEquals(11, GameObject.findFirstOfType(4).stateType);
		Building producer = GameObject.findFirstOfType(2);
		assertEquals(producer.getMaxCount(), producer.getCollected());
		int coins = GameData.playerData.values[3];
		GameObject.centerCameraOn(producer);
		tap(producer);
		// the coin icon, on the screen over the habitat
		assertEquals(0xFFFAD228, screen.getPixel(producer.posX + producer.footprint * 48 - GameData.cameraX, producer.posY - 60 - GameData.cameraY));
		frames(20, 30);
		assertEquals(coins + producer.getMaxCount(), GameData.playerData.values[3]);
		assertEquals(0, producer.collected);
	}

	/** The HUD's shop, its habitat picked and placed on an empty stretch of the map. */
	private void pickAHabitat() throws InterruptedException
	{
		GameData.setCamera(GameObject.tileToWorldX(22, 4) - 400, GameObject.tileToWorldY(22, 4) - 240);
		frames(1, 0);
		tap(75, 448);
		tap(220, 185);
	}

	@Test
	public void savesKeepAShopObjectBeingPlacedOnlyOncePaid() throws Exception
	{
		ActivityController<Start> first = start();
		int coins = GameData.playerData.values[3];
		pickAHabitat();
		assertEquals(1, GameObject.selected.stateType);
		first.pause().stop().destroy();

		ActivityController<Start> second = start();
		assertEquals(1, GameObject.countHabitats(0));
		assertEquals(coins, GameData.playerData.values[3]);
		assertEquals(0, GameObject.mode);
		assertFalse(GameData.placementUiShown);
		pickAHabitat();
		short[] ok = GameData.layouts[24][6];
		tap(ok[2] + ok[4] / 2, ok[3] + ok[5] / 2);
		assertEquals(coins - 100, GameData.playerData.values[3]);
		second.pause().stop().destroy();

		start();
		assertEquals(2, GameObject.countHabitats(0));
	}
}
