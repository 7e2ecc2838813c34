package net.minecraft.core;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public record BlockPos(int x, int y, int z) {
}
