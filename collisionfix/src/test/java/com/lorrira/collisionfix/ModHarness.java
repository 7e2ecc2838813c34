package com.lorrira.collisionfix;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.mcinterface.BuilderEntityVehicleF_Physics;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The mod as Forge joins it: CollisionFix constructed under a mod loading context, the registry
 * event on its mod bus, then a server (which posts RegisterCommandsEvent) with one player holding
 * a fresh remote. One per test JVM, as the mod's statics are one per game.
 */
public final class ModHarness {
    public final MinecraftServer server;
    public final ServerPlayer player;
    public ItemStack remote;

    public ModHarness() {
        new CollisionFix();
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent());
        server = new MinecraftServer();
        player = server.addPlayer("Driver", 0, 64, 0);
        freshRemote();
    }

    public ItemStack freshRemote() {
        remote = new ItemStack(CollisionFix.AUTO_DRIVE_REMOTE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        return remote;
    }

    public EntityVehicleF_Physics vehicle(double x, double z, double yaw) {
        return BuilderEntityVehicleF_Physics.spawn(server.m_129783_(), x, 64, z, yaw).entity;
    }

    public int run(String command) {
        return server.runCommand(player, command);
    }

    public String lastChat() {
        return player.chat.get(player.chat.size() - 1);
    }

    public void serverTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
