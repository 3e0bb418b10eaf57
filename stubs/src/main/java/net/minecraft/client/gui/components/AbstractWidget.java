package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's widget: a labelled rectangle that can be clicked. */
public abstract class AbstractWidget implements Renderable {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /**
     * The game also needs the widget active and visible; here any point inside counts.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " \"" + message.getString() + "\" at " + x + "," + y + " size " + width + "x" + height;
    }
}
