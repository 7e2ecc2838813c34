package net.minecraft.client.gui;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. Every character is 6 pixels wide; colour codes take no room. */
public class Font {
    public int m_92895_(String text) { return text.replaceAll("§.", "").length() * 6; }
}
