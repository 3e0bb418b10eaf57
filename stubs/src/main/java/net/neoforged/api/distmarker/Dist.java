package net.neoforged.api.distmarker;

/** Stand-in for the loader's side marker. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
