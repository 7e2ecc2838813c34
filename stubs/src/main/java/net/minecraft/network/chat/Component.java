package net.minecraft.network.chat;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public interface Component {
    String getString();

    static Component m_237113_(String text) { return () -> text; }
}
