/*
 * Tests the start-up, the home menu, its link and notice dialogs, the settings button, the config
 * file and the protection fingerprint in the shared test game. Before each test, openMenu writes a
 * config with a blank Discord link and a store link, clears the session and shows the menu at
 * 1672x941. The helper hit turns a screen point into reference pixels through ReferenceViewport
 * and asks MiraiMenuLayout which region holds it, so the edge and letterbox checks run without
 * drawing anything.
 */
package dev.vallenia.clientui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vallenia.clientui.layout.MenuAction;
import dev.vallenia.clientui.layout.MiraiMenuLayout;
import dev.vallenia.clientui.layout.ReferenceViewport;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, home menu, links, settings and config at a 1672x941 window, where reference pixels are screen pixels. */
class MiraiHomeMenuTest {
    /**
     * Menu clicks in reference pixels, which are screen pixels at 1672x941; YES and NO are the
     * buttons of the confirm dialogs at that size.
     */
    private static final String JOIN = "click 300 400";
    private static final String DISCORD = "click 200 600";
    private static final String STORE = "click 500 600";
    private static final String SETTINGS = "click 300 760";
    private static final String YES = "click 700 260";
    private static final String NO = "click 860 260";

    @BeforeEach
    void openMenu() throws Exception {
        // A blank Discord link and a set store link, so one test covers both the unavailable
        // notice and the open-link dialog.
        TestGame.config("127.0.0.1:25565", "", "https://store.example.org/shop", "http://127.0.0.1:9/auth");
        System.clearProperty("mirai.ui.previewScreen");
        // With no session, JOIN shows the login notice instead of connecting.
        MiraiAuthSession.clear();
        TestGame.input("resize 1672 941");
        // Setting a plain TitleScreen shows MiraiTitleScreen, as the first assertion of the
        // preview test checks.
        Minecraft.getInstance().setScreen(new TitleScreen());
    }

    @Test
    void loadingRegistersTheChallengeAndResponsePayloads() {
        // The payloads are registered while TestGame starts the game, before any test runs.
        assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(MiraiAuthChallengePayload.TYPE.id()));
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(MiraiAuthResponsePayload.TYPE.id()));
    }

    @Test
    void titleScreenAndServerListOpenTheMenuAndThePreviewPropertyPicksAForm() {
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
        Minecraft.getInstance().setScreen(new JoinMultiplayerScreen(new TitleScreen()));
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
        // Spaces and letter case in the property are ignored: both " LOGIN " and Register pick
        // their forms.
        System.setProperty("mirai.ui.previewScreen", " LOGIN ");
        Minecraft.getInstance().setScreen(new TitleScreen());
        assertInstanceOf(MiraiLoginScreen.class, TestGame.screen());
        System.setProperty("mirai.ui.previewScreen", "Register");
        Minecraft.getInstance().setScreen(new TitleScreen());
        assertInstanceOf(MiraiRegisterScreen.class, TestGame.screen());
    }

    @Test
    void hoverAndDebugOutlinesAreDrawnAndClicksFollowAResize() throws Exception {
        GuiGraphics idle = TestGame.render(0, 0);
        GuiGraphics hovered = TestGame.render(300, 400);
        // Hovering over JOIN at 300,400 changes how that pixel is drawn.
        assertNotEquals(idle.image().getRGB(300, 400), hovered.image().getRGB(300, 400));
        // The tests run with -Dmirai.ui.debugHitboxes=true: the store region's top edge is outlined.
        assertNotEquals(idle.image().getRGB(500, 524), idle.image().getRGB(500, 525));

        // At 800x600 the menu is 800x450 at y 75: JOIN SERVER's middle lands on 182,277.
        TestGame.input("resize 800 600");
        // The scale is 800/1672, about 0.478; JOIN's middle in reference pixels is 381.5,423,
        // which gives 182 across and 202 + 75 = 277 down.
        assertNotEquals(TestGame.render(0, 0).image().getRGB(182, 277), TestGame.render(182, 277).image().getRGB(182, 277));
        // y 30 is in the letterbox above y 75, so the click hits no region and the menu stays.
        TestGame.input("click 182 30");
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
        // With no session, JOIN at its new position opens the login notice, a ConfirmScreen.
        TestGame.input("click 182 277");
        assertInstanceOf(ConfirmScreen.class, TestGame.screen());
    }

    @Test
    void joinWithoutSessionShowsTheLoginNoticeWhoseButtonsReturnToTheMenu() throws Exception {
        // Both YES and NO on the login notice return to the menu.
        assertTrue(TestGame.input(JOIN).contains("Mirai Launcher login required"));
        TestGame.input(YES);
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
        TestGame.input(JOIN, NO);
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
    }

    @Test
    void blankOrInvalidLinkShowsUnavailableAndAConfiguredOneOpensOnYesOnly() throws Exception {
        // A blank link shows a notice instead of a link dialog.
        assertTrue(TestGame.input(DISCORD).contains("Discord unavailable"));
        TestGame.input(NO);
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());

        TestGame.input(STORE);
        assertInstanceOf(ConfirmLinkScreen.class, TestGame.screen());
        // The game prints a [browser] line when it opens a link, so its absence shows that NO
        // opened nothing.
        assertFalse(TestGame.input(NO).contains("[browser]"));
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
        TestGame.input(STORE);
        assertTrue(TestGame.input(YES).contains("[browser] open https://store.example.org/shop"));
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());

        // A link with a space in it is still unavailable; the TitleScreen is set again so the menu
        // is built with the new config.
        TestGame.config("127.0.0.1:25565", "https://discord.example.org/invite mirai", "", "http://127.0.0.1:9/auth");
        Minecraft.getInstance().setScreen(new TitleScreen());
        assertTrue(TestGame.input(DISCORD).contains("Discord unavailable"));
    }

    @Test
    void settingsOpensTheOptionsWithTheMenuAsParent() throws Exception {
        TestGame.input(SETTINGS);
        assertInstanceOf(OptionsScreen.class, TestGame.screen());
        TestGame.input("key escape");
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
    }

    @Test
    void configIsWrittenWithDefaultsThenReadWithItsFallbacks() throws Exception {
        var file = TestGame.DIR.resolve("config").resolve("mirai-client-ui.json");
        // With the file gone, loadOrCreate writes it again, and reading that file gives back the
        // same defaults.
        Files.delete(file);
        MiraiUiConfig defaults = MiraiUiConfig.loadOrCreate();
        assertTrue(Files.exists(file));
        assertEquals(defaults, MiraiUiConfig.loadOrCreate());

        // A blank server address with this Discord link, an empty file and cut-off JSON all give
        // exactly the defaults.
        Files.writeString(file, "{\"serverAddress\": \" \", \"discordUrl\": \"https://discord.example.org\"}");
        assertEquals(defaults, MiraiUiConfig.loadOrCreate());
        Files.writeString(file, "");
        assertEquals(defaults, MiraiUiConfig.loadOrCreate());
        Files.writeString(file, "{\"serverAddress\": \"127.0.0.1:25570\",");
        assertEquals(defaults, MiraiUiConfig.loadOrCreate());
        Files.writeString(file, "{\"serverAddress\": \"127.0.0.1:25570\", \"authApiUrl\": \"\"}");
        // An empty authApiUrl takes the default, the given address is kept, and the missing
        // Discord and store links read as empty.
        assertEquals(new MiraiUiConfig("127.0.0.1:25570", "", "", defaults.authApiUrl()), MiraiUiConfig.loadOrCreate());
    }

    @Test
    void regionsTakeTheirLeftAndTopEdgesButNotTheRightAndBottomOnesNorTheLetterbox() {
        // 1672x1141: scale 1, the menu drawn 100 pixels down.
        ReferenceViewport viewport = ReferenceViewport.contain(1672, 1141, 1672, 941);
        // The viewport maps screen 53,434 to reference 53,334, JOIN's top-left corner, which is
        // inside because left and top edges count.
        assertEquals(Optional.of(MenuAction.JOIN_SERVER), hit(viewport, 53, 434));
        // One pixel to the left of JOIN's left edge.
        assertEquals(Optional.empty(), hit(viewport, 52, 434));
        // x 710 is JOIN's right edge (53 + 657), which is outside.
        assertEquals(Optional.empty(), hit(viewport, 53 + 657, 434));
        // Reference y 512 (334 + 178) is JOIN's bottom edge, which is outside.
        assertEquals(Optional.empty(), hit(viewport, 100, 334 + 178 + 100));
        // Reference 367,525 is the store region's top edge, the same row as the debug outline that
        // the hover test sees between 524 and 525.
        assertEquals(Optional.of(MenuAction.STORE), hit(viewport, 367, 625));
        // Screen y 50 is in the letterbox and maps to reference y -50, which no region holds.
        assertEquals(Optional.empty(), hit(viewport, 100, 50));
    }

    @Test
    void fingerprintIsCompleteOnlyWithTheVersionAndBothJarHashes() throws Exception {
        // With no mirai-legacy-forms jar in the mods folder, that hash stays empty.
        Files.deleteIfExists(TestGame.LEGACY_JAR);
        MiraiProtectionFingerprint.Snapshot without = MiraiProtectionFingerprint.current();
        // The build comes from the packaged mod jar's Implementation-Version, and its SHA-256 is
        // 32 bytes, which gives 64 lowercase hex digits.
        assertEquals("1.0.0", without.clientBuild());
        assertTrue(without.clientUiSha256().matches("[0-9a-f]{64}"));
        assertEquals("", without.legacyFormsSha256());
        assertFalse(without.complete());

        // Any file whose name starts with mirai-legacy-forms and ends in .jar counts; only its
        // bytes are hashed, so plain text works.
        Files.writeString(TestGame.LEGACY_JAR, "legacy forms");
        MiraiProtectionFingerprint.Snapshot with = MiraiProtectionFingerprint.current();
        String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(TestGame.LEGACY_JAR)));
        assertEquals(expected, with.legacyFormsSha256());
        assertTrue(with.complete());
        // A build made only of a space is blank, so the snapshot is not complete.
        assertFalse(new MiraiProtectionFingerprint.Snapshot(" ", with.clientUiSha256(), with.legacyFormsSha256()).complete());
        // The jar is removed again; MiraiJoinTest writes its own before each test.
        Files.delete(TestGame.LEGACY_JAR);
    }

    /**
     * Converts screen pixels to reference pixels first, since MiraiMenuLayout only knows the
     * reference image.
     */
    private static Optional<MenuAction> hit(ReferenceViewport viewport, int screenX, int screenY) {
        ReferenceViewport.Point point = viewport.toReference(screenX, screenY);
        return MiraiMenuLayout.hit(point.x(), point.y()).map(region -> region.action());
    }
}
