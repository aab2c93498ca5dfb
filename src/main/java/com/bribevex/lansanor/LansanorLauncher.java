/*
 * Holds the launcher's website address as a single constant.
 */
package com.bribevex.lansanor;

/** Launcher links. */
public final class LansanorLauncher {

    public static final String WEBSITE = "https://game-site.example";

    private LansanorLauncher() {
    }
}
