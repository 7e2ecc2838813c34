package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. Posted on each mod bus once the mods are constructed. */
public class RegisterEvent extends Event {
}
