/*
 * Draws the main menu as one background image and turns clicks on regions of it into actions.
 * MiraiMenuLayout supplies the reference size and the hit regions. A viewport built in init, and
 * rebuilt in resize, maps between reference pixels and the screen for hover drawing in render and
 * for hit-testing in mouseClicked. A hit on a region runs activate, which can start a server
 * connection, open a link after confirmation, or open the options screen. Joining needs an auth
 * token for the current player; without one a notice is shown instead.
 */
package dev.vallenia.clientui;

import dev.vallenia.clientui.layout.HitRegion;
import dev.vallenia.clientui.layout.MenuAction;
import dev.vallenia.clientui.layout.MiraiMenuLayout;
import dev.vallenia.clientui.layout.ReferenceViewport;

import java.net.URI;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MiraiTitleScreen extends Screen {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("mirai_client_ui", "textures/gui/main_menu.png");
    private static final int BACKGROUND_COLOR = 0xFF050816;
    private static final int HOVER_FILL = 0x18FFFFFF;
    private static final int HOVER_BORDER = 0xAA73E8FF;
    /**
     * Read once from the JVM system property, for example -Dmirai.ui.debugHitboxes=true. When set,
     * every region is outlined on each frame.
     */
    private static final boolean DEBUG_HITBOXES = Boolean.getBoolean("mirai.ui.debugHitboxes");
    private final MiraiUiConfig config = MiraiUiConfig.loadOrCreate();
    private ReferenceViewport viewport;

    public MiraiTitleScreen() {
        super(Component.literal("Mirai Pixelmon"));
    }

    @Override
    protected void init() {
        viewport = ReferenceViewport.contain(width, height, MiraiMenuLayout.REFERENCE_WIDTH, MiraiMenuLayout.REFERENCE_HEIGHT);
        // Logs the fitted size, offset and scale so a misplaced hover or hitbox can be compared
        // with the screen size.
        MiraiClientUi.LOGGER.info("Mirai menu viewport: screen={}x{}, draw={}x{} at {},{} scale={}",
                width,
                height,
                viewport.drawWidth(),
                viewport.drawHeight(),
                viewport.drawX(),
                viewport.drawY(),
                viewport.scale());
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        // Rebuilt from the new width and height after the base resize, so the hit-testing follows
        // the new window size.
        this.viewport = ReferenceViewport.contain(width, height, MiraiMenuLayout.REFERENCE_WIDTH, MiraiMenuLayout.REFERENCE_HEIGHT);
        MiraiClientUi.LOGGER.info("Mirai menu resized: screen={}x{}, draw={}x{} at {},{} scale={}",
                width,
                height,
                viewport.drawWidth(),
                viewport.drawHeight(),
                viewport.drawX(),
                viewport.drawY(),
                viewport.scale());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Covers a render call that arrives before init has set the viewport.
        if (viewport == null) {
            viewport = ReferenceViewport.contain(width, height, MiraiMenuLayout.REFERENCE_WIDTH, MiraiMenuLayout.REFERENCE_HEIGHT);
        }

        graphics.fill(0, 0, width, height, BACKGROUND_COLOR);
        graphics.blit(BACKGROUND, viewport.drawX(), viewport.drawY(), viewport.drawWidth(), viewport.drawHeight(), 0.0F, 0.0F,
                MiraiMenuLayout.REFERENCE_WIDTH, MiraiMenuLayout.REFERENCE_HEIGHT, MiraiMenuLayout.REFERENCE_WIDTH, MiraiMenuLayout.REFERENCE_HEIGHT);

        ReferenceViewport.Point referencePoint = viewport.toReference(mouseX, mouseY);
        // At most one hover is drawn: the region that hit returns, if there is one.
        MiraiMenuLayout.hit(referencePoint.x(), referencePoint.y()).ifPresent(region -> drawHover(graphics, region));

        if (DEBUG_HITBOXES) {
            for (HitRegion region : MiraiMenuLayout.REGIONS) {
                drawOutline(graphics, viewport.project(region), 0xCCFF3355);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right and middle clicks, and clicks made before a viewport exists, keep the base
        // behavior.
        if (button != 0 || viewport == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        ReferenceViewport.Point referencePoint = viewport.toReference(mouseX, mouseY);
        // A hit consumes the click with activate's result; a miss falls back to the base handler.
        return MiraiMenuLayout.hit(referencePoint.x(), referencePoint.y())
                .map(region -> activate(region.action()))
                .orElseGet(() -> super.mouseClicked(mouseX, mouseY, button));
    }

    /**
     * Logs the action and runs it. Any action other than the four listed does nothing but still
     * returns true, so the click counts as handled.
     */
    private boolean activate(MenuAction action) {
        if (minecraft == null) {
            return false;
        }
        MiraiClientUi.LOGGER.info("Mirai menu action: {}", action);

        switch (action) {
            case JOIN_SERVER -> connectToServer();
            case DISCORD -> openExternal(config.discordUrl(), "Discord");
            case STORE -> openExternal(config.storeUrl(), "Store");
            case SETTINGS -> minecraft.setScreen(new OptionsScreen(this, minecraft.options));
            default -> {
            }
        }
        return true;
    }

    private void connectToServer() {
        if (minecraft == null) {
            return;
        }
        String playerName = minecraft.getUser().getName();
        // The token is looked up by the current player name. With no token, a notice opens and no
        // connection starts; both of its buttons return to this menu.
        if (MiraiAuthSession.tokenFor(playerName).isEmpty()) {
            minecraft.setScreen(new ConfirmScreen(
                    accepted -> minecraft.setScreen(this),
                    Component.literal("Mirai Launcher login required"),
                    Component.literal("Close Minecraft and press PLAY in Mirai Launcher to sign in before joining the server."),
                    Component.literal("OK"),
                    Component.literal("BACK")));
            return;
        }
        // The configured string is parsed into the connection address and is also stored as the
        // server entry's address.
        String target = config.serverAddress();
        ServerAddress address = ServerAddress.parseString(target);
        ServerData data = new ServerData("Mirai Pixelmon", target, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(this, minecraft, address, data, false, null);
    }

    private void openExternal(String url, String label) {
        if (minecraft == null) {
            return;
        }
        // A null or blank URL logs a warning and shows an "unavailable" notice whose buttons both
        // return here.
        if (url == null || url.isBlank()) {
            MiraiClientUi.LOGGER.warn("Mirai menu {} URL is not configured.", label);
            minecraft.setScreen(new ConfirmScreen(
                    accepted -> minecraft.setScreen(this),
                    Component.literal(label + " unavailable"),
                    Component.literal(label + " is not configured for Mirai Pixelmon yet."),
                    Component.literal("OK"),
                    Component.literal("BACK")));
            return;
        }
        // A link that is not a valid URI shows the same notice as a missing one.
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException ex) {
            // Calling again with an empty string reuses the blank-URL branch above.
            openExternal("", label);
            return;
        }
        // The URI is opened only if the player confirms; either way this menu is shown again.
        minecraft.setScreen(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) {
                Util.getPlatform().openUri(uri);
            }
            minecraft.setScreen(this);
        }, url, false));
    }

    private void drawHover(GuiGraphics graphics, HitRegion region) {
        ReferenceViewport.ScreenRect rect = viewport.project(region);
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), HOVER_FILL);
        drawOutline(graphics, rect, HOVER_BORDER);
    }

    /**
     * Draws four 1-pixel fills along the edges of the projected rectangle, so the corners are
     * painted twice.
     */
    private static void drawOutline(GuiGraphics graphics, ReferenceViewport.ScreenRect rect, int color) {
        int x1 = rect.x();
        int y1 = rect.y();
        int x2 = x1 + rect.width();
        int y2 = y1 + rect.height();
        int t = 1;
        graphics.fill(x1, y1, x2, y1 + t, color);
        graphics.fill(x1, y2 - t, x2, y2, color);
        graphics.fill(x1, y1, x1 + t, y2, color);
        graphics.fill(x2 - t, y1, x2, y2, color);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc does not close this menu.
        return false;
    }
}
