package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. The client's view of the integrated server's level: the same entities, with
 * the local player in place of its server-side twin.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;
    public LocalPlayer player;

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_(), true);
        this.server = server;
    }

    @Override
    public List<Entity> entities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.entities()) {
            out.add(player != null && e.m_20148_().equals(player.m_20148_()) ? player : e);
        }
        return out;
    }
}
