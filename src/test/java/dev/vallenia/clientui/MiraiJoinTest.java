/*
 * Tests what happens after JOIN SERVER: with a session the game answers the server's challenge
 * with a proof from AuthService, and without one, or when the proof is refused, it sends an empty
 * reply and goes back to the menu. Before each test, startService starts a new AuthService, writes
 * a legacy-forms jar so the fingerprint is complete, and shows the menu at 1672x941; stopService
 * removes both. signInAndJoin gets a real session from the service, and launch starts a separate
 * game process so the launcher's environment variables can be tested.
 */
package dev.vallenia.clientui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOIN SERVER with a session, from the forms or the launcher: the server's challenge answered through the mod jar. */
class MiraiJoinTest {
    /**
     * JOIN SERVER at 1672x941, where reference pixels are screen pixels.
     */
    private static final String JOIN = "click 300 400";
    private HttpServer service;
    private String url;

    @BeforeEach
    void startService() throws Exception {
        service = TestGame.startAuthService();
        url = TestGame.authUrl(service);
        // Without this file the fingerprint is incomplete and no proof is issued.
        Files.writeString(TestGame.LEGACY_JAR, "legacy forms");
        TestGame.input("resize 1672 941");
        Minecraft.getInstance().setScreen(new TitleScreen());
    }

    @AfterEach
    void stopService() throws Exception {
        service.stop(0);
        // deleteIfExists, because the refusal test already deletes the jar.
        Files.deleteIfExists(TestGame.LEGACY_JAR);
    }

    @Test
    void joinWithSessionRepliesWithTheServicesProof() throws Exception {
        signInAndJoin();
        assertInstanceOf(ConnectScreen.class, TestGame.screen());
        // The screen becomes null once the game has joined; the proof is AuthService's 32 random
        // bytes as 64 hex digits.
        String printed = TestGame.waitFor(() -> TestGame.screen() == null);
        assertTrue(printed.matches("(?s).*joined with proof [0-9a-f]{64}\n.*"), printed);
    }

    @Test
    void challengeWithoutSessionGetsAnEmptyReplyAndTheMenu() throws Exception {
        MiraiAuthSession.clear();
        Minecraft minecraft = Minecraft.getInstance();
        // Connecting directly skips the menu's session check, so the challenge arrives with no
        // session at all.
        ConnectScreen.startConnecting(minecraft.screen, minecraft, ServerAddress.parseString("127.0.0.1"), new ServerData("Mirai Pixelmon", "127.0.0.1", ServerData.Type.OTHER), false, null);
        // wait 0 lets the game run its queued work once, which is enough to answer and disconnect.
        assertTrue(TestGame.input("wait 0").contains("disconnected: no join proof"));
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
    }

    @Test
    void refusedProofOrIncompleteFingerprintRepliesEmptyAndClearsTheSession() throws Exception {
        // A token the service never issued, with an expiry an hour ahead so the game itself still
        // treats the session as valid.
        MiraiAuthSession.set("Steve", "not-a-session", Instant.now().getEpochSecond() + 3600);
        TestGame.input(JOIN);
        String refused = TestGame.waitFor(() -> TestGame.screen() instanceof MiraiTitleScreen);
        // The refusal text comes from AuthService, and the game then drops its session.
        assertTrue(refused.contains("join proof was not issued: Session is invalid or expired."), refused);
        assertTrue(refused.contains("disconnected: no join proof"));
        assertTrue(MiraiAuthSession.tokenFor("Steve").isEmpty());

        // With the legacy jar gone, the fingerprint is incomplete; the text shown is not the
        // service's missing-field error, so the game stops before asking for a proof.
        Files.delete(TestGame.LEGACY_JAR);
        signInAndJoin();
        String incomplete = TestGame.waitFor(() -> TestGame.screen() instanceof MiraiTitleScreen);
        assertTrue(incomplete.contains("join proof was not issued: Mirai protected mod verification failed."), incomplete);
        assertTrue(MiraiAuthSession.tokenFor("Steve").isEmpty());
        // The session was cleared, so JOIN shows the login notice again.
        assertTrue(TestGame.input(JOIN).contains("Mirai Launcher login required"));
    }

    @Test
    void challengeOverTheLimitIsRefusedByTheCodec() {
        // Written with the general 32767 limit so that writing succeeds; the codec accepts 256
        // characters and rejects 257 when it decodes.
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer()).writeUtf("x".repeat(257), 32767);
        assertThrows(RuntimeException.class, () -> MiraiAuthChallengePayload.STREAM_CODEC.decode(wire));
        FriendlyByteBuf fits = new FriendlyByteBuf(Unpooled.buffer()).writeUtf("x".repeat(256), 32767);
        assertEquals(256, MiraiAuthChallengePayload.STREAM_CODEC.decode(fits).challenge().length());
    }

    @Test
    void launcherSessionCountsOnlyUnexpiredAndForThePlayer() throws Exception {
        long future = Instant.now().getEpochSecond() + 3600;
        // The lowercase name still matches the game's player Steve, and the expiry is an hour
        // ahead.
        assertTrue(launch("steve", future, "", JOIN).contains("screen: ConnectScreen"));
        // An expiry only three seconds ahead and another player's name both leave the launcher
        // session unused.
        assertTrue(launch("Steve", Instant.now().getEpochSecond() + 3, "", JOIN).contains("Mirai Launcher login required"));
        assertTrue(launch("Alex", future, "", JOIN).contains("Mirai Launcher login required"));

        // A sign-in on the login form is not replaced by the launcher's expired session.
        MiraiAuthClient.registerAsync(url, "Steve", "steve@example.org", "hunter22").get();
        // An expiry of 1 is long past. The login form signs in against this test's service,
        // because the child reads the same config file, and the wait lets the reply arrive before
        // JOIN.
        assertTrue(launch("Steve", 1L, "login", "click 500 605", "type hunter22", "click 540 760", "wait 1000", JOIN)
                .contains("screen: ConnectScreen"));
    }

    /** A game of its own, since the launcher's variables are read once a process. */
    private static String launch(String username, long expiresAt, String previewScreen, String... input) throws Exception {
        // The same Java, classpath and game folder as the test game, so the child uses the same
        // mods folder and config.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmirai.ui.previewScreen=" + previewScreen, "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", TestGame.DIR.toString(), "--username", "Steve", "--width", "1672", "--height", "941");
        builder.environment().put("MIRAI_AUTH_USERNAME", username);
        builder.environment().put("MIRAI_AUTH_SESSION", "launcher-token");
        builder.environment().put("MIRAI_AUTH_EXPIRES_AT", Long.toString(expiresAt));
        builder.redirectErrorStream(true);
        Process game = builder.start();
        // All input goes to stdin at once, followed by quit so the game ends; closing stdin marks
        // the end of the input.
        game.getOutputStream().write((String.join("\n", input) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        // Reads until the child closes its output, then allows 30 seconds for it to exit, with the
        // output as the failure message.
        String printed = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(30, TimeUnit.SECONDS), printed);
        return printed;
    }

    /** Registers with the service, stores the session as the register screen does, and joins. */
    private void signInAndJoin() throws Exception {
        // get() waits for the registration, so the session is stored before JOIN is clicked.
        MiraiAuthClient.AuthResult result = MiraiAuthClient.registerAsync(url, "Steve", "steve@example.org", "hunter22").get();
        MiraiAuthSession.set(result.username(), result.token(), result.expiresAt());
        assertFalse(TestGame.input(JOIN).contains("login required"));
    }
}
