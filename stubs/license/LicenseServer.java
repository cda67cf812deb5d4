package license;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licence server, which is outside code: it answers every licence request on
 * this machine with a refusal (403). It never grants a licence.
 */
public final class LicenseServer
{
	private final HttpServer server;
	/** The queries it was asked, newest last. */
	public final java.util.List<String> queries = new java.util.concurrent.CopyOnWriteArrayList<String>();

	public LicenseServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/license", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = "REFUSED".getBytes("UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Runs the stand-in on the port that the manifest's LICENSE-SERVER names. */
	public static void main(String[] args) throws IOException
	{
		new LicenseServer(18461);
	}
}
