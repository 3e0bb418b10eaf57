package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's yes/no question: each button hands its answer to the callback. */
public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 155, height / 6 + 96, 150, 20, yesButton, () -> callback.accept(true)));
        addRenderableWidget(new Button(width / 2 + 5, height / 6 + 96, 150, 20, noButton, () -> callback.accept(false)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202020);
        // The message is drawn on one line at y 90; the game wraps it across lines.
        graphics.drawCenteredString(font, message.getString(), width / 2, 90, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Escape answers no. */
    @Override
    public void onClose() {
        callback.accept(false);
    }
}
