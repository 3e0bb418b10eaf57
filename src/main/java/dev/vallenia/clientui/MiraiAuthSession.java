/*
 * Holds a single process-wide session (username, token, and expiry in epoch seconds) behind
 * synchronized static methods. The session is filled through set, or lazily from launcher
 * environment variables the first time tokenFor or expiresAt runs without an earlier set. Getters
 * report nothing once the session is invalid.
 */
package dev.vallenia.clientui;

import java.time.Instant;
import java.util.Optional;

public final class MiraiAuthSession
{
    private static String username = "";
    private static String token = "";
    private static long expiresAt;
    private static boolean environmentLoaded;

    private MiraiAuthSession()
    {
    }

    public static synchronized void set(String authenticatedUsername, String sessionToken, long sessionExpiresAt)
    {
        username = authenticatedUsername == null ? "" : authenticatedUsername;
        token = sessionToken == null ? "" : sessionToken;
        expiresAt = sessionExpiresAt;
        // A session set here is newer than the launcher's, so the environment is not read after it.
        environmentLoaded = true;
    }

    public static synchronized void clear()
    {
        username = "";
        token = "";
        expiresAt = 0L;
    }

    public static synchronized boolean isValid()
    {
        // Requires a non-blank name and token and more than five seconds left: with expiresAt at
        // 1000, a time of 994 passes (999 < 1000) but 995 fails.
        return !username.isBlank() && !token.isBlank() && Instant.now().getEpochSecond() + 5L < expiresAt;
    }

    public static synchronized Optional<String> tokenFor(String expectedUsername)
    {
        loadLauncherEnvironment();
        if (!isValid())
        {
            return Optional.empty();
        }

        if (expectedUsername != null && username.equalsIgnoreCase(expectedUsername))
        {
            return Optional.of(token);
        }
        return Optional.empty();
    }

    /**
     * Unlike tokenFor and expiresAt, this does not read the launcher environment first.
     */
    public static synchronized String username()
    {
        return isValid() ? username : "";
    }

    public static synchronized long expiresAt()
    {
        loadLauncherEnvironment();
        return isValid() ? expiresAt : 0L;
    }

    /**
     * Runs at most once per process, and clear() leaves the loaded flag set, so a cleared session
     * is never refilled from the environment. All three variables must be present; an expiry that
     * does not parse clears the session instead.
     */
    private static void loadLauncherEnvironment()
    {
        if (environmentLoaded)
        {
            return;
        }
        environmentLoaded = true;

        String envUsername = System.getenv("MIRAI_AUTH_USERNAME");
        String envToken = System.getenv("MIRAI_AUTH_SESSION");
        String envExpires = System.getenv("MIRAI_AUTH_EXPIRES_AT");
        if (envUsername == null || envToken == null || envExpires == null)
        {
            return;
        }

        try
        {
            long parsedExpiresAt = Long.parseLong(envExpires.trim());
            set(envUsername.trim(), envToken.trim(), parsedExpiresAt);
        }
        catch (NumberFormatException ignored)
        {
            clear();
        }
    }
}
