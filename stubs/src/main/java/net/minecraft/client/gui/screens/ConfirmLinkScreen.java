package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's question before a link is opened in the browser. */
public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback, Component.literal("Open this link in your browser?"), Component.literal(url), Component.literal("Yes"), Component.literal("No"));
    }
}
