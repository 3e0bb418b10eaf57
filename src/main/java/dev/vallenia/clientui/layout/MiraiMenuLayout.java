/*
 * Holds fixed click regions for each menu action, measured in pixels of a 1672x941 reference
 * image, and finds the action under a point in that space.
 */
package dev.vallenia.clientui.layout;

import java.util.List;
import java.util.Optional;

public final class MiraiMenuLayout {
    public static final int REFERENCE_WIDTH = 1672;
    public static final int REFERENCE_HEIGHT = 941;

    /**
     * Each region is given as action, x, y, width and height in reference pixels.
     */
    public static final List<HitRegion> REGIONS = List.of(
            new HitRegion(MenuAction.JOIN_SERVER, 53, 334, 657, 178),
            new HitRegion(MenuAction.DISCORD, 55, 525, 301, 179),
            new HitRegion(MenuAction.STORE, 367, 525, 342, 179),
            new HitRegion(MenuAction.SETTINGS, 91, 714, 495, 98)
    );

    private MiraiMenuLayout() {
    }

    /**
     * The point must already be in reference space, for example from
     * ReferenceViewport.toReference. The result is empty when no region contains it.
     */
    public static Optional<HitRegion> hit(double referenceX, double referenceY) {
        return REGIONS.stream().filter(region -> region.contains(referenceX, referenceY)).findFirst();
    }
}
