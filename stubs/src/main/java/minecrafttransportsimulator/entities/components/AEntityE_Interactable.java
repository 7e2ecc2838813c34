package minecrafttransportsimulator.entities.components;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import minecrafttransportsimulator.baseclasses.BoundingBox;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. An entity with collision boxes and one box that encloses them. */
public abstract class AEntityE_Interactable extends AEntityB_Existing {
    public final Set<BoundingBox> collisionBoxes = new HashSet<>();
    public BoundingBox encompassingBox;

    protected AEntityE_Interactable(AWrapperWorld world, UUID uniqueUUID, Point3D position) {
        super(world, uniqueUUID, position);
        encompassingBox = new BoundingBox(new Point3D(position.x, position.y, position.z), 0.5, 0.5, 0.5);
    }

    /** This stand-in's own rule: a unit box, 0.5 each way, centred on the entity's position. */
    public void updateEncompassingBox() {
        encompassingBox.globalCenter.x = position.x;
        encompassingBox.globalCenter.y = position.y;
        encompassingBox.globalCenter.z = position.z;
        encompassingBox.widthRadius = 0.5;
        encompassingBox.heightRadius = 0.5;
        encompassingBox.depthRadius = 0.5;
    }
}
