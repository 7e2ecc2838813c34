package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = new EntityType<>("Player", 0.6, 1.8);

    private final String description;
    public final double width, height;

    public EntityType(String description, double width, double height) {
        this.description = description;
        this.width = width;
        this.height = height;
    }

    public Component m_20676_() { return Component.m_237113_(description); }
}
