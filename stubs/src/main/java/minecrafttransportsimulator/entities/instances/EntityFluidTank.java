package minecrafttransportsimulator.entities.instances;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. */
public class EntityFluidTank {
    private final int maxLevel;
    private String fluid = "";
    private double fluidLevel;

    public EntityFluidTank(int maxLevel) { this.maxLevel = maxLevel; }

    public String getFluid() { return fluid; }

    public double getFluidLevel() { return fluidLevel; }

    public int getMaxLevel() { return maxLevel; }

    /** Takes out up to amount; the tank forgets its fluid once empty. Returns what was taken. */
    public double drain(double amount, boolean doDrain) {
        double taken = Math.min(amount, fluidLevel);
        if (doDrain) {
            fluidLevel -= taken;
            if (fluidLevel <= 0) fluid = "";
        }
        return taken;
    }

    /** Puts in up to amount of a fluid the tank is empty of or already holds. Returns what went in. */
    public double fill(String fluidName, String fluidMod, double amount, boolean doFill) {
        if (!fluid.isEmpty() && !fluid.equals(fluidName)) return 0;
        double put = Math.min(amount, maxLevel - fluidLevel);
        if (doFill && put > 0) {
            fluid = fluidName;
            fluidLevel += put;
        }
        return put;
    }
}
