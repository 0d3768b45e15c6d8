// Plain stand-in for Minecraft's DataComponentType: a component's id and the codec of its value.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

public record DataComponentType<T>(ResourceLocation id, Codec<T> codec) {
}
