package net.minecraft.world;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
