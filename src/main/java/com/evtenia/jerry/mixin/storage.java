/*
 * Exposes DimensionDataStorage's cache of saved data keyed by name, so other code can inspect or
 * alter loaded entries directly.
 */
package com.evtenia.jerry.mixin;

import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DimensionDataStorage.class)
public interface storage {

    @Accessor("cache")
    Map<String, SavedData> jerry$cache();
}
