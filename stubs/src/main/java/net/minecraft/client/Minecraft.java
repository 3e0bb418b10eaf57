package net.minecraft.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stand-in for the game client: the player, the window size, the open screen and the queue of
 * tasks that run on the client thread.
 */
public final class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public Screen screen;
    private final User user;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private int width;
    private int height;

    public Minecraft(User user, int width, int height) {
        this.user = user;
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs queued tasks on the calling thread, the client thread, until the time is up. */
    public void runTasks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Runnable task = tasks.poll(); task != null || System.currentTimeMillis() < end;
                task = tasks.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
            if (task != null) {
                task.run();
            }
        }
    }

    /** Mods may swap the screen through ScreenEvent.Opening; null means the player is in the world. */
    public void setScreen(Screen next) {
        if (next != null) {
            next = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(next)).getNewScreen();
        }
        screen = next;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public void resize(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        if (screen != null) {
            screen.resize(this, width, height);
        }
    }
}
