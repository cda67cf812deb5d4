package com.solsatra.android.GAND.GloftPDMP.S800x480;

import com.solsatra.android.wrapper.GameContext;

import support.util.metadata.MetaDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The game's online requests. start(args) runs one on a new WorkerThread: args[0] is the request
 * code (0 to 19, as WorkerThread lists them), args[1..] its arguments. A newer start supersedes an
 * older request.
 * <p>
 * Wire format: a request is an HTTP POST to server + "/" + its name (the word after "request", in
 * lower case; resolveMessage is "resolve"), its arguments URL-encoded query parameters named as
 * below (Booleans and Integers as text, a String[] as its parameter repeated, null ones left out);
 * sync(true) sends {@link #upload} as the body. The server answers 200 with the reply, lines of text
 * (text/plain, UTF-8) or bytes (application/octet-stream), or another status with a word telling
 * why it refuses.
 * <p>
 * phase: 0 = started, not yet issued; 1 = issued, waiting for the reply; 2 = done, the reply is in
 * {@link #response}; -1 = failed: refused (its word is in response), unreachable, not issued, or
 * stopped before the reply; also before the first request. busy is true from the issue until
 * requestStop.
 */
final class RequestManager
{
	static final Object lock = new Object();
	static int currentGeneration;
	static volatile boolean busy;
	static volatile int phase = -1;
	/** The reply of the latest request issued: its bytes in data, and, for text, one string a line. */
	static NetworkResponse response;
	/** The game server's address; read from the manifest meta-data GAME-SERVER when first needed. */
	static String server;
	/** The player the last session (once answered) or login opened, the user of sync, close, reset and resolveMessage. */
	static String player;
	/** The bytes requestSync(true) uploads: the player's saved base. */
	static byte[] upload;
	private static HttpURLConnection connection;
	/** Whether the request issued last delivers (an upload or a message): a newer request lets it reach the server. */
	private static boolean delivering;
	/** The arguments of the request started last. */
	private static Object[] started;

	/**
	 * Starts the request args[0] with arguments args[1..] on a new WorkerThread, ending any under
	 * way; an upload or a message still reaches the server, issued now if it was not yet.
	 */
	static WorkerThread start(Object... args)
	{
		synchronized (lock)
		{
			if (phase == 0 && (int) started[0] == 6)
				requestSync((Boolean) started[1]);
			else if (phase == 0 && (int) started[0] == 18)
				requestSend((String) started[1], (String) started[2], (String) started[3], (String) started[4], (String) started[5], (String) started[6]);
			started = args;
			requestStop(!delivering);
			currentGeneration++;
			phase = 0;
			WorkerThread thread = new WorkerThread(args, currentGeneration);
			thread.start();
			return thread;
		}
	}

	/**
	 * Ends the current request: clears busy; unless its reply is in (phase 2) it has failed (-1).
	 * @param abort Also close its connection: a reply still on its way is dropped.
	 */
	static void requestStop(boolean abort)
	{
		synchronized (lock)
		{
			if (abort && connection != null)
			{
				connection.disconnect();
			}
			connection = null;
			if (phase != 2)
			{
				phase = -1;
			}
			busy = false;
		}
	}

	/** 0: opens a session for user, who is registered, or is registered now (no password) when create. Reply: user, who is then the player. */
	static boolean requestSession(String user, Boolean create)
	{
		return issue("session", null, "user", user, "create", create);
	}

	/** 1: logs user in with password (registers user when unknown and create), keeping level, name and device in the profile. Reply: the profile, key=value lines. */
	static boolean requestLogin(String user, Boolean create, Integer level, String password, String name, String device)
	{
		player = user;
		return issue("login", null, "user", user, "create", create, "level", level, "password", password, "name", name, "device", device);
	}

	/** 2: buys item at price for user (consumable: can be bought again; receipt: the store's proof; restore: asks for an earlier purchase). Billing: the stand-in refuses with UNPAID. */
	static boolean requestPurchase(String user, String item, String price, Boolean consumable, String receipt, Boolean restore)
	{
		return issue("purchase", null, "user", user, "item", item, "price", price, "consumable", consumable, "receipt", receipt, "restore", restore);
	}

	/** 3: for user, fetches owner's saved base as bytes (what owner's sync uploaded), or owner's profile lines when profile; device and version are the asker's. */
	static boolean requestDownload(String user, String owner, String device, String version, Boolean profile)
	{
		return issue("download", null, "user", user, "owner", owner, "device", device, "version", version, "profile", profile);
	}

	/** 4 and 19: settles message id (Messages.primary or secondary) of the player's inbox: the server removes it. Reply: the message as requestCheck lists it. */
	static boolean resolveMessage(int id)
	{
		return issue("resolve", null, "user", player, "id", id);
	}

	/** 5: sets user's profile: each argument under its name, items joined by commas. Reply: the profile lines. */
	static boolean requestUpdate(String user, Boolean visible, String name, Integer level, String avatar, String country, String language, String status, String email, String[] items)
	{
		return issue("update", null, "user", user, "visible", visible, "name", name, "level", level, "avatar", avatar, "country", country, "language", language, "status", status, "email", email, "items", items);
	}

	/** 6: uploads {@link #upload} as the player's saved base (reply: SAVED and its length), or, without upload, fetches it back as bytes. */
	static boolean requestSync(Boolean upload)
	{
		return issue("sync", upload ? RequestManager.upload : null, "user", player, "upload", upload);
	}

	/** 7: closes the player's session. Reply: CLOSED. */
	static boolean requestClose()
	{
		return issue("close", null, "user", player);
	}

	/** 8: drops the player's saved base; with all also the profile and friends. Reply: RESET. */
	static boolean requestReset(Boolean all)
	{
		return issue("reset", null, "user", player, "all", all);
	}

	/** 9: registers user with password (refused TAKEN when the name is). Reply: user. */
	static boolean requestRegister(String user, String password)
	{
		return issue("register", null, "user", user, "password", password);
	}

	/** 10: renames user (with password) to newName, refused TAKEN when newName is. Reply: newName. */
	static boolean requestRename(String user, String password, String newName)
	{
		return issue("rename", null, "user", user, "password", password, "newName", newName);
	}

	/** 11: deletes user's account (with password), reason telling why. Reply: DELETED. */
	static boolean requestDelete(String user, String password, String reason)
	{
		return issue("delete", null, "user", user, "password", password, "reason", reason);
	}

	/** 12: user's profile: its key=value lines, then friends= and online=. */
	static boolean requestQuery(String user)
	{
		return issue("query", null, "user", user);
	}

	/** 13: user's inbox: a line a message, "id from kind text item amount" separated by tabs. */
	static boolean requestCheck(String user)
	{
		return issue("check", null, "user", user);
	}

	/** 14: submits user's score (a whole number) to board; the server keeps each user's best. Reply: the board, user=score lines, best first. */
	static boolean requestSubmit(String user, String board, String score)
	{
		return issue("submit", null, "user", user, "board", board, "score", score);
	}

	/** 15: binds user (with password) to account on another service, token being that service's proof. Reply: BOUND. */
	static boolean requestBind(String user, String password, String service, String account, String token)
	{
		return issue("bind", null, "user", user, "password", password, "service", service, "account", account, "token", token);
	}

	/** 16: adds friend to user's friends (with password). Reply: the friends, a line each. */
	static boolean requestLink(String user, String password, String friend)
	{
		return issue("link", null, "user", user, "password", password, "friend", friend);
	}

	/** 17: removes friend from user's friends (with password), reason telling why. Reply: the friends left. */
	static boolean requestUnlink(String user, String password, String friend, String reason)
	{
		return issue("unlink", null, "user", user, "password", password, "friend", friend, "reason", reason);
	}

	/** 18: sends a message of kind (e.g. a gift of amount item) with text from user to the inbox of to. Reply: its id. */
	static boolean requestSend(String user, String to, String kind, String text, String item, String amount)
	{
		return issue("send", null, "user", user, "to", to, "kind", kind, "text", text, "item", item, "amount", amount);
	}

	/**
	 * Issues request name with params (name, value pairs) and body, unless one is busy or there is
	 * no server; the reply is read on its own thread into a new response.
	 */
	private static boolean issue(String name, final byte[] body, Object... params)
	{
		synchronized (lock)
		{
			if (server == null && GameContext.getContext() != null)
			{
				server = MetaDataReader.getValue(GameContext.getContext(), "GAME-SERVER");
			}
			if (busy || server == null)
			{
				return false;
			}
			try
			{
				StringBuilder query = new StringBuilder();
				for (int i = 0; i < params.length; i += 2)
				{
					Object[] values = (params[i + 1] instanceof String[]) ? (Object[]) params[i + 1] : new Object[] { params[i + 1] };
					for (Object value : values)
					{
						if (value != null)
						{
							query.append(query.length() == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
						}
					}
				}
				connection = (HttpURLConnection) new URL(server + "/" + name + query).openConnection();
				connection.setRequestMethod("POST");
				delivering = body != null || name.equals("send");
			}
			catch (IOException e)
			{
				return false;
			}
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			response = new NetworkResponse();
			response.url = connection.getURL().toString();
			response.startTime = System.currentTimeMillis();
			if (player != null)
			{
				response.userName = player;
			}
			busy = true;
			phase = 1;
			final HttpURLConnection c = connection;
			final NetworkResponse r = response;
			new Thread()
			{
				@Override
				public void run()
				{
					exchange(c, (body == null) ? new byte[0] : body, r);
				}
			}.start();
			return true;
		}
	}

	/** Sends body, appends the reply to r chunk by chunk (text also as lines) and settles the phase. */
	private static void exchange(HttpURLConnection c, byte[] body, NetworkResponse r)
	{
		int status;
		try
		{
			c.setFixedLengthStreamingMode(body.length);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			status = c.getResponseCode();
			r.contentType = c.getContentType();
			InputStream in = (status == HttpURLConnection.HTTP_OK) ? c.getInputStream() : c.getErrorStream();
			if (in != null)
			{
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) > 0; )
				{
					DataBuffer part = new DataBuffer();
					part.bytes = Arrays.copyOf(chunk, n);
					r.appendData(part);
				}
				in.close();
			}
			if (r.data.bytes != null && String.valueOf(r.contentType).startsWith("text/"))
			{
				for (String line : new String(r.data.bytes, "UTF-8").split("\n"))
				{
					r.addString(line);
				}
			}
		}
		catch (IOException e)
		{
			status = -1;
		}
		synchronized (lock)
		{
			if (r == response && phase == 1)
			{
				if (status == HttpURLConnection.HTTP_OK && r.url.startsWith(server + "/session?"))
				{
					player = r.getLastString();
				}
				phase = (status == HttpURLConnection.HTTP_OK) ? 2 : -1;
			}
		}
	}
}
