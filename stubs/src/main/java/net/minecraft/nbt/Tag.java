package net.minecraft.nbt;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public interface Tag {
    /** Tag type id: 10 compound, 11 int array, 9 list. */
    byte getId();

    Tag copy();
}
