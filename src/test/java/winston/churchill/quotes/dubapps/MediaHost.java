/*
 * Wraps MediaHostServer as a JUnit rule: before() starts it on the configured root and port, and
 * after() stops it. start() and close() give the same lifecycle to code outside a test, for
 * example in try-with-resources.
 */
package winston.churchill.quotes.dubapps;

import org.junit.rules.ExternalResource;

import java.io.IOException;

import stubs.MediaHostServer;

/**
 * Host side: runs the stand-in media host (stubs/java/stubs/MediaHostServer) on 127.0.0.1 while a
 * test runs, or while the app is started from the host, and stops it after.
 * In a test: {@code @Rule public final MediaHost mediaHost = new MediaHost();}
 */
public final class MediaHost extends ExternalResource implements AutoCloseable
{
	private MediaHostServer server;

	/** Starts a host that runs until close(). */
	public static MediaHost start() throws IOException
	{
		MediaHost host = new MediaHost();
		host.before();
		return host;
	}

	/** The host's URL for a path under stubs/, e.g. url("media/episode-1.wav"). */
	public static String url(String path)
	{
		// Uses the configured port rather than a running server's, so URLs can be built before the
		// start and still match the port before() binds.
		return "http://127.0.0.1:" + MediaHostServer.configuredPort() + "/" + path;
	}

	@Override protected void before() throws IOException
	{
		server = MediaHostServer.start(MediaHostServer.configuredRoot(), MediaHostServer.configuredPort());
	}

	@Override protected void after()
	{
		if(server != null)
		{
			server.stop();
			// Clearing the field makes a second after() or close() do nothing.
			server = null;
		}
	}

	@Override public void close()
	{
		after();
	}
}
