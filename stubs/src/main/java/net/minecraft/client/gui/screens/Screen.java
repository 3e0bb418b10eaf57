package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's screen: widgets, focus, clicks, resizing and closing. */
public abstract class Screen implements Renderable {
    protected final Component title;
    protected final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public List<Renderable> getRenderables() {
        return renderables;
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    /** Widgets are built anew for every size, as the game does. */
    public final void init(Minecraft client, int newWidth, int newHeight) {
        minecraft = client;
        font = client.font;
        width = newWidth;
        height = newHeight;
        renderables.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    public void resize(Minecraft client, int newWidth, int newHeight) {
        init(client, newWidth, newHeight);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The game's Screen draws no title itself; here every screen gets its title centred at y
        // 20.
        graphics.drawCenteredString(font, title.getString(), width / 2, 20, 0xFFFFFF);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Focuses and clicks the widget under the mouse; false when there is none. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Renderable renderable : renderables) {
            // Only left clicks on widgets in renderables count; the game hands a click with any
            // button to each child listener, which decides for itself.
            if (button == 0 && renderable instanceof AbstractWidget widget && widget.isMouseOver(mouseX, mouseY)) {
                focused = widget;
                widget.onClick(mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    protected <T extends Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        focused = widget;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }
}
