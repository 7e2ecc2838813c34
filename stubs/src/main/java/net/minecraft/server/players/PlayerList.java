package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public void add(ServerPlayer player) { players.add(player); }

    public ServerPlayer m_11259_(UUID uuid) {
        // Players whose m_213877_ is true are skipped here; Minecraft looks the uuid up in a map
        // without such a check.
        for (ServerPlayer p : players) if (!p.m_213877_() && p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (!p.m_213877_() && p.m_7755_().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
}
