package minecrafttransportsimulator.mcinterface;

import java.util.UUID;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.instances.EntityFluidTank;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.jsondefs.AJSONItem;
import minecrafttransportsimulator.jsondefs.JSONPart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Stand-in of Immersive Vehicles, not the mod: the Minecraft entity that carries a vehicle in its
 * field "entity", with the vehicle's uuid; its position follows the vehicle's.
 */
public class BuilderEntityVehicleF_Physics extends Entity {
    public static final EntityType<BuilderEntityVehicleF_Physics> TYPE = new EntityType<>("Vehicle", 2.0, 1.5);

    public final EntityVehicleF_Physics entity;

    public BuilderEntityVehicleF_Physics(Level level, EntityVehicleF_Physics entity) {
        super(TYPE, level);
        this.entity = entity;
        setUUID(entity.uniqueUUID);
        setPos(entity.position.x, entity.position.y, entity.position.z);
    }

    /** A car: one diesel engine with five forward gears, an empty 1000 mB tank, heading yaw degrees. */
    public static BuilderEntityVehicleF_Physics spawn(Level level, double x, double y, double z, double yaw) {
        JSONPart engine = new JSONPart();
        engine.systemName = "engine";
        engine.engine = new JSONPart.JSONPartEngine();
        engine.engine.fuelType = "diesel";
        engine.engine.idleRPM = 800;
        engine.engine.maxSafeRPM = 6000;
        AJSONItem car = new AJSONItem();
        car.systemName = "car";
        EntityVehicleF_Physics v = new EntityVehicleF_Physics(new AWrapperWorld(level.f_46443_), UUID.randomUUID(),
                new Point3D(x, y, z), car);
        v.setYaw(yaw);
        v.engines.add(new PartEngine(engine, 5));
        v.fuelTank = new EntityFluidTank(1000);
        BuilderEntityVehicleF_Physics e = new BuilderEntityVehicleF_Physics(level, v);
        level.addFreshEntity(e);
        return e;
    }

    /** One game tick: the vehicle's physics, then this entity follows it. */
    public void tick() {
        entity.update();
        setPos(entity.position.x, entity.position.y, entity.position.z);
    }
}
