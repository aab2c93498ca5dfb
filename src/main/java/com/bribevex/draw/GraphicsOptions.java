package com.bribevex.draw;

import com.bribevex.scene.SceneGraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Client-side graphics preferences: draw distance, display scaling, texture
 * filtering and anti-aliasing mode.
 *
 * <p>Options are persisted to {@code graphics.properties} in the game directory
 * (see {@link #load(String)} and {@link #save()}).
 */
public final class GraphicsOptions {

	/** OS display scaling. */
	public static final int SCALE_OS = -1;
	/** Automatic scale. */
	public static final int SCALE_AUTO = 0;
	/** Fit the scaled picture to the window. */
	public static final int SCALE_FIT = 99;

	/**
	 * Null until load() runs; until then file() returns null and save() does nothing.
	 */
	private static String directory;

	/** Display scale: SCALE_OS, SCALE_AUTO, SCALE_FIT or 1..4. */
	public static volatile int displayScale = SCALE_OS;
	/** Anti-aliasing mode: AA_OFF or AA_SSAA_2X. */
	public static volatile int antiAliasing = GraphicsOptions.AA_OFF;
	/** Bilinear texture filtering. Off by default. */
	public static volatile boolean textureFiltering = false;
	/** Scene render distance (tiles), synced to SceneGraph.renderDistance. */
	public static volatile int drawDistance = defaultDrawDistance();

	/**
	 * Default render distance: 30 tiles when the 'lansanor.web' system property is
	 * set, 40 otherwise.
	 */
	public static int defaultDrawDistance() {
		// True only when the property equals "true", ignoring case.
		return Boolean.getBoolean("lansanor.web") ? 30 : 40;
	}

	/** Coerce a stored 'drawDistance' value to 20..40 tiles; unparsable values give the default. */
	public static int parseDrawDistance(String raw) {
		try {
			int v = Integer.parseInt(raw == null ? "" : raw.trim());
			// "55" gives 40, "5" gives 20, and null, "" or "abc" give the default.
			return Math.max(20, Math.min(40, v));
		} catch (NumberFormatException invalid) {
			return defaultDrawDistance();
		}
	}

	/** Push the setting into the live scene renderer. */
	public static void applyDrawDistance() {
		SceneGraph.renderDistance = drawDistance;
	}

	public static final int AA_OFF = 0;
	public static final int AA_SSAA_2X = 2;

	private GraphicsOptions() {
	}

	private static File file() {
		return directory == null ? null : new File(directory, "graphics.properties");
	}

	/** Load persisted options from the game directory. Safe to call more than once. */
	public static void load(String appDirectory) {
		directory = appDirectory;
		// Reset the draw distance first so a missing file restores the default.
		drawDistance = defaultDrawDistance();
		// Pushed to SceneGraph before reading the file, so a missing or unreadable file still
		// leaves the renderer on the default.
		applyDrawDistance();
		File f = file();
		if (f == null || !f.isFile()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Exception ignored) {
			// On a read error only the draw distance is reset. The other options keep their
			// current values.
			return;
		}
		// "default" never parses, so an absent key falls back to defaultDrawDistance().
		drawDistance = parseDrawDistance(p.getProperty("drawDistance", "default"));
		applyDrawDistance();
		displayScale = parseScale(p.getProperty("displayScale", "os"));
		antiAliasing = parseAa(p.getProperty("antiAliasing", "off"));
		textureFiltering = "bilinear".equalsIgnoreCase(p.getProperty("textureFiltering", "off").trim());
	}

	/** Persist the current options to {@code graphics.properties}. */
	public static void save() {
		File f = file();
		if (f == null) {
			return;
		}
		Properties p = new Properties();
		p.setProperty("displayScale", scaleName(displayScale));
		p.setProperty("antiAliasing", aaName(antiAliasing));
		p.setProperty("textureFiltering", textureFiltering ? "bilinear" : "off");
		// Only a non-default distance is stored; absent means default.
		if (drawDistance != defaultDrawDistance()) {
			p.setProperty("drawDistance", Integer.toString(drawDistance));
		}
		try {
			File dir = f.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			try (OutputStream out = new FileOutputStream(f)) {
				p.store(out, "Lansanor's RSPS graphics options");
			}
		} catch (Exception ignored) {
			// Best effort; non-fatal if the game dir isn't writable.
		}
	}

	public static int parseScale(String v) {
		switch (v == null ? "" : v.trim().toLowerCase()) {
			case "os": case "legacy": return SCALE_OS;
			case "fit": return SCALE_FIT;
			case "1": case "1x": return 1;
			case "2": case "2x": return 2;
			case "3": case "3x": return 3;
			case "4": case "4x": return 4;
			// Anything unrecognised, including "auto", "" and "5x", becomes SCALE_AUTO.
			default: return SCALE_AUTO;
		}
	}

	public static String scaleName(int scale) {
		if (scale == SCALE_OS) return "os";
		if (scale == SCALE_FIT) return "fit";
		// Inverse of parseScale: 0, negatives other than -1, and values above 4 other than 99 are
		// written as "auto".
		return scale < 1 || scale > 4 ? "auto" : scale + "x";
	}

	public static int parseAa(String v) {
		String t = v == null ? "" : v.trim().toLowerCase();
		// Every unrecognised value turns anti-aliasing off.
		return (t.equals("2x") || t.equals("ssaa") || t.equals("ssaa2x") || t.equals("supersampling"))
				? AA_SSAA_2X : AA_OFF;
	}

	public static String aaName(int aa) {
		return aa == AA_SSAA_2X ? "2x" : "off";
	}
}
