/*
 * Checks the state that AutoDriveItem stores on a remote stack: how the fleet treats a single
 * bound vehicle, how waypoints are inserted and removed at the edges of the list, the speed
 * fallback, and how chase target and type are set and cleared together. The item is registered
 * once by constructing the mod and posting the registry event, so new stacks can be made from it.
 */
package com.lorrira.collisionfix.autodrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.lorrira.collisionfix.CollisionFix;

import minecrafttransportsimulator.baseclasses.Point3D;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The remote's stored state. */
class AutoDriveItemTest {
    private static Item remoteItem;

    @BeforeAll
    static void registerItem() {
        // Constructing the mod attaches its item register to the mod bus, and posting
        // RegisterEvent then makes AUTO_DRIVE_REMOTE.get() resolve.
        new CollisionFix();
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent());
        remoteItem = CollisionFix.AUTO_DRIVE_REMOTE.get();
    }

    @Test
    void legacySingleVehicleKeyActsAsFleetUntilCleared() {
        ItemStack stack = new ItemStack(remoteItem);
        UUID old = UUID.randomUUID();
        AutoDriveItem.setBoundVehicle(stack, old);
        // A vehicle set with setBoundVehicle is read back by getFleet as a fleet of one.
        assertEquals(List.of(old), AutoDriveItem.getFleet(stack));

        AutoDriveItem.addFleet(stack, old);
        // Adding a UUID that is already in the fleet does not duplicate it, even when it came from
        // setBoundVehicle.
        assertEquals(List.of(old), AutoDriveItem.getFleet(stack));
        UUID second = UUID.randomUUID();
        AutoDriveItem.addFleet(stack, second);
        assertEquals(List.of(old, second), AutoDriveItem.getFleet(stack));

        AutoDriveItem.clearFleet(stack);
        // clearFleet also removes the vehicle set with setBoundVehicle.
        assertTrue(AutoDriveItem.getFleet(stack).isEmpty());
    }

    @Test
    void insertPastEndAppendsAndRemoveOutOfRangeChangesNothing() {
        ItemStack stack = new ItemStack(remoteItem);
        AutoDriveItem.addWaypoint(stack, new Point3D(1, 2, 3));
        AutoDriveItem.insertWaypoint(stack, 0, new Point3D(0, 0, 0));
        AutoDriveItem.insertWaypoint(stack, 99, new Point3D(9, 9, 9));
        List<Point3D> wps = AutoDriveItem.getWaypoints(stack);
        assertEquals(3, wps.size());
        assertEquals(0, wps.get(0).x);
        assertEquals(1, wps.get(1).x);
        // Starting from [x 1], inserting at 0 gives [0, 1], and inserting at 99 appends, giving
        // [0, 1, 9].
        assertEquals(9, wps.get(2).x);

        assertNull(AutoDriveItem.removeWaypoint(stack, 3));
        assertNull(AutoDriveItem.removeWaypoint(stack, -1));
        // Indexes 3 and -1 are both outside 0..2, so each returns null and the count stays 3.
        assertEquals(3, AutoDriveItem.getWaypointCount(stack));
        assertEquals(1, AutoDriveItem.removeWaypoint(stack, 1).x);
        // Removing index 1 returns the point at x 1 and shifts x 9 down to index 1.
        assertEquals(9, AutoDriveItem.getWaypoints(stack).get(1).x);
    }

    @Test
    void speedFallsBackTo80WithoutAPositiveValue() {
        ItemStack stack = new ItemStack(remoteItem);
        assertEquals(80.0, AutoDriveItem.getTargetSpeed(stack));
        AutoDriveItem.setTargetSpeed(stack, -5);
        // A new stack reads 80, and storing -5 still reads 80; only a positive value such as 50 is
        // kept.
        assertEquals(80.0, AutoDriveItem.getTargetSpeed(stack));
        AutoDriveItem.setTargetSpeed(stack, 50);
        assertEquals(50.0, AutoDriveItem.getTargetSpeed(stack));
    }

    @Test
    void chaseTargetAndTypeAreWrittenAndClearedTogether() {
        ItemStack stack = new ItemStack(remoteItem);
        UUID id = UUID.randomUUID();
        AutoDriveItem.setChaseVehicle(stack, id);
        assertEquals(id, AutoDriveItem.getChaseTarget(stack));
        assertEquals("vehicle", AutoDriveItem.getChaseTargetType(stack));
        AutoDriveItem.setChaseTarget(stack, id);
        // Each setter also writes the type: setChaseVehicle gives "vehicle" and setChaseTarget
        // gives "player".
        assertEquals("player", AutoDriveItem.getChaseTargetType(stack));
        AutoDriveItem.setChaseVehicle(stack, id);

        AutoDriveItem.clearChase(stack);
        assertNull(AutoDriveItem.getChaseTarget(stack));
        // After clearChase the target is null and the type reads "player" again, even though the
        // last setter used was setChaseVehicle.
        assertEquals("player", AutoDriveItem.getChaseTargetType(stack));
        assertTrue(!AutoDriveItem.isChaseMode(stack));
    }
}
