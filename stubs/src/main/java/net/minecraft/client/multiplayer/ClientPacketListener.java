package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. A sent command goes straight to the integrated server. */
public class ClientPacketListener {
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) { this.server = server; }

    public void m_246623_(String command) { server.accept(command); }
}
