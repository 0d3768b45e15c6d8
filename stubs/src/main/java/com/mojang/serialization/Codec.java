// Plain stand-in for DataFixerUpper's Codec: encodes a value to NBT and parses it back, in any DynamicOps.
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public interface Codec<A> {
    DataResult<Tag> encode(A input);

    DataResult<A> decode(Tag input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input).map(ops::fromNbt);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops.toNbt(input));
    }

    static <A> Codec<A> of(Function<A, DataResult<Tag>> encoder, Function<Tag, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override public DataResult<Tag> encode(A input) { return encoder.apply(input); }
            @Override public DataResult<A> decode(Tag input) { return decoder.apply(input); }
        };
    }
}
