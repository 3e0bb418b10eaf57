package net.minecraft;

import java.net.URI;

/** Stand-in for the game's Util: there is no browser here, so opening a link prints it. */
public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openUri(URI uri) {
            System.out.println("[browser] open " + uri);
        }
    }
}
