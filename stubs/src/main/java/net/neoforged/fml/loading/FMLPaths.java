package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for the loader's folders, all under the game folder that the start is given. */
public enum FMLPaths {
    GAMEDIR("."),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir.resolve(relative).normalize();
    }
}
