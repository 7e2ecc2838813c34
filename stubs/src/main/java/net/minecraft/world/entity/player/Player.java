package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. A player keeps the chat lines it was sent. */
public class Player extends LivingEntity {
    public List<String> chat = new ArrayList<>();

    public Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    public void m_213846_(Component message) { chat.add(message.getString()); }

    public void m_5661_(Component message, boolean actionBar) { chat.add(message.getString()); }
}
