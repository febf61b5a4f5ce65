/*
 * Keeps a per-dog tally of counted bodies in the dog's persistent data and shows the count on a
 * wall decal entity placed inside the dog's house. record checks that a body qualifies, adds its
 * id once, and then keeps, retires or replaces the decal. A decal is retired when the chronicle
 * has retired it or its two anchor blocks no longer match the states saved at placement. refresh
 * runs the same retirement test from the decal's side, or else copies the dog's current count onto
 * the decal. find picks the wall face for a new decal.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.jerry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class tallies
{
    /**
     * Key of the dog's tally compound; package-visible, unlike ANCHOR.
     */
    static final String KEY = "WallTallies";
    /**
     * The anchor compound is stored on the decal and also with the dog's tally, so both record and
     * refresh can test it.
     */
    private static final String ANCHOR = "TallyAnchor";

    private tallies()
    {
    }

    /**
     * Returns false when the body is rejected or already counted. Returns true once it is counted,
     * whether or not a decal ends up placed.
     */
    public static boolean record(companion dog, remains body)
    {
        // A body counts only if it has mark 0, shares the dog's server level, carries
        // OriginalWolf, and belongs to the dog's owner or is the body discovery.body reports for
        // this dog.
        if(!(dog.m_9236_() instanceof ServerLevel level)
        || dog.m_21805_() == null || body == null
        || body.m_213877_() || body.mark() != 0 || body.m_9236_() != level
        || (!dog.m_21805_().equals(body.owner()) && discovery.body(dog) != body)
        || !body.getPersistentData().m_128403_("OriginalWolf"))
        {
            return false;
        }
        // The casualties record for the body must agree with the body's owner and the current
        // dimension id.
        casualties.Location location = casualties.get(level.m_7654_()).location(body.m_20148_());

        if(location == null
        || !body.owner().equals(location.owner())
        || !level.m_46472_().m_135782_().toString().equals(location.dimension()))
        {
            return false;
        }
        CompoundTag tally = dog.getPersistentData().m_128469_(KEY);

        // A tally written under a different Owner is dropped, so the dog starts again from zero.
        if(tally.m_128403_("Owner") && !dog.m_21805_().equals(tally.m_128342_("Owner")))
        {
            tally = new CompoundTag();
        }
        // Type 10 asks for a list of compound entries, which the cast below relies on.
        ListTag entries = tally.m_128437_("Bodies", 10);

        for(Tag raw : entries)
        {
            // A body already listed leaves the tally untouched.
            if(((CompoundTag)raw).m_128342_("Id").equals(body.m_20148_())) return false;
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Id", body.m_20148_());
        entries.add(entry);
        tally.m_128365_("Bodies", entries);
        tally.m_128362_("Owner", dog.m_21805_());
        // Count always equals the list length, so a third distinct body gives Count 3. The tally
        // is written back because it may be a fresh compound.
        tally.m_128405_("Count", entries.size());
        dog.getPersistentData().m_128365_(KEY, tally);

        if(tally.m_128403_("Decal"))
        {
            UUID id = tally.m_128342_("Decal");
            chronicle record = chronicle.get(level.m_7654_());

            // The chronicle has retired the decal. Remove it if it is loaded and clear all three
            // fields, so a new one is placed below.
            if(record.retired(id))
            {
                if(level.m_8791_(id) instanceof remains decal) decal.m_146870_();
                tally.m_128473_("Decal");
                tally.m_128473_(ANCHOR);
                tally.m_128473_("Dimension");
            }
            else
            {
                // The decal lives in another dimension, so the new count is stored but the decal
                // is not touched from here.
                if(!tally.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString()))
                {
                    return true;
                }
                CompoundTag anchor = tally.m_128469_(ANCHOR);

                if(changed(level, anchor))
                {
                    record.retire(id);
                    if(level.m_8791_(id) instanceof remains decal) decal.m_146870_();
                    tally.m_128473_("Decal");
                    tally.m_128473_(ANCHOR);
                    tally.m_128473_("Dimension");
                }
                else
                {
                    // The anchor still holds, so the loaded decal only picks up the new Count
                    // through refresh.
                    if(level.m_8791_(id) instanceof remains decal) refresh(decal);
                    return true;
                }
            }
        }

        // Without a house or a usable wall, the count is kept with no decal.
        if(!dog.hasHouse()) return true;
        Surface surface = find(level, dog.house);

        if(surface == null) return true;
        remains decal = new remains(jerry.REMAINS.get(), level);
        decal.owner(dog.m_21805_());
        // Mark 8 is what refresh requires before it touches a decal.
        decal.mark(remains.WALL_TALLY_MARK);
        decal.tallyCount(tally.m_128451_("Count"));
        decal.m_20242_(true);
        Direction face = surface.face();

        // Offset 0.503 along the face's x and z steps, so an east face adds 0.503 to x. The offset
        // places the decal just past the wall, 0.05 up.
        decal.m_146884_(Vec3.m_82539_(surface.block())
            .m_82520_(face.m_122429_() * 0.503D, 0.05D, face.m_122431_() * 0.503D));

        decal.m_146922_(180F + face.m_122435_());
        // Saves the packed position, the face, and the states of the block and the one above it,
        // for changed to compare later.
        CompoundTag anchor = new CompoundTag();
        anchor.m_128356_("Block", surface.block().m_121878_());
        anchor.m_128405_("Face", face.m_122411_());
        anchor.m_128365_("Lower", NbtUtils.m_129202_(level.m_8055_(surface.block())));
        anchor.m_128365_("Upper", NbtUtils.m_129202_(level.m_8055_(surface.block().m_7494_())));
        decal.getPersistentData().m_128365_(ANCHOR, anchor);
        decal.getPersistentData().m_128362_("TallySource", dog.m_20148_());

        // The tally only remembers the decal if the level accepted it. Otherwise the next record
        // tries again.
        if(level.m_7967_(decal))
        {
            tally.m_128362_("Decal", decal.m_20148_());
            tally.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            tally.m_128365_(ANCHOR, anchor.m_6426_());
        }
        return true;
    }

    public static void refresh(remains decal)
    {
        // Only mark 8 decals on a server level are handled.
        if(!(decal.m_9236_() instanceof ServerLevel level) || decal.mark() != remains.WALL_TALLY_MARK) return;
        chronicle record = chronicle.get(level.m_7654_());

        // A retired or changed decal is marked retired and removed.
        if(record.retired(decal.m_20148_())
        || changed(level, decal.getPersistentData().m_128469_(ANCHOR)))
        {
            record.retire(decal.m_20148_());
            if(decal.getPersistentData().m_128403_("TallySource")
            && level.m_8791_(decal.getPersistentData().m_128342_("TallySource")) instanceof companion dog)
            {
                CompoundTag tally = dog.getPersistentData().m_128469_(KEY);

                // The dog's fields are cleared only while they still point at this decal, so a
                // newer decal is not forgotten.
                if(tally.m_128403_("Decal")
                && tally.m_128342_("Decal").equals(decal.m_20148_()))
                {
                    tally.m_128473_("Decal");
                    tally.m_128473_(ANCHOR);
                    tally.m_128473_("Dimension");
                }
            }
            decal.m_146870_();
            return;
        }
        // For a live decal, the count is copied only when the dog is loaded and its tally's Decal
        // and Owner both match this decal.
        if(!decal.getPersistentData().m_128403_("TallySource")) return;
        Entity entity = level.m_8791_(decal.getPersistentData().m_128342_("TallySource"));

        if(entity instanceof companion dog)
        {
            CompoundTag tally = dog.getPersistentData().m_128469_(KEY);

            if(tally.m_128403_("Decal")
            && tally.m_128342_("Decal").equals(decal.m_20148_())
            && tally.m_128403_("Owner")
            && tally.m_128342_("Owner").equals(decal.owner()))
            {
                decal.tallyCount(tally.m_128451_("Count"));
            }
        }
    }

    // A missing anchor counts as changed; unloaded anchor blocks do not.
    private static boolean changed(ServerLevel level, CompoundTag anchor)
    {
        if(!anchor.m_128441_("Block") || !anchor.m_128441_("Lower") || !anchor.m_128441_("Upper"))
        {
            return true;
        }
        BlockPos bottom = BlockPos.m_122022_(anchor.m_128454_("Block"));

        // Returning false keeps the decal until both blocks can be checked.
        if(!level.m_46805_(bottom) || !level.m_46805_(bottom.m_7494_()))
        {
            return false;
        }
        // A block that fails the opaque support test counts as changed even if the saved state was
        // stored.
        if(!opaqueSupport(level, bottom) || !opaqueSupport(level, bottom.m_7494_())) return true;

        // Any difference from the saved states counts as changed.
        return !NbtUtils.m_129202_(level.m_8055_(bottom)).equals(anchor.m_128469_("Lower"))
            || !NbtUtils.m_129202_(level.m_8055_(bottom.m_7494_())).equals(anchor.m_128469_("Upper"));
    }

    private static boolean opaqueSupport(ServerLevel level, BlockPos position)
    {
        BlockState state = level.m_8055_(position);
        // Both state tests must pass.
        return state.m_60804_(level, position) && state.m_60838_(level, position);
    }

    private static Surface find(ServerLevel level, residence house)
    {
        // Returns null when the house is in another dimension or no face qualifies.
        if(!house.dimension().equals(level.m_46472_().m_135782_().toString())) return null;
        List<Surface> surfaces = new ArrayList<>();
        BlockPos window = house.window();

        // Scans 11 by 4 by 11 positions around the window, from one block below it to two above.
        for(BlockPos shell : BlockPos.m_121940_(window.m_7918_(-5, -1, -5), window.m_7918_(5, 2, 5)))
        {
            BlockPos bottom = shell.m_7949_();

            // Skips positions below the bed's height, unloaded ones, and ones outside the m_6857_
            // check.
            if(bottom.m_123342_() < house.bed().m_123342_()
            || !level.m_46805_(bottom) || !level.m_46805_(bottom.m_7494_())
            || !level.m_6857_().m_61937_(bottom))
            {
                continue;
            }
            for(Direction face : Direction.Plane.HORIZONTAL)
            {
                BlockPos air = bottom.m_121945_(face);

                // The open side must lie inside the house bounds.
                if(!house.bounds().m_82390_(Vec3.m_82512_(air)) || !level.m_46805_(air)) continue;

                if(!opaqueSupport(level, bottom) || !opaqueSupport(level, bottom.m_7494_()))
                {
                    continue;
                }
                // The face and the two blocks in front of it must pass the shape and fluid checks,
                // leaving room for a two-block decal.
                if(!level.m_8055_(bottom).m_60783_(level, bottom, face)
                || !level.m_8055_(air).m_60812_(level, air).m_83281_()
                || !level.m_8055_(air.m_7494_()).m_60812_(level, air.m_7494_()).m_83281_()
                || !level.m_6425_(air).m_76178_()
                || !level.m_6425_(air.m_7494_()).m_76178_())
                {
                    continue;
                }
                // Prefer walls near the window, roughly one block above the bed.
                double score = bottom.m_123331_(window)
                    + Math.abs(bottom.m_123342_() - house.bed().m_123342_() - 1) * 0.2D;

                surfaces.add(new Surface(bottom, face, score));
            }
        }
        // Ties are broken by packed position and then face index, so the same wall always wins.
        return surfaces.stream()
            .min(Comparator.comparingDouble(Surface::score)
                .thenComparingLong(surface -> surface.block().m_121878_())
                .thenComparingInt(surface -> surface.face().m_122411_()))
            .orElse(null);
    }

    /**
     * Candidate wall block, the face the decal sits on, and its score, where lower is better.
     */
    private record Surface(BlockPos block, Direction face, double score)
    {
    }
}
