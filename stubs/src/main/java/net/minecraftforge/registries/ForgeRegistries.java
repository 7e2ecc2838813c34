package net.minecraftforge.registries;

import net.minecraft.world.item.Item;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. */
public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>();
}
