// Stand-in for DataFixerUpper's Codec: turns values of one type to and from any data format, for running the mod without the game.
package com.mojang.serialization;

public interface Codec<A> {
    // parse: decodes input written in the format ops reads
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
