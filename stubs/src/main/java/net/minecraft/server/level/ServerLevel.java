package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class ServerLevel extends Level {
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(ResourceKey<Level> dimension) { super(dimension, false); }

    public Iterable<Entity> m_8583_() { return new ArrayList<>(entities()); }

    public boolean m_8602_(int cx, int cz, boolean add) {
        // x fills the high half and z the low, the reverse of ChunkPos.asLong.
        long key = (long) cx << 32 | cz & 0xFFFFFFFFL;
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public Set<Long> getForcedChunks() { return forcedChunks; }
}
