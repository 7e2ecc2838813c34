package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.mcinterface.BuilderEntityVehicleF_Physics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stand-in of the game, not Minecraft: an integrated server with an overworld and one player
 * holding the AutoDrive remote, and its client. Reads one command a line and prints chat,
 * command feedback and what it was asked to show. Lines: "/command", "tick [n]",
 * "vehicle x y z [yaw]", "player name x y z", "tp x y z", "wall x y z", "click N",
 * "sneak-click N", "use", "press LABEL", "screen", "show N"; N numbers spawned entities from 1.
 */
public class Game {
    private final PrintStream out;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    private final List<Entity> spawned = new ArrayList<>();
    private int chatShown;

    public Game(PrintStream out) {
        this.out = out;
        server = new MinecraftServer();
        level = server.m_129783_();
        player = server.addPlayer("Player", 0, 64, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue("collisionfix:auto_drive_remote")));
        client = new Minecraft(480, 320);
        ClientLevel clientLevel = new ClientLevel(level);
        client.f_91073_ = clientLevel;
        // Commands the client sends are echoed and then run on the server at once, on the same
        // thread, with no packet in between.
        client.f_91074_ = clientLevel.player = new LocalPlayer(clientLevel, player, new ClientPacketListener(command -> {
            out.println("[send] /" + command);
            server.runCommand(player, command);
        }));
    }

    public void play(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            out.println("> " + line);
            handle(line.trim());
        }
        ServerLifecycleHooks.handleServerStopping(server);
        out.println("server stopped");
    }

    public void handle(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "vehicle" -> {
                    Entity e = BuilderEntityVehicleF_Physics.spawn(level, d(w[1]), d(w[2]), d(w[3]), w.length > 4 ? d(w[4]) : 0);
                    spawned.add(e);
                    out.println("vehicle " + spawned.size() + " uuid " + e.m_20149_());
                }
                case "player" -> {
                    spawned.add(server.addPlayer(w[1], d(w[2]), d(w[3]), d(w[4])));
                    out.println("player " + spawned.size() + " " + w[1]);
                }
                case "tp" -> {
                    player.setPos(d(w[1]), d(w[2]), d(w[3]));
                    // Nothing copies positions during ticks here, so a teleport has to push the
                    // server position to the client twin by hand.
                    client.f_91074_.syncFromServer();
                }
                case "wall" -> level.setBlock(new BlockPos((int) d(w[1]), (int) d(w[2]), (int) d(w[3])), BlockState.STONE);
                case "click", "sneak-click" -> {
                    player.setShiftKeyDown(w[0].startsWith("sneak"));
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND,
                            spawned.get(Integer.parseInt(w[1]) - 1)));
                    player.setShiftKeyDown(false);
                }
                case "use" -> {
                    LocalPlayer local = client.f_91074_;
                    // The client twin keeps its own hands, so the server player's held stack is
                    // handed to it before use runs, and use runs on this client side only.
                    local.setItemInHand(InteractionHand.MAIN_HAND, player.m_21205_());
                    local.m_21205_().m_41720_().m_7203_(client.f_91073_, local, InteractionHand.MAIN_HAND);
                }
                case "press" -> press(line.substring(5).trim());
                case "screen" -> screen();
                case "show" -> show(Integer.parseInt(w[1]));
                default -> {
                    if (line.startsWith("/")) server.runCommand(player, line.substring(1));
                    else out.println("unknown: " + line);
                }
            }
        } catch (RuntimeException e) {
            out.println("bad line '" + line + "': " + e);
        }
        while (chatShown < player.chat.size()) out.println("[chat] " + plain(player.chat.get(chatShown++)));
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            // Each tick runs the server events, then the spawned vehicles, then the client events,
            // all on one thread in this fixed order.
            for (Entity e : spawned) if (e instanceof BuilderEntityVehicleF_Physics v) v.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        out.println("ticked " + n + (client.f_91080_ != null ? ", screen open: " + client.f_91080_.getClass().getSimpleName() : ""));
    }

    private void press(String label) {
        if (client.f_91080_ == null) {
            out.println("no screen open");
            return;
        }
        for (Button b : client.f_91080_.buttons()) {
            if (b.m_6035_().getString().equals(label)) {
                b.m_5691_();
                return;
            }
        }
        out.println("no button '" + label + "'");
    }

    private void screen() {
        if (client.f_91080_ == null) {
            out.println("no screen open");
            return;
        }
        GuiGraphics g = new GuiGraphics();
        client.f_91080_.m_88315_(g, 0, 0, 0);
        for (String s : g.text) out.println("| " + plain(s));
    }

    private void show(int n) {
        EntityVehicleF_Physics v = ((BuilderEntityVehicleF_Physics) spawned.get(n - 1)).entity;
        PartEngine engine = v.engines.get(0);
        out.printf("vehicle %d pos=%s heading=%.0f speed=%.1f km/h rudder=%.1f throttle=%.2f brake=%.1f gear=%.0f rpm=%.0f fuel=%.0f %s%n",
                n, v.position, Math.toDegrees(Math.atan2(v.headingVector.x, v.headingVector.z)), v.indicatedSpeed * 3.6,
                v.rudderAngleVar.currentValue, v.throttleVar.currentValue, v.brakeVar.currentValue,
                engine.currentGearVar.currentValue, engine.rpm, v.fuelTank.getFluidLevel(), v.fuelTank.getFluid());
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static String plain(String s) { return s.replaceAll("§.", ""); }
}
