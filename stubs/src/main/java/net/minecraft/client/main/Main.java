/*
 * Drives the client from text lines on standard input and prints each screen after every line,
 * unlike the game's entry point, which opens a window and runs its own render loop. It also finds
 * and constructs the mods itself, a task that the loader does before the game starts.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Stand-in for the game's start, with the loader's part: loads each mod jar in <gameDir>/mods as
 * the loader does, opens the title screen, then reads input lines (click X Y, move X Y, type TEXT,
 * key escape, resize W H, wait MS, shot FILE.png, quit) one at a time on the client thread and
 * prints the screen and what it drew after each.
 */
public final class Main {
    private static Minecraft minecraft;
    private static int mouseX;
    private static int mouseY;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        start(args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // End of input ends the game as quit does.
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                minecraft.runTasks(0);
            } else if (line.trim().equals("quit")) {
                break;
            } else {
                input(line);
            }
        }
        System.exit(0);
    }

    /** Takes --gameDir, --username, --width and --height. */
    public static void start(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        FMLPaths.loadAbsolutePaths(Path.of(options.getOrDefault("gameDir", ".")));
        String name = options.getOrDefault("username", "Player");
        UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        minecraft = new Minecraft(new User(name, offlineId), Integer.parseInt(options.getOrDefault("width", "854")), Integer.parseInt(options.getOrDefault("height", "480")));
        loadMods(FMLPaths.MODSDIR.get());
        minecraft.setScreen(new TitleScreen());
        show();
    }

    private static void loadMods(Path modsDir) throws Exception {
        List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path file : files.sorted().toList()) {
                    // A file that is no jar, or a jar with no mods.toml, is no mod: it is skipped.
                    try (JarFile jar = new JarFile(file.toFile())) {
                        if (file.toString().endsWith(".jar") && jar.getEntry("META-INF/neoforge.mods.toml") != null) {
                            jars.add(file);
                        }
                    } catch (IOException notJar) {
                        continue;
                    }
                }
            }
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, Main.class.getClassLoader());
        // Textures and other assets are looked up through the mods' class loader.
        Thread.currentThread().setContextClassLoader(loader);
        List<IEventBus> modBuses = new ArrayList<>();
        for (Path file : jars) {
            try (JarFile jar = new JarFile(file.toFile())) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && List.of(mod.dist()).contains(Dist.CLIENT)) {
                        IEventBus modBus = BusBuilder.builder().build();
                        // Only a public constructor that takes just the mod bus is found here,
                        // while the loader also accepts constructors that take its ModContainer or
                        // Dist.
                        type.getConstructor(IEventBus.class).newInstance(modBus);
                        modBuses.add(modBus);
                    }
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                        NeoForge.EVENT_BUS.register(type);
                    }
                }
            }
        }
        for (IEventBus modBus : modBuses) {
            modBus.post(new RegisterPayloadHandlersEvent());
        }
    }

    /** Handles one input line after the tasks queued since the last one, then shows the screen. */
    public static void input(String line) throws Exception {
        minecraft.runTasks(0);
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "move" -> moveMouse(rest);
            case "click" -> {
                moveMouse(rest);
                if (screen != null) {
                    screen.mouseClicked(mouseX, mouseY, 0);
                }
            }
            case "type" -> {
                if (screen != null && screen.getFocused() instanceof EditBox box) {
                    box.insertText(rest);
                }
            }
            case "key" -> {
                if (rest.trim().equals("escape") && screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "resize" -> {
                String[] size = rest.trim().split("\\s+");
                minecraft.resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            case "wait" -> minecraft.runTasks(Long.parseLong(rest.trim()));
            case "shot" -> {
            }
            default -> System.out.println("unknown input: " + line);
        }
        GuiGraphics graphics = show();
        if (words[0].equals("shot")) {
            ImageIO.write(graphics.image(), "png", new File(rest.trim()));
            System.out.println("  saved " + rest.trim());
        }
    }

    private static void moveMouse(String position) {
        String[] xy = position.trim().split("\\s+");
        mouseX = Integer.parseInt(xy[0]);
        mouseY = Integer.parseInt(xy[1]);
    }

    private static GuiGraphics show() {
        GuiGraphics graphics = new GuiGraphics(minecraft.getWidth(), minecraft.getHeight());
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("screen: none (in the world)");
            return graphics;
        }
        screen.render(graphics, mouseX, mouseY, 0.0F);
        StringBuilder out = new StringBuilder("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        for (String text : graphics.texts()) {
            out.append("\n  ").append(text);
        }
        for (Renderable renderable : screen.getRenderables()) {
            out.append("\n  ").append(renderable);
        }
        System.out.println(out);
        return graphics;
    }
}
