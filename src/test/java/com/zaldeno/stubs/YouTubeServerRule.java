package com.zaldeno.stubs;

import java.io.File;

import org.junit.rules.ExternalResource;

/**
 * Runs the YouTube replacement on ports 80 and 443 of this machine for one test, on the catalogue
 * and key the build names in the test JVM's settings.
 */
public class YouTubeServerRule extends ExternalResource {
	public YouTubeServer server;

	@Override
	public void before() throws Throwable {
		server = new YouTubeServer(new File(System.getProperty("youtube.catalogue")));
		server.start(80, 443, new File(System.getProperty("youtube.keystore")), "changeit");
	}

	@Override
	protected void after() {
		server.stop();
	}
}
