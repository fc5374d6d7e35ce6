/*
 * Stand-in for the remote media hosts the app's data names: the podcast feeds, the episode
 * audio files, the live stream's status page and the news feed. None of those hosts can be
 * reached here, so this small HTTP server serves the files kept under stubs/ instead, on
 * 127.0.0.1 only. The app's data URLs point at http://127.0.0.1:<port>/..., where the port is
 * the system property media.host.port (default 8765); a request path maps to the file of the
 * same relative path under the served folder (the system property media.host.root, default
 * "stubs").
 *
 * A network slower than the loopback one can be set with the system property
 * media.host.bytesPerSecond (read on every request; 0 or unset means no limit).
 *
 * Run on its own: java stubs.MediaHostServer [root] [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaHostServer implements HttpHandler
{
	public static final String PORT_PROPERTY = "media.host.port";
	public static final String ROOT_PROPERTY = "media.host.root";
	public static final String RATE_PROPERTY = "media.host.bytesPerSecond";
	public static final int DEFAULT_PORT = 8765;

	private static final Map<String, String> TYPES = new HashMap<>();

	static
	{
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("m4a", "audio/mp4");
		TYPES.put("ogg", "audio/ogg");
		TYPES.put("wav", "audio/wav");
		TYPES.put("xml", "application/xml");
		TYPES.put("rss", "application/rss+xml");
		TYPES.put("json", "application/json");
		TYPES.put("html", "text/html; charset=utf-8");
		TYPES.put("htm", "text/html; charset=utf-8");
		TYPES.put("txt", "text/plain; charset=utf-8");
		TYPES.put("m3u", "audio/x-mpegurl");
		TYPES.put("pls", "audio/x-scpls");
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
	}

	private final File root;
	private final HttpServer server;
	private final ExecutorService executor;

	private MediaHostServer(File root, int port) throws IOException
	{
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
	}

	/** Starts a server for root on 127.0.0.1:port. */
	public static MediaHostServer start(File root, int port) throws IOException
	{
		MediaHostServer host = new MediaHostServer(root, port);
		host.server.start();
		return host;
	}

	/** The port from media.host.port, or the default. */
	public static int configuredPort()
	{
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	/** The served folder from media.host.root, or stubs/ in the working directory. */
	public static File configuredRoot()
	{
		return new File(System.getProperty(ROOT_PROPERTY, "stubs"));
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	@Override public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			boolean head = "HEAD".equals(method);

			if(!head && !"GET".equals(method))
			{
				exchange.sendResponseHeaders(405, -1);
				return;
			}

			File file = resolve(exchange.getRequestURI());

			if(file == null)
			{
				byte[] body = "Not found\n".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(404, head ? -1 : body.length);
				if(!head) { exchange.getResponseBody().write(body); }
				return;
			}

			long length = file.length();
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			exchange.getResponseHeaders().set("Content-Length", Long.toString(length));

			if(head)
			{
				exchange.sendResponseHeaders(200, -1);
				return;
			}

			exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
			copy(file, exchange.getResponseBody(), Long.getLong(RATE_PROPERTY, 0L));
		}
		finally
		{
			exchange.close();
		}
	}

	/** The regular file under root named by the URI's path, or null. */
	private File resolve(URI uri) throws IOException
	{
		String path = uri.getPath();

		if( (path == null) || path.isEmpty() || path.endsWith("/") ) { return null; }

		File file = new File(root, path.substring(1)).getCanonicalFile();

		if(!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) { return null; }

		return file;
	}

	static String contentType(String name)
	{
		int dot = name.lastIndexOf('.');
		String type = (dot < 0) ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return (type != null) ? type : "application/octet-stream";
	}

	/** Copies the file, at most bytesPerSecond bytes a second when that is above 0. */
	private static void copy(File file, OutputStream out, long bytesPerSecond) throws IOException
	{
		byte[] buffer = new byte[bytesPerSecond > 0 ? (int) Math.max(1, Math.min(8192, bytesPerSecond / 10)) : 8192];

		try(InputStream in = new FileInputStream(file))
		{
			int n;

			while( (n = in.read(buffer)) > 0 )
			{
				out.write(buffer, 0, n);

				if(bytesPerSecond > 0)
				{
					out.flush();

					try
					{
						Thread.sleep(n * 1000L / bytesPerSecond);
					}
					catch(InterruptedException e)
					{
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		File root = (args.length > 0) ? new File(args[0]) : configuredRoot();
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : configuredPort();
		MediaHostServer host = start(root, port);
		System.out.println("Serving " + host.root + " on http://127.0.0.1:" + host.getPort() + "/");
	}
}
