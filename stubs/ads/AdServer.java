package ads;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the publisher's ad server, which is outside code: it answers the promotions page's
 * redirect links (/redir/?from=...) on this machine with a 302 whose Location is the target the
 * link's query was given with addRedirect, and with 404 for a query it was not given.
 */
public final class AdServer
{
	private final HttpServer server;
	private final Map<String, String> targets = new ConcurrentHashMap<String, String>();

	public AdServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/redir/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String target = (query == null) ? null : targets.get(query);
			if (target != null)
			{
				exchange.getResponseHeaders().set("Location", target);
			}
			exchange.sendResponseHeaders((target != null) ? 302 : 404, -1);
			exchange.close();
		});
		server.start();
	}

	/** Makes a redirect link with this query (what follows "?") lead to the target. */
	public void addRedirect(String query, String target)
	{
		targets.put(query, target);
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Runs the stand-in on the port that the manifest's IGP-REDIRECT-URL names. */
	public static void main(String[] args) throws IOException
	{
		AdServer server = new AdServer(18463);
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			server.addRedirect(args[i], args[i + 1]);
		}
	}
}
