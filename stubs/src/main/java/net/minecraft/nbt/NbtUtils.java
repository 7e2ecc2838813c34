package net.minecraft.nbt;

import java.util.UUID;

/** Stand-in of Minecraft 1.20.1 (SRG names), not the game: only what the mod calls. */
public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag m_129226_(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID m_129233_(Tag tag) {
        // A missing tag throws IllegalArgumentException in this stub, where Minecraft fails with a
        // NullPointerException.
        if (!(tag instanceof IntArrayTag t) || t.data.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be an int array of length 4");
        }
        int[] a = t.data;
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
