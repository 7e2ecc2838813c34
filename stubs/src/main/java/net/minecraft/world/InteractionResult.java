package net.minecraft.world;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
