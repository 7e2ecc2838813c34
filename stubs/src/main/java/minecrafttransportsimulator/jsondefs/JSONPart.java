package minecrafttransportsimulator.jsondefs;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. */
public class JSONPart extends AJSONItem {
    public JSONPartEngine engine;

    public static class JSONPartEngine {
        public String fuelType;
        public int idleRPM;
        public int maxSafeRPM;
    }
}
