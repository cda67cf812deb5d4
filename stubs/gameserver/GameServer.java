package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the game's server, which is outside code and is not rebuilt here. It keeps in
 * memory what RequestManager's requests sent it (players, their profiles, saved bases, friends,
 * scores and inboxes) and answers each request from that, in RequestManager's wire format:
 * 200 with the reply, else a status and a word. Purchases are billing: every one is answered
 * unpaid (402 UNPAID).
 */
public final class GameServer
{
	private static final class Player
	{
		String password;
		boolean online;
		byte[] save;
		final Map<String, String> profile = new TreeMap<String, String>();
		final TreeSet<String> friends = new TreeSet<String>();
	}

	private final HttpServer server;
	/** The requests it was sent, name?query, newest last. */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, Map<String, Integer>> boards = new HashMap<String, Map<String, Integer>>();
	/** Messages by id: to, from, kind, text, item, amount. */
	private final Map<Integer, String[]> messages = new LinkedHashMap<Integer, String[]>();
	private int lastId;

	/** Serves on 127.0.0.1:port (0: any free port, see port()), under /game. */
	public GameServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/game/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String name = path.substring(path.lastIndexOf('/') + 1);
		requests.add(name + "?" + query);
		Map<String, List<String>> p = new HashMap<String, List<String>>();
		for (String pair : (query == null) ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			p.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), k -> new ArrayList<String>()).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; )
		{
			body.write(chunk, 0, n);
		}
		Object reply;
		try
		{
			reply = answer(name, p, body.toByteArray());
		}
		catch (Refusal r)
		{
			send(exchange, r.status, "text/plain; charset=utf-8", r.getMessage().getBytes("UTF-8"));
			return;
		}
		if (reply instanceof byte[])
		{
			send(exchange, 200, "application/octet-stream", (byte[]) reply);
		}
		else
		{
			send(exchange, 200, "text/plain; charset=utf-8", String.valueOf(reply).getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static final class Refusal extends Exception
	{
		final int status;

		Refusal(int status, String word)
		{
			super(word);
			this.status = status;
		}
	}

	private static String get(Map<String, List<String>> p, String key)
	{
		List<String> values = p.get(key);
		return (values == null) ? null : values.get(0);
	}

	private Player find(String user) throws Refusal
	{
		Player player = players.get(user);
		if (player == null)
		{
			throw new Refusal(404, "NO_USER");
		}
		return player;
	}

	/** The player user, whose password p must give. */
	private Player own(Map<String, List<String>> p) throws Refusal
	{
		Player player = find(get(p, "user"));
		if (!player.password.equals(String.valueOf(get(p, "password"))))
		{
			throw new Refusal(403, "BAD_PASSWORD");
		}
		return player;
	}

	private Player register(String user, String password) throws Refusal
	{
		if (user == null || players.containsKey(user))
		{
			throw new Refusal(409, "TAKEN");
		}
		Player player = new Player();
		player.password = (password == null) ? "" : password;
		players.put(user, player);
		return player;
	}

	private static String lines(Iterable<?> items)
	{
		StringBuilder text = new StringBuilder();
		for (Object item : items)
		{
			text.append(item).append('\n');
		}
		return text.toString();
	}

	private String message(int id)
	{
		String[] m = messages.get(id);
		return id + "\t" + String.join("\t", java.util.Arrays.asList(m).subList(1, m.length));
	}

	private Object answer(String name, Map<String, List<String>> p, byte[] body) throws Refusal
	{
		String user = get(p, "user");
		boolean create = "true".equals(get(p, "create"));
		Player player;
		switch (name)
		{
		case "session":
			player = (create && !players.containsKey(user)) ? register(user, null) : find(user);
			player.online = true;
			return user;
		case "login":
			player = (create && !players.containsKey(user)) ? register(user, get(p, "password")) : own(p);
			player.online = true;
			for (String key : new String[] { "level", "name", "device" })
			{
				if (get(p, key) != null)
				{
					player.profile.put(key, get(p, key));
				}
			}
			return lines(player.profile.entrySet());
		case "purchase":
			throw new Refusal(402, "UNPAID");
		case "download":
			player = find(get(p, "owner"));
			if ("true".equals(get(p, "profile")))
			{
				return lines(player.profile.entrySet());
			}
			if (player.save == null)
			{
				throw new Refusal(404, "NOTHING");
			}
			return player.save;
		case "resolve":
			int id = Integer.parseInt(get(p, "id"));
			if (messages.get(id) == null || !messages.get(id)[0].equals(user))
			{
				throw new Refusal(404, "NO_MESSAGE");
			}
			String text = message(id);
			messages.remove(id);
			return text;
		case "update":
			player = find(user);
			for (Map.Entry<String, List<String>> e : p.entrySet())
			{
				if (!e.getKey().equals("user"))
				{
					player.profile.put(e.getKey(), String.join(",", e.getValue()));
				}
			}
			return lines(player.profile.entrySet());
		case "sync":
			player = find(user);
			if ("true".equals(get(p, "upload")))
			{
				player.save = body;
				return "SAVED " + body.length;
			}
			if (player.save == null)
			{
				throw new Refusal(404, "NOTHING");
			}
			return player.save;
		case "close":
			find(user).online = false;
			return "CLOSED";
		case "reset":
			player = find(user);
			player.save = null;
			if ("true".equals(get(p, "all")))
			{
				player.profile.clear();
				player.friends.clear();
			}
			return "RESET";
		case "register":
			register(user, get(p, "password"));
			return user;
		case "rename":
			player = own(p);
			register(get(p, "newName"), null);
			players.put(get(p, "newName"), players.remove(user));
			return get(p, "newName");
		case "delete":
			own(p);
			players.remove(user);
			return "DELETED";
		case "query":
			player = find(user);
			return lines(player.profile.entrySet()) + "friends=" + String.join(",", player.friends) + "\nonline=" + player.online + "\n";
		case "check":
			find(user);
			List<String> inbox = new ArrayList<String>();
			for (Map.Entry<Integer, String[]> e : messages.entrySet())
			{
				if (e.getValue()[0].equals(user))
				{
					inbox.add(message(e.getKey()));
				}
			}
			return lines(inbox);
		case "submit":
			find(user);
			int score;
			try
			{
				score = Integer.parseInt(get(p, "score"));
			}
			catch (NumberFormatException e)
			{
				throw new Refusal(400, "BAD_SCORE");
			}
			Map<String, Integer> board = boards.computeIfAbsent(get(p, "board"), k -> new HashMap<String, Integer>());
			board.merge(user, score, Math::max);
			List<Map.Entry<String, Integer>> ranking = new ArrayList<Map.Entry<String, Integer>>(board.entrySet());
			ranking.sort((a, b) -> b.getValue() - a.getValue());
			return lines(ranking);
		case "bind":
			own(p).profile.put("bind." + get(p, "service"), get(p, "account"));
			return "BOUND";
		case "link":
			player = own(p);
			find(get(p, "friend"));
			player.friends.add(get(p, "friend"));
			return lines(player.friends);
		case "unlink":
			player = own(p);
			player.friends.remove(get(p, "friend"));
			return lines(player.friends);
		case "send":
			find(user);
			find(get(p, "to"));
			messages.put(++lastId, new String[] { get(p, "to"), user, get(p, "kind"), get(p, "text"), get(p, "item"), get(p, "amount") });
			return String.valueOf(lastId);
		default:
			throw new Refusal(404, "NO_REQUEST");
		}
	}

	/** Runs the stand-in on the port that the manifest's GAME-SERVER names. */
	public static void main(String[] args) throws IOException
	{
		new GameServer(18462);
	}
}
