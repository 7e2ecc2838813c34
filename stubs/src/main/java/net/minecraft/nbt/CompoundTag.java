package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. Numbers and strings are kept as plain values beside the tags. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public byte getId() { return 10; }

    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        values.forEach((k, v) -> out.values.put(k, v instanceof Tag t ? t.copy() : v));
        return out;
    }

    public boolean m_128441_(String key) { return values.containsKey(key); }

    public void m_128473_(String key) { values.remove(key); }

    public Tag m_128365_(String key, Tag tag) { values.put(key, tag); return tag; }

    public ListTag m_128437_(String key, int type) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof IntArrayTag t && t.data.length == 4;
    }

    public UUID m_128342_(String key) { return NbtUtils.m_129233_((Tag) values.get(key)); }

    public void m_128362_(String key, UUID uuid) { values.put(key, NbtUtils.m_129226_(uuid)); }

    public void m_128344_(String key, byte v) { values.put(key, v); }

    public void m_128347_(String key, double v) { values.put(key, v); }

    public void m_128405_(String key, int v) { values.put(key, v); }

    public void m_128359_(String key, String v) { values.put(key, v); }

    public byte m_128445_(String key) { return values.get(key) instanceof Number n ? n.byteValue() : 0; }

    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }

    /**
     * A stored double is truncated toward zero here, so -1.5 reads as -1, where Minecraft floors
     * it and gives -2.
     */
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
}
