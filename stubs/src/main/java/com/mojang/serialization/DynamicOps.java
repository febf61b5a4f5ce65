// Stand-in for DataFixerUpper's DynamicOps: reads and builds values of one data format, for running the mod without the game.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DynamicOps<T> {
    T empty();

    Optional<Number> getNumberValue(T input);

    Optional<String> getStringValue(T input);

    // entries of a map value, empty when input is not a map
    Optional<Map<String, T>> getMapValues(T input);

    // elements of a list value, empty when input is not a list
    Optional<List<T>> getListValues(T input);

    T createNumeric(Number value);

    T createString(String value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);
}
