/*
 * Keeps a saved family of story puppies for each player, or one shared family, and places those
 * puppies near the player. tick gates the work so it runs once every 20 player ticks and only
 * while the story conditions hold. appear sets up the family's puppy count, spawns new puppies
 * through candidate, and then lets restore respawn placed puppies that are missing. canAdopt and
 * adopted record adopted wolves so that no more than five are allowed. Event handlers cancel
 * attacks on marked puppies and replace marked vanilla wolves with the cub entity when they load.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.cub;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class brood extends SavedData {
    /**
     * Persistent-data flag that identifies a puppy; candidate sets it and protectedPuppy reads it.
     */
    private static final String MARK = "JerryStoryPuppy";
    /**
     * Holds one compound per family key: "Shared" when SHARED_COMPANION is on, otherwise the
     * player's UUID string. Each holds Count, Version, Placed, Home, Puppy0..PuppyN and Adopted.
     */
    private CompoundTag families = new CompoundTag();

    /**
     * Loads this data, or creates it, under the name "jerry_puppies" through load and the
     * constructor.
     */
    public static brood get(net.minecraft.server.MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(brood::load, brood::new, "jerry_puppies"); }
    public static brood load(CompoundTag tag) { brood result = new brood(); result.families = tag.m_6426_(); return result; }
    /**
     * Saves a copy of families instead of the live compound.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) { return families.m_6426_(); }
    public static void tick(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Runs only on every twentieth player tick, and only when every level, story and recovery
        // condition passes.
        if (player.f_19797_ % 20 != 0 || !level.m_46472_().equals(Level.f_46428_) || !playstyle.get(player.f_8924_).story() || !level.m_46461_() || !recovery.get(player.f_8924_).lostTom(player.m_20148_())
            || recovery.get(player.f_8924_).adoptionsClosed(player.m_20148_()) || epilogue.finished(player.f_8924_)) return;
        get(player.f_8924_).appear(player);
    }
    /**
     * Before counting, copies every wolf in the pack data's "Wolves" list into Adopted: all of
     * them when shared, otherwise only those this player owns. Keys are UUID strings, so a
     * duplicate counts once. For example, 3 pack wolves plus 2 adopted puppies give 5, and the
     * method returns false.
     */
    public boolean canAdopt(ServerPlayer player) {
        CompoundTag family = family(player);
        CompoundTag adopted = family.m_128469_("Adopted");
        boolean shared = config.SHARED_COMPANION.get();
        for (Tag value : pack.get(player.f_8924_).m_7176_(new CompoundTag()).m_128437_("Wolves", 10)) {
            CompoundTag wolf = (CompoundTag)value;
            if (shared || wolf.m_128342_("Owner").equals(player.m_20148_())) adopted.m_128379_(wolf.m_128342_("Wolf").toString(), true);
        }
        family.m_128365_("Adopted", adopted); m_77762_();
        return adopted.m_128440_() < 5;
    }
    public void adopted(ServerPlayer player, UUID dog) { CompoundTag family = family(player); CompoundTag adopted = family.m_128469_("Adopted"); adopted.m_128379_(dog.toString(), true); family.m_128365_("Adopted", adopted); m_77762_(); }
    /**
     * Writes the compound back into families so edits to a newly created family are kept.
     */
    private CompoundTag family(ServerPlayer player) { String key = config.SHARED_COMPANION.get() ? "Shared" : player.m_20148_().toString(); CompoundTag family = families.m_128469_(key); families.m_128365_(key, family); return family; }
    /**
     * Returns true when any placed slot resolves in the level to a cub that passes both entity
     * checks. Unlike family, this lookup never stores a new compound.
     */
    boolean awaitingAdoption(ServerLevel level, UUID owner) {
        if (owner == null) return false;
        String key = config.SHARED_COMPANION.get() ? "Shared" : owner.toString(); CompoundTag family = families.m_128469_(key);
        for (int index = 0; index < family.m_128451_("Placed"); index++) if (family.m_128403_("Puppy" + index) && level.m_8791_(family.m_128342_("Puppy" + index)) instanceof cub puppy && puppy.m_6084_() && !puppy.m_21824_()) return true;
        return false;
    }
    private void appear(ServerPlayer player) {
        String key = config.SHARED_COMPANION.get() ? "Shared" : player.m_20148_().toString(); CompoundTag family = families.m_128469_(key);
        // Count is set only once, to five minus the wolves the pack already counts, with zero as
        // the floor. For example, 2 wolves give 3 puppies. Version 2 is written at the same time
        // so the bump below never applies to it.
        if (!family.m_128441_("Count")) { family.m_128405_("Count", Math.max(0, 5 - (int)pack.get(player.f_8924_).count(player.m_20148_(), config.SHARED_COMPANION.get()))); family.m_128405_("Version", 2); families.m_128365_(key, family); m_77762_(); }
        // Families saved before version 2 get three more puppies
        if (family.m_128451_("Version") < 2) { family.m_128405_("Count", family.m_128451_("Count") + 3); family.m_128405_("Version", 2); m_77762_(); }
        ServerLevel level = player.m_284548_();
        // Makes at most 32 tries per call and stops once Placed reaches Count. A failed try simply
        // moves on to the next angle.
        for (int attempt = 0; attempt < 32 && family.m_128451_("Placed") < family.m_128451_("Count"); attempt++) {
            // With no Home yet, the first puppy is placed 20 blocks from the player. Later puppies
            // gather around Home at the short radius from gathered.
            boolean first = !family.m_128441_("Home"); BlockPos anchor = first ? player.m_20183_() : BlockPos.m_122022_(family.m_128454_("Home")); cub puppy = candidate(level, anchor, first ? 20.0D : gathered(attempt), attempt, family.m_128451_("Placed"));
            if (puppy == null) continue;
            BlockPos home = first ? puppy.m_20183_() : anchor; puppy.getPersistentData().m_128356_("PuppyHome", home.m_121878_());
            if (!level.m_7967_(puppy)) continue;
            // Home is recorded only after the spawn succeeds, so a failed first spawn leaves the
            // family without a home and the next try works around the player again.
            if (first) family.m_128356_("Home", home.m_121878_());
            // The slot index is Placed before it is increased, so the slots fill as Puppy0, Puppy1
            // and onward.
            family.m_128362_("Puppy" + family.m_128451_("Placed"), puppy.m_20148_()); family.m_128405_("Placed", family.m_128451_("Placed") + 1); m_77762_();
        }
        restore(level, family);
    }
    /**
     * The radius cycles through 1.5, 2.5, 3.5 and 4.5. For example, attempt 5 gives 2.5.
     */
    private static double gathered(int attempt) { return 1.5D + attempt % 4; }
    /**
     * Each attempt moves the angle by π/16, so 32 attempts go once around the circle. For example,
     * attempt 8 puts the point at anchor plus (0, 0, reach). The method returns null as soon as
     * any check fails.
     */
    private static cub candidate(ServerLevel level, BlockPos anchor, double reach, int attempt, int index) {
        Vec3 point = Vec3.m_82539_(anchor).m_82520_(Math.cos(attempt * Math.PI / 16.0D) * reach, 0.0D, Math.sin(attempt * Math.PI / 16.0D) * reach);
        BlockPos column = BlockPos.m_274446_(point);
        if (!level.m_46805_(column) || !level.m_6857_().m_61937_(column)) return null;
        BlockPos feet = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        // The surface must lie within 4 blocks of the anchor's height and must pass the checks on
        // the feet position and the block below it.
        if (Math.abs(feet.m_123342_() - anchor.m_123342_()) > 4 || !level.m_45527_(feet) || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), net.minecraft.core.Direction.UP) || !level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7495_()).m_76178_()) return null;
        cub puppy = cub.TYPE.m_20615_(level);
        if (puppy == null) return null;
        // The colour follows index % 5: index 7 gives BLUE. Only index 4 is made the runt.
        puppy.m_146762_(-24000); puppy.m_21530_(); puppy.m_30397_(new net.minecraft.world.item.DyeColor[]{net.minecraft.world.item.DyeColor.YELLOW, net.minecraft.world.item.DyeColor.PURPLE, net.minecraft.world.item.DyeColor.BLUE, net.minecraft.world.item.DyeColor.GREEN, net.minecraft.world.item.DyeColor.ORANGE}[index % 5]); puppy.runt(index == 4); puppy.m_6034_(point.f_82479_, feet.m_123342_(), point.f_82481_); puppy.m_6853_(true);
        // Rejects a spot that collides, or one with any wolf inside the puppy's box grown by half
        // a block.
        if (!level.m_45786_(puppy) || level.m_46855_(puppy.m_20191_()) || !level.m_45976_(Wolf.class, puppy.m_20191_().m_82400_(.5D)).isEmpty()) return null;
        // Requires a path to the anchor that reports reaching its target.
        Path path = puppy.m_21573_().m_148218_(anchor, 1, 32); if (path == null || !path.m_77403_()) return null;
        // The mark is set only after every check passes, so rejected candidates never carry it.
        puppy.getPersistentData().m_128379_(MARK, true); return puppy;
    }
    private void restore(ServerLevel level, CompoundTag family) {
        if (!family.m_128441_("Home")) return;
        BlockPos home = BlockPos.m_122022_(family.m_128454_("Home"));
        // Only respawn missing puppies once entities around the home are loaded
        for (int x = -8; x <= 8; x += 16) for (int z = -8; z <= 8; z += 16) if (!level.m_143319_(new ChunkPos(home.m_7918_(x, 0, z)).m_45588_())) return;
        CompoundTag adopted = family.m_128469_("Adopted");
        for (int index = 0; index < family.m_128451_("Placed"); index++) {
            // Skips slots that are already adopted and puppies that are present in the level.
            if (!family.m_128403_("Puppy" + index)) continue; UUID id = family.m_128342_("Puppy" + index); if (adopted.m_128441_(id.toString()) || level.m_8791_(id) != null) continue;
            // Gives the new entity the saved UUID so the slot keeps pointing at it, and stops at
            // the first successful add.
            for (int attempt = 0; attempt < 32; attempt++) { cub puppy = candidate(level, home, gathered(attempt), attempt, index); if (puppy == null) continue; puppy.m_20084_(id); puppy.getPersistentData().m_128356_("PuppyHome", home.m_121878_()); if (level.m_7967_(puppy)) break; }
        }
    }
    /**
     * True only for the plain vanilla wolf type that carries no puppy mark, while the story,
     * lost-Tom and unfinished-epilogue conditions all hold.
     */
    public static boolean closedToStrays(ServerPlayer player, Wolf wolf) { return wolf.m_6095_() == EntityType.f_20499_ && !protectedPuppy(wolf) && playstyle.get(player.f_8924_).story() && recovery.get(player.f_8924_).lostTom(player.m_20148_()) && !epilogue.finished(player.f_8924_); }
    public static boolean protectedPuppy(Entity entity) { return entity instanceof Wolf && entity.getPersistentData().m_128471_(MARK); }
    /**
     * Cancelling the attack event means a marked puppy takes no attack damage.
     */
    @SubscribeEvent public static void protect(LivingAttackEvent event) { if (protectedPuppy(event.getEntity())) event.setCanceled(true); }
    // Marked vanilla wolves are swapped for the puppy entity, keeping their saved data
    @SubscribeEvent public static void loaded(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && protectedPuppy(event.getEntity()) && event.getEntity().m_6095_() == EntityType.f_20499_) {
            // Copies the wolf's full saved data, UUID included, onto a new cub and cancels the
            // original join. The add runs as a later server task and is skipped if that UUID is
            // already present, so no duplicate appears.
            Wolf previous = (Wolf)event.getEntity(); cub puppy = cub.TYPE.m_20615_(level); if (puppy == null) return; CompoundTag saved = new CompoundTag(); previous.m_20240_(saved); puppy.m_20258_(saved); event.setCanceled(true); level.m_7654_().execute(() -> { if (level.m_8791_(puppy.m_20148_()) == null) level.m_7967_(puppy); });
        }
    }
}
