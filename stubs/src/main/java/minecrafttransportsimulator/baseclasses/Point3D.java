package minecrafttransportsimulator.baseclasses;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. */
public class Point3D {
    public double x, y, z;

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() { return String.format("(%.1f, %.1f, %.1f)", x, y, z); }
}
