package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name) { super(level, name); }
}
