// Plain stand-in for Minecraft's NbtOps: NBT as the format that codecs write and read.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag fromNbt(Tag tag) {
        return tag;
    }

    @Override
    public Tag toNbt(Tag value) {
        return value;
    }
}
