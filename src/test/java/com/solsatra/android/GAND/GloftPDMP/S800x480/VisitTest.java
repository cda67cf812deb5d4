package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * In the running game (Start, touches on its frames): visitors of the player's base, its own
 * session with the game-server stand-in and a friend's base visited through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitTest extends RunningGame
{
	private GameServer server;

	@Before
	public void start() throws Exception
	{
		server = new GameServer(0);
		RequestManager.server = "http://127.0.0.1:" + server.port() + "/game";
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

	private static int coins()
	{
		return GameData.playerData.values[3];
	}

	@Test
	public void visitorsComeToTheBaseAndAFlyerPaysForATap() throws Exception
	{
		open();
		frame();
		assertEquals(1, GameData.walkerCount);
		assertEquals(1, GameData.flyerCount);
		assertEquals(1, GameData.tappableCount);
		GameObject walker = GameObject.objectSlots[0][5][0];
		assertEquals(13, walker.type);
		assertEquals(11, GameObject.objectSlots[0][3][0].type);
		int x = walker.posX;
		// ten seconds of frames, 100 ms each
		for (int t = 0; t < 10000; t += 100)
		{
			GameData.frameTime -= 100;
			GameData.visitorTime -= 100;
			frame();
		}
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

	/** One of GameView's frames, after which the world has changed: each is saved. */
	@Override
	void frame()
	{
		super.frame();
		GameData.markDirty();
	}

	/** Frames, 10 ms apart, until done or 5 s have passed. */
	private void framesUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			frame();
		}
	}

	/** A request to the stand-in from another player, as the README's curl lines send it. */
	private void post(String request, byte[] body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(RequestManager.server + "/" + request).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		assertEquals(200, c.getResponseCode());
	}

	/** The game started, its session open; ann's base on the server, and ann and cy (no base) the player's friends. */
	private void playWithFriends() throws Exception
	{
		open();
		framesUntil(() -> RequestManager.player != null);
		post("register?user=ann&password=a", new byte[0]);
		post("sync?user=ann&upload=true", GameData.save());
		post("register?user=cy&password=c", new byte[0]);
		for (String friend : new String[] { "ann", "cy" })
			post("link?user=" + RequestManager.player + "&password=&friend=" + friend, new byte[0]);
	}

	@Test
	public void theGameOpensItsSessionAndUploadsTheSaveAsTheSamePlayerEachStart() throws Exception
	{
		open();
		framesUntil(() -> RequestManager.player != null);
		String player = RequestManager.player;
		assertEquals("session?user=" + player + "&create=true", server.requests.get(0));
		framesUntil(() -> server.requests.contains("sync?user=" + player + "&upload=true"));
		assertTrue(server.requests.contains("sync?user=" + player + "&upload=true"));
		RequestManager.player = null;
		open();
		framesUntil(() -> RequestManager.player != null);
		assertEquals(player, RequestManager.player);
	}

	@Test
	public void aFriendsBaseIsVisitedFromTheHudAndLeftForHome() throws Exception
	{
		playWithFriends();
		Building home = GameObject.findFirstOfType(2);
		// cy's base is not on the server: the player stays home
		tap(735, 24);
		framesUntil(() -> screen.getPixel(700, 100) == 0xFF2E6BD8);
		tap(735, 104);
		framesUntil(() -> GameData.visitingFriend == null);
		assertEquals(0, GameData.currentMap);
		tap(735, 24);
		framesUntil(() -> screen.getPixel(700, 60) == 0xFF2E6BD8);
		tap(735, 64);
		framesUntil(() -> GameData.currentMap == 1);
		assertEquals("ann", GameData.friends[0]);
		assertNotSame(home, GameObject.findFirstOfType(2));
		save("visit.png");
		tap(735, 24);
		assertEquals(0, GameData.currentMap);
		assertSame(home, GameObject.findFirstOfType(2));
	}

	@Test
	public void aFriendsBasePaysTheVisitorNothing() throws Exception
	{
		playWithFriends();
		GameData.visitFriend("ann");
		framesUntil(() -> GameData.currentMap == 1);
		Building visited = GameObject.findFirstOfType(2);
		int stored = visited.getMaxCount() - 1;
		visited.collected = stored;
		// five minutes there: her creatures earn her habitat nothing
		for (CreatureActor c : visited.units)
			if (c != null)
				c.startTime -= 300000;
		GameObject.centerCameraOn(visited);
		frame();
		assertEquals(stored, visited.collected);
		// and a tap on it collects nothing for the visitor
		int coins = coins();
		tap(visited.posX + visited.footprint * 48 - GameData.cameraX, visited.posY - GameData.cameraY);
		assertEquals(coins, coins());
		assertEquals(stored, visited.collected);
	}
}
