package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for the game's renderer: draws onto an image that the start can save as PNG, and keeps
 * every text it drew so the start can print it.
 */
public final class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new ConcurrentHashMap<>();
    private final BufferedImage image;
    private final Graphics2D canvas;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        canvas = image.createGraphics();
        canvas.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() {
        return image;
    }

    public List<String> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        canvas.setColor(new Color(color, true));
        canvas.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Stretches the texture region onto the screen rectangle; textures come from the mods' assets. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage source = TEXTURES.computeIfAbsent(texture, GuiGraphics::load);
        if (source == null) {
            texts.add("missing texture " + texture);
            return;
        }
        canvas.drawImage(source, x, y, x + width, y + height, (int) u, (int) v, (int) u + uWidth, (int) v + vHeight, null);
    }

    /** Read once: every frame draws the same backgrounds. */
    private static BufferedImage load(ResourceLocation texture) {
        String path = "assets/" + texture.namespace() + "/" + texture.path();
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return stream == null ? null : ImageIO.read(stream);
        } catch (Exception ex) {
            return null;
        }
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        texts.add("text \"" + text + "\" at " + x + "," + y);
        // As in the game, a colour with no alpha bits is drawn opaque.
        canvas.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        canvas.drawString(text, x, y + font.lineHeight - 1);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }
}
