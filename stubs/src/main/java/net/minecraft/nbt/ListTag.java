package net.minecraft.nbt;

import java.util.ArrayList;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() { return 9; }

    /** The id of the elements, 0 when empty. */
    public byte elementType() { return isEmpty() ? 0 : get(0).getId(); }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) out.add(t.copy());
        return out;
    }
}
