package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int f_96543_, f_96544_;
    protected Font f_96547_;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** What Minecraft.setScreen does to a new screen. */
    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.f_96547_ = mc.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        buttons.clear();
        m_7856_();
    }

    protected void m_7856_() {}

    /**
     * Only Buttons are kept, in one list that drives rendering and presses, where Minecraft
     * accepts any widget.
     */
    protected <T extends Button> T m_142416_(T button) {
        buttons.add(button);
        return button;
    }

    public List<Button> buttons() { return buttons; }

    public void m_7379_() { minecraft.m_91152_(null); }

    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        for (Button b : buttons) b.render(g, f_96547_);
    }

    public boolean m_7043_() { return true; }
}
