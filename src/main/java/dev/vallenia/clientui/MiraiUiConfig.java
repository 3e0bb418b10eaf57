/*
 * Loads the client UI settings from a JSON file in the mod loader's config directory and writes
 * the defaults there on first run. Values that are missing, null or blank fall back to built-in
 * defaults, so the returned record has no null fields.
 */
package dev.vallenia.clientui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public record MiraiUiConfig(
        String serverAddress,
        String discordUrl,
        String storeUrl,
        String authApiUrl
) {
    /**
     * Pretty printing writes the default file across several lines, which keeps it editable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("mirai-client-ui.json");

    public static MiraiUiConfig loadOrCreate() {
        MiraiUiConfig defaults = new MiraiUiConfig(
                "203.0.113.10:25572",
                "",
                "",
                "https://203.0.113.10/mirai-auth-api/index.php"
        );
        try {
            // Creating the parent directories first lets the default file be written on a fresh
            // install.
            Files.createDirectories(CONFIG_PATH.getParent());
            if (!Files.exists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, GSON.toJson(defaults), StandardCharsets.UTF_8);
                return defaults;
            }

            // Gson returns null for an empty file, and keys absent from the JSON arrive as null
            // components.
            MiraiUiConfig loaded = GSON.fromJson(Files.readString(CONFIG_PATH, StandardCharsets.UTF_8), MiraiUiConfig.class);
            // A missing or blank server address discards the whole file, including any links it
            // sets.
            if (loaded == null || loaded.serverAddress() == null || loaded.serverAddress().isBlank()) {
                return defaults;
            }
            // Null links become empty strings, and a blank auth URL falls back to the default.
            return new MiraiUiConfig(
                    loaded.serverAddress(),
                    loaded.discordUrl() == null ? "" : loaded.discordUrl(),
                    loaded.storeUrl() == null ? "" : loaded.storeUrl(),
                    loaded.authApiUrl() == null || loaded.authApiUrl().isBlank() ? defaults.authApiUrl() : loaded.authApiUrl()
            );
        } catch (IOException | JsonParseException ex) {
            // Only I/O and JSON parse errors are caught here, and both yield the defaults.
            MiraiClientUi.LOGGER.warn("Unable to load Mirai UI config; using safe defaults.", ex);
            return defaults;
        }
    }
}
