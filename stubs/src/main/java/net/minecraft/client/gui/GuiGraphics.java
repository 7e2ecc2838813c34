package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. Nothing is drawn on a screen: the text drawn is kept, in order. */
public class GuiGraphics {
    public final List<String> text = new ArrayList<>();

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    public void m_280137_(Font font, String s, int centreX, int y, int color) { text.add(s); }

    public int m_280488_(Font font, String s, int x, int y, int color) {
        text.add(s);
        return x + font.m_92895_(s);
    }
}
