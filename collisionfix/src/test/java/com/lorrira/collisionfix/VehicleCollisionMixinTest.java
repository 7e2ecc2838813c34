/*
 * Checks the mixin's change to updateEncompassingBox, with the mixin applied by the Mixin library
 * at class load. With collision boxes present, the encompassing box must cover all of them. With
 * none, the method must still recompute the box and not keep a stale value.
 */
package com.lorrira.collisionfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import minecrafttransportsimulator.baseclasses.BoundingBox;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.jsondefs.AJSONItem;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

import org.junit.jupiter.api.Test;

/** The mixin, applied by the real Mixin library through the agent surefire starts. */
class VehicleCollisionMixinTest {

    private static EntityVehicleF_Physics vehicle() {
        // Each test builds its own vehicle at x 10, y 64, z 10, so no box state is shared between
        // tests.
        return new EntityVehicleF_Physics(new AWrapperWorld(false), UUID.randomUUID(), new Point3D(10, 64, 10), new AJSONItem());
    }

    @Test
    void encompassingBoxSpansAllCollisionBoxes() {
        EntityVehicleF_Physics v = vehicle();
        // x -1..3, y 0..2 and 1..6, z -4..-2 and 0..4
        v.collisionBoxes.add(new BoundingBox(new Point3D(0, 1, -3), 1, 1, 1));
        v.collisionBoxes.add(new BoundingBox(new Point3D(2, 3.5, 2), 1, 2.5, 2));
        v.updateEncompassingBox();
        BoundingBox box = v.encompassingBox;
        // The union spans x -1..3, y 0..6 and z -4..4. Each radius is half of a span and each
        // center is a midpoint: x gives radius 2 and center 1, y gives radius 3 and center 3, z
        // gives radius 4 and center 0.
        assertEquals(2, box.widthRadius, 1e-9);
        assertEquals(1, box.globalCenter.x, 1e-9);
        assertEquals(3, box.heightRadius, 1e-9);
        assertEquals(3, box.globalCenter.y, 1e-9);
        assertEquals(4, box.depthRadius, 1e-9);
        assertEquals(0, box.globalCenter.z, 1e-9);
    }

    @Test
    void withoutCollisionBoxesTheOriginalMethodRuns() {
        EntityVehicleF_Physics v = vehicle();
        // The stale radius of 9 proves the call recomputes; a box left untouched would still read
        // 9.
        v.encompassingBox.widthRadius = 9;
        v.updateEncompassingBox();
        // With an empty collisionBoxes list, the result is radius 0.5 centred on the vehicle's own
        // x of 10.
        assertEquals(0.5, v.encompassingBox.widthRadius, 1e-9);
        assertEquals(10, v.encompassingBox.globalCenter.x, 1e-9);
    }
}
