package minecrafttransportsimulator.baseclasses;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. A named vehicle variable that keeps what is written to it. */
public class ComputedVariable {
    public final String variableKey;
    public double currentValue;
    public boolean isActive;

    public ComputedVariable(String variableKey) { this.variableKey = variableKey; }

    public void setTo(double value, boolean sendPacket) {
        currentValue = value;
        isActive = value != 0;
    }

    public void setActive(boolean active, boolean sendPacket) { setTo(active ? 1 : 0, sendPacket); }
}
