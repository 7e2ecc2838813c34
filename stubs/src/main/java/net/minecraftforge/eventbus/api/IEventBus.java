package net.minecraftforge.eventbus.api;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. */
public interface IEventBus {
    /** An object: its @SubscribeEvent instance methods; a Class: its static ones. */
    void register(Object target);

    /** Calls every handler whose parameter takes this event; true when the event ends canceled. */
    boolean post(Event event);
}
