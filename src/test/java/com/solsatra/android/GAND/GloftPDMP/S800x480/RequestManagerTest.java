/*
 * Drives RequestManager against a GameServer on a local port, each request given as an argument
 * list and run by the WorkerThread that start returns. Results are read from RequestManager's
 * static fields response, phase and busy, so every test resets server and player first and waits
 * for each thread before starting the next request. The tests expect phase 1 while a reply is
 * awaited, 2 once it has arrived, and -1 after a refusal or an unknown code.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Online requests started through RequestManager, each run by its WorkerThread, against the game-server stand-in. */
public class RequestManagerTest
{
	private GameServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new GameServer(0);
		// The URL is built from server.port(), so the client follows whatever port this server
		// listens on.
		RequestManager.server = "http://127.0.0.1:" + server.port() + "/game";
		// player is static, so it is reset here rather than carried over from the previous test.
		RequestManager.player = null;
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Starts request args, waits for its thread to end, and gives its reply. */
	private static NetworkResponse run(Object... args) throws InterruptedException
	{
		WorkerThread thread = RequestManager.start(args);
		// The 10 s timeout keeps a hung request from blocking the test forever; the isAlive check
		// then fails it instead.
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertFalse(RequestManager.busy);
		return RequestManager.response;
	}

	@Test
	public void downloadGivesTheBaseThatSyncUploaded() throws Exception
	{
		assertEquals("ann", run(0, "ann", true).getLastString());
		RequestManager.upload = new byte[] { 7, 0, 42 };
		// The reply counts the three bytes just uploaded.
		assertEquals("SAVED 3", run(6, true).getLastString());
		NetworkResponse reply = run(3, "bob", "ann", "device", "1", false);
		assertEquals(2, RequestManager.phase);
		// Code 3 hands back exactly the bytes uploaded earlier, typed as an octet stream, and
		// leaves phase at 2.
		assertArrayEquals(RequestManager.upload, reply.data.bytes);
		assertEquals("application/octet-stream", reply.contentType);
	}

	@Test
	public void messagesAreSettledOnce() throws Exception
	{
		run(9, "ann", "pw");
		run(9, "bob", "pw");
		// Each reply is a message id; later lines are expected as that id followed by the sender
		// and the last four fields, tab-separated.
		Messages.primary = Integer.parseInt(run(18, "bob", "ann", "gift", "for you", "coins", "50").getLastString());
		Messages.secondary = Integer.parseInt(run(18, "bob", "ann", "visit", "hello", "none", "0").getLastString());
		run(0, "ann", false);
		assertEquals(Messages.secondary + "\tbob\tvisit\thello\tnone\t0", run(13, "ann").getLastString());
		assertEquals(Messages.primary + "\tbob\tgift\tfor you\tcoins\t50", run(4).getLastString());
		assertEquals(Messages.secondary + "\tbob\tvisit\thello\tnone\t0", run(19).getLastString());
		assertEquals(2, RequestManager.phase);
		// With both messages handed out, code 4 finds none and sets phase to -1.
		assertEquals("NO_MESSAGE", run(4).getLastString());
		assertEquals(-1, RequestManager.phase);
		assertNull(run(13, "ann").data.bytes);
	}

	@Test
	public void newerRequestSupersedesOneWaitingForItsReply() throws Exception
	{
		WorkerThread first;
		// The stand-in answers one request at a time: holding it keeps the first one waiting.
		synchronized (server)
		{
			first = RequestManager.start(9, "ann", "pw");
			// Phase 1 means the first request is waiting, and its reply cannot come while this
			// lock is held.
			while (RequestManager.phase != 1)
			{
				Thread.sleep(10);
			}
			NetworkResponse firstReply = RequestManager.response;
			RequestManager.start(9, "bob", "pw");
			// Starting the second request must end the first thread within 2 s, although its reply
			// never came.
			first.join(2000);
			assertFalse(first.isAlive());
			while (RequestManager.phase == 0)
			{
				Thread.sleep(10);
			}
			assertNotSame(firstReply, RequestManager.response);
			// The second request is now the one blocked on the lock.
			assertEquals(1, RequestManager.phase);
		}
		// Once the lock is released, the second request gets its reply.
		while (RequestManager.phase == 1)
		{
			Thread.sleep(10);
		}
		assertEquals(2, RequestManager.phase);
		assertEquals("bob", RequestManager.response.getLastString());
	}

	@Test
	public void messagesAndUploadsStartedInARowAllReachTheServer() throws Exception
	{
		run(0, "ann", true);
		RequestManager.upload = new byte[] { 1 };
		RequestManager.start(18, "ann", "ann", "discovery", "first", "0", null);
		RequestManager.start(6, true);
		RequestManager.start(18, "ann", "ann", "discovery", "second", "1", null);
		run(12, "ann");
		String sent = "";
		// Polls the server's log for up to 100 × 50 ms = 5 s, until all three requests started
		// without waiting have arrived.
		for (int i = 0; i < 100 && !(sent.contains("text=first") && sent.contains("sync?") && sent.contains("text=second")); i++)
		{
			Thread.sleep(50);
			sent = server.requests.toString();
		}
		assertTrue(sent, sent.contains("text=first") && sent.contains("sync?") && sent.contains("text=second"));
	}

	@Test
	public void refusedRequestsAndUnknownCodesCancelAndClearBusy() throws Exception
	{
		run(9, "ann", "pw");
		assertEquals(2, RequestManager.phase);
		// The same name with another password is refused with TAKEN.
		assertEquals("TAKEN", run(9, "ann", "other").getLastString());
		assertEquals(-1, RequestManager.phase);
		assertEquals("UNPAID", run(2, "ann", "gems", "0.99", true, null, false).getLastString());
		assertEquals(-1, RequestManager.phase);
		int sent = server.requests.size();
		run(20);
		assertEquals(-1, RequestManager.phase);
		// Code 20 sends nothing: the server's request count is unchanged.
		assertEquals(sent, server.requests.size());
	}
}
