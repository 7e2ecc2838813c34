package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. Entries by "modid:name". */
public class IForgeRegistry<T> {
    private final Map<String, T> entries = new LinkedHashMap<>();

    public void register(String key, T value) { entries.put(key, value); }

    public T getValue(String key) { return entries.get(key); }
}
