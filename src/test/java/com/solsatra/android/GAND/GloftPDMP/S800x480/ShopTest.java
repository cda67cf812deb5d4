package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import tracking.TrackingRecorder;

/**
 * The shop and the placement through the running game: touches into Start's view, frames drawn
 * to an 800 x 480 bitmap. The list's window starts at 60, 130, its cells 320 x 110 two to a row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest extends RunningGame
{
	@Before
	public void start()
	{
		open();
		// the world is static: what an earlier test left open is closed
		GameData.shopCategory = 0;
		GameObject.selected = null;
		GameObject.setMode((byte) 0);
		GameData.hidePlacementUi();
		// an empty stretch of the map in the middle of the screen
		GameData.setCamera(GameObject.tileToWorldX(22, 4) - 400, GameObject.tileToWorldY(22, 4) - 240);
		frame();
	}

	/** A press on the middle of b's footprint dragged by dx, then released. */
	private void drag(Building b, int dx)
	{
		int x = b.posX + b.footprint * 48 - GameData.cameraX;
		int y = b.posY + (b.footprint - 1) * 24 - GameData.cameraY;
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 4; step++)
			touch(MotionEvent.ACTION_MOVE, x + dx * step / 4, y);
		touch(MotionEvent.ACTION_UP, x + dx, y);
	}

	/** Taps the placement's OK (item 6 of the HUD) or Cancel (item 7). */
	private void place(boolean ok)
	{
		short[] b = GameData.layouts[24][ok ? 6 : 7];
		tap(b[2] + b[4] / 2, b[3] + b[5] / 2);
	}

	private static int coins()
	{
		return GameData.playerData.values[3];
	}

	private static boolean onMap(Building b)
	{
		return Arrays.asList(GameObject.objectSlots[0][1]).contains(b);
	}

	@Test
	public void aHabitatBoughtFromTheShopIsPlacedByTheFingerBuiltAndFinishedByATap() throws Exception
	{
		Shop.open();
		frame();
		save("shop.png");
		// the shop's panel over the game, its habitat cell enabled
		assertEquals(0xFF2E6BD8, screen.getPixel(70, 140));
		int coins = coins();
		tap(220, 185);
		Building b = GameObject.selected;
		assertFalse(Shop.shown);
		assertEquals(2, GameObject.mode);
		assertEquals(2, b.type);
		assertTrue(onMap(b));
		assertTrue(GameData.placementUiShown);
		int x = b.posX;
		drag(b, 192);
		assertEquals(x + 192, b.posX);
		assertFalse(GameObject.dropBlocked);
		save("placement.png");
		// OK is enabled over the HUD's label
		assertEquals(0xFF2E6BD8, screen.getPixel(GameData.layouts[24][6][2] + 2, GameData.layouts[24][6][3] + 2));
		place(true);
		assertEquals(coins - 100, coins());
		assertEquals(0, GameObject.mode);
		assertFalse(GameData.placementUiShown);
		assertEquals(2, b.stateType);
		b.startTime -= 20000;
		frame();
		assertEquals(2, b.stateType);
		b.startTime -= 11000;
		frame();
		assertEquals(3, b.stateType);
		int xp = GameData.playerData.values[2];
		GameData.tracker = new TrackingRecorder();
		tap(b);
		assertEquals(4, b.stateType);
		assertEquals(xp + 5, GameData.playerData.values[2]);
		assertTrue(((TrackingRecorder) GameData.tracker).events.contains("trackEvent 115452 INT:0,INT:0,128209,INT:5,INT:1"));
	}

	@Test
	public void cancelTakesTheUnboughtObjectOffTheMap()
	{
		Shop.open();
		frame();
		int coins = coins();
		tap(220, 185);
		Building b = GameObject.selected;
		assertTrue(onMap(b));
		place(false);
		assertFalse(onMap(b));
		assertNull(GameObject.selected);
		assertEquals(0, GameObject.mode);
		assertFalse(GameData.placementUiShown);
		assertEquals(coins, coins());
	}

	@Test
	public void theListScrollsAndFlingsAndATapPicksTheItemUnderTheFinger()
	{
		// main building and daily bonus priced: five items in three rows, 360 high in a window 270 high
		((int[][]) GameData.tables[4])[3][17] = ((int[][]) GameData.tables[4])[4][17] = 10;
		Shop.open();
		frame();
		tap(475, 92);
		assertEquals(3, GameData.shopCategory);
		touch(MotionEvent.ACTION_DOWN, 300, 380);
		for (int y = 370; y >= 340; y -= 10)
			touch(MotionEvent.ACTION_MOVE, 300, y);
		assertEquals(-40, Shop.grid.getScrollY());
		touch(MotionEvent.ACTION_UP, 300, 340);
		for (int i = 0; i < 10; i++)
			frame();
		int scrolled = Shop.grid.getScrollY();
		assertTrue(scrolled < -40);
		assertTrue(scrolled > -90);
		// the finger on the second row, first column: the workshop (table 4 row 2)
		tap(200, 130 + 120 + scrolled + 20);
		assertEquals(4, GameObject.selected.type);
		assertEquals(2, GameObject.selected.subtype);
		place(false);
	}

	@Test
	public void shortOfCoinsOkBuysNothingAndALockedOrOneOffItemIsNotPicked() throws Exception
	{
		GameData.playerData.values[3] = 99;
		Shop.open();
		frame();
		tap(220, 185);
		Building b = GameObject.selected;
		place(true);
		assertEquals(99, coins());
		assertEquals(1, b.stateType);
		assertEquals(2, GameObject.mode);
		assertEquals("Not enough Coins", GameData.message);
		place(false);
		assertNull(GameData.message);

		((int[][]) GameData.tables[3])[0][18] = GameData.playerData.values[7] + 1;
		Shop.open();
		frame();
		assertEquals(0xFF6A6A6A, screen.getPixel(70, 140));
		tap(220, 185);
		assertNull(GameObject.selected);
		assertTrue(Shop.shown);

		// the buildings' tab: nursery, breeding and workshop; no second main building, daily bonus or gate
		tap(475, 92);
		save("shop-buildings.png");
		assertEquals(0xFF2E6BD8, screen.getPixel(70, 260));
		assertNotEquals(0xFF2E6BD8, screen.getPixel(400, 260));
		tap(550, 300);
		assertNull(GameObject.selected);
	}
}
