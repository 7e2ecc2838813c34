package minecrafttransportsimulator.mcinterface;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. The Minecraft entity that carries a vehicle: same uuid, its position follows the vehicle's. */
public class BuilderEntityVehicleF_Physics extends Entity {
    public static final EntityType<BuilderEntityVehicleF_Physics> TYPE = new EntityType<>("Vehicle", 2.0, 1.5);

    public final EntityVehicleF_Physics entity;

    public BuilderEntityVehicleF_Physics(Level level, EntityVehicleF_Physics entity) {
        super(TYPE, level);
        this.entity = entity;
        setUUID(entity.uniqueUUID);
        tick();
    }

    public void tick() { setPos(entity.position.x, entity.position.y, entity.position.z); }
}
