// Plain stand-in for Minecraft's DataComponentPatch: components set or removed, with an NBT codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class DataComponentPatch {
    private static final String REMOVED = "!";
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::encode, DataComponentPatch::decode);

    private final Map<DataComponentType<?>, Optional<?>> entries;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) {
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) entries.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return entries.entrySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && entries.equals(patch.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @SuppressWarnings("unchecked")
    private static DataResult<Tag> encode(DataComponentPatch patch) {
        var tag = new CompoundTag();
        for (var entry : patch.entries.entrySet()) {
            var type = (DataComponentType<Object>) entry.getKey();
            if (entry.getValue().isEmpty()) {
                tag.put(REMOVED + type.id(), new CompoundTag());
                continue;
            }
            var value = type.codec().encode(entry.getValue().get());
            if (value.result().isEmpty()) return DataResult.error(value.error());
            tag.put(type.id().toString(), value.result().get());
        }
        return DataResult.success(tag);
    }

    @SuppressWarnings("unchecked")
    private static DataResult<DataComponentPatch> decode(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return DataResult.error("not a compound: " + tag);
        var builder = builder();
        for (var key : compound.getAllKeys()) {
            boolean removed = key.startsWith(REMOVED);
            var id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            var type = (DataComponentType<Object>) (id == null ? null : DataComponents.BY_ID.get(id));
            if (type == null) return DataResult.error("unknown component: " + key);
            if (removed) {
                builder.remove(type);
                continue;
            }
            var value = type.codec().decode(compound.get(key));
            if (value.result().isEmpty()) return DataResult.error(value.error());
            builder.set(type, value.result().get());
        }
        return DataResult.success(builder.build());
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> entries = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            entries.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            entries.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return entries.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(entries)));
        }
    }
}
