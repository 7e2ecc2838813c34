package minecrafttransportsimulator.jsondefs;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. */
public class AJSONItem {
    public String systemName;
}
