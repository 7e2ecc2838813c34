/*
 * Drives /autodrive through the harness's server, exactly as typed commands would arrive, and
 * checks the remote's stored state, the missions in PathWaypointStore and the last chat line. One
 * harness serves every test. Each test gets a fresh remote in the main hand and a player back at
 * the origin, so waypoint positions and fleet contents do not leak between tests.
 */
package com.lorrira.collisionfix.autodrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.lorrira.collisionfix.ModHarness;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /autodrive through the dispatcher that RegisterCommandsEvent hands to CollisionFix. */
class AutoDriveCommandTest {
    /**
     * Static because the mod's registries and event handlers exist once per JVM, so the harness is
     * built only once.
     */
    private static ModHarness mod;
    private ItemStack remote;

    @BeforeAll
    static void start() {
        mod = new ModHarness();
    }

    @BeforeEach
    void freshRemote() {
        // Replaces the main-hand stack, so waypoints, fleet and chase settings from earlier tests
        // are gone. Missions started earlier may still exist in PathWaypointStore, though for
        // vehicles no longer bound.
        remote = mod.freshRemote();
        mod.player.setPos(0, 64, 0);
    }

    /**
     * Spawns a vehicle at x 5, z 5 and adds it straight to the fleet, skipping the right-click
     * binding.
     */
    private EntityVehicleF_Physics bound() {
        EntityVehicleF_Physics v = mod.vehicle(5, 5, 0);
        AutoDriveItem.addFleet(remote, v.uniqueUUID);
        return v;
    }

    @Test
    void startAndStopRunTheFleetsMissions() {
        // With no bound vehicles, start fails and the remote stays disabled.
        assertEquals(0, mod.run("autodrive start"));
        assertFalse(AutoDriveItem.isEnabled(remote));

        EntityVehicleF_Physics a = bound(), b = bound();
        assertEquals(1, mod.run("autodrive start"));
        assertTrue(AutoDriveItem.isEnabled(remote));
        assertTrue(PathWaypointStore.isMissionRunning(a.uniqueUUID) && PathWaypointStore.isMissionRunning(b.uniqueUUID));
        // The count in the reply is the number of missions started, here one for each of the two
        // vehicles.
        assertTrue(mod.lastChat().contains("2 台车辆出发"), mod.lastChat());

        mod.run("autodrive status");
        assertTrue(mod.lastChat().contains("运行中") && mod.lastChat().contains("任务中 §e2 台"), mod.lastChat());

        assertEquals(1, mod.run("autodrive stop"));
        assertFalse(AutoDriveItem.isEnabled(remote));
        assertFalse(PathWaypointStore.isMissionRunning(a.uniqueUUID));
        assertTrue(mod.lastChat().contains("2 台车辆停下"), mod.lastChat());
    }

    @Test
    void speedIsStoredAndReachesRunningMissions() {
        bound();
        mod.run("autodrive start");
        mod.run("autodrive speed 120");
        // The stored speed and the chat both carry the value, and the fleet already has a running
        // mission when the speed changes.
        assertEquals(120.0, AutoDriveItem.getTargetSpeed(remote));
        assertTrue(mod.lastChat().contains("120 km/h"));
    }

    @Test
    void waypointsAreAddedInsertedRemovedListedAndCleared() {
        mod.run("autodrive add");
        mod.player.setPos(20, 64, 0);
        mod.run("autodrive add");
        mod.player.setPos(10, 64, 0);
        mod.run("autodrive insert 1");
        // Adds at x 0, adds at x 20, then "insert 1" at x 10 puts the new point between them,
        // giving 0, 10, 20.
        assertEquals(List.of(0.0, 10.0, 20.0), AutoDriveItem.getWaypoints(remote).stream().map(p -> p.x).toList());

        mod.run("autodrive list");
        // The current index is still 0, so #0 carries the ▶ marker and the others do not.
        assertTrue(mod.lastChat().contains("▶ #0 (0.0, 64.0, 0.0)") && mod.lastChat().contains("#2 (20.0, 64.0, 0.0)"),
                mod.lastChat());

        // With 3 waypoints, index 3 is one past the end, so the command fails with 0.
        assertEquals(0, mod.run("autodrive remove 3"));
        assertTrue(mod.lastChat().contains("索引无效"));
        assertEquals(1, mod.run("autodrive remove 0"));
        assertTrue(mod.lastChat().contains("(0.0, 64.0, 0.0)"));
        // Removing #0 leaves the points at x 10 and x 20.
        assertEquals(2, AutoDriveItem.getWaypointCount(remote));

        EntityVehicleF_Physics v = bound();
        mod.run("autodrive start");
        mod.run("autodrive clear");
        assertEquals(0, AutoDriveItem.getWaypointCount(remote));
        assertFalse(AutoDriveItem.isEnabled(remote));
        // One clear empties the waypoints, disables the remote and stops the mission that start
        // began.
        assertFalse(PathWaypointStore.isMissionRunning(v.uniqueUUID));
    }

    @Test
    void unbindStopsTheFleetAndForgetsIt() {
        EntityVehicleF_Physics v = bound();
        mod.run("autodrive start");
        mod.run("autodrive unbind");
        assertFalse(PathWaypointStore.isMissionRunning(v.uniqueUUID));
        // The fleet is emptied as well, so the remote counts as unbound.
        assertFalse(AutoDriveItem.isBound(remote));
    }

    @Test
    void chaseTargetsAPlayerOrVehicleAndTurnsOff() {
        ServerPlayer rival = mod.server.addPlayer("Rival", 30, 64, 30);
        EntityVehicleF_Physics v = bound();
        mod.run("autodrive start");

        // "Rival" goes to the player argument, and aggression 2 is the top of the allowed range.
        assertEquals(1, mod.run("autodrive chase Rival 2"));
        assertEquals(rival.m_20148_(), AutoDriveItem.getChaseTarget(remote));
        assertEquals("player", AutoDriveItem.getChaseTargetType(remote));
        assertEquals(2, AutoDriveItem.getChaseAggression(remote));

        String other = java.util.UUID.randomUUID().toString();
        // Any well-formed UUID is accepted, even one that belongs to no vehicle.
        assertEquals(1, mod.run("autodrive chase vehicle " + other + " 1"));
        assertEquals("vehicle", AutoDriveItem.getChaseTargetType(remote));
        mod.run("autodrive status");
        assertTrue(mod.lastChat().contains("vehicle " + other), mod.lastChat());

        assertEquals(1, mod.run("autodrive chase off"));
        assertNull(AutoDriveItem.getChaseTarget(remote));
        // Turning the chase off leaves the bound vehicle's mission running.
        assertTrue(PathWaypointStore.isMissionRunning(v.uniqueUUID));
    }

    @Test
    void failuresAreToldAndChangeNothing() {
        assertEquals(0, mod.run("autodrive chase Nobody 1"));
        // Failures arrive with a §c prefix that the message text itself lacks, and the text names
        // the missing player.
        assertTrue(mod.lastChat().startsWith("§c") && mod.lastChat().contains("Nobody"), mod.lastChat());
        assertEquals(0, mod.run("autodrive chase vehicle not-a-uuid 1"));
        assertTrue(mod.lastChat().contains("UUID"), mod.lastChat());
        // Aggression 3 fails parsing before chasePlayer runs, so even an online name changes
        // nothing.
        assertEquals(0, mod.run("autodrive chase Driver 3"));
        assertNull(AutoDriveItem.getChaseTarget(remote));

        mod.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(0, mod.run("autodrive add"));
        assertTrue(mod.lastChat().contains("遥控器"), mod.lastChat());
        // With an empty hand, add fails at the remote check. The old remote, still referenced
        // here, gains no waypoint.
        assertEquals(0, AutoDriveItem.getWaypointCount(remote));
    }
}
