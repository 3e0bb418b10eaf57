/*
 * Talks to an HTTP authentication service for login, registration and server-join proofs, running
 * each exchange off the calling thread through CompletableFuture. Each submit or proof request
 * seals a JSON payload with a fresh AES-256-GCM key and a 12-byte IV. It wraps that key with an
 * RSA public key loaded from the mod's resources and posts the pieces as Base64 fields, and the
 * reply is decrypted with the same AES key. Login and registration first fetch a challenge whose
 * id and nonce go inside the sealed payload. Exceptions inside an exchange are caught and returned
 * as fail results carrying a user-facing message.
 */
package dev.vallenia.clientui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class MiraiAuthClient
{
    private static final Gson GSON = new Gson();
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * The 5-second limit applies only to opening a connection; each request sets its own overall
     * timeout of 8 or 10 seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    /**
     * Loaded once during class initialization; if the key resource is missing or unreadable, the
     * class fails to initialize and none of these methods can run.
     */
    private static final PublicKey PINNED_KEY = loadPinnedKey();

    private MiraiAuthClient()
    {
    }

    /**
     * Login sends an empty email field; the blocking HTTP work runs on the common fork-join pool
     * that supplyAsync uses by default.
     */
    public static CompletableFuture<AuthResult> loginAsync(String baseUrl, String username, String password)
    {
        return CompletableFuture.supplyAsync(() -> authenticate(baseUrl, "login", username, "", password));
    }

    public static CompletableFuture<AuthResult> registerAsync(String baseUrl, String username, String email, String password)
    {
        return CompletableFuture.supplyAsync(() -> authenticate(baseUrl, "register", username, email, password));
    }

    /**
     * Exchanges the stored session token and the server's challenge for a proof string that the
     * client returns to the server.
     */
    public static CompletableFuture<JoinProofResult> joinProofAsync(String baseUrl, String username, String sessionToken, String minecraftUuid, String serverChallenge)
    {
        return CompletableFuture.supplyAsync(() -> requestJoinProof(baseUrl, username, sessionToken, minecraftUuid, serverChallenge));
    }

    /**
     * Runs the two-step exchange: fetch a challenge, then submit the sealed credentials. Any
     * exception, whether from a bad URL, a failed challenge, a missing reply field or a GCM tag
     * mismatch, ends in the catch and becomes the generic unavailable message.
     */
    private static AuthResult authenticate(String baseUrl, String mode, String username, String email, String password)
    {
        try
        {
            String endpoint = normalizeBaseUrl(baseUrl);
            // Fetched first; its id and nonce travel inside the encrypted payload together with
            // the mode and credentials.
            Challenge challenge = fetchChallenge(endpoint, mode);

            JsonObject payload = new JsonObject();
            payload.addProperty("challengeId", challenge.challengeId());
            payload.addProperty("nonce", challenge.nonce());
            payload.addProperty("mode", mode);
            payload.addProperty("username", username);
            payload.addProperty("email", email);
            payload.addProperty("password", password);

            // A new key for every request means the reply can be read only with the key generated
            // here; 12 bytes is the standard GCM nonce size.
            SecretKey aesKey = newAesKey();
            byte[] iv = randomBytes(12);
            byte[] encrypted = aesGcmEncrypt(aesKey, iv, GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
            // Java's GCM output is the ciphertext followed by the 128-bit tag, so a 120-byte JSON
            // body gives 136 bytes, split into 120 bytes of ciphertext and a 16-byte tag that are
            // sent as separate fields.
            byte[] ciphertext = Arrays.copyOf(encrypted, encrypted.length - 16);
            byte[] tag = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);

            // OAEP with SHA-1 wraps the 32-byte raw AES key under the pinned public key, so
            // recovering it needs the matching private key.
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, PINNED_KEY);
            byte[] encryptedKey = rsa.doFinal(aesKey.getEncoded());

            JsonObject envelope = new JsonObject();
            envelope.addProperty("encryptedKey", b64(encryptedKey));
            envelope.addProperty("iv", b64(iv));
            envelope.addProperty("ciphertext", b64(ciphertext));
            envelope.addProperty("tag", b64(tag));

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint + "?action=submit"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(envelope)))
                    .build();

            // Only the body is inspected: it must parse to a JSON object whose encrypted flag is
            // true, otherwise the invalid-response message is returned.
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JsonObject responseEnvelope = GSON.fromJson(response.body(), JsonObject.class);
            if (responseEnvelope == null || !responseEnvelope.has("encrypted") || !responseEnvelope.get("encrypted").getAsBoolean())
            {
                return AuthResult.fail("Authentication service returned an invalid response.");
            }

            // A missing iv, ciphertext or tag field throws here and is reported through the catch
            // as the service being unavailable.
            byte[] responseIv = Base64.getDecoder().decode(responseEnvelope.get("iv").getAsString());
            byte[] responseCipher = Base64.getDecoder().decode(responseEnvelope.get("ciphertext").getAsString());
            byte[] responseTag = Base64.getDecoder().decode(responseEnvelope.get("tag").getAsString());
            // Ciphertext and tag are joined back together in that order because GCM decryption
            // expects the tag appended; a tampered or mismatched reply fails tag verification and
            // throws.
            byte[] combined = new byte[responseCipher.length + responseTag.length];
            System.arraycopy(responseCipher, 0, combined, 0, responseCipher.length);
            System.arraycopy(responseTag, 0, combined, responseCipher.length, responseTag.length);
            byte[] plaintext = aesGcmDecrypt(aesKey, responseIv, combined);

            AuthPayload result = GSON.fromJson(new String(plaintext, StandardCharsets.UTF_8), AuthPayload.class);
            if (result == null || !result.ok())
            {
                // A refusal passes the server's own error text to the caller and falls back to a
                // generic message when none is given.
                String message = result == null || result.error() == null ? "Authentication failed." : result.error();
                return AuthResult.fail(message);
            }
            // Both token and username are required to build a session; expiresAt is passed on as
            // received.
            if (result.token() == null || result.username() == null)
            {
                return AuthResult.fail("Authentication service returned an incomplete session.");
            }
            return AuthResult.success(result.username(), result.token(), result.expiresAt());
        }
        catch (Exception ex)
        {
            // Only the exception's class name is logged, so exception messages do not reach the
            // log.
            MiraiClientUi.LOGGER.warn("Mirai authentication request failed: {}", ex.getClass().getSimpleName());
            return AuthResult.fail("Authentication service is unavailable. Please try again.");
        }
    }

    /**
     * Uses the same sealed exchange as authentication but skips the challenge fetch: the caller's
     * server challenge goes inside the payload together with the build and hash values from the
     * protection snapshot.
     */
    private static JoinProofResult requestJoinProof(String baseUrl, String username, String sessionToken, String minecraftUuid, String serverChallenge)
    {
        try
        {
            String endpoint = normalizeBaseUrl(baseUrl);
            MiraiProtectionFingerprint.Snapshot protection = MiraiProtectionFingerprint.current();
            // An incomplete snapshot ends the request before any network call is made.
            if (!protection.complete())
            {
                return JoinProofResult.fail("Mirai protected mod verification failed. Open the game through Mirai Launcher.");
            }

            JsonObject payload = new JsonObject();
            payload.addProperty("username", username);
            payload.addProperty("sessionToken", sessionToken);
            payload.addProperty("minecraftUuid", minecraftUuid);
            payload.addProperty("serverChallenge", serverChallenge);
            payload.addProperty("clientBuild", protection.clientBuild());
            payload.addProperty("clientUiSha256", protection.clientUiSha256());
            payload.addProperty("legacyFormsSha256", protection.legacyFormsSha256());

            SecretKey aesKey = newAesKey();
            byte[] iv = randomBytes(12);
            byte[] encrypted = aesGcmEncrypt(aesKey, iv, GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = Arrays.copyOf(encrypted, encrypted.length - 16);
            byte[] tag = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, PINNED_KEY);
            byte[] encryptedKey = rsa.doFinal(aesKey.getEncoded());

            JsonObject envelope = new JsonObject();
            envelope.addProperty("encryptedKey", b64(encryptedKey));
            envelope.addProperty("iv", b64(iv));
            envelope.addProperty("ciphertext", b64(ciphertext));
            envelope.addProperty("tag", b64(tag));

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint + "?action=proof"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(envelope)))
                    .build();

            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Reply handling follows the login path: the envelope check, GCM decryption with this
            // request's key, then the ok, proof and username checks.
            JsonObject responseEnvelope = GSON.fromJson(response.body(), JsonObject.class);
            if (responseEnvelope == null || !responseEnvelope.has("encrypted") || !responseEnvelope.get("encrypted").getAsBoolean())
            {
                return JoinProofResult.fail("Authentication service returned an invalid proof response.");
            }

            byte[] responseIv = Base64.getDecoder().decode(responseEnvelope.get("iv").getAsString());
            byte[] responseCipher = Base64.getDecoder().decode(responseEnvelope.get("ciphertext").getAsString());
            byte[] responseTag = Base64.getDecoder().decode(responseEnvelope.get("tag").getAsString());
            byte[] combined = new byte[responseCipher.length + responseTag.length];
            System.arraycopy(responseCipher, 0, combined, 0, responseCipher.length);
            System.arraycopy(responseTag, 0, combined, responseCipher.length, responseTag.length);
            byte[] plaintext = aesGcmDecrypt(aesKey, responseIv, combined);

            JoinProofPayload result = GSON.fromJson(new String(plaintext, StandardCharsets.UTF_8), JoinProofPayload.class);
            if (result == null || !result.ok())
            {
                String message = result == null || result.error() == null ? "Unable to create join proof." : result.error();
                return JoinProofResult.fail(message);
            }
            if (result.proof() == null || result.username() == null)
            {
                return JoinProofResult.fail("Authentication service returned an incomplete proof.");
            }
            return JoinProofResult.success(result.username(), result.proof(), result.expiresAt());
        }
        catch (Exception ex)
        {
            MiraiClientUi.LOGGER.warn("Mirai join proof request failed: {}", ex.getClass().getSimpleName());
            return JoinProofResult.fail("Unable to verify login for server join.");
        }
    }

    /**
     * Requests a challenge with a GET. The mode is appended without URL encoding, which works for
     * the two fixed values the callers pass. A non-200 status, an unparsable body, ok set to
     * false, or a missing id or nonce all throw, so the caller's catch reports the service as
     * unavailable.
     */
    private static Challenge fetchChallenge(String endpoint, String mode) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint + "?action=challenge&mode=" + mode))
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        Challenge challenge = GSON.fromJson(response.body(), Challenge.class);
        if (response.statusCode() != 200 || challenge == null || !challenge.ok() || challenge.challengeId() == null || challenge.nonce() == null)
        {
            throw new IllegalStateException("Challenge request failed.");
        }
        return challenge;
    }

    private static SecretKey newAesKey() throws Exception
    {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 256 bits matches the AES-256 key that the RSA step wraps.
        generator.init(256);
        return generator.generateKey();
    }

    /**
     * Encrypts with a 128-bit tag; the result is the ciphertext with the tag appended, which the
     * callers split apart.
     */
    private static byte[] aesGcmEncrypt(SecretKey key, byte[] iv, byte[] plaintext) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(plaintext);
    }

    /**
     * Expects ciphertext and tag joined together and throws if the tag does not verify, so no
     * unverified plaintext is returned.
     */
    private static byte[] aesGcmDecrypt(SecretKey key, byte[] iv, byte[] ciphertextWithTag) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(ciphertextWithTag);
    }

    private static byte[] randomBytes(int length)
    {
        byte[] bytes = new byte[length];
        RNG.nextBytes(bytes);
        return bytes;
    }

    /**
     * Removes the PEM header, the footer and all whitespace, then decodes the Base64 body as an
     * X.509 SubjectPublicKeyInfo RSA key. Any failure is rethrown as ExceptionInInitializerError,
     * so the class fails to initialize.
     */
    private static PublicKey loadPinnedKey()
    {
        try (var stream = MiraiAuthClient.class.getResourceAsStream("/assets/mirai_client_ui/auth/public.pem"))
        {
            if (stream == null)
            {
                throw new IllegalStateException("Pinned auth key is missing.");
            }

            String pem = new String(stream.readAllBytes(), StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(pem);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }
        catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static String normalizeBaseUrl(String value)
    {
        String normalized = value == null ? "" : value.trim();
        while (normalized.endsWith("/"))
        {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://"))
        {
            throw new IllegalArgumentException("Invalid authentication service URL.");
        }
        return normalized;
    }

    private static String b64(byte[] value)
    {
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Shape of the challenge reply; fetchChallenge checks ok, challengeId and nonce.
     */
    private record Challenge(boolean ok, String challengeId, String nonce, String mode, long expiresAt)
    {
    }

    /**
     * Decrypted login or registration reply; when ok is false, error carries the server's reason.
     */
    private record AuthPayload(boolean ok, String mode, String username, String token, long expiresAt, String error)
    {
    }

    private record JoinProofPayload(boolean ok, String username, String proof, long expiresAt, String error)
    {
    }

    /**
     * fail fills the other fields with empty strings and zero, and success sets error to an empty
     * string, so no field is null in either case.
     */
    public record JoinProofResult(boolean ok, String username, String proof, long expiresAt, String error)
    {
        static JoinProofResult success(String username, String proof, long expiresAt)
        {
            return new JoinProofResult(true, username, proof, expiresAt, "");
        }

        static JoinProofResult fail(String error)
        {
            return new JoinProofResult(false, "", "", 0L, error);
        }
    }

    /**
     * Same convention as the join-proof result: no field is null after success or fail.
     */
    public record AuthResult(boolean ok, String username, String token, long expiresAt, String error)
    {
        static AuthResult success(String username, String token, long expiresAt)
        {
            return new AuthResult(true, username, token, expiresAt, "");
        }

        static AuthResult fail(String error)
        {
            return new AuthResult(false, "", "", 0L, error);
        }
    }
}
