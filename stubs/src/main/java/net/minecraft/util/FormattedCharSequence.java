package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for the game's styled text: the characters that a field shows. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
