// Stand-in for DataFixerUpper's Codec: turns values of one type to and from any data format, for running the mod without the game.
package com.mojang.serialization;

public interface Codec<A> {
    // parse: decodes input written in the format ops reads
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    // encodeStart: this stand-in only decodes unless a codec says otherwise
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return DataResult.error("Encoding is not supported by " + getClass().getSimpleName());
    }
}
