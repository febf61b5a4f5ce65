/*
 * Connects the mod's story systems to Forge server events and builds the /jerry command tree with
 * Brigadier. Block handlers guard protected places, beds and floors against breaking, placing,
 * pistons and explosions. Wolf handlers gate taming, turn a chosen tamed wolf into the companion
 * entity, and track companions, remains and pack wolves as they join and leave levels. Other
 * handlers cancel damage, attacks and interactions while a player is captive, bound, dying or a
 * rebirth is active. Server ticks drive the per-server managers in a fixed order that depends on
 * the play mode, and entities loaded from disk wait in a short queue until their level can find
 * them.
 */
package com.evtenia.jerry;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.adoption;
import com.evtenia.jerry.ai.altar;
import com.evtenia.jerry.ai.angling;
import com.evtenia.jerry.ai.ballot;
import com.evtenia.jerry.ai.bedtime;
import com.evtenia.jerry.ai.beginnings;
import com.evtenia.jerry.ai.bereavement;
import com.evtenia.jerry.ai.betrayal;
import com.evtenia.jerry.ai.brood;
import com.evtenia.jerry.ai.casualties;
import com.evtenia.jerry.ai.chronology;
import com.evtenia.jerry.ai.demise;
import com.evtenia.jerry.ai.descent;
import com.evtenia.jerry.ai.director;
import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.ai.encounters;
import com.evtenia.jerry.ai.epilogue;
import com.evtenia.jerry.ai.evacuation;
import com.evtenia.jerry.ai.finales;
import com.evtenia.jerry.ai.friendship;
import com.evtenia.jerry.ai.guardian;
import com.evtenia.jerry.ai.instructions;
import com.evtenia.jerry.ai.interruption;
import com.evtenia.jerry.ai.intrigue;
import com.evtenia.jerry.ai.keepsake;
import com.evtenia.jerry.ai.liberation;
import com.evtenia.jerry.ai.livestock;
import com.evtenia.jerry.ai.music;
import com.evtenia.jerry.ai.nightfall;
import com.evtenia.jerry.ai.pack;
import com.evtenia.jerry.ai.places;
import com.evtenia.jerry.ai.playstyle;
import com.evtenia.jerry.ai.rebirth;
import com.evtenia.jerry.ai.recollection;
import com.evtenia.jerry.ai.recovery;
import com.evtenia.jerry.ai.ritual;
import com.evtenia.jerry.ai.scenes;
import com.evtenia.jerry.ai.stubborn;
import com.evtenia.jerry.ai.terrain;
import com.evtenia.jerry.ai.toy;
import com.evtenia.jerry.ai.uneasiness;
import com.evtenia.jerry.ai.wardrobe;
import com.evtenia.jerry.ai.wildlife;
import com.evtenia.jerry.ai.world;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.rift;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.network.intelligence;
import com.evtenia.jerry.network.network;
import com.evtenia.jerry.network.thoughts;

import java.util.Comparator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler is static so the annotation can register the class on the Forge event bus. Several
 * handlers share an event type, and their priorities decide the order. A handler that cancels at
 * HIGHEST hides the event from later listeners, because these listeners do not ask to receive
 * canceled events.
 */
@Mod.EventBusSubscriber(modid = "jerry")
public final class hooks {
    /**
     * A pending recovery entry: the level the entity joined, the entity itself, and the m_46467_
     * value after which the entry is dropped even if recovery never ran.
     */
    private record LoadedActor(ServerLevel level, Entity entity, long expires) {}
    /**
     * wolfLoaded fills this queue and recoverLoadedActors drains it. The concurrent queue lets
     * entries be removed during iteration without a ConcurrentModificationException.
     */
    private static final Queue<LoadedActor> loadedActors = new ConcurrentLinkedQueue<>();

    @SubscribeEvent
    public static void recoverLoadedActors(TickEvent.ServerTickEvent event) {
        // Work happens only in the END phase. An empty queue, the usual case, returns at once.
        if (event.phase != TickEvent.Phase.END || loadedActors.isEmpty()) return;
        // Both tags are built lazily, at most once per tick, and every actor recovered in that
        // tick shares them. The intrigue and director state is therefore written to a tag only
        // when at least one actor is ready.
        CompoundTag chapter = null;
        CompoundTag encounter = null;
        for (LoadedActor loaded : loadedActors) {
            // Entries that belong to a different server instance are left for that server's own
            // tick.
            if (loaded.level().m_7654_() != event.getServer()) continue;
            Entity entity = loaded.entity();
            // Removed entities and entries past their deadline are dropped. wolfLoaded sets the
            // deadline 20 above m_46467_ at load, so an entity that never becomes findable is
            // retried over that span and then forgotten.
            if (entity.m_213877_() || loaded.level().m_46467_() > loaded.expires()) {
                loadedActors.remove(loaded);
                continue;
            }
            // The entity stays queued, and is checked again next tick, until the level's lookup by
            // m_20148_ returns this exact instance.
            if (loaded.level().m_8791_(entity.m_20148_()) != entity) continue;
            loadedActors.remove(loaded);
            if (chapter == null) chapter = intrigue.get(event.getServer()).m_7176_(new CompoundTag());
            if (encounter == null) encounter = director.get(event.getServer()).m_7176_(new CompoundTag());
            // Both recovery hooks get every ready actor, whether companion, Salmon or ItemEntity,
            // and the same two snapshots; each decides which actors it acts on.
            angling.recoverAfterLoad(entity, chapter, encounter);
            toy.recoverAfterLoad(entity, chapter, encounter);
        }
    }

    @SubscribeEvent
    public static void forgetLoadedActors(ServerStoppedEvent event) {
        // Entries hold levels and entities. Clearing them when their server stops keeps them from
        // reaching a later server in the same process.
        loadedActors.removeIf(loaded -> loaded.level().m_7654_() == event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preserveDamagedBedFloor(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Protected places, and players bound by recollection, block every break before any bed
        // logic runs, beds included.
        if (protectedPlace(level, event.getPos())
            || event.getPlayer() instanceof ServerPlayer memoryPlayer && recollection.bound(memoryPlayer)) {
            event.setCanceled(true);
            return;
        }
        // The remaining checks run in order. A captive player breaks nothing, an occupied
        // protected bed stays, and breaking any other bed proceeds after its bedtime record is
        // dropped. Only then is a protected floor block refused, so a bed position that also
        // counts as protected floor is still broken and cleaned up.
        if (event.getPlayer() instanceof ServerPlayer player && ritual.captive(player)) {
            event.setCanceled(true);
        } else if (bedtime.protectsOccupiedBed(level, event.getPos())) {
            event.setCanceled(true);
        } else if (event.getState().m_60734_() instanceof BedBlock) {
            bedtime.removeForBed(level, event.getPos());
        } else if (bedtime.isProtectedFloor(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preserveCrookedBed(PlayerInteractEvent.LeftClickBlock event) {
        // Only left clicks on a bed that bedtime protects as occupied are handled; every other
        // click passes through untouched.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !bedtime.protectsOccupiedBed(level, event.getPos())) return;
        // stubborn.breaking reacts only to the START of a click, and only from a player who can
        // reach the bed with the extra 1.5 margin. Continued or aborted clicks are still blocked
        // but trigger nothing.
        if (event.getEntity() instanceof ServerPlayer player && player.canReach(event.getPos(), 1.5)
            && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            stubborn.breaking(level, event.getPos(), player);
        }
        // Denying both block use and item use, then cancelling, keeps the click from starting to
        // break the bed at all.
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void straightenBed(PlayerInteractEvent.RightClickBlock event) {
        // A disturbed bed is straightened by a main-hand right click. Off-hand clicks are ignored
        // so one click is not handled twice.
        if (!(event.getLevel() instanceof ServerLevel level)
            || event.getHand() != InteractionHand.MAIN_HAND
            || !bedtime.disturbed(level, event.getPos())) return;
        // Captive or bound players return without cancelling, which leaves the click to other
        // handlers such as unconsciousInteraction.
        if (event.getEntity() instanceof ServerPlayer player
            && (ritual.captive(player) || recollection.bound(player))) return;
        // An occupied disturbed bed cannot be straightened. The click is consumed with FAIL, so
        // the bed is not used either.
        if (bedtime.occupied(level, event.getPos())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        // Dropping the bedtime record is the straightening itself. The sound confirms it, and
        // SUCCESS plus cancellation keeps the normal bed interaction from running.
        bedtime.removeForBed(level, event.getPos());
        level.m_5594_(null, event.getPos(), SoundEvents.f_12635_, SoundSource.BLOCKS, 0.7F, 0.85F);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preserveDamagedBedFloor(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Protected positions are taken out of the blast's affected list, so those blocks
            // survive while the rest of the explosion still destroys other blocks. This covers the
            // same floors, occupied beds and places that the break handler guards.
            event.getAffectedBlocks().removeIf(pos -> bedtime.isProtectedFloor(level, pos)
                || bedtime.protectsOccupiedBed(level, pos) || protectedPlace(level, pos));
        }
    }

    /**
     * Because && binds tighter than ||, domain bounds count only inside domain.DIMENSION, while
     * places, terrain and intrigue are asked in every level. Any one of the four is enough to
     * protect a position.
     */
    private static boolean protectedPlace(ServerLevel level, BlockPos pos) {
        return level.m_46472_().equals(domain.DIMENSION) && domain.contains(pos)
            || places.protects(level, pos)
            || terrain.get(level.m_7654_()).protects(level, pos)
            || intrigue.get(level.m_7654_()).protects(level, pos);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preserveRooms(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The target position is checked first. A multi-block placement is also refused if any
        // block it replaces lies in a protected place.
        if (protectedPlace(level, event.getPos())) event.setCanceled(true);
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiple
            && multiple.getReplacedBlockSnapshots().stream()
                .anyMatch(block -> protectedPlace(level, block.getPos()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preserveRooms(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The piston position and 13 more steps along its direction, 14 positions in all, are
        // checked. A protected place or an occupied bed at any of them cancels the whole move.
        for (int distance = 0; distance <= 13; distance++) {
            BlockPos pos = event.getPos().m_5484_(event.getDirection(), distance);
            if (protectedPlace(level, pos)
                || bedtime.protectsOccupiedBed(level, pos)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void rememberAtCandle(PlayerInteractEvent.RightClickBlock event) {
        // offerBone is tried first, and remember runs only when offerBone declines, because ||
        // short-circuits. Either one accepting consumes the click with SUCCESS. The handler runs
        // for any right-clicked block and leaves the position test to those two calls.
        if (event.getHand() == InteractionHand.MAIN_HAND
            && event.getEntity() instanceof ServerPlayer player
            && (liberation.get(player.f_8924_).offerBone(player, event.getPos())
                || director.get(player.f_8924_).remember(player, event.getPos()))) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void reconcileBedScenes(TickEvent.ServerTickEvent event) {
        // music and the playstyle manager tick at every END phase in every mode, including before
        // a mode has been chosen.
        if (event.phase == TickEvent.Phase.END) {
            music.tick(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END) {
            playstyle.get(event.getServer()).tick(event.getServer());
        }
        // Outside Story mode, only Normal mode gets work: interruption ticks every END phase, and
        // terrain ticks when m_129921_ is a multiple of 20. The early return skips the Story
        // managers in both phases.
        if (!playstyle.get(event.getServer()).story()) {
            if (event.phase == TickEvent.Phase.END && playstyle.get(event.getServer()).normal()) {
                interruption.get(event.getServer()).tick(event.getServer());
                if (event.getServer().m_129921_() % 20 == 0) terrain.get(event.getServer()).tick(event.getServer());
            }
            return;
        }
        // In Story mode the managers tick at END in this fixed order: interruption, intrigue,
        // descent, director, keepsake, liberation.
        if (event.phase == TickEvent.Phase.END) {
            interruption.get(event.getServer()).tick(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END) {
            intrigue.get(event.getServer()).tick(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END) {
            descent.get(event.getServer()).tick(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END) {
            director.get(event.getServer()).tick(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END) {
            keepsake.tick(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END) {
            liberation.get(event.getServer()).tick(event.getServer());
        }
        // Bed scenes are reconciled only when m_129921_ is a multiple of 200, for example 200 and
        // 400 but not 210. Terrain ticks on multiples of 20, ten times as often.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 200 == 0) {
            bedtime.get(event.getServer()).reconcile(event.getServer());
        }
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0) {
            terrain.get(event.getServer()).tick(event.getServer());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void chat(ServerChatEvent event) {
        // LOWEST priority hands the raw text to network only after every other chat listener has
        // run. A listener that cancels the message keeps it from arriving here at all.
        network.chat(event.getPlayer(), event.getRawText());
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Arrival is updated at every END phase, even while the world waits for a mode vote;
        // everything after it is skipped until a mode is chosen.
        rift.updateArrival(player);
        playstyle mode = playstyle.get(player.f_8924_);
        if (mode.waiting()) return;
        // In original-map mode, world.arrive is called only when f_19797_ is a multiple of 100.
        // When it returns false, the rest of that call is skipped; on other values the check is
        // not made.
        if (mode.originalMap() && player.f_19797_ % 100 == 0 && !world.arrive(player)) return;
        // The ritual ticks only in Story or Normal mode. The remaining per-player systems tick in
        // every chosen mode, in this order.
        if (mode.story() || mode.normal()) ritual.tick(player);
        adoption.tick(player);
        wildlife.tick(player);
        livestock.tick(player);
        recovery.get(player.f_8924_).tick(player);
        evacuation.tick(player);
        intelligence.tick(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tamedWolf(AnimalTameEvent event) {
        // LOWEST priority lets other listeners cancel the taming first. Scarred wolves follow only
        // the guardian rules: a refused owner cancels, otherwise guardian.tamed records it. None
        // of the adoption bookkeeping below runs for them.
        if (!(event.getAnimal() instanceof Wolf wolf)
            || !(event.getTamer() instanceof ServerPlayer owner)) {
            return;
        }
        if (guardian.scarred(wolf)) {
            if (guardian.refuses(owner)) event.setCanceled(true);
            else guardian.tamed(owner, wolf);
            return;
        }
        // This is the same gate tameCompanion applies. An owner who cannot adopt another wolf, or
        // a wolf closed to strays, is not tamed.
        if (!beginnings.canAdoptAnother(owner)
            || brood.closedToStrays(owner, wolf)) {
            event.setCanceled(true);
            return;
        }
        // In Story mode, an owner who has lost Tom and has not finished the epilogue has this wolf
        // recorded in the brood.
        if (playstyle.get(owner.f_8924_).story()
            && recovery.get(owner.f_8924_).lostTom(owner.m_20148_())
            && !epilogue.finished(owner.f_8924_)) {
            brood.get(owner.f_8924_).adopted(owner, wolf.m_20148_());
        }
        // Every accepted taming is recorded in the pack as wolf UUID to owner UUID. wolfRemoved
        // forgets the entry again.
        pack.get(owner.f_8924_).remember(wolf.m_20148_(), owner.m_20148_());
        recovery family = recovery.get(owner.f_8924_);
        // A Story owner who has not lost Tom and still has room gets this wolf stored through
        // rememberTom, and bereavement is told of the adoption.
        if (playstyle.get(owner.f_8924_).story()
            && family.canAdoptAnother(owner.m_20148_())
            && !family.lostTom(owner.m_20148_())) {
            family.rememberTom(owner.m_20148_(), wolf.m_20148_());
            bereavement.adopted(wolf);
        }

        // While JerryAdopted is unset and no companion is shared, each taming overwrites
        // JerryCandidate with this wolf. namedWolf later turns the candidate into the companion.
        // clonePlayer carries the compound to the replacement player entity, so the candidate
        // outlives death.
        CompoundTag data = owner.getPersistentData()
            .m_128469_("PlayerPersisted");
        if (!data.m_128471_("JerryAdopted") && !family.hasSharedCompanion()) {
            data.m_128362_("JerryCandidate", wolf.m_20148_());
            owner.getPersistentData().m_128365_(
                "PlayerPersisted", data);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tameCompanion(PlayerInteractEvent.EntityInteract event) {
        // HIGHEST priority lets this refuse a stray before taming can start, using the same rules
        // as tamedWolf, which checks again when a taming succeeds. Only untamed wolves offered the
        // f_42500_ item are considered.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !(event.getTarget() instanceof Wolf wolf)
            || wolf.m_21824_()
            || !event.getItemStack().m_150930_(Items.f_42500_)) {
            return;
        }

        // A scarred wolf is decided by guardian alone. Any other wolf is closed when the player
        // cannot adopt another or the brood closes it to strays.
        boolean adoptionClosed = guardian.scarred(wolf)
            ? guardian.refuses(player)
            : !beginnings.canAdoptAnother(player)
                || brood.closedToStrays(player, wolf);
        if (adoptionClosed) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            // closedToStrays is asked again here, so the entity event 6 is broadcast only when the
            // brood refuses the wolf, not for a guardian refusal alone.
            if (brood.closedToStrays(player, wolf)) {
                wolf.m_9236_().m_7605_(wolf, (byte) 6);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void earlierWorld(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || event.getEntity() instanceof Player
            || !rebirth.ours(event.getEntity())) {
            return;
        }
        // Non-player entities that rebirth claims are stamped with the current generation under
        // JerryEra. While a rebirth is active none may join, and one with an older era is refused.
        // With generation 3, an entity saved at 2 is canceled, while one without the tag joins and
        // gets 3.
        MinecraftServer server = level.m_7654_();
        CompoundTag memory = event.getEntity().getPersistentData();
        int era = rebirth.generation(server);
        if (rebirth.active(server)
            || memory.m_128441_("JerryEra") && memory.m_128451_("JerryEra") < era) {
            event.setCanceled(true);
            return;
        }
        memory.m_128405_("JerryEra", era);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void startAgain(LivingDeathEvent event) {
        // HIGHEST priority cancels the death before normal-priority listeners such as beforeDeath
        // run; those never see a canceled death. Players for whom m_7500_ or m_5833_ is true die
        // normally.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || player.m_7500_()
            || player.m_5833_()) {
            return;
        }
        MinecraftServer server = player.f_8924_;
        boolean resetting = rebirth.active(server);
        // Without an active rebirth, a death is intercepted only when config.DEATH_RESETS is on
        // and a mode has been chosen.
        if (!resetting && (!config.DEATH_RESETS.get() || playstyle.get(server).waiting())) return;
        event.setCanceled(true);
        // During a rebirth, health is set to m_21233_. Otherwise the player is held at 1.0 health
        // while demise.start begins a reset with cause DEATH, and untouchableInTheDark blocks
        // further attacks while demise.dying holds.
        if (resetting) {
            player.m_21153_(player.m_21233_());
        } else {
            player.m_21153_(1.0F);
            demise.start(player, rebirth.Cause.DEATH);
        }
    }

    @SubscribeEvent
    public static void softerHits(LivingHurtEvent event) {
        // Damage to server players is scaled by config.DAMAGE_TAKEN: 8.0 with a factor of 0.5
        // becomes 4.0. Sources tagged DamageTypeTags.f_268738_ keep their full amount.
        if (!(event.getEntity() instanceof ServerPlayer)
            || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        event.setAmount(event.getAmount() * config.DAMAGE_TAKEN.get().floatValue());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void untouchableInTheDark(LivingAttackEvent event) {
        // At HIGHEST priority, attacks during a rebirth or while dying are canceled before
        // unconsciousDamage sees them, so keepsake.interrupt does not fire then.
        if (event.getEntity() instanceof ServerPlayer player
            && (rebirth.active(player.f_8924_) || demise.dying(player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void wolfLoaded(EntityJoinLevelEvent event) {
        // LOWEST priority runs this after earlierWorld and the other join listeners. When one of
        // them has already refused the entity, nothing is recorded for it.
        if (event.isCanceled()) return;
        // A companion that recovery does not admit is kept out of the level before any of the
        // tracking below.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof companion dog
            && !recovery.get(level.m_7654_()).admit(dog)) {
            event.setCanceled(true);
            return;
        }
        // An entity tied to a RitualScene UUID is refused once terrain no longer contains that
        // scene.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity().getPersistentData().m_128403_("RitualScene")
            && !terrain.get(level.m_7654_()).contains(event.getEntity().getPersistentData().m_128342_("RitualScene"))) {
            event.setCanceled(true);
            return;
        }
        // interruption.apply runs for every admitted companion before the stale-room check.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof companion dog) {
            interruption.get(level.m_7654_()).apply(dog);
            // Leftover ritual room whose scene is gone: move Jerry out of it and reset him.
            CompoundTag room = dog.getPersistentData().m_128469_("RitualRoom");
            if (room.m_128403_("Scene")
                && !terrain.get(level.m_7654_()).contains(room.m_128342_("Scene"))) {
                // The room is rebuilt from the stored Center and Exit values. Only a companion
                // still inside it is moved to the exit's x + 0.5, y + 1 and z + 2.5. The state
                // reset and the tag removal happen wherever he stands.
                BlockPos exit = BlockPos.m_122022_(room.m_128454_("Exit"));
                altar.Room roomBounds = new altar.Room(
                    BlockPos.m_122022_(room.m_128454_("Center")), exit);
                if (roomBounds.contains(dog.m_20183_())) {
                    dog.m_6034_(exit.m_123341_() + 0.5, exit.m_123342_() + 1,
                        exit.m_123343_() + 2.5);
                }
                dog.monster(false);
                dog.ritualTick(0);
                dog.activity(activity.FOLLOW, 0);
                dog.getPersistentData().m_128473_("RitualRoom");
            }
        }
        // Remains and companions are recorded again on every accepted join, so casualties and
        // recovery see the current instance.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof remains body) {
            casualties.get(level.m_7654_()).remember(body);
        }
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof companion dog) {
            recovery.get(level.m_7654_()).remember(dog);
        }
        // A tamed wolf is put back into the pack under its m_21805_ owner, pairing with the forget
        // in wolfRemoved.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Wolf wolf && wolf.m_21824_()) {
            pack.get(level.m_7654_()).remember(wolf.m_20148_(), wolf.m_21805_());
        }
        // Only companions, Salmon and ItemEntity instances loaded from disk are queued; freshly
        // spawned ones are not. The deadline of m_46467_ + 20 gives recoverLoadedActors a short
        // window to find them.
        if (event.loadedFromDisk()
            && event.getLevel() instanceof ServerLevel level
            && (event.getEntity() instanceof companion
                || event.getEntity() instanceof Salmon
                || event.getEntity() instanceof ItemEntity)) {
            loadedActors.add(new LoadedActor(level, event.getEntity(), level.m_46467_() + 20L));
        }
    }

    @SubscribeEvent
    public static void wolfRemoved(EntityLeaveLevelEvent event) {
        // Remains stop being tracked when the removal reason's m_146965_ is true: a body with mark
        // 0 and an owner is marked destroyed, and any other body is forgotten. A dimension change
        // leaves the registry alone, since the join in the new level records the body. Any other
        // removal records the body as it was left.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof remains body) {
            casualties registry = casualties.get(level.m_7654_());
            if (body.m_146911_() != null && body.m_146911_().m_146965_()) {
                if (body.mark() == 0 && body.owner() != null) {
                    registry.markDestroyed(body.m_20148_());
                } else registry.forget(body.m_20148_());
            } else if (body.m_146911_() != Entity.RemovalReason.CHANGED_DIMENSION) {
                registry.remember(body);
            }
        }
        // recovery and descent are told of every companion removal. interruption forgets him only
        // when the removal reason's m_146965_ is true.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof companion dog) {
            recovery.get(level.m_7654_()).removed(dog);
            descent.get(level.m_7654_()).removed(dog);
            if (dog.m_146911_() != null && dog.m_146911_().m_146965_()) {
                interruption.get(level.m_7654_()).forget(level.m_7654_(), dog.m_20148_());
            }
        }
        // Pack entries are dropped only for that same kind of removal, so a tamed wolf that merely
        // leaves the level keeps its owner mapping.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Wolf wolf
            && wolf.m_146911_() != null && wolf.m_146911_().m_146965_()) {
            pack.get(level.m_7654_()).forget(wolf.m_20148_());
        }
    }

    @SubscribeEvent
    public static void namedWolf(LivingEvent.LivingTickEvent event) {
        // Only tamed wolves whose level has f_46443_ false are handled, and only when f_19797_ is
        // a multiple of 20.
        if (!(event.getEntity() instanceof Wolf wolf)
            || wolf.m_9236_().f_46443_
            || wolf.f_19797_ % 20 != 0
            || !wolf.m_21824_()) {
            return;
        }
        // tom wolves never become companions. An unscarred one calls meetJerry on each check. A
        // scarred one calls disown only when f_19797_ is also a multiple of 100, e.g. 100 and 200
        // but not 120.
        if (wolf instanceof tom tomWolf) {
            if (!tomWolf.scarred()) friendship.meetJerry(tomWolf);
            else if (tomWolf.f_19797_ % 100 == 0) friendship.disown(tomWolf);
            return;
        }
        if (!(wolf.m_269323_() instanceof ServerPlayer owner)) return;

        CompoundTag data = owner.getPersistentData().m_128469_(
            "PlayerPersisted");
        // A wolf qualifies by being named Jerry in any letter case, or by being the untaken
        // candidate that tamedWolf stored.
        boolean named = wolf.m_7770_() != null
            && wolf.m_7770_().getString().equalsIgnoreCase("Jerry");
        boolean firstNewPet = !data.m_128471_("JerryAdopted")
            && data.m_128403_("JerryCandidate")
            && data.m_128342_("JerryCandidate").equals(wolf.m_20148_());
        if (firstNewPet || named) {
            // Conversion happens only when no companion is shared and the owner has no companion
            // in a box grown by 96 around them. Otherwise the flag is just set below, so the
            // candidate is not offered again.
            if (!recovery.get(owner.f_8924_).hasSharedCompanion()
                && owner.m_284548_().m_6443_(
                    companion.class, owner.m_20191_().m_82400_(96.0),
                    entity -> entity.m_21830_(owner)).isEmpty()) {
                // The replacement takes the wolf's position, rotation and owner, plus the name
                // Jerry and FOLLOW. If creating or adding it fails, the method returns before the
                // wolf or the flags change, and the next check tries again.
                companion dog = jerry.JERRY.get().m_20615_(wolf.m_9236_());
                if (dog == null) return;
                dog.m_7678_(wolf.m_20185_(), wolf.m_20186_(), wolf.m_20189_(),
                    wolf.m_146908_(), wolf.m_146909_());
                dog.m_7105_(true);
                dog.m_21816_(wolf.m_21805_());
                dog.m_6593_(Component.m_237113_("Jerry"));
                dog.activity(activity.FOLLOW, 0);
                if (!wolf.m_9236_().m_7967_(dog)) return;
                // The wolf is removed and dropped from the pack only after the add succeeds. Then
                // JerryAdopted is set and the candidate cleared.
                pack.get(owner.f_8924_).forget(wolf.m_20148_());
                wolf.m_146870_();
                data.m_128379_("JerryAdopted", true);
                data.m_128473_("JerryCandidate");
                owner.getPersistentData().m_128365_(
                    "PlayerPersisted", data);
                return;
            }
            data.m_128379_("JerryAdopted", true);
            owner.getPersistentData().m_128365_(
                "PlayerPersisted", data);
            return;
        }
        // Any other tamed wolf of a Story owner goes to friendship.adopt on each check.
        if (playstyle.get(owner.f_8924_).story()) {
            friendship.adopt(wolf, owner);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout releases held evacuations, cancels the ritual and drops per-session recovery
        // state. network and intelligence forget the UUID even when the entity is not a
        // ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            evacuation.releaseAll(player);
        }
        if (event.getEntity() instanceof ServerPlayer player) ritual.cancel(player);
        network.forget(event.getEntity().m_20148_());
        intelligence.forget(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) {
            recovery.get(player.f_8924_).forgetSession(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            wardrobe.give(player);
            playstyle.get(player.f_8924_).joined(player);
            // Any ritual left over is canceled before ritual and recollection run
            // recoverAfterLogin, so recovery never starts on top of a running ritual.
            ritual.cancel(player);
            ritual.recoverAfterLogin(player);
            recollection.recoverAfterLogin(player);
        }
    }

    @SubscribeEvent
    public static void unconsciousDamage(LivingAttackEvent event) {
        // keepsake.interrupt runs for every attack on a server player that reaches this handler,
        // even one it then cancels. Captive or recollection-bound players take no attacks.
        if (event.getEntity() instanceof ServerPlayer player) keepsake.interrupt(player);
        if (event.getEntity() instanceof ServerPlayer player
            && (ritual.captive(player) || recollection.bound(player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void unconsciousInteraction(PlayerInteractEvent event) {
        // Registered for the PlayerInteractEvent base type, this handler also sees its subtypes.
        // isCancelable skips kinds that cannot be canceled before setCanceled is called. Players
        // bound by ritual or recollection cannot interact at all.
        if (event.isCancelable()
            && event.getEntity() instanceof ServerPlayer player
            && (ritual.bound(player) || recollection.bound(player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void unconsciousAttack(AttackEntityEvent event) {
        // Bound players cannot attack anything, and the companion logic below is skipped for them.
        if (event.getEntity() instanceof ServerPlayer player
            && (ritual.bound(player) || recollection.bound(player))) {
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof companion dog) {
            // Hits on Jerry never land; unless betrayal takes over, he reacts to the strike.
            if (event.getEntity() instanceof ServerPlayer player) {
                // Attackers that are not server players trigger neither betrayal nor a reaction,
                // but their hit is canceled too.
                if (!betrayal.strike(player, dog)) dog.reactToHit(player);
            }
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Each respawn asks recovery to act for the player, as changedDimension does after a
        // dimension change.
        if (event.getEntity() instanceof ServerPlayer player) {
            recovery.get(player.f_8924_).request(player);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // The PlayerPersisted compound, which holds JerryAdopted and JerryCandidate, moves from
        // the old player entity to its replacement. Without it both flags would be lost on clone.
        // Nothing is written when the old entity lacks the key.
        String key = "PlayerPersisted";
        if (event.getOriginal().getPersistentData().m_128441_(key)) {
            event.getEntity().getPersistentData().m_128365_(
                key, event.getOriginal().getPersistentData().m_128469_(key).m_6426_());
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change releases evacuations and cancels the ritual like logout, then asks
        // recovery to act as on respawn.
        if (event.getEntity() instanceof ServerPlayer player) {
            evacuation.releaseAll(player);
        }
        if (event.getEntity() instanceof ServerPlayer player) ritual.cancel(player);
        if (event.getEntity() instanceof ServerPlayer player) {
            recovery.get(player.f_8924_).request(player);
        }
    }

    @SubscribeEvent
    public static void beforeTravel(EntityTravelToDimensionEvent event) {
        // Evacuations are released before a server player travels, and changedDimension releases
        // them again after arrival.
        if (event.getEntity() instanceof ServerPlayer player) {
            evacuation.releaseAll(player);
        }
    }

    @SubscribeEvent
    public static void beforeDeath(LivingDeathEvent event) {
        // This runs at normal priority, so it sees only deaths that startAgain did not cancel.
        if (event.getEntity() instanceof ServerPlayer player) {
            evacuation.releaseAll(player);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // register returns the finished /jerry node, which the loop below extends with aliases and
        // settings, copied from existing children. The stage branch maps 0 to 3 through {1, 2, 4,
        // 5}: stage 2 runs phase 4, so phases 3 and 6 are reachable only through phase or mood.
        LiteralCommandNode<CommandSourceStack> jerry = event.getDispatcher().register(
            Commands.m_82127_("jerry")
                .executes(context -> {
                    // The bare command opens thoughts for the executing player. settings reuses
                    // this same executor.
                    thoughts.open(context.getSource().m_81375_());
                    return 1;
                })
                .then(Commands.m_82127_("mode")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        // mode with no argument shows the current state. story and normal cast
                        // this player's vote through ballot.Mode.
                        playstyle.get(player.f_8924_).show(player, true);
                        return 1;
                    })
                    .then(Commands.m_82127_("story")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            playstyle.get(player.f_8924_).vote(player, ballot.Mode.STORY);
                            return 1;
                        }))
                    .then(Commands.m_82127_("normal")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            playstyle.get(player.f_8924_).vote(player, ballot.Mode.NORMAL);
                            return 1;
                        })))
                .then(Commands.m_82127_("orders")
                    .executes(context -> {
                        context.getSource().m_288197_(() -> Component.m_237113_(
                            "Say it aloud or type it in chat. No slash needed.\n"
                                + "Jerry, follow me\nJerry, sit\nJerry, bring me an apple\n"
                                + "Jerry, find some food\nJerry, go home\nTom, stay here\n"
                                + "Jerry uses items that are actually nearby. "
                                + "'Jerry, follow me' stops his current task. "
                                + "Fake Jerry does not take orders."), false);
                        return 1;
                    }))
                .then(Commands.m_82127_("help")
                    .executes(context -> {
                        // help always lists /jerry mode first. An undecided world and Normal mode
                        // stop after one note; only Story mode lists the rest.
                        CommandSourceStack source = context.getSource();
                        instructions.line(source, "/jerry mode", "Choose or check the world's mode");
                        if (playstyle.get(source.m_81377_()).waiting()) {
                            instructions.note(source, "Choose Story or Normal before starting.");
                            return 1;
                        } else if (playstyle.get(source.m_81377_()).normal()) {
                            instructions.note(source,
                                "Jerry changes over three days, then the cycle repeats. "
                                    + "Every sixth day, the monster can take you to the ritual. "
                                    + "He does not take voice or chat orders in Normal Mode.");
                            return 1;
                        }
                        instructions.line(source, "/jerry settings", "Set up your microphone");
                        instructions.line(source, "/jerry orders", "Things you can ask Jerry and Tom");
                        // Story shortcuts are listed for sources passing m_6761_(2) or when
                        // m_129792_ is true, the same test that the ritual and night branches
                        // require. mood needs m_6761_(2) alone, matching moodCommand.
                        if (source.m_6761_(2) || source.m_81377_().m_129792_()) {
                            instructions.note(source, "Optional story shortcuts:");
                            instructions.line(source, "/jerry scene", "Choose a moment in the story");
                            instructions.line(source, "/jerry visit", "Start a nearby visit");
                            instructions.line(source, "/jerry night", "Play Jerry's first strange reaction");
                            instructions.line(source, "/jerry ritual", "Begin the ritual");
                            instructions.line(source, "/jerry ending", "Jump straight to an ending");
                        }
                        if (source.m_6761_(2)) {
                            instructions.line(source, "/jerry mood", "Choose how Jerry behaves");
                        }
                        return 1;
                    }))
                .then(scenes.root())
                .then(encounters.root())
                .then(finales.root())
                .then(Commands.m_82127_("ritual")
                    .requires(source -> playstyle.get(source.m_81377_()).story() && (source.m_6761_(2) || source.m_81377_().m_129792_()))
                    .executes(context -> {
                        // beginCommand signals success with an empty string. Any other string is
                        // shown as the error, and the command returns 0.
                        ServerPlayer player = context.getSource().m_81375_();
                        companion dog = nearest(player);
                        if (dog == null) return missing(context.getSource());
                        String failure = ritual.beginCommand(dog, player);
                        if (!failure.isEmpty()) {
                            context.getSource().m_81352_(Component.m_237113_(failure));
                            return 0;
                        }
                        context.getSource().m_288197_(() -> Component.m_237113_("Jerry's ritual has begun."), false);
                        return 1;
                    }))
                .then(Commands.m_82127_("night")
                    .requires(source -> playstyle.get(source.m_81377_()).story() && (source.m_6761_(2) || source.m_81377_().m_129792_()))
                    .executes(context -> {
                        companion dog = nearest(context.getSource().m_81375_());
                        if (dog == null) return missing(context.getSource());
                        // night returns 0 with a message when nightfall.start declines, and 1 when
                        // it starts.
                        if (!nightfall.start(dog)) {
                            context.getSource().m_81352_(Component.m_237113_("Jerry needs dry ground and a moment to himself."));
                            return 0;
                        }
                        context.getSource().m_288197_(() -> Component.m_237113_("Jerry's strange reaction has begun."), false);
                        return 1;
                    }))
                .then(phaseCommand())
                .then(moodCommand())
                .then(Commands.m_82127_("stage")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 3))
                        .executes(context -> phase(context.getSource(), new int[] {1, 2, 4, 5}[IntegerArgumentType.getInteger(context, "stage")]))))
                .then(Commands.m_82127_("reveal")
                    .requires(source -> source.m_6761_(2) && playstyle.get(source.m_81377_()).story())
                    .executes(context -> {
                        // reveal needs m_6761_(2) and Story mode, and acts on the nearest owned
                        // companion.
                        ServerPlayer player = context.getSource().m_81375_();
                        companion dog = nearest(player);
                        if (dog == null) return missing(context.getSource());
                        dog.reveal(player);
                        return 1;
                    })));

        // Each alias copies the requirement, executor and children of the node named by its value.
        // /jerry knockout therefore behaves as /jerry ritual and accepts the same arguments. The
        // aliases are independent, so the order Map.of yields them in does not matter.
        for (Map.Entry<String, String> alias : Map.of(
            "knockout", "ritual",
            "funny", "night",
            "first_night", "night",
            "encounter", "visit",
            "behavior", "mood").entrySet()) {
            CommandNode<CommandSourceStack> original = jerry.getChild(alias.getValue());
            LiteralCommandNode<CommandSourceStack> oldName = Commands.m_82127_(alias.getKey())
                .requires(original.getRequirement())
                .executes(original.getCommand())
                .build();
            for (CommandNode<CommandSourceStack> child : original.getChildren()) {
                oldName.addChild(child);
            }
            jerry.addChild(oldName);
        }
        // settings gets the root executor, so it also opens thoughts.
        jerry.addChild(Commands.m_82127_("settings").executes(jerry.getCommand()).build());
        // A top-level /phase is registered only when the dispatcher has no phase node yet, leaving
        // an existing one untouched; /jerry phase exists either way.
        if (event.getDispatcher().getRoot().getChild("phase") == null) {
            event.getDispatcher().register(phaseCommand());
        }
    }

    /**
     * Builds /jerry mood. Without an argument it lists the six choices, and each name runs phase
     * with its position plus one: friendly is 1, hostile is 6. An older name gets a second literal
     * sharing the same executor only where it differs, giving uneasy, territorial, secretive and
     * predatory but no duplicate friendly or jealous.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> moodCommand() {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("mood")
            .requires(source -> source.m_6761_(2) && playstyle.get(source.m_81377_()).story())
            .executes(context -> {
                for (String[] choice : new String[][] {
                    {"friendly", "His usual self"},
                    {"strange", "Something feels off"},
                    {"angry", "He wants his space"},
                    {"jealous", "He wants your attention"},
                    {"sneaky", "He has something to hide"},
                    {"hostile", "Keep your distance"}
                }) {
                    instructions.line(context.getSource(), "/jerry mood " + choice[0], choice[1]);
                }
                return 1;
            });
        String[] names = {"friendly", "strange", "angry", "jealous", "sneaky", "hostile"};
        String[] olderNames = {"friendly", "uneasy", "territorial", "jealous", "secretive", "predatory"};
        for (int index = 0; index < names.length; index++) {
            // number is a fresh variable on each pass, so each lambda keeps its own phase instead
            // of sharing the loop index.
            int number = index + 1;
            LiteralCommandNode<CommandSourceStack> mood = Commands.m_82127_(names[index])
                .executes(context -> phase(context.getSource(), number)).build();
            command.then(mood);
            if (!names[index].equals(olderNames[index])) {
                command.then(Commands.m_82127_(olderNames[index]).executes(mood.getCommand()));
            }
        }
        return command;
    }

    /**
     * Shared by /jerry phase and the optional top-level /phase. Anyone may read the status, but
     * setting a number from 1 to 6 needs m_6761_(2).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> phaseCommand() {
        return Commands.m_82127_("phase")
            .executes(context -> status(context.getSource()))
            .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, 6))
                .requires(source -> source.m_6761_(2))
                .executes(context -> phase(context.getSource(), IntegerArgumentType.getInteger(context, "number"))));
    }

    /**
     * Sets the nearest owned companion's phase; a missing companion is reported before the mode
     * check. lastVoiceTick is set to the level's m_46467_ at the same moment. The reply reads
     * chronology.NAMES[number - 1], which holds because every caller passes 1 to 6.
     */
    private static int phase(CommandSourceStack source, int number) throws CommandSyntaxException {
        companion dog = nearest(source.m_81375_());
        if (dog == null) return missing(source);
        if (!playstyle.get(source.m_81377_()).story()) {
            source.m_81352_(Component.m_237113_("Jerry follows the three-day cycle in Normal Mode."));
            return 0;
        }
        dog.phase(number);
        dog.lastVoiceTick = dog.m_9236_().m_46467_();
        source.m_288197_(() -> Component.m_237113_("Jerry's behavior: "
            + chronology.NAMES[number - 1] + "."), false);
        return 1;
    }

    /**
     * Reports progress. An undecided world gets a hint. Story mode with no nearby companion, or
     * after the epilogue, gets the director's status. Every other case needs a companion nearby.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (playstyle.get(source.m_81377_()).waiting()) {
            instructions.note(source, "Choose a mode first with /jerry mode.");
            return 1;
        }
        companion dog = nearest(player);
        if (playstyle.get(source.m_81377_()).story()
            && (dog == null || epilogue.finished(source.m_81377_()))) {
            instructions.note(source, director.get(source.m_81377_()).status(player));
            return 1;
        }
        if (dog == null) return missing(source);
        if (playstyle.get(source.m_81377_()).normal()) {
            uneasiness clock = new uneasiness();
            clock.load(dog.getPersistentData().m_128469_("StrangeDays").m_128467_("Clock"));
            // Three days make a cycle, so cycle 2, day 1 gives day 7.
            long day = clock.cycle() * 3L + clock.day();
            // The mood text says hunting when the companion is a monster; otherwise it depends on
            // the clock's day, and day 2 is the restless one.
            String mood = dog.monster() ? "Jerry is hunting."
                : clock.day() == 2 ? "Jerry is becoming more restless."
                : "Something is off about Jerry.";
            long lastRitual = dog.getPersistentData().m_128469_("StrangeDays").m_128454_("RitualCycle");
            // A ritual is due on a multiple of 6 while RitualCycle is below day / 6. On day 6 with
            // RitualCycle 0 it is due; on day 7 the note names ((7 / 6) + 1) * 6 = 12.
            boolean ritualDue = day % 6L == 0L && lastRitual < day / 6L;
            // A ritual this companion already owns overrides both due-day notes.
            String ritualNote = ritual.owns(dog)
                ? " Find your way out of the ritual."
                : ritualDue
                    ? " The monster can take you to the ritual today."
                    : " The next ritual day is " + ((day / 6L) + 1L) * 6L + ".";
            source.m_288197_(() -> Component.m_237113_("Normal Mode — day "
                + day + ". " + mood + ritualNote), false);
            return 1;
        }
        // Control reaches this point only in a mode that is neither waiting, Story nor Normal,
        // since finished Story worlds returned earlier.
        if (epilogue.finished(source.m_81377_())) {
            source.m_288197_(() -> Component.m_237113_(
                "Story complete. The dogs are home. You can keep exploring together."), false);
            return 1;
        }
        // The phase index is clamped to 0 through 5, so a phase of 0 or 9 still names the first or
        // the last entry.
        source.m_288197_(() -> Component.m_237113_("Story Mode — day "
            + dog.storyDay() + ". " + chronology.NAMES[Math.max(0, Math.min(5, dog.phase() - 1))]
            + ". " + director.get(source.m_81377_()).status(player)), false);
        return 1;
    }

    /**
     * Sends an error reply and returns 0, so the command counts as failed.
     */
    private static int missing(CommandSourceStack source) {
        source.m_81352_(Component.m_237113_("Jerry is not nearby."));
        return 0;
    }

    /**
     * Searches a box grown by 48 around the player for companions that are not impostors and
     * belong to the player, and picks the one with the smallest m_20280_ from the player. Returns
     * null when none match, which callers turn into missing.
     */
    private static companion nearest(ServerPlayer player) {
        return player.m_284548_().m_6443_(
                companion.class, player.m_20191_().m_82400_(48.0),
                entity -> !entity.isImpostor() && entity.belongsToPlayer(player)).stream()
            .min(Comparator.comparingDouble(player::m_20280_))
            .orElse(null);
    }

}
