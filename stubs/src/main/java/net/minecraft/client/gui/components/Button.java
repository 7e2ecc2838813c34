package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public class Button {
    private final Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public Component m_6035_() { return message; }

    public void m_5691_() { onPress.m_93750_(this); }

    public void render(GuiGraphics g, Font font) { g.m_280137_(font, message.getString(), 0, 0, 0xFFFFFF); }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Position and size are ignored in this stub; in Minecraft they set where the button sits
         * and which clicks reach it.
         */
        public Builder m_252987_(int x, int y, int width, int height) { return this; }

        public Button m_253136_() { return new Button(message, onPress); }
    }
}
