package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    protected String name;
    private double x, y, z;
    private boolean removed, shiftKeyDown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.name = type.m_20676_().getString();
    }

    public Level level() { return level; }

    public UUID m_20148_() { return uuid; }

    public String m_20149_() { return uuid.toString(); }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Component m_7755_() { return Component.m_237113_(name); }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Built fresh from the position on each call, where Minecraft keeps one box that setPos
     * updates.
     */
    public AABB m_20191_() {
        double w = type.width / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height, z + w);
    }

    public double m_20280_(Entity o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_213877_() { return removed; }

    /**
     * Only marks the entity removed; Minecraft also takes it out of its level.
     */
    public void discard() { removed = true; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    /** Entities other than players drop system messages. */
    public void m_213846_(Component message) {}
}
