package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. Blocks are air or solid. */
public record BlockState(boolean solid) {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState STONE = new BlockState(true);

    public boolean m_60795_() { return !solid; }

    public VoxelShape m_60812_(Level level, BlockPos pos) { return new VoxelShape(!solid); }
}
