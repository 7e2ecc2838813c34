package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. The client's twin of a server player: same uuid, name, position and chat. */
public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;
    private final ServerPlayer twin;

    public LocalPlayer(ClientLevel level, ServerPlayer twin, ClientPacketListener connection) {
        super(level, twin.m_7755_().getString());
        this.twin = twin;
        this.f_108617_ = connection;
        this.chat = twin.chat;
        setUUID(twin.m_20148_());
        syncFromServer();
    }

    /** Takes the server-side position, as the client does from movement packets. */
    public void syncFromServer() { setPos(twin.m_20185_(), twin.m_20186_(), twin.m_20189_()); }
}
