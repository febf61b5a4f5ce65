/*
 * Holds a home's bed, door, chest and window positions, the min and max corners of its area and
 * its dimension name, and writes them to and reads them back from a tag under matching keys.
 */
package com.evtenia.jerry.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

/** A home's key positions and bounds within a dimension. */
public record residence(BlockPos bed, BlockPos door, BlockPos chest, BlockPos window,
		BlockPos min, BlockPos max, String dimension) {
	/**
	 * The box reaches past max by the offset (1, 3, 1), so the max block and the space above it
	 * count as inside.
	 */
	public AABB bounds() {
		return new AABB(min, max.m_7918_(1, 3, 1));
	}

	public CompoundTag save() {
		var tag = new CompoundTag();
		tag.m_128356_("Bed", bed.m_121878_());
		tag.m_128356_("Door", door.m_121878_());
		tag.m_128356_("Chest", chest.m_121878_());
		tag.m_128356_("Window", window.m_121878_());
		tag.m_128356_("Min", min.m_121878_());
		tag.m_128356_("Max", max.m_121878_());
		tag.m_128359_("Dimension", dimension);
		return tag;
	}

	public static residence load(CompoundTag tag) {
		return new residence(BlockPos.m_122022_(tag.m_128454_("Bed")), BlockPos.m_122022_(tag.m_128454_("Door")),
				BlockPos.m_122022_(tag.m_128454_("Chest")), BlockPos.m_122022_(tag.m_128454_("Window")),
				BlockPos.m_122022_(tag.m_128454_("Min")), BlockPos.m_122022_(tag.m_128454_("Max")),
				tag.m_128461_("Dimension"));
	}
}
