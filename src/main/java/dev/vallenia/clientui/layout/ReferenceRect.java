package dev.vallenia.clientui.layout;

/**
 * A rectangle in pixels of a screen's reference image.
 */
public record ReferenceRect(int x, int y, int width, int height) {
    /**
     * Same edge rule as HitRegion: left and top edges inside, right and bottom edges outside.
     */
    public boolean contains(double x, double y) {
        return x >= this.x && y >= this.y && x < this.x + width && y < this.y + height;
    }
}
