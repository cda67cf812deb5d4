package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;

import com.solsatra.android.wrapper.GameContext;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.ui.graphics.Canvas;

/** Visitors of the player's base, and a friend's base visited through the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Canvas screen = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
	private GameServer server;
	private long now;

	@Before
	public void start() throws Exception
	{
		server = new GameServer(0);
		RequestManager.server = "http://127.0.0.1:" + server.port() + "/game";
		GameContext.setContext(app);
		GameData.load(app);
		GLLib.graphics = screen;
		// no menu left open by an earlier test (it holds flyer taps), no friend's map taken
		GameData.menuOpen = false;
		java.util.Arrays.fill(GameData.friends, null);
	}

	@After
	public void stop()
	{
		RequestManager.requestStop(true);
		RequestManager.player = null;
		server.stop();
	}

	/** One frame of 100 ms in GameView's order. */
	private void frame()
	{
		now += 100;
		GameData.beginFrame(now);
		GameData.updateVisitors();
		GameObject.handleInput();
		GameObject.updateScroll();
		GameObject.updateCameraMove();
		GameObject.updateObjects();
		GameData.rebuildLists();
		GameObject.paint(screen);
		GameObject.drawEffects();
		GameData.endFrame();
	}

	private void tap(int x, int y)
	{
		GameData.touch(0, x, y);
		frame();
		GameData.touch(1, x, y);
		frame();
	}

	/** Waits for the reply of the request under way. */
	private static void reply() throws InterruptedException
	{
		for (int i = 0; i < 500 && RequestManager.phase != 2; i++)
			Thread.sleep(10);
		assertEquals(2, RequestManager.phase);
	}

	/** user opens a session (registered now) and starts on the starting map. */
	private void newPlayer(String user) throws Exception
	{
		RequestManager.start(0, user, Boolean.TRUE);
		reply();
		GameData.newGame(app);
		now = GameData.currentTime;
		frame();
	}

	/** Starts a visit of owner's base and runs frames until its reply is dealt with. */
	private void visit(String owner) throws InterruptedException
	{
		assertTrue(GameData.visitFriend(owner));
		for (int i = 0; i < 500 && GameData.visitingFriend != null; i++)
		{
			Thread.sleep(10);
			frame();
		}
	}

	private static int coins()
	{
		return GameData.playerData.values[3];
	}

	@Test
	public void visitorsComeToTheBaseAndAFlyerPaysForATap() throws Exception
	{
		GameData.newGame(app);
		now = GameData.currentTime;
		frame();
		assertEquals(1, GameData.walkerCount);
		assertEquals(1, GameData.flyerCount);
		assertEquals(1, GameData.tappableCount);
		GameObject walker = GameObject.objectSlots[0][5][0];
		assertEquals(13, walker.type);
		assertEquals(11, GameObject.objectSlots[0][3][0].type);
		int x = walker.posX;
		for (int t = 0; t < 10000; t += 100)
			frame();
		assertNotEquals(x, walker.posX);
		assertEquals(2, GameData.walkerCount);
		assertEquals(2, GameData.flyerCount);
		// the first critter's 10 s are over: the second has taken its place
		assertEquals(1, GameData.tappableCount);

		GameObject flyer = GameObject.objectSlots[0][6][0];
		GameData.setCamera(flyer.posX - 400, flyer.posY - 240);
		frame();
		int before = coins();
		tap(flyer.sprite.x + flyer.sprite.sheet.getFrameOffsetX(flyer.sprite.animation, 0),
				flyer.sprite.y + flyer.sprite.sheet.getFrameOffsetY(flyer.sprite.animation, 0));
		assertEquals(before + GameData.getLevelTable(0)[0][3], coins());
	}

	@Test
	public void aBaseTheServerHasNotLeavesThePlayerHome() throws Exception
	{
		newPlayer("bob");
		visit("nobody");
		assertNull(GameData.visitingFriend);
		assertEquals(0, GameData.currentMap);
		assertNull(GameData.friends[0]);
	}

	@Test
	public void friendsBaseIsShownInItsMapAndLeftForHome() throws Exception
	{
		// ann's base, her habitat one coin short of full, goes to the server with her save
		newPlayer("ann");
		Building habitat = GameObject.findFirstOfKind(2);
		int stored = habitat.getMaxCount() - 1;
		habitat.collected = stored;
		int buildings = count(0);
		GameData.writeSave(app);
		reply();
		assertTrue(server.requests.contains("sync?user=ann&upload=true"));

		newPlayer("bob");
		Building home = GameObject.findFirstOfKind(2);
		int[][] tiles = new int[GameData.gridHeight][];
		for (int r = 0; r < tiles.length; r++)
			tiles[r] = GameData.tileGrid[r].clone();
		visit("ann");
		assertEquals(1, GameData.currentMap);
		assertEquals("ann", GameData.friends[0]);
		assertEquals(buildings, count(1));
		GameData.rebuildLists();
		int shown = 0;
		for (int i = 0; i < GameData.sortedCount; i++)
			if (GameData.sortedObjects[i] instanceof Building && ((Building) GameData.sortedObjects[i]).ownerSide == 1)
				shown++;
		assertTrue(shown >= buildings);
		// bob's tree, and so his save, keeps no node of ann's records
		assertNull(GameData.playerData.findRecord(0, 1, 0));

		// five minutes there: ann's creatures earn her habitat nothing
		Building visited = GameObject.findFirstOfKind(2);
		assertNotSame(home, visited);
		GameObject.centerCameraOn(visited);
		now += 300000;
		frame();
		assertEquals(stored, visited.collected);
		// and a tap on it collects nothing for bob
		int coins = coins();
		tap(visited.posX + visited.level * 48 - GameData.cameraX, visited.posY - GameData.cameraY - 20);
		assertEquals(coins, coins());
		assertEquals(stored, visited.collected);

		// visited again from there: the same map, built anew, and home still waits in the cache
		visit("ann");
		assertEquals(1, GameData.currentMap);
		assertEquals(buildings, count(1));
		assertNotSame(visited, GameObject.findFirstOfKind(2));

		GameData.goHome();
		assertEquals(0, GameData.currentMap);
		assertSame(home, GameObject.findFirstOfKind(2));
		assertArrayEquals(tiles, GameData.tileGrid);
		// the same five minutes pay at home
		GameObject.centerCameraOn(home);
		now += 300000;
		frame();
		assertTrue(java.util.Arrays.asList(GameData.sortedObjects).contains(home));
		assertTrue(home.collected > 0);
	}

	private static int count(int map)
	{
		int n = 0;
		for (GameObject go : GameObject.objectSlots[map][1])
			if (go != null)
				n++;
		return n;
	}
}
