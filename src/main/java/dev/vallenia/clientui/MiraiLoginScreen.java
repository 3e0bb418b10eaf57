/*
 * Shows a login form over a fixed-size background image and sends the entered credentials to an
 * auth service. Every rectangle is given in the image's reference pixels, 1672×941. A viewport
 * built from the current screen size projects those rectangles to screen pixels. Mouse positions
 * are converted back to reference pixels so the same rectangles can be tested for hover and
 * clicks. A click on LOGIN runs local checks, then starts an asynchronous request; finishLogin
 * handles the result on the client thread, stores the session and opens the title screen. The busy
 * flag and locked fields stop a second request from starting while one is pending.
 */
package dev.vallenia.clientui;

import dev.vallenia.clientui.layout.ReferenceRect;
import dev.vallenia.clientui.layout.ReferenceViewport;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class MiraiLoginScreen extends Screen {
    /**
     * Size of the background texture; it is also the coordinate space of every ReferenceRect below
     * and the source extent passed to blit.
     */
    private static final int REF_W = 1672;
    private static final int REF_H = 941;
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("mirai_client_ui", "textures/gui/login.png");

    /**
     * Rectangles as (x, y, width, height) in reference pixels. The remember, login, register and
     * back buttons have no widgets; only these rectangles make them clickable and hover-lit.
     */
    private static final ReferenceRect USER_FIELD = new ReferenceRect(405, 500, 410, 38);
    private static final ReferenceRect PASSWORD_FIELD = new ReferenceRect(405, 586, 410, 38);
    private static final ReferenceRect REMEMBER = new ReferenceRect(350, 628, 190, 52);
    private static final ReferenceRect LOGIN = new ReferenceRect(337, 702, 407, 121);
    private static final ReferenceRect REGISTER = new ReferenceRect(929, 635, 306, 105);
    private static final ReferenceRect BACK = new ReferenceRect(165, 770, 150, 78);

    private final MiraiUiConfig config = MiraiUiConfig.loadOrCreate();
    private ReferenceViewport viewport;
    private EditBox username;
    private EditBox password;
    /**
     * Flipped by each click on REMEMBER; while it is true, render fills the checkbox spot.
     */
    private boolean remember;
    /**
     * True from the moment a request is sent until finishLogin runs; attemptLogin does nothing
     * while it is set.
     */
    private boolean busy;
    private String status = "";

    public MiraiLoginScreen() {
        super(Component.literal("Mirai Login"));
    }

    @Override
    protected void init() {
        // Rebuilt on every init so both edit boxes take bounds that match the current screen size.
        viewport = ReferenceViewport.contain(width, height, REF_W, REF_H);
        ReferenceViewport.ScreenRect userRect = viewport.project(USER_FIELD);
        username = new EditBox(font, userRect.x(), userRect.y(), userRect.width(), userRect.height(), Component.literal("User ID"));
        username.setBordered(false);
        username.setTextColor(0xFFF8FB);
        // 16 is also the upper bound of the user ID pattern in attemptLogin.
        username.setMaxLength(16);
        username.setHint(Component.literal("User ID"));
        if (minecraft != null) {
            // Pre-fills the player name, which attemptLogin later requires the user ID to match,
            // ignoring case.
            username.setValue(minecraft.getUser().getName());
        }
        addRenderableWidget(username);

        ReferenceViewport.ScreenRect passRect = viewport.project(PASSWORD_FIELD);
        password = new EditBox(font, passRect.x(), passRect.y(), passRect.width(), passRect.height(), Component.literal("Password"));
        password.setBordered(false);
        password.setTextColor(0xFFF8FB);
        password.setMaxLength(128);
        password.setHint(Component.literal("Password"));
        // Show one bullet per typed character instead of the password itself
        password.setFormatter((value, cursor) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
        addRenderableWidget(password);
        setInitialFocus(username);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Covers a render call that arrives before init has set the viewport.
        if (viewport == null) {
            viewport = ReferenceViewport.contain(width, height, REF_W, REF_H);
        }
        graphics.fill(0, 0, width, height, 0xFF050816);
        // Stretches the whole REF_W×REF_H texture onto the viewport's draw rectangle, after an
        // opaque fill so the area outside it has a solid color.
        graphics.blit(BACKGROUND, viewport.drawX(), viewport.drawY(), viewport.drawWidth(), viewport.drawHeight(), 0.0F, 0.0F, REF_W, REF_H, REF_W, REF_H);
        drawInputBacking(graphics, USER_FIELD);
        drawInputBacking(graphics, PASSWORD_FIELD);
        if (remember) {
            ReferenceViewport.ScreenRect r = viewport.project(new ReferenceRect(350, 642, 18, 18));
            graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), 0xFF63E7FF);
        }
        ReferenceViewport.Point p = viewport.toReference(mouseX, mouseY);
        if (LOGIN.contains(p.x(), p.y())) {
            drawHover(graphics, LOGIN, 0x22FFFFFF);
        }
        if (REGISTER.contains(p.x(), p.y())) {
            drawHover(graphics, REGISTER, 0x18FFFFFF);
        }
        if (BACK.contains(p.x(), p.y())) {
            drawHover(graphics, BACK, 0x18FFFFFF);
        }
        // Widgets are drawn here rather than through super.render, after the backings and hovers
        // so the text sits on top of them.
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
        if (!status.isBlank()) {
            // The gap above the image bottom scales with the viewport but never drops below 18. At
            // scale 0.5 it is 36; at scale 0.2 it rounds to 14 and is raised to 18.
            int y = viewport.drawY() + viewport.drawHeight() - Math.max(18, (int) Math.round(72.0 * viewport.scale()));
            graphics.drawCenteredString(font, status, width / 2, y, 0xFFFF9AAE);
        }
    }

    /**
     * Dark panel behind a borderless edit box: 4 pixels wider on each side and 3 taller above and
     * below than the projected field.
     */
    private void drawInputBacking(GuiGraphics graphics, ReferenceRect reference) {
        ReferenceViewport.ScreenRect r = viewport.project(reference);
        graphics.fill(r.x() - 4, r.y() - 3, r.x() + r.width() + 4, r.y() + r.height() + 3, 0xE20B1229);
    }

    private void drawHover(GuiGraphics graphics, ReferenceRect reference, int color) {
        ReferenceViewport.ScreenRect r = viewport.project(reference);
        graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a click in an edit box focuses it before the image
        // buttons are hit-tested.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the left button is handled; without a viewport the point cannot be mapped.
        if (button != 0 || viewport == null) {
            return false;
        }
        ReferenceViewport.Point p = viewport.toReference(mouseX, mouseY);
        if (REMEMBER.contains(p.x(), p.y())) {
            remember = !remember;
            return true;
        }
        if (REGISTER.contains(p.x(), p.y())) {
            if (minecraft != null) {
                minecraft.setScreen(new MiraiRegisterScreen(this));
            }
            return true;
        }
        if (BACK.contains(p.x(), p.y())) {
            if (minecraft != null) {
                minecraft.setScreen(new MiraiTitleScreen());
            }
            return true;
        }
        if (LOGIN.contains(p.x(), p.y())) {
            attemptLogin();
            return true;
        }
        return false;
    }

    /**
     * The checks run in order and stop at the first failure, which leaves its message in status; a
     * request is sent only when every check passes.
     */
    private void attemptLogin() {
        if (busy) {
            return;
        }
        String user = username.getValue().trim();
        String pass = password.getValue();
        // The trimmed ID must be 3 to 16 letters, digits or underscores, so "ab" and "a-b" fail
        // and "Steve_01" passes.
        if (!user.matches("[A-Za-z0-9_]{3,16}")) {
            status = "Use a 3-16 character user ID.";
            return;
        }
        if (pass.length() < 8) {
            status = "Password must contain at least 8 characters.";
            return;
        }
        // The comparison ignores case, so "steve" is accepted for the player Steve.
        if (minecraft != null && !user.equalsIgnoreCase(minecraft.getUser().getName())) {
            status = "User ID must match the player name from Mirai Launcher.";
            return;
        }
        // Set before the request so repeated LOGIN clicks are ignored and the fields cannot change
        // until the result arrives.
        setBusy(true);
        status = "Signing in...";
        MiraiAuthClient.loginAsync(config.authApiUrl(), user, pass).thenAccept(result -> {
            if (minecraft == null) {
                return;
            }
            // The future may complete on another thread, so execute hands finishLogin to the
            // client thread before any widget or screen is touched.
            minecraft.execute(() -> finishLogin(result));
        });
    }

    private void finishLogin(MiraiAuthClient.AuthResult result) {
        // Both outcomes unlock the fields and clear the password. On failure the service's error
        // becomes the status; on success the session is stored.
        setBusy(false);
        password.setValue("");
        if (!result.ok()) {
            status = result.error();
            return;
        }
        MiraiAuthSession.set(result.username(), result.token(), result.expiresAt());
        status = "Login successful.";
        if (minecraft != null) {
            minecraft.setScreen(new MiraiTitleScreen());
        }
    }

    private void setBusy(boolean value) {
        busy = value;
        username.setEditable(!value);
        password.setEditable(!value);
    }

    @Override
    public void onClose() {
        // Closing, including with Esc, leads to the title screen rather than to whichever screen
        // opened this one.
        if (minecraft != null) {
            minecraft.setScreen(new MiraiTitleScreen());
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
