package minecrafttransportsimulator.entities.instances;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityE_Interactable;
import minecrafttransportsimulator.jsondefs.AJSONItem;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

/**
 * Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. Its physics is a small kinematic step per tick: throttle in a
 * forward or reverse gear of a running engine pushes, brake and drag slow, the rudder turns
 * the heading as a car's front wheels do.
 */
public class EntityVehicleF_Physics extends AEntityE_Interactable {
    public final AJSONItem definition;
    public final Point3D headingVector = new Point3D(0, 0, 1);
    /** Blocks per tick. */
    public final Point3D velocity = new Point3D(0, 0, 0);
    /** Metres per second. */
    public double indicatedSpeed;
    public final ComputedVariable rudderInputVar = new ComputedVariable("rudder_input");
    public final ComputedVariable rudderAngleVar = new ComputedVariable("rudder_angle");
    public final ComputedVariable throttleVar = new ComputedVariable("throttle");
    public final ComputedVariable brakeVar = new ComputedVariable("brake");
    public final ComputedVariable parkingBrakeVar = new ComputedVariable("p_brake");
    public final List<PartEngine> engines = new ArrayList<>();
    public EntityFluidTank fuelTank;
    public boolean enginesOn, enginesRunning;

    public EntityVehicleF_Physics(AWrapperWorld world, UUID uniqueUUID, Point3D position, AJSONItem definition) {
        super(world, uniqueUUID, position);
        this.definition = definition;
    }

    /** Heading as yaw in degrees, atan2(x, z). */
    public void setYaw(double yawDeg) {
        headingVector.x = Math.sin(Math.toRadians(yawDeg));
        headingVector.z = Math.cos(Math.toRadians(yawDeg));
    }

    public void update() {
        double gear = 0;
        for (PartEngine e : engines) if (e.running) gear = e.currentGearVar.currentValue;
        double v = indicatedSpeed;
        double slow = Math.min(Math.abs(v), brakeVar.currentValue * 1.5 + Math.abs(v) * 0.01);
        v += Math.signum(gear) * throttleVar.currentValue * 0.5 - Math.signum(v) * slow;
        indicatedSpeed = parkingBrakeVar.isActive ? 0 : v;
        // A 3 m wheelbase; a negative rudder turns towards larger yaw, as the rudder is written.
        double yaw = Math.atan2(headingVector.x, headingVector.z)
                - Math.tan(Math.toRadians(rudderAngleVar.currentValue)) * indicatedSpeed / 20 / 5;
        setYaw(Math.toDegrees(yaw));
        velocity.x = headingVector.x * indicatedSpeed / 20;
        velocity.z = headingVector.z * indicatedSpeed / 20;
        position.x += velocity.x;
        position.z += velocity.z;
        updateEncompassingBox();
    }
}
