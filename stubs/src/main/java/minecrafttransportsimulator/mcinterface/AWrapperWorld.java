package minecrafttransportsimulator.mcinterface;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. */
public class AWrapperWorld {
    private final boolean client;

    public AWrapperWorld(boolean client) { this.client = client; }

    public boolean isClient() { return client; }
}
