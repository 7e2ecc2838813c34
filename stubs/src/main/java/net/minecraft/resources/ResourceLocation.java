package net.minecraft.resources;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() { return namespace + ":" + path; }
}
