// Plain stand-in for DataFixerUpper's DynamicOps: a format that NBT values are converted to and from.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface DynamicOps<T> {
    T fromNbt(Tag tag);

    Tag toNbt(T value);
}
