/*
 * Shows a registration form over a 1536×1024 background image and sends a new-account request to
 * the auth service. Its rectangles are in reference pixels and are projected through a viewport to
 * place the four edit boxes and draw hover highlights. Mouse positions are mapped back to
 * reference pixels to test clicks. attemptRegister validates the fields locally and then starts an
 * asynchronous request; finishRegister handles the result on the client thread. The parent screen
 * passed in is where both the login link and closing lead.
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

public final class MiraiRegisterScreen extends Screen {
    private static final int REF_W = 1536;
    private static final int REF_H = 1024;
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("mirai_client_ui", "textures/gui/register.png");

    private static final ReferenceRect USER_FIELD = new ReferenceRect(785, 488, 440, 36);
    private static final ReferenceRect EMAIL_FIELD = new ReferenceRect(785, 547, 440, 36);
    private static final ReferenceRect PASSWORD_FIELD = new ReferenceRect(785, 606, 440, 36);
    private static final ReferenceRect CONFIRM_FIELD = new ReferenceRect(785, 665, 440, 36);
    /**
     * The link overlaps the bottom of the confirm field (665 + 36 = 701, which is past 692).
     * mouseClicked offers the click to the widgets before it tests this link.
     */
    private static final ReferenceRect LOGIN_LINK = new ReferenceRect(760, 692, 325, 52);
    private static final ReferenceRect REGISTER = new ReferenceRect(850, 744, 285, 82);

    /**
     * Screen reopened by the login link and by onClose.
     */
    private final Screen parent;
    private final MiraiUiConfig config = MiraiUiConfig.loadOrCreate();
    private ReferenceViewport viewport;
    private EditBox username;
    private EditBox email;
    private EditBox password;
    private EditBox confirm;
    /**
     * Set while a request is pending; attemptRegister returns early until finishRegister clears
     * it.
     */
    private boolean busy;
    private String status = "";

    public MiraiRegisterScreen(Screen parent) {
        super(Component.literal("Mirai Register"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // This must come before the addField calls, because each call projects its rectangle
        // through the viewport.
        viewport = ReferenceViewport.contain(width, height, REF_W, REF_H);
        username = addField(USER_FIELD, "Username", 16, false);
        email = addField(EMAIL_FIELD, "Email", 128, false);
        password = addField(PASSWORD_FIELD, "Password", 128, true);
        confirm = addField(CONFIRM_FIELD, "Confirm Password", 128, true);
        setInitialFocus(username);
    }

    /**
     * Builds one borderless edit box at the projected rectangle and uses the label as both its
     * message and its empty-field hint. The box is then registered so it is drawn and receives
     * input.
     */
    private EditBox addField(ReferenceRect reference, String label, int maxLength, boolean secret) {
        ReferenceViewport.ScreenRect r = viewport.project(reference);
        EditBox box = new EditBox(font, r.x(), r.y(), r.width(), r.height(), Component.literal(label));
        box.setBordered(false);
        box.setTextColor(0xFFF8FB);
        box.setMaxLength(maxLength);
        box.setHint(Component.literal(label));
        if (secret) {
            // Show one bullet per typed character instead of the secret itself
            box.setFormatter((value, cursor) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
        }
        addRenderableWidget(box);
        return box;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Covers a render call that arrives before init has set the viewport.
        if (viewport == null) {
            viewport = ReferenceViewport.contain(width, height, REF_W, REF_H);
        }
        graphics.fill(0, 0, width, height, 0xFF050816);
        graphics.blit(BACKGROUND, viewport.drawX(), viewport.drawY(), viewport.drawWidth(), viewport.drawHeight(), 0.0F, 0.0F, REF_W, REF_H, REF_W, REF_H);
        drawInputBacking(graphics, USER_FIELD);
        drawInputBacking(graphics, EMAIL_FIELD);
        drawInputBacking(graphics, PASSWORD_FIELD);
        drawInputBacking(graphics, CONFIRM_FIELD);
        ReferenceViewport.Point p = viewport.toReference(mouseX, mouseY);
        if (REGISTER.contains(p.x(), p.y())) {
            drawHover(graphics, REGISTER, 0x20FFFFFF);
        }
        if (LOGIN_LINK.contains(p.x(), p.y())) {
            drawHover(graphics, LOGIN_LINK, 0x12FFFFFF);
        }
        // Widgets are drawn after the backings and hovers so the text appears over them.
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
        if (!status.isBlank()) {
            // The gap above the image bottom is 110 reference pixels scaled, with a floor of 20.
            // At scale 0.5 it is 55; at scale 0.1 it is 11 and is raised to 20.
            int y = viewport.drawY() + viewport.drawHeight() - Math.max(20, (int) Math.round(110.0 * viewport.scale()));
            graphics.drawCenteredString(font, status, width / 2, y, 0xFFFF9AAE);
        }
    }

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
        // Widgets get the click first, so a click where a field and a link overlap lands in the
        // field.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0 || viewport == null) {
            return false;
        }
        ReferenceViewport.Point p = viewport.toReference(mouseX, mouseY);
        if (LOGIN_LINK.contains(p.x(), p.y())) {
            if (minecraft != null) {
                minecraft.setScreen(parent);
            }
            return true;
        }
        if (REGISTER.contains(p.x(), p.y())) {
            attemptRegister();
            return true;
        }
        return false;
    }

    /**
     * The checks run in order and stop at the first failure, leaving its message in status. The
     * account request is sent only after all five pass.
     */
    private void attemptRegister() {
        if (busy) {
            return;
        }
        String user = username.getValue().trim();
        String mail = email.getValue().trim();
        String pass = password.getValue();
        String confirmation = confirm.getValue();
        if (!user.matches("[A-Za-z0-9_]{3,16}")) {
            status = "Username must be 3-16 letters, numbers, or underscores.";
            return;
        }
        if (!mail.contains("@") || mail.length() < 5 || mail.length() > 254) {
            status = "Enter a valid email address.";
            return;
        }
        // The upper bound equals the 128-character limit set on the password box.
        if (pass.length() < 8 || pass.length() > 128) {
            status = "Password must contain 8-128 characters.";
            return;
        }
        // An exact, case-sensitive comparison of the raw values, which are not trimmed.
        if (!pass.equals(confirmation)) {
            status = "Passwords do not match.";
            return;
        }
        // The username must match the current player name, ignoring case.
        if (minecraft != null && !user.equalsIgnoreCase(minecraft.getUser().getName())) {
            status = "Username must match the player name from Mirai Launcher.";
            return;
        }
        // Locks all four fields and blocks repeat clicks until the result is handled.
        setBusy(true);
        status = "Creating account...";
        MiraiAuthClient.registerAsync(config.authApiUrl(), user, mail, pass).thenAccept(result -> {
            if (minecraft == null) {
                return;
            }
            // Hands the result to the client thread before any widgets or screens are touched.
            minecraft.execute(() -> finishRegister(result));
        });
    }

    private void finishRegister(MiraiAuthClient.AuthResult result) {
        // Both secret fields are cleared whatever the outcome, while the username and email are
        // kept for a retry.
        setBusy(false);
        password.setValue("");
        confirm.setValue("");
        if (!result.ok()) {
            status = result.error();
            return;
        }
        // On success the returned session is stored and the title screen opens, not the parent.
        MiraiAuthSession.set(result.username(), result.token(), result.expiresAt());
        status = "Account created.";
        if (minecraft != null) {
            minecraft.setScreen(new MiraiTitleScreen());
        }
    }

    private void setBusy(boolean value) {
        busy = value;
        username.setEditable(!value);
        email.setEditable(!value);
        password.setEditable(!value);
        confirm.setEditable(!value);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
