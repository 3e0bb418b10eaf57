/*
 * Starts one game per test JVM when the class loads: it clears the old config, copies the packaged
 * mod jar into the mods folder and calls Main.start with a 1672x941 window. The static helpers
 * share that game and its single config file: config and startAuthService overwrite the file,
 * input feeds command lines to the game while capturing what it prints, waitFor repeats short
 * waits until a condition holds, and render draws the current screen into a new GuiGraphics for
 * pixel and text checks.
 */
package dev.vallenia.clientui;

import authservice.AuthService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.gui.screens.Screen;

/**
 * One game per test JVM, started as stubs/run-client starts it: the packaged mod jar in its mods
 * folder, a 1672x941 window so the home menu's reference pixels are screen pixels.
 */
final class TestGame {
    /**
     * Relative to the working directory, under target, and shared by every test and by the game
     * processes that MiraiJoinTest starts.
     */
    static final Path DIR = Path.of("target", "test-game").toAbsolutePath();
    /**
     * The name has the mirai-legacy-forms prefix and .jar suffix that the fingerprint searches
     * for.
     */
    static final Path LEGACY_JAR = DIR.resolve("mods").resolve("mirai-legacy-forms-1.0.jar");

    static {
        try {
            Files.createDirectories(DIR.resolve("mods"));
            // The stale config is removed so the game starts with the defaults it writes itself.
            Files.deleteIfExists(DIR.resolve("config").resolve("mirai-client-ui.json"));
            // The jar the mod classes were loaded from; REPLACE_EXISTING lets a rerun overwrite
            // the copy from the previous run.
            Path modJar = Path.of(MiraiClientUi.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(modJar, DIR.resolve("mods").resolve(modJar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            Main.start(new String[] {"--gameDir", DIR.toString(), "--username", "Steve", "--width", "1672", "--height", "941"});
        } catch (Exception ex) {
            // If start-up fails, the class cannot be initialized, and every later use of TestGame
            // fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private TestGame() {
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    static GuiGraphics render(int mouseX, int mouseY) {
        // A new GuiGraphics the size of the window each call, so the image holds only this frame.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance().getWidth(), Minecraft.getInstance().getHeight());
        screen().render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** Feeds input lines to the start and returns all that was printed or logged meanwhile. */
    static String input(String... lines) throws Exception {
        // Both streams point at one buffer while the lines run and are restored in finally, even
        // if a line throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            for (String line : lines) {
                Main.input(line);
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Echoed to the real output so the test log still shows what the game printed.
        out.print(printed.toString(StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Lets queued work run until the condition holds, then returns what was printed. */
    static String waitFor(BooleanSupplier condition) throws Exception {
        StringBuilder printed = new StringBuilder();
        // At most 100 rounds of wait 50, all output kept for the timeout message; the condition is
        // checked once more after the loop, since the last round may have met it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            printed.append(input("wait 50"));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; printed:\n" + printed);
        }
        return printed.toString();
    }

    /** Starts the auth service stand-in on a free loopback port and points the config at it. */
    static HttpServer startAuthService() throws Exception {
        // A new AuthService each call, so accounts and sessions start empty; port 0 takes a free
        // port.
        HttpServer service = new AuthService().start(0, "/mirai-auth-api/index.php");
        config("127.0.0.1:25565", "", "", authUrl(service));
        return service;
    }

    static String authUrl(HttpServer service) {
        return "http://127.0.0.1:" + service.getAddress().getPort() + "/mirai-auth-api/index.php";
    }

    /**
     * The values go into the JSON text as they are, so each must be valid inside a JSON string.
     */
    static void config(String serverAddress, String discordUrl, String storeUrl, String authApiUrl) throws Exception {
        Files.createDirectories(DIR.resolve("config"));
        Files.writeString(DIR.resolve("config").resolve("mirai-client-ui.json"), String.format(
                "{\"serverAddress\": \"%s\", \"discordUrl\": \"%s\", \"storeUrl\": \"%s\", \"authApiUrl\": \"%s\"}",
                serverAddress, discordUrl, storeUrl, authApiUrl));
    }
}
