package net.minecraft.nbt;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class IntArrayTag implements Tag {
    public final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public byte getId() { return 11; }

    public Tag copy() { return new IntArrayTag(data.clone()); }
}
