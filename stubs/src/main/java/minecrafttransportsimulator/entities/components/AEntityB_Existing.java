package minecrafttransportsimulator.entities.components;

import java.util.UUID;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. An entity that exists in a world at a position. */
public abstract class AEntityB_Existing {
    public final AWrapperWorld world;
    public final UUID uniqueUUID;
    public final Point3D position;

    protected AEntityB_Existing(AWrapperWorld world, UUID uniqueUUID, Point3D position) {
        this.world = world;
        this.uniqueUUID = uniqueUUID;
        this.position = position;
    }
}
