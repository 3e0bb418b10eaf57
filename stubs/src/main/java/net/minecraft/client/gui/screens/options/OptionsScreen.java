package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's options screen: Done and Escape return to the screen that opened it. */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 100, height / 6 + 168, 200, 20, Component.literal("Done"), this::onClose));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
