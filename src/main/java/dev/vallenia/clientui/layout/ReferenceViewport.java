/*
 * Fits a reference-sized image into the screen without changing its aspect ratio and centres it.
 * It then converts points from screen space to reference space and rectangles from reference space
 * to screen space.
 */
package dev.vallenia.clientui.layout;

public record ReferenceViewport(
        int screenWidth,
        int screenHeight,
        int drawX,
        int drawY,
        int drawWidth,
        int drawHeight,
        double scale
) {
    /**
     * The smaller axis ratio wins. For example, on a 1920x1080 screen, 1080/941≈1.1477 is below
     * 1920/1672≈1.1483. That gives a 1919x1080 image at drawX 0, drawY 0.
     */
    public static ReferenceViewport contain(int screenWidth, int screenHeight, int referenceWidth, int referenceHeight) {
        // Zero sizes would cause division by zero or a zero scale.
        if (screenWidth <= 0 || screenHeight <= 0 || referenceWidth <= 0 || referenceHeight <= 0) {
            throw new IllegalArgumentException("Viewport dimensions must be positive.");
        }
        double widthScale = (double) screenWidth / referenceWidth;
        double heightScale = (double) screenHeight / referenceHeight;
        double scale = Math.min(widthScale, heightScale);
        // The minimum of 1 keeps the image at least one pixel in size on tiny screens.
        int drawWidth = Math.max(1, (int) Math.round(referenceWidth * scale));
        int drawHeight = Math.max(1, (int) Math.round(referenceHeight * scale));
        // Integer division rounds the margin down, so an odd leftover pixel goes to the right or
        // bottom.
        int drawX = (screenWidth - drawWidth) / 2;
        int drawY = (screenHeight - drawHeight) / 2;
        return new ReferenceViewport(screenWidth, screenHeight, drawX, drawY, drawWidth, drawHeight, scale);
    }

    /**
     * This is the unrounded inverse of project. Clicks in the margins give negative coordinates or
     * coordinates beyond the reference size.
     */
    public Point toReference(double screenX, double screenY) {
        return new Point((screenX - drawX) / scale, (screenY - drawY) / scale);
    }

    public ScreenRect project(HitRegion region) {
        return project(region.x(), region.y(), region.width(), region.height());
    }

    public ScreenRect project(ReferenceRect rect) {
        return project(rect.x(), rect.y(), rect.width(), rect.height());
    }

    public ScreenRect project(double referenceX, double referenceY, double referenceWidth, double referenceHeight) {
        // Position and size are rounded separately, so the far edge can be one pixel off from
        // rounding the far corner directly.
        int x = drawX + (int) Math.round(referenceX * scale);
        int y = drawY + (int) Math.round(referenceY * scale);
        int width = Math.max(1, (int) Math.round(referenceWidth * scale));
        int height = Math.max(1, (int) Math.round(referenceHeight * scale));
        return new ScreenRect(x, y, width, height);
    }

    public record Point(double x, double y) { }

    public record ScreenRect(int x, int y, int width, int height) {
        public boolean inside(int screenWidth, int screenHeight) {
            // This is true only when the whole rectangle lies within the screen.
            return x >= 0 && y >= 0 && x + width <= screenWidth && y + height <= screenHeight;
        }
    }
}
