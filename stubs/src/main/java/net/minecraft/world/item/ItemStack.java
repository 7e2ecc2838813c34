package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;
    private CompoundTag tag;

    public ItemStack(Item item) { this.item = item; }

    /**
     * EMPTY gives null here, where the game gives the air item.
     */
    public Item m_41720_() { return item; }

    public boolean m_41619_() { return item == null; }

    public boolean m_41782_() { return tag != null; }

    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public ItemStack m_41777_() {
        ItemStack out = new ItemStack(item);
        out.tag = tag == null ? null : tag.copy();
        return out;
    }
}
