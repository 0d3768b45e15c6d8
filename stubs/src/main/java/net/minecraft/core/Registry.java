// Plain stand-in for Minecraft's Registry: values under ids, kept in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        var holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        holders.put(id, holder);
        return holder;
    }

    public Stream<Holder.Reference<T>> holders() {
        return holders.values().stream();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(holders.get(key.location()));
    }

    /**
     * An unknown id gives null here; Minecraft's item registry, which has a default, gives air.
     */
    public @Nullable T get(ResourceLocation id) {
        var holder = holders.get(id);
        return holder == null ? null : holder.value();
    }

    public @Nullable ResourceLocation getKey(T value) {
        return holders().filter(holder -> holder.value() == value).map(holder -> holder.key().location()).findFirst().orElse(null);
    }
}
