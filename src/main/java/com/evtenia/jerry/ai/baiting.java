/*
 * Finds and re-checks a spot where a companion can lure a performer to a decoy. findPreparedSite
 * scans nearby decoys, and reachableStand picks a standing cell the companion can reach. On later
 * ticks, intact, loaded and lureReached confirm that the site still holds. A Site fixes the
 * decoy's block, its UUID and the stand cell, and save and load round-trip it through NBT as
 * packed longs. safeCenter and space hold the geometric rules shared by the search and the later
 * checks, so a site that stops meeting them is dropped, not repaired.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.decoy;
import com.evtenia.jerry.entity.performer;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class baiting {
    private baiting() {}
    /**
     * center and stand are block positions; findPreparedSite seeds reachableStand with a Site
     * whose stand equals its center, and reachableStand replaces that stand.
     */
    public record Site(BlockPos center, UUID decoy, BlockPos stand) {}

    /**
     * Returns the nearest usable site or null. Decoys come from the companion's box grown by 32
     * horizontally and 8 vertically, must be alive, not riding and allowed, and are tried nearest
     * first, so a farther decoy is used only when every closer one fails its center, containment
     * or stand check.
     */
    public static Site findPreparedSite(ServerLevel level, companion fake) {
        if (fake == null || !fake.m_6084_() || fake.m_9236_() != level || fake.m_21805_() == null) return null;
        List<decoy> decoys = level.m_6443_(decoy.class,
                fake.m_20191_().m_82377_(32, 8, 32),
                entity -> entity.m_6084_() && !entity.m_20159_() && allowed(level, entity, fake));
        decoys.sort(Comparator.comparingDouble(fake::m_20280_));
        for (decoy entity : decoys) {
            BlockPos center = entity.m_20183_();
            if (!safeCenter(level, center) || !containment.intact(level, center)) continue;
            Site site = reachableStand(level, fake, new Site(center.m_7949_(), entity.m_20148_(), center.m_7949_()));
            if (site != null) return site;
        }
        return null;
    }
    static Site reachableStand(ServerLevel level, companion fake, Site source) {
        if (fake == null || !fake.m_6084_() || fake.m_9236_() != level || source == null
                || !(level.m_8791_(source.decoy()) instanceof decoy entity) || !allowed(level, entity, fake)) return null;
        // Offsets are tried in a fixed order: the four straight cells 3 away, then the four
        // diagonals at (±3,±3), then the straight cells 4 away; the first intact, reachable stand
        // wins. Example: center (10,64,10) tries stand (13,64,10) first.
        for (int[] off : new int[][]{{3,0},{-3,0},{0,3},{0,-3},{3,3},{3,-3},{-3,3},{-3,-3},{4,0},{-4,0},{0,4},{0,-4}}) {
            BlockPos stand = source.center().m_7918_(off[0], 0, off[1]);
            Site site = new Site(source.center(), source.decoy(), stand);
            if (!intact(level, site)) continue;
            // 1.5 is a squared distance, so a companion within about 1.22 blocks of the stand's
            // bottom center takes it without pathing.
            if (fake.m_20238_(Vec3.m_82539_(stand)) <= 1.5) return site;
            // Otherwise a path is built and kept only if it really reaches the stand; a partial
            // path moves on to the next offset.
            Path path = fake.m_21573_().m_7864_(stand, 0);
            if (path != null && path.m_77403_()) return site;
        }
        return null;
    }

    public static boolean intact(ServerLevel level, Site site) {
        if (site == null || !level.m_46805_(site.center()) || !level.m_46805_(site.stand())) return false;
        return level.m_8791_(site.decoy()) instanceof decoy entity && intact(level, site, entity);
    }

    /**
     * The decoy must still carry the site's UUID and sit within 0.8 blocks of the center, since
     * 0.64 is the squared limit. The center needs 3.65 blocks of clear space plus cover and intact
     * containment, while the stand needs 3.2 blocks.
     */
    static boolean intact(ServerLevel level, Site site, decoy entity) {
        if (site == null || entity == null || entity.m_9236_() != level || !entity.m_20148_().equals(site.decoy())
                || !level.m_46805_(site.center()) || !level.m_46805_(site.stand())) return false;
        return entity.m_6084_() && !entity.m_20159_() && entity.m_20238_(Vec3.m_82539_(site.center())) < 0.64
                && safeCenter(level, site.center()) && space(level, site.stand(), 3.2)
                && containment.intact(level, site.center());
    }

    /**
     * A decoy is usable if it belongs to the companion's owner, or during a liberation rescue when
     * the companion is a rescue actor and the decoy's owner is a participant.
     */
    private static boolean allowed(ServerLevel level, decoy entity, companion fake) {
        if (entity.belongsTo(fake.m_21805_())) return true;
        return liberation.get(level.m_7654_()).isRescueActor(fake)
                && liberation.get(level.m_7654_()).participant(entity.owner());
    }

    /**
     * Needs the stand loaded, the center chunk ready for entities, and the four corners 6 blocks
     * out diagonally; the loops visit only -6 and 6 because the step is 12.
     */
    public static boolean loaded(ServerLevel level, Site site) {
        if (!level.m_46805_(site.stand()) || !level.m_143319_(new ChunkPos(site.center()).m_45588_()))
            return false;
        for (int x = -6; x <= 6; x += 12)
            for (int z = -6; z <= 6; z += 12)
                if (!level.m_46805_(site.center().m_7918_(x, 0, z))) return false;
        return true;
    }

    /**
     * Only a performer of kind 2 counts, and only while the site is intact.
     */
    public static boolean lureReached(ServerLevel level, Site site, performer meeseeks) {
        if (meeseeks == null || !meeseeks.m_6084_() || meeseeks.m_9236_() != level
                || meeseeks.kind() != performer.PICKLES || !intact(level, site)) return false;
        Vec3 center = Vec3.m_82539_(site.center());
        // The performer's feet may differ from the center's bottom by at most 0.75 in height.
        if (Math.abs(meeseeks.m_20186_() - center.f_82480_) > 0.75) return false;
        // Horizontal distance squared, ignoring y, must be at most 2.89, that is within 1.7
        // blocks.
        if (meeseeks.m_20182_().m_82542_(1, 0, 1).m_82557_(center.m_82542_(1, 0, 1)) > 2.89) return false;
        // Finally the performer's eyes need an unblocked ray to one block above the center,
        // ignoring fluids.
        return level.m_45547_(new ClipContext(meeseeks.m_146892_(), center.m_82520_(0, 1, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, meeseeks)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Scans a 13 by 13 by 4 box (y from -1 to +2) and returns the first chest in iteration order,
     * not the closest; unloaded cells are skipped.
     */
    public static BlockPos chestNearby(ServerLevel level, Site site) {
        if (site == null) return null;
        for (BlockPos pos : BlockPos.m_121940_(site.center().m_7918_(-6, -1, -6),
                site.center().m_7918_(6, 2, 6)))
            if (level.m_46805_(pos) && level.m_7702_(pos) instanceof ChestBlockEntity)
                return pos.m_7949_();
        return null;
    }

    /**
     * Every cell of the 3 by 3 around the center must be inside the world border and have a block
     * with a solid downward face 4 to 8 blocks above it; reaching the build limit first counts as
     * uncovered.
     */
    private static boolean safeCenter(ServerLevel level, BlockPos center) {
        if (!space(level, center, 3.65)) return false;

        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos column = center.m_7918_(dx, 0, dz);
                if (!level.m_46805_(column) || !level.m_6857_().m_61937_(column)) return false;
                boolean covered = false;
                for (int y = 4; y <= 8; y++) {
                    BlockPos above = column.m_6630_(y);
                    if (level.m_151570_(above)) break;
                    if (level.m_8055_(above).m_60783_(level, above, Direction.DOWN)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) return false;
            }
        return true;
    }

    /**
     * Example: height 3.65 rounds up to 4, so pos+4 must be within build height. The floor needs a
     * solid top face, a body box inset 0.02 per side must hit no block collision, and cells pos to
     * pos+3 must hold no fluid.
     */
    private static boolean space(ServerLevel level, BlockPos pos, double height) {
        if (!level.m_46805_(pos) || level.m_151570_(pos.m_6630_((int) Math.ceil(height))) || !level.m_6857_().m_61937_(pos))
            return false;
        if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) return false;
        AABB body = new AABB(pos.m_123341_() + 0.02, pos.m_123342_(), pos.m_123343_() + 0.02,
                pos.m_123341_() + 0.98, pos.m_123342_() + height, pos.m_123343_() + 0.98);
        if (level.m_186434_(null, body).iterator().hasNext()) return false;
        for (BlockPos cell : BlockPos.m_121940_(pos, pos.m_6630_((int) Math.ceil(height) - 1)))
            if (!level.m_6425_(cell).m_76178_()) return false;
        return true;
    }

    /**
     * A null site saves as an empty tag, which load turns back into null because the keys are
     * missing.
     */
    public static CompoundTag save(Site site) {
        CompoundTag tag = new CompoundTag();
        if (site == null) return tag;
        tag.m_128356_("Center", site.center().m_121878_());
        tag.m_128362_("Decoy", site.decoy());
        tag.m_128356_("Stand", site.stand().m_121878_());
        return tag;
    }

    public static Site load(CompoundTag tag) {
        // Tag type 4 is a long; any missing entry yields null, never a partial Site.
        if (!tag.m_128425_("Center", 4) || !tag.m_128425_("Stand", 4) || !tag.m_128403_("Decoy")) return null;
        return new Site(BlockPos.m_122022_(tag.m_128454_("Center")), tag.m_128342_("Decoy"),
                BlockPos.m_122022_(tag.m_128454_("Stand")));
    }
}
