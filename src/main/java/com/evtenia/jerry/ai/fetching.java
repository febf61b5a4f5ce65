/*
 * Runs one gathering order for Tom at a time. It scans a box around him for blocks that match the
 * order, walks a foraging route to a standing spot and checks line of sight. It then breaks the
 * block and carries the drops, or for FIND_IRON only signals the find. start must come before
 * tick, and tick runs each server tick with the owner, moving through the resource, route and
 * returning states. Returning walks back and hands the carried stacks to the owner, while cancel
 * drops them on the ground instead; save and load keep the order, timer and load, and a load
 * starts a fresh scan.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;

/** Gathering of wood, flowers and buried iron. */
public final class fetching {
    
    /**
     * Ticket keyed by Tom's UUID with a 60-tick lifetime; tick re-adds it every call, so the chunk
     * under Tom stays loaded while he works away from the owner.
     */
    private static final TicketType<UUID> WORK = TicketType.m_9465_("tom_gathering", UUID::compareTo, 60);
    private final tom tom;
    /**
     * Non-null exactly while an order runs; active() and every guard in tick rest on it, and
     * cancel clears it.
     */
    private order activeOrder;
    /**
     * Walked lazily: tick pulls at most 192 positions per call, so one full scan spreads over many
     * ticks.
     */
    private Iterator<BlockPos> search;
    private BlockPos resource;
    private foraging route;
    private final List<ItemStack> carrying = new ArrayList<>();
    /**
     * Once true, tick only walks home; set by the time limit, an exhausted scan, a refused break
     * or a full load.
     */
    private boolean returning;
    /**
     * Counts ticks since start: past 2400 Tom heads back, and past 3600 he gives up if the owner
     * is still not reached.
     */
    private int ticks;
    /**
     * Ticks spent trying to reach the current standing spot; past 240 the target is dropped.
     */
    private int blocked;

    public fetching(tom tom) {
        this.tom = tom;
    }

    public boolean active() {
        return activeOrder != null;
    }

    public void start(order request) {
        // cancel runs first, so a previous order's carried stacks are dropped at Tom before the
        // list is reused.
        cancel();
        activeOrder = request;
        blocked = 0;
        ticks = 0;
        returning = false;
        scan();
    }

    private void scan() {
        BlockPos center = tom.m_20183_();
        // The box is 41 by 11 by 41 (4 below to 6 above) for wood and flowers, and 23 tall for
        // FIND_IRON, reaching 16 below; at 192 a tick the 18,491 wood positions take about 97
        // ticks.
        search = BlockPos.m_121940_(
            center.m_7918_(-20, activeOrder == order.FIND_IRON ? -16 : -4, -20),
            center.m_7918_(20, 6, 20)).iterator();
    }

    public void tick(LivingEntity owner) {
        if (!active()) {
            return;
        }
        // Only a server player Tom still listens to keeps the order; anything else cancels and
        // drops the load.
        if (!(owner instanceof ServerPlayer player) || !tom.canListenTo(player)) {
            cancel();
            return;
        }
        ServerLevel level = player.m_284548_();
        level.m_7726_().m_8387_(WORK, new ChunkPos(tom.m_20183_()), 3, tom.m_20148_());
        if (++ticks > 2400) {
            returning = true;
        }
        if (returning) {
            tom.taskActivity(activity.FOLLOW, 0);
            // Squared distance: over 5.0 means beyond about 2.24 blocks, and lost sight counts as
            // not there too; repathing only every tenth tick limits navigation work.
            if (tom.m_20280_(player) > 5.0 || !tom.m_142582_(player)) {
                if (ticks % 10 == 0) {
                    tom.m_21573_().m_5624_(player, 1.1);
                }
                if (ticks > 3600) {
                    // The owner was never reached; cancelling drops
                    // what Tom carries where he stands.
                    cancel();
                }
                return;
            }
            for (ItemStack item : carrying) {
                player.m_150109_().m_36054_(item);
            }
            // Pushes the player's open container contents so the new items show; cancel then finds
            // carrying still filled, so the handed stacks are dropped only if still present.
            player.f_36096_.m_38946_();
            cancel();
            return;
        }
        if (resource == null) {
            companion friend = friendship.jerry(tom);
            int inspected = 0;
            while (inspected < 192 && search.hasNext()) {
                // Keeps a fixed copy, because the box iterator reuses one position object as it
                // advances.
                BlockPos candidate = search.next().m_7949_();
                inspected++;
                // Skips unloaded positions and anything inside the companion's house bounds grown
                // by 3 blocks each way.
                if (!level.m_46805_(candidate) || friend != null && friend.hasHouse()
                    && friend.house.bounds().m_82400_(3.0).m_82390_(
                        Vec3.m_82512_(candidate))) {
                    continue;
                }
                if (!player.m_142265_(level, candidate)
                    || !matches(level.m_8055_(candidate))) {
                    continue;
                }
                // A block is chosen only once foraging finds a route; flowers pass true, wood and
                // iron false.
                foraging path = foraging.find(tom, candidate,
                    activeOrder == order.FETCH_FLOWER);
                if (path != null) {
                    resource = candidate;
                    route = path;
                    blocked = 0;
                    break;
                }
            }
            // Nothing usable in this batch: wait for the next tick's batch, or head home once the
            // box is used up.
            if (resource == null) {
                if (!search.hasNext()) {
                    returning = true;
                }
                return;
            }
        }
        if (!matches(level.m_8055_(resource))) {
            // The target block changed before
            // Tom reached it. Search again rather than trust
            // an old coordinate.
            resource = null;
            return;
        }
        if (tom.m_20238_(Vec3.m_82539_(route.standing())) > 1.1) {
            tom.taskActivity(activity.FOLLOW, 0);
            // When foraging.finish reports true, this tick's approach is handled there and nothing
            // else runs.
            if (foraging.finish(tom, route.standing(), 1.1)) {
                return;
            }
            if (ticks % 12 == 0) {
                tom.m_21573_().m_26536_(route.path(), 1.1);
            }
            // After 240 ticks without arriving the block is abandoned; the scan resumes past it,
            // so it is not offered again.
            if (++blocked > 240) {
                resource = null;
            }
            return;
        }
        tom.m_21573_().m_26573_();
        tom.m_21563_().m_24964_(Vec3.m_82512_(resource));
        // Ray from Tom's eyes to the block centre against collision shapes, ignoring fluids; a hit
        // on any other block means something stands between.
        BlockHitResult check = level.m_45547_(new ClipContext(tom.m_146892_(), Vec3.m_82512_(resource),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tom));
        if (check.m_6662_() != HitResult.Type.MISS && !check.m_82425_().equals(resource)) {
            resource = null;
            return;
        }
        // FIND_IRON ends at sighting: nothing is broken, Tom watches for 100 ticks and plays a
        // sound.
        if (activeOrder == order.FIND_IRON) {
            cancel();
            tom.taskActivity(activity.WATCH, 100);
            tom.m_5496_(SoundEvents.f_12617_, 0.6F, 1.0F);
            return;
        }
        // Breaking needs the config switch, mob griefing allowed for Tom, the owner's permission
        // and an uncancelled break event (-1 means cancelled); any refusal sends Tom home with
        // what he has.
        if (!config.GATHER_BLOCKS.get() || !ForgeEventFactory.getMobGriefingEvent(level, tom)
            || !player.m_142265_(level, resource)
            || ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, resource) == -1) {
            returning = true;
            return;
        }
        BlockState state = level.m_8055_(resource);
        // Drops are worked out with an empty tool before the block is destroyed, and kept only if
        // destroying reports success.
        List<ItemStack> drops = Block.m_49874_(state, level, resource, level.m_7702_(resource), tom, ItemStack.f_41583_);
        if (level.m_46953_(resource, false, tom)) {
            carrying.addAll(drops);
        }
        if (!carrying.isEmpty()) {
            // Tom holds a one-item copy of the first carried stack as a visible sign of his load.
            tom.m_8061_(EquipmentSlot.MAINHAND, carrying.get(0).m_255036_(1));
        }
        resource = null;
        // Flowers return after one block; other orders continue until the counts total 16, so
        // fifteen single-log drops keep him going and the sixteenth sends him back.
        if (activeOrder == order.FETCH_FLOWER || carrying.stream().mapToInt(ItemStack::m_41613_).sum() >= 16) {
            returning = true;
        }
    }

    private boolean matches(BlockState state) {
        // One block tag per order, with any order other than wood or flower using the third.
        return activeOrder == order.GATHER_WOOD
            ? state.m_204336_(BlockTags.f_13106_)
            : activeOrder == order.FETCH_FLOWER
                ? state.m_204336_(BlockTags.f_13037_)
                : state.m_204336_(BlockTags.f_144258_);
    }

    public void cancel() {
        // Drops copies of every non-empty carried stack at Tom, then resets all task state,
        // empties his main hand and stops navigation.
        for (ItemStack stack : carrying) {
            if (!stack.m_41619_()) {
                tom.m_19983_(stack.m_41777_());
            }
        }
        carrying.clear();
        activeOrder = null;
        search = null;
        resource = null;
        route = null;
        tom.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        tom.m_21573_().m_26573_();
    }

    /**
     * Search position, target and route are not stored; load rebuilds the search with scan.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (activeOrder != null) {
            tag.m_128359_("Order", activeOrder.name());
        }
        tag.m_128379_("Returning", returning);
        tag.m_128405_("Ticks", ticks);
        ListTag items = new ListTag();
        for (ItemStack stack : carrying) {
            items.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Items", items);
        return tag;
    }

    public void load(CompoundTag tag) {
        try {
            // A missing or unknown order name leaves no order.
            activeOrder = order.valueOf(tag.m_128461_("Order"));
        } catch (IllegalArgumentException ignored) {
            activeOrder = null;
        }
        // Keeps only the three orders tick can run.
        if (activeOrder != order.FETCH_FLOWER
            && activeOrder != order.GATHER_WOOD
            && activeOrder != order.FIND_IRON) {
            activeOrder = null;
        }
        carrying.clear();
        for (Tag entry : tag.m_128437_("Items", Tag.TAG_COMPOUND)) {
            carrying.add(ItemStack.m_41712_((CompoundTag) entry));
        }
        returning = tag.m_128471_("Returning");
        ticks = tag.m_128451_("Ticks");
        // Rescans from Tom's loaded position; ticks keep the saved value, so the time limits
        // continue rather than restart.
        if (active()) {
            scan();
        }
    }
}
