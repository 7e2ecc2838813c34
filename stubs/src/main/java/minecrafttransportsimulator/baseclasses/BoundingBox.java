package minecrafttransportsimulator.baseclasses;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. A box by its centre and half extents. */
public class BoundingBox {
    public final Point3D globalCenter;
    public double widthRadius, heightRadius, depthRadius;

    public BoundingBox(Point3D center, double widthRadius, double heightRadius, double depthRadius) {
        this.globalCenter = center;
        this.widthRadius = widthRadius;
        this.heightRadius = heightRadius;
        this.depthRadius = depthRadius;
    }
}
