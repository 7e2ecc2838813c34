package net.minecraft.resources;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public record ResourceKey<T>(ResourceLocation location) {
    public ResourceLocation m_135782_() { return location; }
}
