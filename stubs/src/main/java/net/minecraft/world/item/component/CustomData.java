// Plain stand-in for Minecraft's CustomData component: a compound tag, copied in and out.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * Only a compound decodes here; Minecraft's codec also accepts an SNBT string.
     */
    public static final Codec<CustomData> CODEC = Codec.of(data -> DataResult.success(data.copyTag()),
            tag -> tag instanceof CompoundTag compound ? DataResult.success(of(compound)) : DataResult.error("not a compound: " + tag));

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }
}
