package net.minecraftforge.registries;

import java.util.function.Supplier;

/** Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: only what the mod calls. */
public class RegistryObject<T> implements Supplier<T> {
    private final String key;
    T value;

    RegistryObject(String key) { this.key = key; }

    String key() { return key; }

    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + key);
        return value;
    }
}
