package net.minecraft.network.chat;

/** Stand-in for the game's text style: only the empty style is used. */
public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
