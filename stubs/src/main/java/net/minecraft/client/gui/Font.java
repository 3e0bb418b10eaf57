package net.minecraft.client.gui;

/** Stand-in for the game's font: fixed-width glyphs, enough to place and centre text. */
public final class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
