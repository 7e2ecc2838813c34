package net.minecraft.util;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public final class Mth {
    private Mth() {}

    public static int m_14107_(double value) { return (int) Math.floor(value); }
}
