package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer m_81377_() { return server; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * The broadcast flag is ignored in this stub: only the player gets the message, where
     * Minecraft can also tell operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        if (player != null) player.m_213846_(message.get());
    }

    public void m_81352_(Component message) {
        if (player != null) player.m_213846_(Component.m_237113_("§c" + message.getString()));
    }
}
