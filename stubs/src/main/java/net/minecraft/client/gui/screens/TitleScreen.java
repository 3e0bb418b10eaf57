package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's title screen, the first screen the start opens. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }
}
