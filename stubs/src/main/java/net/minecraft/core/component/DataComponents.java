// Plain stand-in for Minecraft's DataComponents: the component types, by id.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new HashMap<>();
    /**
     * Only custom_data exists here, so any other component id fails to decode.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        var type = new DataComponentType<>(ResourceLocation.fromNamespaceAndPath("minecraft", name), codec);
        BY_ID.put(type.id(), type);
        return type;
    }
}
