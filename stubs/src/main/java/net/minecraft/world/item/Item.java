package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class Item {
    private final int maxStackSize;

    public Item(Properties props) { this.maxStackSize = props.maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }

    public InteractionResult m_6225_(UseOnContext ctx) { return InteractionResult.PASS; }

    /**
     * Always passes; the game's item instead starts eating, or fails, when the item is edible.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }
    }
}
