package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.jsondefs.JSONPart;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. Gears run from reverse (-1) through neutral (0) to forwardsGears. */
public class PartEngine {
    public final JSONPart definition;
    public final int forwardsGears;
    public final ComputedVariable currentGearVar = new ComputedVariable("engine_gear");
    public final ComputedVariable magnetoVar = new ComputedVariable("engine_magneto");
    public boolean running;
    public double rpm;

    public PartEngine(JSONPart definition, int forwardsGears) {
        this.definition = definition;
        this.forwardsGears = forwardsGears;
    }

    public boolean shiftUp() {
        if (currentGearVar.currentValue >= forwardsGears) return false;
        currentGearVar.setTo(currentGearVar.currentValue + 1, true);
        return true;
    }

    public boolean shiftDown() {
        if (currentGearVar.currentValue <= -1) return false;
        currentGearVar.setTo(currentGearVar.currentValue - 1, true);
        return true;
    }

    /** Starts only with the magneto on. */
    public void startEngine() {
        if (!magnetoVar.isActive) return;
        running = true;
        rpm = Math.max(rpm, definition.engine.idleRPM);
    }
}
