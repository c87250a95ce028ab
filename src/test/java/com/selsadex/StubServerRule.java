package com.selsadex;

import com.selsadex.stubserver.StubServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the web-service stand-in in-process for one test, on the port of the apps' ipaddress
 * string resource (127.0.0.1:8443), with a fresh data directory that it deletes afterwards.
 */
public class StubServerRule extends ExternalResource {

	private File dataDir;
	private StubServer server;

	@Override
	protected void before() throws Throwable {
		dataDir = Files.createTempDirectory("stub-data").toFile();
		URI address = URI.create(RuntimeEnvironment.getApplication().getString(R.string.ipaddress));
		server = StubServer.start(address.getPort(), dataDir);
	}

	@Override
	protected void after() {
		StubServer.stop();
		delete(dataDir);
	}

	/** The running stand-in. */
	public StubServer server() {
		return server;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
