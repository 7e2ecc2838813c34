package net.minecraft.world.phys.shapes;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. A shape is either empty or a full block. */
public record VoxelShape(boolean empty) {
    public boolean m_83281_() { return empty; }
}
