/*
 * Posts PlayerInteractEvent.EntityInteract through the Forge event bus and checks what each click
 * leaves on the remote, the event's cancellation and the chat. A plain click on a vehicle carrier
 * binds it into the remote's fleet, a sneak click on a player or a vehicle marks a chase target
 * without binding, and a hand without the remote leaves the event untouched. The harness and its
 * player are shared by every test, while each test gets a new remote from freshRemote().
 */
package com.lorrira.collisionfix.autodrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.lorrira.collisionfix.ModHarness;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.mcinterface.BuilderEntityVehicleF_Physics;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Right clicks with the remote, posted as PlayerInteractEvent.EntityInteract. */
class RightClickVehicleBinderTest {
    private static ModHarness mod;
    /**
     * Replaced before each test by freshRemote(), so fleet, index and chase data from one test
     * never reach the next.
     */
    private ItemStack remote;

    @BeforeAll
    static void start() {
        mod = new ModHarness();
    }

    @BeforeEach
    void freshRemote() {
        remote = mod.freshRemote();
    }

    private PlayerInteractEvent.EntityInteract click(Entity target, boolean sneaking) {
        // Sneaking is set just for this post and cleared afterwards, so the next click starts out
        // not sneaking.
        mod.player.setShiftKeyDown(sneaking);
        PlayerInteractEvent.EntityInteract event =
                new PlayerInteractEvent.EntityInteract(mod.player, InteractionHand.MAIN_HAND, target);
        MinecraftForge.EVENT_BUS.post(event);
        mod.player.setShiftKeyDown(false);
        // Returned so that the caller can read isCanceled() and getCancellationResult() after the
        // handlers have run.
        return event;
    }

    private static BuilderEntityVehicleF_Physics carrier(EntityVehicleF_Physics v) {
        // Wraps an existing vehicle without adding it to the level; the stub's constructor copies
        // the vehicle's UUID and position onto the carrier, and those are what the handler sees on
        // the clicked entity.
        return new BuilderEntityVehicleF_Physics(mod.server.m_129783_(), v);
    }

    @Test
    void clickingVehiclesBindsThemIntoTheFleet() {
        // Preset to a nonzero index and enabled, so the checks below show that binding reset the
        // index to 0 and switched the remote off.
        AutoDriveItem.setCurrentIndex(remote, 3);
        AutoDriveItem.setEnabled(remote, true);
        EntityVehicleF_Physics a = mod.vehicle(3, 0, 0), b = mod.vehicle(6, 0, 0);

        PlayerInteractEvent.EntityInteract event = click(carrier(a), false);
        assertTrue(event.isCanceled());
        assertEquals(InteractionResult.SUCCESS, event.getCancellationResult());
        click(carrier(b), false);

        // The fleet keeps click order: a first, then b.
        assertEquals(List.of(a.uniqueUUID, b.uniqueUUID), AutoDriveItem.getFleet(remote));
        assertEquals(0, AutoDriveItem.getCurrentIndex(remote));
        assertFalse(AutoDriveItem.isEnabled(remote));
        // The chat line must report the fleet size of 2 after the second click.
        assertTrue(mod.lastChat().contains("车队共 2 台"), mod.lastChat());
        // This test never calls registerActiveVehicle, so the click itself must register b.
        assertEquals(b, PathWaypointStore.getVehicle(b.uniqueUUID));
    }

    @Test
    void sneakClickOnAnotherPlayerMarksThemAsChaseTarget() {
        ServerPlayer rival = mod.server.addPlayer("Rival", 2, 64, 0);
        PlayerInteractEvent.EntityInteract event = click(rival, true);
        assertTrue(event.isCanceled());
        assertEquals(rival.m_20148_(), AutoDriveItem.getChaseTarget(remote));
        assertEquals("player", AutoDriveItem.getChaseTargetType(remote));
        // A sneak click sets only the chase target; the remote stays unbound.
        assertFalse(AutoDriveItem.isBound(remote));
    }

    @Test
    void sneakClickOnAVehicleMarksItWithoutBinding() {
        EntityVehicleF_Physics v = mod.vehicle(3, 0, 0);
        PlayerInteractEvent.EntityInteract event = click(carrier(v), true);
        assertTrue(event.isCanceled());
        assertEquals(v.uniqueUUID, AutoDriveItem.getChaseTarget(remote));
        assertEquals("vehicle", AutoDriveItem.getChaseTargetType(remote));
        assertFalse(AutoDriveItem.isBound(remote));
        // "car" is the systemName that BuilderEntityVehicleF_Physics.spawn gives its vehicles.
        assertTrue(mod.lastChat().contains("车辆 car"), mod.lastChat());
    }

    @Test
    void handWithoutTheRemoteLeavesTheEventAlone() {
        mod.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerInteractEvent.EntityInteract event = click(carrier(mod.vehicle(3, 0, 0)), false);
        // An empty main hand means no handler cancels the event, and the remote stays unbound.
        assertFalse(event.isCanceled());
        assertNull(AutoDriveItem.getBoundVehicle(remote));
    }
}
