package net.minecraft.client;

/** Stand-in for the game's options: the options screen only hands it on. */
public final class Options {
}
