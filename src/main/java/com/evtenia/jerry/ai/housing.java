/*
 * Finds and checks a home around a bed. tick scans a 33 by 11 by 33 box around the origin, at most
 * 256 positions per call, and keeps the iterator between calls. A new scan starts at most every
 * 240 ticks, or at once when the origin moves more than 8 blocks. Each bed head found goes to
 * survey, which flood-fills walkable floor from the bed. It returns a residence only when that
 * area is bounded, mostly roofed and has a door.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class housing {
	/**
	 * search is null between scans, nextSearch is the first tick a new scan may begin, and
	 * searchOrigin is the centre of the current scan.
	 */
	private Iterator<BlockPos> search;
	private long nextSearch;
	private BlockPos searchOrigin;

	public residence tick(ServerLevel level, BlockPos origin, long tick) {
		// Squared distance, so 64 means 8 blocks.
		if (searchOrigin != null && searchOrigin.m_123331_(origin) > 64.0) {
			search = null;
			nextSearch = tick;
		}
		if (search == null) {
			if (tick < nextSearch)
				return null;
			searchOrigin = origin.m_7949_();
			search = BlockPos.m_121940_(origin.m_7918_(-16, -5, -16), origin.m_7918_(16, 5, 16)).iterator();
			nextSearch = tick + 240L;
		}
		for (int checked = 0; checked < 256 && search.hasNext(); checked++) {
			// Positions from this iterator are mutable and reused, so each one is copied before it
			// is kept.
			BlockPos candidate = search.next().m_7949_();
			if (!level.m_46805_(candidate))
				continue;
			BlockState state = level.m_8055_(candidate);
			// Only the head half is surveyed, so each bed is checked once.
			if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
				residence home = survey(level, candidate);
				if (home != null) {
					// On success the scan ends, while nextSearch stays set, so the next scan still
					// waits out the 240 ticks.
					search = null;
					return home;
				}
			}
		}
		if (!search.hasNext())
			search = null;
		return null;
	}

	public static residence survey(ServerLevel level, BlockPos bed) {
		if (!(level.m_8055_(bed).m_60734_() instanceof BedBlock))
			return null;
		Queue<BlockPos> pending = new ArrayDeque<>();
		Set<BlockPos> visited = new HashSet<>();
		pending.add(bed);
		visited.add(bed);
		BlockPos door = null;
		BlockPos exitChest = null;
		BlockPos window = null;
		int roofed = 0;
		int minX = bed.m_123341_(), maxX = minX, minZ = bed.m_123343_(), maxZ = minZ;
		while (!pending.isEmpty()) {
			BlockPos pos = pending.remove();
			// The fill fails on more than 640 cells, more than 22 blocks from the bed in x or z,
			// or an unloaded chunk, which rejects open ground where the fill escapes.
			if (visited.size() > 640 || Math.abs(pos.m_123341_() - bed.m_123341_()) > 22 || Math.abs(pos.m_123343_() - bed.m_123343_()) > 22 || !level.m_46805_(pos))
				return null;
			boolean boundedSky = false;
			// A cell counts as roofed if any solid block other than leaves lies 2 to 12 blocks
			// above it.
			for (int y = 2; y <= 12; y++) {
				BlockPos above = pos.m_6630_(y);
				BlockState stateAbove = level.m_8055_(above);
				if (!stateAbove.m_60812_(level, above).m_83281_() && !(stateAbove.m_60734_() instanceof LeavesBlock)) {
					boundedSky = true;
					break;
				}
			}
			if (boundedSky)
				roofed++;
			minX = Math.min(minX, pos.m_123341_());
			maxX = Math.max(maxX, pos.m_123341_());
			minZ = Math.min(minZ, pos.m_123343_());
			maxZ = Math.max(maxZ, pos.m_123343_());
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				BlockPos side = pos.m_121945_(direction);
				if (!level.m_46805_(side))
					return null;
				BlockState state = level.m_8055_(side);
				Block block = state.m_60734_();
				// Doors, chests and barrels are recorded but not walked through; if there are
				// several, the last one found wins.
				if (block instanceof DoorBlock) {
					door = side;
					continue;
				}
				if (block instanceof ChestBlock || block instanceof BarrelBlock) {
					exitChest = side;
					continue;
				}
				if (level.m_8055_(side.m_7494_()).m_60734_() instanceof AbstractGlassBlock || level.m_8055_(side.m_7494_()).m_60734_() instanceof IronBarsBlock)
					window = side;
				VoxelShape support = state.m_60812_(level, side);
				// Walkable means empty, low (top at most half a block, like a slab), a bed or a
				// carpet, with empty space above and something solid below.
				boolean floor = !support.m_83281_() && support.m_83297_(Direction.Axis.Y) <= 0.5;
				boolean open = (support.m_83281_() || floor || block instanceof BedBlock || block instanceof CarpetBlock)
						&& level.m_8055_(side.m_7494_()).m_60812_(level, side.m_7494_()).m_83281_()
						&& !level.m_8055_(side.m_7495_()).m_60812_(level, side.m_7495_()).m_83281_();
				if (open && visited.add(side))
					pending.add(side);
			}
		}
		// At least 6 cells, a door and 80 percent roofed are needed, e.g. 20 cells need 16 roofed.
		if (visited.size() < 6 || door == null || roofed < visited.size() * 0.8)
			return null;
		// A missing chest falls back to the bed and a missing window to the door; the bounds sit
		// at bed height.
		return new residence(bed.m_7949_(), door.m_7949_(), exitChest == null ? bed : exitChest.m_7949_(),
				window == null ? door : window.m_7949_(), new BlockPos(minX, bed.m_123342_(), minZ),
				new BlockPos(maxX, bed.m_123342_(), maxZ), level.m_46472_().m_135782_().toString());
	}
}
