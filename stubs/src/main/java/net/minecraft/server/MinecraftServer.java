package net.minecraft.server;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. An overworld and a nether, a player list and the command dispatcher that mods fill. */
public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final ServerLevel nether = new ServerLevel(Level.NETHER);
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Starts the server: it becomes the current one and mods register their commands. */
    public MinecraftServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public ServerLevel m_129783_() { return overworld; }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return dimension.equals(Level.NETHER) ? nether : overworld; }

    public Iterable<ServerLevel> m_129785_() { return List.of(overworld, nether); }

    public PlayerList m_6846_() { return playerList; }

    public ServerPlayer addPlayer(String name, double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(overworld, name);
        p.setPos(x, y, z);
        overworld.addFreshEntity(p);
        playerList.add(p);
        return p;
    }

    /** Runs a command line (without its slash) as the player; a failure is told to the player. */
    public int runCommand(ServerPlayer player, String command) {
        try {
            return dispatcher.execute(command, new CommandSourceStack(this, player));
        } catch (CommandSyntaxException e) {
            player.m_213846_(Component.m_237113_("§c" + e.getMessage()));
            return 0;
        }
    }
}
