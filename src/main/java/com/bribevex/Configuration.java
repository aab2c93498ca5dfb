package com.bribevex;

import java.io.File;

/**
 * Client-wide settings: where the app's files live and which game server to use.
 */
public final class Configuration {

	/** The app's private directory, with a trailing separator; the host sets lansanor.appdir. */
	public static final String APP_DIRECTORY = System.getProperty("lansanor.appdir",
			System.getProperty("user.home") + File.separator + "lansanor" + File.separator);

	/** The game files, unpacked by the host's cache provisioner. */
	public static final String CACHE_DIRECTORY = APP_DIRECTORY + "cache" + File.separator;

	/** The game server as host:port, read when a login connects. */
	public static String server() {
		return System.getProperty("lansanor.server", "127.0.0.1:43594");
	}

	private Configuration() {
	}
}
