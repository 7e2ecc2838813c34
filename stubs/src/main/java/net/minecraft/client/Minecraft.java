package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. The client: its player, level, open screen and a gui size for Screen.init. */
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final int guiWidth, guiHeight;
    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;

    public Minecraft(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }
}
