package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus();
}
