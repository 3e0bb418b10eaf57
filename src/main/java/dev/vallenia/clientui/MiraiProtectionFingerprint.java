package dev.vallenia.clientui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Identifies the protected mod files that the auth service checks before it issues a join proof.
 * Any value that cannot be read is blank, which makes the snapshot incomplete.
 */
public final class MiraiProtectionFingerprint
{
    private MiraiProtectionFingerprint()
    {
    }

    /**
     * Read again on every call, so a jar replaced while the game runs is reported as it is now.
     */
    public static Snapshot current()
    {
        Path ownJar = ownJar();
        return new Snapshot(version(ownJar), sha256(ownJar), sha256(legacyFormsJar()));
    }

    /**
     * Read from the jar's own manifest rather than the package, which another class folder of the
     * same package may have defined first.
     */
    private static String version(Path jar)
    {
        if (jar == null)
        {
            return "";
        }
        try (JarFile file = new JarFile(jar.toFile()))
        {
            String version = file.getManifest().getMainAttributes().getValue("Implementation-Version");
            return version == null ? "" : version;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    private static Path ownJar()
    {
        try
        {
            // Only a jar counts: classes run from a folder have no single file to hash.
            Path location = Path.of(MiraiProtectionFingerprint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(location) && location.toString().endsWith(".jar") ? location : null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static Path legacyFormsJar()
    {
        try (Stream<Path> files = Files.list(FMLPaths.MODSDIR.get()))
        {
            return files.filter(file -> file.getFileName().toString().startsWith("mirai-legacy-forms"))
                    .filter(file -> file.getFileName().toString().endsWith(".jar"))
                    .sorted()
                    .findFirst()
                    .orElse(null);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static String sha256(Path file)
    {
        if (file == null)
        {
            return "";
        }
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public record Snapshot(String clientBuild, String clientUiSha256, String legacyFormsSha256)
    {
        public boolean complete()
        {
            return !clientBuild.isBlank() && !clientUiSha256.isBlank() && !legacyFormsSha256.isBlank();
        }
    }
}
