/*
 * Tests drive the login and register forms through TestGame input lines (clicks, typing, keys) and
 * check the printed widget dump, the drawn text, the current screen and the session that
 * MiraiAuthSession holds. Before each test, startService starts a new AuthService server on a free
 * loopback port, points the config at it and clears the session; stopService shuts that server
 * down afterwards. Before each form is built, openForm sets the window to the form's reference
 * size, so the click constants are screen pixels. The last two tests leave the forms aside and
 * check the error texts MiraiAuthClient gives for a closed port and for replies from a hand-made
 * server.
 */
package dev.vallenia.clientui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authservice.AuthService;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.crypto.KeyGenerator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The login and register forms against the auth service stand-in on a free loopback port. The window takes each
 * form's reference size, so its reference pixels are screen pixels.
 */
class MiraiAuthScreensTest {
    /**
     * Each constant is one input line in the form's reference pixels, so it only hits its field
     * after openForm has set the window to that form's size: 1672x941 for login, 1536x1024 for
     * register.
     */
    private static final String LOGIN_PASSWORD = "click 500 605";
    private static final String LOGIN_USER = "click 500 519";
    private static final String LOGIN = "click 540 760";
    private static final String REGISTER_USER = "click 800 506";
    private static final String REGISTER_EMAIL = "click 800 565";
    private static final String REGISTER_PASSWORD = "click 800 624";
    private static final String REGISTER_CONFIRM = "click 800 683";
    private static final String REGISTER = "click 990 785";
    /**
     * A new server each test, so accounts registered in one test are gone in the next; url is its
     * endpoint, for calls made straight through MiraiAuthClient.
     */
    private HttpServer service;
    private String url;

    @BeforeEach
    void startService() throws Exception {
        // startAuthService also rewrites the config file with this server's port, which undoes any
        // config an earlier test wrote.
        service = TestGame.startAuthService();
        url = TestGame.authUrl(service);
        // Both are cleared so that a sign-in or a preview property left over from an earlier or
        // failed test can't change which screen appears.
        MiraiAuthSession.clear();
        System.clearProperty("mirai.ui.previewScreen");
    }

    @AfterEach
    void stopService() {
        // A delay of 0 stops the server at once, so the port is released before the next test
        // binds a new one.
        service.stop(0);
    }

    @Test
    void registerChecksTheFieldsThenCreatesTheAccountAndSignsIn() throws Exception {
        // Each click of REGISTER reports only the first check that fails, so the fields are filled
        // one at a time in check order: username, email, password length, password match, launcher
        // name.
        openForm("register", 1536, 1024);
        assertTrue(TestGame.input(REGISTER).contains("Username must be 3-16 letters, numbers, or underscores."));
        TestGame.input(REGISTER_USER, "type Alex");
        assertTrue(TestGame.input(REGISTER).contains("Enter a valid email address."));
        TestGame.input(REGISTER_EMAIL, "type alex@example.org");
        assertTrue(TestGame.input(REGISTER).contains("Password must contain 8-128 characters."));
        // The confirm box gets one more character than the password box, so the match check fails.
        TestGame.input(REGISTER_PASSWORD, "type hunter22", REGISTER_CONFIRM, "type hunter222");
        assertTrue(TestGame.input(REGISTER).contains("Passwords do not match."));
        // Clicking a box keeps its text and typing appends, so the password becomes hunter222 and
        // now matches the confirm box.
        TestGame.input(REGISTER_PASSWORD, "type 2");
        // Alex passes every format check, but the game was started with --username Steve, so only
        // the launcher-name check fails.
        assertTrue(TestGame.input(REGISTER).contains("Username must match the player name from Mirai Launcher."));

        // The password box is masked with one bullet per character: hunter22 has 8 characters, so
        // it shows 8 bullets.
        assertTrue(registerSteve().contains("value \"••••••••\""));
        // The register request runs asynchronously, so waitFor keeps the game running until the
        // reply has moved it to the menu.
        TestGame.waitFor(() -> TestGame.screen() instanceof MiraiTitleScreen);
        assertTrue(MiraiAuthSession.tokenFor("Steve").isPresent());

        // The same name a second time hits the server's duplicate check; its error text only shows
        // once the async reply arrives.
        registerSteve();
        TestGame.waitFor(() -> screenShows("That username is already registered."));
        // The click at 800,710 on this form leads to the login form, as the next line checks.
        TestGame.input("click 800 710");
        assertInstanceOf(MiraiLoginScreen.class, TestGame.screen());
    }

    @Test
    void loginChecksTheFieldsAndShowsTheRefusalThenSignsIn() throws Exception {
        // The account is made directly through the client, with get() waiting for it, so this test
        // can sign in without going through the register form.
        MiraiAuthClient.registerAsync(url, "Steve", "steve@example.org", "hunter22").get();
        openForm("login", 1672, 941);
        // move 0 0 only prints the widget dump. The user ID box spans x 405 to 815 and y 500 to
        // 538, so LOGIN_USER at 500,519 lands inside it, and it starts out holding the launcher
        // name.
        assertTrue(TestGame.input("move 0 0").contains("EditBox \"User ID\" at 405,500 size 410x38 value \"Steve\""));
        assertTrue(TestGame.input(LOGIN).contains("Password must contain at least 8 characters."));
        // hunter23 has 8 characters and passes the length check; typing x after Steve makes
        // Stevex, which is well formed but is not the launcher name.
        TestGame.input(LOGIN_PASSWORD, "type hunter23", LOGIN_USER, "type x");
        assertTrue(TestGame.input(LOGIN).contains("User ID must match the player name from Mirai Launcher."));
        // Stevex! fails the format check, so that check runs before the launcher-name check.
        TestGame.input(LOGIN_USER, "type !");
        assertTrue(TestGame.input(LOGIN).contains("Use a 3-16 character user ID."));

        // A fresh form starts again with Steve and an empty password.
        openForm("login", 1672, 941);
        TestGame.input(LOGIN_PASSWORD, "type hunter23", LOGIN);
        TestGame.waitFor(() -> screenShows("Wrong username or password."));
        // Typing appends, so this only signs in because the refused attempt left the password box
        // empty.
        TestGame.input(LOGIN_PASSWORD, "type hunter22", LOGIN);
        TestGame.waitFor(() -> TestGame.screen() instanceof MiraiTitleScreen);
        // The session was stored for Steve, and the lowercase lookup still finds it.
        assertTrue(MiraiAuthSession.tokenFor("steve").isPresent());
    }

    @Test
    void loginFormRememberBoxAndItsWaysOut() throws Exception {
        openForm("login", 1672, 941);
        // The pixel at 355,648 is read before and after each click at 450,660: the first click
        // changes it and the second restores it, so the click toggles the box and how it is drawn.
        int unchecked = TestGame.render(0, 0).image().getRGB(355, 648);
        TestGame.input("click 450 660");
        assertNotEquals(unchecked, TestGame.render(0, 0).image().getRGB(355, 648));
        TestGame.input("click 450 660");
        assertEquals(unchecked, TestGame.render(0, 0).image().getRGB(355, 648));

        // These steps cover the ways out: 1080,690 opens register, escape there goes back to
        // login, 240,810 on login goes to the menu, and escape on a fresh login form also goes to
        // the menu.
        TestGame.input("click 1080 690");
        assertInstanceOf(MiraiRegisterScreen.class, TestGame.screen());
        TestGame.input("key escape");
        assertInstanceOf(MiraiLoginScreen.class, TestGame.screen());
        TestGame.input("click 240 810");
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
        openForm("login", 1672, 941);
        TestGame.input("key escape");
        assertInstanceOf(MiraiTitleScreen.class, TestGame.screen());
    }

    @Test
    void unreachableServiceIsReportedOnTheForm() throws Exception {
        int closedPort;
        // Port 0 on loopback picks a free port, and closing the socket leaves that port with no
        // listener, so the client's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // This replaces the config written by startService; the form built next sends its request
        // to the closed port.
        TestGame.config("127.0.0.1:25565", "", "", "http://127.0.0.1:" + closedPort + "/mirai-auth-api/index.php");
        openForm("login", 1672, 941);
        TestGame.input(LOGIN_PASSWORD, "type hunter22", LOGIN);
        TestGame.waitFor(() -> screenShows("Authentication service is unavailable. Please try again."));
        // A failed request must not leave a session behind.
        assertTrue(MiraiAuthSession.tokenFor("Steve").isEmpty());
    }

    @Test
    void repliesThatAreNotSealedOrSealedUnderAnotherKeyAreRefused() throws Exception {
        // The challenge and session replies are plain JSON; otherKey is the session reply sealed
        // under a new random AES key that the client never sent.
        String challenge = "{\"ok\":true,\"challengeId\":\"c\",\"nonce\":\"n\",\"mode\":\"login\",\"expiresAt\":0}";
        String session = "{\"ok\":true,\"username\":\"Steve\",\"token\":\"t\",\"expiresAt\":9999999999}";
        String otherKey = AuthService.seal(KeyGenerator.getInstance("AES").generateKey(), JsonParser.parseString(session).getAsJsonObject()).toString();

        // An unsealed reply is reported as an invalid response, while one sealed under the wrong
        // key is reported as the service being unavailable.
        assertEquals("Authentication service returned an invalid response.", loginAgainst(challenge, session));
        assertEquals("Authentication service is unavailable. Please try again.", loginAgainst(challenge, otherKey));
    }

    /** A fake service that hands out the challenge, then answers the submission with the reply. */
    private static String loginAgainst(String challenge, String reply) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/auth", exchange -> {
            // Any request whose query holds challenge gets the plain challenge; every other
            // request, such as the submission, gets the reply under test.
            byte[] body = (exchange.getRequestURI().getQuery().contains("challenge") ? challenge : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        try {
            // get() waits for the async login, and error() is the message the client would show on
            // the form.
            return MiraiAuthClient.loginAsync("http://127.0.0.1:" + fake.getAddress().getPort() + "/auth", "Steve", "hunter22").get().error();
        } finally {
            // Stopped in finally, so a failed login doesn't leave the server listening.
            fake.stop(0);
        }
    }

    private static String registerSteve() throws Exception {
        // A fresh register form, so every field starts empty before the text is typed.
        openForm("register", 1536, 1024);
        return TestGame.input(REGISTER_USER, "type Steve", REGISTER_EMAIL, "type steve@example.org",
                REGISTER_PASSWORD, "type hunter22", REGISTER_CONFIRM, "type hunter22", REGISTER);
    }

    private static void openForm(String form, int width, int height) throws Exception {
        // The property is read when the TitleScreen is set, which then shows this form; it is
        // cleared right away so that later screen changes show the menu.
        System.setProperty("mirai.ui.previewScreen", form);
        // The resize comes before the screen is built, so the form is laid out at its reference
        // size.
        TestGame.input("resize " + width + " " + height);
        Minecraft.getInstance().setScreen(new TitleScreen());
        System.clearProperty("mirai.ui.previewScreen");
    }

    private static boolean screenShows(String text) {
        // Renders with the mouse at 0,0 and matches the text as a substring of any drawn string.
        return TestGame.render(0, 0).texts().stream().anyMatch(drawn -> drawn.contains(text));
    }
}
