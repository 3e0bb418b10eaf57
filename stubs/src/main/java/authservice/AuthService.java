/*
 * Serves one loopback HTTP path with in-memory accounts, challenges and sessions. A GET with
 * action=challenge gives a random nonce for login or register that lasts 120 seconds. A POST with
 * action=submit or proof carries an AES key wrapped by RSA-OAEP under the private key's public
 * half; that key opens the AES-GCM request and seals the reply under a fresh 12-byte IV. Submit
 * consumes the challenge, then registers a salted SHA-256 password hash or checks one, and issues
 * a 24-hour session token. Proof needs that token, the matching username in any case, and four
 * non-blank fields; it returns a random proof that lasts 60 seconds.
 */
package authservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the auth service (a sign-in service that can't be had here): an HTTP server on
 * 127.0.0.1 that keeps accounts, single-use challenges and sessions in memory. Requests are sealed
 * with an AES-256-GCM key wrapped under the public half of auth/private.pem, and each reply is
 * sealed under the same AES key.
 */
public final class AuthService {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final PrivateKey privateKey = loadPrivateKey();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** Arguments: port, then the path of the configured authApiUrl. */
    public static void main(String[] args) throws IOException {
        String path = args.length > 1 ? args[1] : "/mirai-auth-api/index.php";
        HttpServer server = new AuthService().start(Integer.parseInt(args[0]), path);
        System.out.println("[auth] listening on http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Port 0 takes a free one; the returned server tells which. */
    public HttpServer start(int port, String path) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String action = query.getOrDefault("action", "");
        try (InputStream body = exchange.getRequestBody()) {
            if (exchange.getRequestMethod().equals("GET") && action.equals("challenge")) {
                JsonObject reply = challenge(query.getOrDefault("mode", ""));
                send(exchange, reply.get("ok").getAsBoolean() ? 200 : 400, reply);
            } else if (exchange.getRequestMethod().equals("POST") && (action.equals("submit") || action.equals("proof"))) {
                JsonObject envelope = GSON.fromJson(new String(body.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                SecretKey key = new SecretKeySpec(rsa.doFinal(bytes(envelope, "encryptedKey")), "AES");
                byte[] sealed = concat(bytes(envelope, "ciphertext"), bytes(envelope, "tag"));
                JsonObject request = GSON.fromJson(new String(aes(Cipher.DECRYPT_MODE, key, bytes(envelope, "iv"), sealed), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject reply = action.equals("submit") ? submit(request) : proof(request);
                System.out.println("[auth] " + action + " " + text(request, "mode") + " " + text(request, "username") + ": "
                        + (reply.get("ok").getAsBoolean() ? "ok" : text(reply, "error")));
                send(exchange, 200, seal(key, reply));
            } else {
                send(exchange, 404, error("Unknown action."));
            }
        } catch (Exception ex) {
            // A request that can't be opened can't be answered under its key either.
            send(exchange, 400, error("Invalid request."));
        }
    }

    private JsonObject challenge(String mode) {
        if (!mode.equals("login") && !mode.equals("register")) {
            return error("Unknown mode.");
        }
        String id = randomHex(16);
        Challenge challenge = new Challenge(randomHex(16), mode, now() + 120);
        challenges.put(id, challenge);
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.addProperty("challengeId", id);
        reply.addProperty("nonce", challenge.nonce());
        reply.addProperty("mode", mode);
        reply.addProperty("expiresAt", challenge.expiresAt());
        return reply;
    }

    private JsonObject submit(JsonObject request) throws Exception {
        // Removed before it is checked, so a challenge serves one attempt whatever its outcome.
        Challenge challenge = challenges.remove(text(request, "challengeId"));
        if (challenge == null || !challenge.nonce().equals(text(request, "nonce")) || !challenge.mode().equals(text(request, "mode"))
                || challenge.expiresAt() < now()) {
            return error("Sign-in challenge is invalid or already used.");
        }
        String username = text(request, "username");
        String password = text(request, "password");
        String key = username.toLowerCase(Locale.ROOT);
        if (challenge.mode().equals("register")) {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            if (accounts.putIfAbsent(key, new Account(username, salt, hash(salt, password))) != null) {
                return error("That username is already registered.");
            }
        } else {
            Account account = accounts.get(key);
            if (account == null || !MessageDigest.isEqual(account.passwordHash(), hash(account.salt(), password))) {
                return error("Wrong username or password.");
            }
            username = account.username();
        }
        String token = randomHex(32);
        Session session = new Session(username, now() + 86400);
        sessions.put(token, session);
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.addProperty("mode", challenge.mode());
        reply.addProperty("username", username);
        reply.addProperty("token", token);
        reply.addProperty("expiresAt", session.expiresAt());
        return reply;
    }

    private JsonObject proof(JsonObject request) {
        Session session = sessions.get(text(request, "sessionToken"));
        if (session == null || session.expiresAt() <= now() || !session.username().equalsIgnoreCase(text(request, "username"))) {
            return error("Session is invalid or expired. Please log in again.");
        }
        for (String field : new String[] {"serverChallenge", "clientBuild", "clientUiSha256", "legacyFormsSha256"}) {
            if (text(request, field).isBlank()) {
                return error("Join request is missing " + field + ".");
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.addProperty("username", session.username());
        reply.addProperty("proof", randomHex(32));
        reply.addProperty("expiresAt", now() + 60);
        return reply;
    }

    /** Also used by the mod's tests to seal a reply under a key the mod did not send. */
    public static JsonObject seal(SecretKey key, JsonObject reply) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, key, iv, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        JsonObject envelope = new JsonObject();
        envelope.addProperty("encrypted", true);
        envelope.addProperty("iv", Base64.getEncoder().encodeToString(iv));
        envelope.addProperty("ciphertext", Base64.getEncoder().encodeToString(Arrays.copyOf(sealed, sealed.length - 16)));
        envelope.addProperty("tag", Base64.getEncoder().encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
        return envelope;
    }

    private static byte[] aes(int mode, SecretKey key, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(input);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.addProperty("error", message);
        return reply;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static byte[] bytes(JsonObject object, String field) {
        return Base64.getDecoder().decode(text(object, field));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    private static byte[] hash(byte[] salt, String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        return digest.digest(password.getBytes(StandardCharsets.UTF_8));
    }

    private static String randomHex(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static PrivateKey loadPrivateKey() {
        try (InputStream stream = AuthService.class.getResourceAsStream("/auth/private.pem")) {
            String pem = new String(stream.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception ex) {
            throw new IllegalStateException("The auth service's private key is missing.", ex);
        }
    }

    private record Account(String username, byte[] salt, byte[] passwordHash) {
    }

    private record Challenge(String nonce, String mode, long expiresAt) {
    }

    private record Session(String username, long expiresAt) {
    }
}
