package dev.vallenia.clientui.layout;

/**
 * One clickable area of the home menu, in pixels of the reference image.
 */
public record HitRegion(MenuAction action, int x, int y, int width, int height) {
    /**
     * Uses the ReferenceRect edge rule, so the menu and the forms agree on what a region holds.
     */
    public boolean contains(double x, double y) {
        return new ReferenceRect(this.x, this.y, width, height).contains(x, y);
    }
}
