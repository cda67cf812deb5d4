package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solsatra.android.GAND.GloftPDMP.IGPFreemiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Base64;

/**
 * The player's controls on the running game (Start on the starting map): the HUD's buttons, the
 * building menu and the creature panel, by touches on an 800 x 480 view drawn frame by frame.
 * Timers are run out by moving their start back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest extends RunningGame
{
	@Before
	public void start()
	{
		open();
		frame();
	}

	@After
	public void offline()
	{
		RequestManager.requestStop(true);
		RequestManager.player = null;
	}

	/**
	 * Brings b to the middle of the screen, once a camera move (one the last test may have
	 * started) is over, and taps its footprint.
	 */
	@Override
	void tap(Building b)
	{
		int x;
		do
		{
			GameObject.centerCameraOn(b);
			x = GameData.cameraX;
			frame();
		}
		while (x != GameData.cameraX);
		super.tap(b);
	}

	/** A tap on the row-th button of the menu's column. */
	private void row(int row)
	{
		tap(60, 100 + row * 42 + 18);
	}

	/** How many buttons the menu's column shows, from the top. */
	private int menuRows()
	{
		int rows = 0;
		while (screen.getPixel(12, 102 + rows * 42) == 0xFF2E6BD8)
			rows++;
		return rows;
	}

	/** Runs out o's timer: its start goes back by its duration, and a frame checks it. */
	private void runOut(GameObject o)
	{
		o.startTime -= o.duration + 1000;
		frame();
	}

	private static int[] player()
	{
		return GameData.playerData.values;
	}

	@Test
	public void theMenuShowsTheActionsOfTheStateAndClosesWithTheFocus()
	{
		tap(GameObject.getMainBuilding());
		// the nursery: move, upgrade, its egg and close; no sale
		assertEquals(4, menuRows());
		GameData.setCamera(GameObject.tileToWorldX(22, 4) - 400, GameObject.tileToWorldY(22, 4) - 240);
		tap(400, 240);
		assertNull(GameObject.focusedObject);
		assertFalse(GameData.menuOpen);
		assertNotEquals(0xFF2E6BD8, screen.getPixel(12, 102));
	}

	@Test
	public void aJobStartsFromTheMenuAndATapCollectsItsCashWithTheMenuUp()
	{
		Building workshop = GameObject.findFirstOfType(4);
		tap(workshop);
		assertTrue(GameData.menuOpen);
		row(2); // move, sell, the job
		assertEquals(10, workshop.stateType);
		runOut(workshop);
		assertEquals(11, workshop.stateType);
		int cash = player()[4];
		int xp = player()[2];
		tap(workshop);
		assertEquals(cash + 5, player()[4]);
		assertEquals(xp + 5, player()[2]);
		assertEquals(4, workshop.stateType);
		// the focused workshop's panel is its menu again, and no other box is up
		assertTrue(GameData.menuOpen);
		assertEquals(0xFF2E6BD8, screen.getPixel(12, 102));
		assertNotEquals(0xFF202830, screen.getPixel(600, 190));
	}

	@Test
	public void aMoveFromTheMenuFollowsTheFingerAndCancelPutsItBackOrOkLeavesIt()
	{
		Building flowers = GameObject.findFirstOfType(8);
		int x0 = flowers.posX;
		// under the Coins box, the box takes the tap
		GameData.setCamera(flowers.posX + 48 - 300, flowers.posY - 76);
		tap(300, 76);
		assertNull(GameObject.focusedObject);
		for (int ok = 0; ok < 2; ok++)
		{
			tap(flowers);
			row(0);
			assertEquals(1, GameObject.mode);
			int x = flowers.posX + 48 - GameData.cameraX;
			int y = flowers.posY - GameData.cameraY;
			touch(MotionEvent.ACTION_DOWN, x, y);
			for (int step = 1; step <= 4; step++)
				touch(MotionEvent.ACTION_MOVE, x + 24 * step, y);
			touch(MotionEvent.ACTION_UP, x + 96, y);
			assertEquals(x0 + 96, flowers.posX);
			short[] button = GameData.layouts[24][7 - ok];
			tap(button[2] + button[4] / 2, button[3] + button[5] / 2);
			assertEquals(x0 + 96 * ok, flowers.posX);
			assertEquals(0, GameObject.mode);
		}
		assertEquals(flowers.slotIndex, GameObject.getTileFlagsAt(flowers.posX + 48, flowers.posY) >> 16);
	}

	@Test
	public void sellingABuildingRefundsItsStagePrice()
	{
		Building workshop = GameObject.findFirstOfType(4);
		int coins = player()[3];
		tap(workshop);
		row(1);
		assertEquals(coins + 100, player()[3]);
		assertNull(GameObject.findFirstOfType(4));
		assertFalse(GameData.menuOpen);
		// a decoration has one price
		tap(GameObject.findFirstOfType(8));
		row(1);
		assertEquals(coins + 120, player()[3]);
		assertNull(GameObject.findFirstOfType(8));
	}

	@Test
	public void anUpgradePaysTheNextStageRunsItsTimeAndAddsAStage()
	{
		Building habitat = GameObject.findFirstOfType(2);
		tap(habitat);
		// stage 3 costs 400 coins (table 3 column 56)
		player()[3] = 399;
		row(1); // move, upgrade (no sale with creatures at home)
		assertEquals("Not enough Coins", GameData.message);
		assertEquals(4, habitat.stateType);
		assertEquals(399, player()[3]);
		player()[3] = 500;
		row(1);
		assertEquals(100, player()[3]);
		assertEquals(7, habitat.stateType);
		int xp = player()[2];
		runOut(habitat);
		assertEquals(4, habitat.stateType);
		assertEquals(3, habitat.stage);
		assertEquals(xp + 10, player()[2]);
	}

	@Test
	public void anObstacleIsClearedAndATapRemovesIt()
	{
		Building obstacle = (Building) GameObject.objectSlots[0][2][0];
		int xp = player()[2];
		tap(obstacle);
		row(0);
		assertEquals(19, obstacle.stateType);
		runOut(obstacle);
		assertEquals(21, obstacle.stateType);
		tap(obstacle);
		assertEquals(xp + 10, player()[2]);
		assertNull(GameObject.objectSlots[0][2][0]);
		assertEquals(-1, GameObject.getTileFlagsAt(obstacle.posX + 48, obstacle.posY));
	}

	@Test
	public void anEggIsRushedWithGemsAndNotWithoutThem()
	{
		Building nursery = GameObject.getMainBuilding();
		CreatureActor egg = nursery.units[0];
		tap(nursery);
		row(2); // move, upgrade, the egg
		assertSame(egg, GameData.selectedCreature);
		player()[5] = 0;
		row(1);
		assertEquals("Not enough Gems", GameData.message);
		assertEquals(14, egg.stateType);
		player()[5] = 5;
		row(1);
		frame();
		assertEquals(15, egg.stateType);
		assertEquals(4, player()[5]);
	}

	@Test
	public void feedingAtHomeRaisesTheLevelForItsFood()
	{
		Building habitat = GameObject.findFirstOfType(2);
		CreatureActor creature = habitat.units[0];
		tap(habitat);
		row(2); // move, upgrade, the first creature
		assertSame(creature, GameData.selectedCreature);
		int coins = player()[3];
		for (int i = 0; i < 4; i++)
			row(1);
		assertEquals(6, creature.level);
		assertEquals(coins - 100, player()[3]);
		// no coins for the next meal: the button is grey
		player()[3] = 10;
		frame();
		assertEquals(0xFF6A6A6A, screen.getPixel(12, 100 + 42 + 2));
		row(1);
		assertEquals(10, player()[3]);
	}

	@Test
	public void aCreatureSoldLeavesItsHabitatForItsPrice()
	{
		Building habitat = GameObject.findFirstOfType(2);
		CreatureActor creature = habitat.units[1];
		tap(habitat);
		row(3); // move, upgrade, the two creatures
		row(2); // its name, feed, sell: the price asked
		assertEquals("050", GameData.coinCostText);
		int coins = player()[3];
		row(2);
		assertEquals(coins + 50, player()[3]);
		assertEquals(1, habitat.unitTotal);
		assertFalse(java.util.Arrays.asList(GameObject.activeObjects).contains(creature));
		assertNull(GameData.selectedCreature);
		// the other one too: the breeding building has no grown creature to offer
		tap(habitat);
		row(2);
		row(2);
		row(2);
		assertEquals(0, habitat.unitTotal);
		tap(GameObject.findFirstOfType(3));
		assertEquals(3, menuRows()); // move, sell, close
	}

	@Test
	public void aNewbornMovesFromTheNurseryToAHabitatWithRoomAndNotWithout()
	{
		Building nursery = GameObject.getMainBuilding();
		Building habitat = GameObject.findFirstOfType(2);
		CreatureActor egg = nursery.units[0];
		runOut(egg);
		assertEquals(15, egg.stateType);
		// the habitat's two places are taken
		tap(nursery);
		row(2);
		row(1); // move
		assertEquals("No habitat has room", GameData.message);
		assertEquals(-1, GameData.selectedSlot);

		habitat.onStateChanged((byte) 6);
		runOut(habitat);
		tap(nursery);
		row(2);
		row(1);
		assertNull(GameData.selectedCreature);
		tap(habitat);
		assertSame(habitat, egg.getBuilding());
		assertEquals(3, habitat.unitTotal);
		assertEquals(0, nursery.unitTotal);
		assertEquals(4, egg.stateType);
		// and earns a coin in its level's 10 s
		int collected = habitat.collected;
		runOut(egg);
		assertEquals(collected + 1, habitat.collected);
	}

	@Test
	public void aCreatureMovesToAnotherHabitatWithRoom()
	{
		Building habitat = GameObject.findFirstOfType(2);
		CreatureActor creature = habitat.units[0];
		GameObject.placeNewObject(0, 2, 0, GameObject.tileToWorldX(22, 4), GameObject.tileToWorldY(22, 4), false);
		Building other = GameObject.selected;
		assertTrue(GameObject.tryPurchase());
		GameObject.centerCameraOn(other);
		runOut(other);
		tap(other);
		assertEquals(4, other.stateType);
		tap(habitat);
		row(2);
		row(3); // its name, feed, sell, move
		tap(other);
		assertSame(other, creature.getBuilding());
		assertEquals(1, other.unitTotal);
		assertEquals(1, habitat.unitTotal);
	}

	@Test
	public void twoGrownCreaturesArePairedAndTheirEggHatches() throws Exception
	{
		Building breeding = GameObject.findFirstOfType(3);
		Building nursery = GameObject.getMainBuilding();
		tap(breeding);
		row(2); // move, sell, the first grown creature
		row(2); // move, the first, the second
		// the menu open over the game
		save("menu.png");
		row(3); // move, the two, pair
		assertEquals(23, breeding.stateType);
		// the habitat they left is not for sale while they are away
		tap(GameObject.findFirstOfType(2));
		assertEquals(3, menuRows()); // move, upgrade, close
		// the game is closed and opened again while they pair
		GameData.restore(GameData.save(), GameData.currentTime);
		breeding = GameObject.findFirstOfType(3);
		nursery = GameObject.getMainBuilding();
		runOut(breeding);
		assertEquals(22, breeding.stateType);
		tap(breeding);
		assertEquals(4, breeding.stateType);
		assertEquals(2, GameObject.findFirstOfType(2).unitTotal);
		CreatureActor egg = nursery.units[1];
		assertEquals(breeding.childType, egg.subtype);
		assertEquals(14, egg.stateType);
		GameObject.centerCameraOn(nursery);
		runOut(egg);
		assertEquals(15, egg.stateType);
		assertTrue(GameData.message.endsWith(" egg has hatched!"));
		GameData.messageTime -= 3000;
		frame();
		assertNull(GameData.message);
	}

	@Test
	@Config(qualifiers = "fr-w800dp-h480dp-land-mdpi")
	public void moreGamesShowsThePromotionsInTheDevicesLanguageOverTheGameUntilClosed()
	{
		tap(725, 448);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof IGPFreemiumActivity && dialog.isShowing());
		View close = dialog.findViewById(9876);
		// the French page, in a window that fits the landscape screen
		ViewGroup window = (ViewGroup) close.getParent();
		String url = shadowOf((WebView) window.getChildAt(0)).getLastLoadedUrl();
		assertTrue(new String(Base64.getUrlDecoder().decode(url.substring(url.indexOf("data=") + 5, url.length() - 6))).contains("&lg=FR&"));
		assertTrue(IGPFreemiumActivity.isLandscape);
		assertTrue(window.getLayoutParams().width <= 800 && window.getLayoutParams().height <= 480);
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(dialog.isShowing());
		frame();
	}
}
