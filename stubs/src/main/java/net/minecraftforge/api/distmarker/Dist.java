package net.minecraftforge.api.distmarker;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. */
public enum Dist { CLIENT, DEDICATED_SERVER }
