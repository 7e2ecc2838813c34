/*
 * Drives AutoDrive missions on a ModHarness server and checks what one or more server ticks leave
 * on the stub vehicle: throttle, rudder, brake, engine, fuel, forced chunks. Each test builds a
 * remote with the vehicle in its fleet, lays a waypoint loop, runs "autodrive start" and then
 * ticks. All tests share the one harness built in start(), and each places its vehicle at
 * coordinates of its own.
 */
package com.lorrira.collisionfix.autodrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.lorrira.collisionfix.ModHarness;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.mcinterface.BuilderEntityVehicleF_Physics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Missions driven by the server tick that CollisionFix.onServerTick receives. */
class PathWaypointStoreTest {
    private static ModHarness mod;

    @BeforeAll
    static void start() {
        mod = new ModHarness();
    }

    /** A fresh remote with vehicle v registered in its fleet, as a right click leaves it. */
    private static ItemStack remoteFor(EntityVehicleF_Physics v) {
        ItemStack remote = mod.freshRemote();
        AutoDriveItem.addFleet(remote, v.uniqueUUID);
        // Tests that skip this call rely on the periodic scan to find the vehicle, as
        // aVehicleNeverClickedIsFoundByTheScanAndDriven does.
        PathWaypointStore.registerActiveVehicle(v);
        return remote;
    }

    /**
     * Lays three waypoints around a 30-block square whose fourth corner is (ox, oz); for example
     * loop(remote, 300, 0) gives (300, 64, 30), (330, 64, 30) and (330, 64, 0).
     */
    private static void loop(ItemStack remote, double ox, double oz) {
        AutoDriveItem.addWaypoint(remote, new Point3D(ox, 64, oz + 30));
        AutoDriveItem.addWaypoint(remote, new Point3D(ox + 30, 64, oz + 30));
        AutoDriveItem.addWaypoint(remote, new Point3D(ox + 30, 64, oz));
    }

    @Test
    void oneTickOfAStartedMissionWritesThrottleAndRudder() {
        EntityVehicleF_Physics v = mod.vehicle(0, 0, 0);
        ItemStack remote = remoteFor(v);
        loop(remote, 0, 0);
        // The rudder is preset to 9, so reading 0 after the tick shows the tick wrote it rather
        // than leaving the default.
        v.rudderInputVar.setTo(9, true);
        mod.run("autodrive start");
        mod.serverTick();

        assertTrue(v.throttleVar.currentValue > 0, "throttle " + v.throttleVar.currentValue);
        assertEquals(0, v.rudderInputVar.currentValue, 1e-9, "the first 6 blocks from the start are driven straight");
        assertEquals(0, v.brakeVar.currentValue);
        assertTrue(v.engines.get(0).running);
        // Spawned tanks start empty (1000 mB capacity in the stub), so a level of 900 or more can
        // only come from the mission refuelling.
        assertTrue(v.fuelTank.getFluidLevel() >= 900, "refuelled to " + v.fuelTank.getFluidLevel());
    }

    @Test
    void awayFromTheStartTheRudderTurnsTowardsThePath() {
        EntityVehicleF_Physics v = mod.vehicle(200, 0, 0);
        ItemStack remote = remoteFor(v);
        // heading +z with the loop's next point to its +x side
        loop(remote, 300, 0);
        mod.run("autodrive start");
        // Moved after the start command, so at the tick the vehicle stands 90 blocks from where
        // the mission began, past the straight-driven stretch; the next point (300, 30) then lies
        // 10 blocks to +x and 30 ahead, about 18 degrees of yaw.
        v.position.x = 290;
        mod.serverTick();
        // the rudder is written negated: negative turns towards larger yaw (+x)
        assertTrue(v.rudderInputVar.currentValue < 0, "rudder " + v.rudderInputVar.currentValue);
        // Input and angle must match, since the stub's physics turns by rudderAngleVar alone.
        assertEquals(v.rudderInputVar.currentValue, v.rudderAngleVar.currentValue);
    }

    @Test
    void chaseWhoseTargetIsGoneBrakes() {
        EntityVehicleF_Physics v = mod.vehicle(0, 400, 0);
        ItemStack remote = remoteFor(v);
        mod.run("autodrive start");
        // A random UUID names no vehicle in the world, so the chase target cannot be found.
        mod.run("autodrive chase vehicle " + UUID.randomUUID() + " 2");
        // Throttle is preset to 1 so that reading 0 shows the tick cleared it.
        v.throttleVar.setTo(1, true);
        mod.serverTick();

        assertEquals(0, v.throttleVar.currentValue);
        assertEquals(1, v.brakeVar.currentValue);
        // In the stub, setTo marks a variable active whenever its value is nonzero.
        assertTrue(v.brakeVar.isActive);
    }

    @Test
    void aVehicleNeverClickedIsFoundByTheScanAndDriven() {
        EntityVehicleF_Physics v = mod.vehicle(0, -400, 0);
        ItemStack remote = mod.freshRemote();
        AutoDriveItem.addFleet(remote, v.uniqueUUID);
        loop(remote, 0, -400);
        mod.run("autodrive start");
        // a mission without its vehicle brings the next scan within 40 ticks
        for (int i = 0; i < 42; i++) mod.serverTick();

        // This test never calls registerActiveVehicle, so getVehicle returning v proves the scan
        // registered it.
        assertEquals(v, PathWaypointStore.getVehicle(v.uniqueUUID));
        assertTrue(v.throttleVar.currentValue > 0, "throttle " + v.throttleVar.currentValue);
    }

    @Test
    void aVehicleInTheNetherProbesAndLoadsTheNether() {
        ServerLevel nether = mod.server.m_129880_(Level.NETHER);
        // Yaw 0 heads the vehicle along +z, because the stub's setYaw sets the heading to (sin 0,
        // cos 0) = (0, 1).
        EntityVehicleF_Physics v = BuilderEntityVehicleF_Physics.spawn(nether, 0, 64, 1200, 0).entity;
        ItemStack remote = mod.freshRemote();
        AutoDriveItem.addFleet(remote, v.uniqueUUID);
        loop(remote, 0, 1200);
        // a wall 8 blocks ahead in the nether; the overworld there is open
        nether.setBlock(new BlockPos(0, 64, 1208), BlockState.STONE);
        mod.run("autodrive start");
        for (int i = 0; i < 42; i++) mod.serverTick();

        assertEquals(v, PathWaypointStore.getVehicle(v.uniqueUUID));
        // Braking to a stop shows the obstacle probe read the nether, the vehicle's own level, and
        // not the open overworld at the same spot.
        assertEquals(0, v.throttleVar.currentValue);
        assertEquals(1, v.brakeVar.currentValue);
        assertFalse(nether.getForcedChunks().isEmpty());
    }

    @Test
    void forcedChunksAreReleasedWhenTheServerStops() {
        EntityVehicleF_Physics v = mod.vehicle(0, 800, 0);
        loop(remoteFor(v), 0, 800);
        mod.run("autodrive start");
        mod.serverTick();
        mod.serverTick();
        assertFalse(mod.server.m_129783_().getForcedChunks().isEmpty());

        // Checked right after post, so the stopping handler must release the chunks during the
        // post itself.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(mod.server));
        assertTrue(mod.server.m_129783_().getForcedChunks().isEmpty());
    }
}
