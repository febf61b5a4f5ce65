/*
 * runs the candle ritual of a rescue visit. Each game tick, tick checks that the player may take
 * part, then finds either a site already set by placeBone or a dropped offering item, and counts
 * ticks at a valid site until 40 are reached, which marks the visit ready. All progress lives in
 * the visit tag's Preparation compound, so it is kept with the visit. Alongside this, sorrow gives
 * the real companion a sad expression and leaves a receipt on it, so cancel, recover and
 * restoreSorrow can later put its earlier expression back.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** bone offering ritual near lit candles during the preparation phase. */
public final class preparation {
    public static final String KEY="Preparation";
    private static final String SORROW="RescueSorrow";
    private static final DustParticleOptions RED=new DustParticleOptions(new Vector3f(.8f,.02f,.01f),1.3f);

    private preparation(){}

    /**
     * returns true once the ritual is ready, and false while it is in progress or the player can't
     * take part.
     */
    public static boolean tick(ServerLevel level, ServerPlayer owner, companion real, CompoundTag visit){
        if(!canParticipate(level,owner,real,visit)) return false;
        // the compound is written back at once, because a missing key yields a new tag that would
        // otherwise never be stored.
        CompoundTag state=visit.m_128469_(KEY); visit.m_128365_(KEY,state);
        if(state.m_128471_("Ready")) return true;
        long now=level.m_46467_();
        // a second call in the same game tick returns false without counting another step, so
        // several callers per tick advance the ritual only once.
        if(state.m_128441_("Sample")&&state.m_128454_("Sample")==now) return false;
        state.m_128356_("Sample",now);

        sorrow(level,owner,real,visit,state);
        CompoundTag clues=state.m_128469_("Clues");
        // a state with only the single Clue flag gets Clues seeded with the owner's UUID, so the
        // owner isn't shown the message again.
        if(!state.m_128441_("Clues")&&state.m_128471_("Clue")) clues.m_128379_(visit.m_128342_("Owner").toString(),true);
        // each participant, keyed by UUID string, receives the status message once.
        if(!clues.m_128471_(owner.m_20149_())){ owner.m_5661_(Component.m_237113_(status(visit)),false); state.m_128379_("Clue",true); clues.m_128379_(owner.m_20149_(),true); }
        state.m_128365_("Clues",clues);

        boolean prepared=state.m_128471_("BonePlaced");
        ItemEntity offering=prepared?null:offering(level,owner.m_20183_());
        // a site from placeBone wins; otherwise the site comes from the nearest usable dropped
        // item, and it stays null when there is none.
        BlockPos site=prepared?site(visit):(offering==null?null:offeringSite(level,offering.m_20183_()));
        if(!safeSite(level,site)){
            // losing the site forgets the tracked item and restarts the count from zero.
            state.m_128473_("Offering"); state.m_128405_("Attempt",0); state.m_128405_("Opening",0);
            return false;
        }
        // offering can't be null here, since an unprepared site only comes from an item; switching
        // to a different item restarts the count.
        if(!prepared&&(!state.m_128403_("Offering")||!state.m_128342_("Offering").equals(offering.m_20148_()))){
            state.m_128362_("Offering",offering.m_20148_()); state.m_128405_("Attempt",0); state.m_128405_("Opening",0);
        }
        // renewing the pickup delay on every counted tick keeps the item on the ground while the
        // ritual runs.
        if(offering!=null) offering.m_32010_(20);
        // the site is stored as a packed long, which site() unpacks.
        int opening=state.m_128451_("Opening")+1; state.m_128405_("Opening",opening); state.m_128356_("Site",site.m_121878_());
        if(opening==1) level.m_5594_(null,site,SoundEvents.f_12288_,SoundSource.AMBIENT,0.35f,0.7f);
        // effects burst on counts 10, 20, 30 and 40.
        if(opening%10==0){
            smoke(level,site);
            level.m_8767_(RED,site.m_123341_()+.5,site.m_123342_()+.1,site.m_123343_()+.5,10,1.1,.02,1.1,0);
            level.m_8767_(ParticleTypes.f_123744_,site.m_123341_()+.5,site.m_123342_()+.1,site.m_123343_()+.5,6,.9,.05,.9,.002);
        }
        // 40 counted ticks are needed, and since any failed site resets the count, they must be
        // unbroken.
        if(opening<40) return false;

        // one item is taken from the stack, and the entity is removed once the stack is empty; a
        // site from placeBone consumes nothing here.
        if(offering!=null){ offering.m_32055_().m_41774_(1); if(offering.m_32055_().m_41619_()) offering.m_146870_(); }
        state.m_128379_("Ready",true); cancel(real,visit); return true;
    }

    public static String status(CompoundTag visit){
        return "Put a bone in the ritual to save fake jerry";
    }

    /**
     * marks the ritual prepared at a given site, so tick counts there with no dropped item. It
     * refuses once ready, when already placed, or when the site fails safeSite, and it restarts
     * the count.
     */
    public static boolean placeBone(ServerLevel level, BlockPos site, CompoundTag visit){
        CompoundTag state=visit.m_128469_(KEY);
        if(state.m_128471_("Ready")||state.m_128471_("BonePlaced")||!safeSite(level,site)) return false;
        state.m_128379_("BonePlaced",true); state.m_128356_("Site",site.m_121878_()); state.m_128405_("Opening",0); state.m_128473_("Offering"); visit.m_128365_(KEY,state); return true;
    }

    /**
     * the visit must hold a token and an owner, be in its preparation phase and come from this
     * dimension. Its owner always qualifies. Another player qualifies only when shared companions
     * are enabled and the visit's real companion is alive in this level, belongs to that player
     * and stands within 32 blocks (1024 is the squared distance).
     */
    public static boolean canParticipate(ServerLevel level, ServerPlayer player, companion real, CompoundTag visit){
        return player!=null&&visit.m_128403_("Token")&&visit.m_128403_("Owner")&&visit.m_128461_("Phase").equals("preparation")
                &&player.m_9236_()==level&&player.m_6084_()&&!player.m_5833_()&&!player.m_5803_()
                &&visit.m_128461_("Source").equals(level.m_46472_().m_135782_().toString())
                &&(visit.m_128342_("Owner").equals(player.m_20148_())
                ||(config.SHARED_COMPANION.get()&&real!=null&&real.m_6084_()&&!real.isImpostor()&&real.m_9236_()==level
                &&visit.m_128403_("Real")&&visit.m_128342_("Real").equals(real.m_20148_())
                &&real.belongsToPlayer(player)&&player.m_20280_(real)<=1024));
    }

    public static BlockPos site(CompoundTag visit){
        // null means no site has been stored yet.
        CompoundTag state=visit.m_128469_(KEY); return state.m_128441_("Site")?BlockPos.m_122022_(state.m_128454_("Site")):null;
    }

    private static boolean safeSite(ServerLevel level, BlockPos pos){
        // a site must be loaded and have two blocks of build height above it. It must also lie
        // inside the world border, have a lit candle nearby, and stand on a sturdy top face or on
        // one specific block. It must hold no fluid and have no block collision in a
        // two-block-tall box inset 0.1 on each side. Null always fails.
        return pos!=null&&level.m_46805_(pos)&&!level.m_151570_(pos.m_6630_(2))&&level.m_6857_().m_61937_(pos)
                &&litCandleNearby(level,pos)
                &&(level.m_8055_(pos.m_7495_()).m_60783_(level,pos.m_7495_(),Direction.UP)
                ||level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50135_))
                &&level.m_6425_(pos).m_76178_()
                &&!level.m_186434_(null,new AABB(pos).m_165897_(.1,0,.1).m_82363_(0,1,0)).iterator().hasNext();
    }

    public static boolean litCandle(ServerLevel level, BlockPos pos){
        BlockState state=level.m_8055_(pos);
        // true only for blocks in the candle tag that have the lit property and have it set.
        return state.m_204336_(BlockTags.f_144265_)&&state.m_61138_(CandleBlock.f_152791_)&&state.m_61143_(CandleBlock.f_152791_);
    }

    private static boolean litCandleNearby(ServerLevel level, BlockPos center){
        // scans a box nine blocks across on x and z, from one below to four above the center (486
        // positions), skipping unloaded ones.
        for(BlockPos pos:BlockPos.m_121940_(center.m_7918_(-4,-1,-4),center.m_7918_(4,4,4)))
            if(level.m_46805_(pos)&&litCandle(level,pos)) return true;
        return false;
    }

    public static BlockPos offeringSite(ServerLevel level, BlockPos near){
        // tries the position itself, then the one above, then rings of radius 1 and 2 at the same
        // height and down to four below. Radius 2 tests the radius 1 positions again. The result
        // is null when nothing fits.
        if(safeSite(level,near)) return near;
        if(safeSite(level,near.m_7494_())) return near.m_7494_();
        for(int r=1;r<=2;r++)for(int y=0;y>=-4;y--)for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++){
            BlockPos pos=near.m_7918_(x,y,z);
            if(safeSite(level,pos)) return pos;
        }
        return null;
    }

    public static ItemEntity offering(ServerLevel level, BlockPos near){
        // candidates are live matching items resting on the ground within 16 blocks horizontally
        // and 6 vertically. All of them are sorted by distance to near, but offeringSite is tried
        // only until the first one passes.
        return level.m_6443_(ItemEntity.class,new AABB(near).m_82377_(16,6,16),item->item.m_6084_()&&item.m_32055_().m_150930_(Items.f_42500_)&&item.m_20096_())
                .stream().sorted(Comparator.comparingDouble(item->item.m_20183_().m_123331_(near)))
                .filter(item->offeringSite(level,item.m_20183_())!=null).findFirst().orElse(null);
    }

    private static void smoke(ServerLevel level, BlockPos site){
        level.m_8767_(ParticleTypes.f_123755_,site.m_123341_()+.5,site.m_123342_()+.1,site.m_123343_()+.5,5,.8,.1,.8,.008);
    }

    private static void sorrow(ServerLevel level, ServerPlayer owner, companion dog, CompoundTag visit, CompoundTag state){
        // runs only for the visit's real companion when it is alive in this level, is not the
        // impostor and is within 12 blocks of the owner (144 squared), and only until SorrowDone
        // is set.
        if(dog==null||dog.isImpostor()||!dog.m_6084_()||dog.m_9236_()!=level||!visit.m_128403_("Real")
                ||!visit.m_128342_("Real").equals(dog.m_20148_())||owner.m_20280_(dog)>144||state.m_128471_("SorrowDone")) return;
        // the first run records the companion's expression and action revision in the state, and
        // also in a receipt on the companion that carries the visit token.
        if(!state.m_128441_("Face")){
            state.m_128405_("Face",dog.expression()); state.m_128356_("Revision",dog.actionRevision);
            CompoundTag receipt=new CompoundTag();
            receipt.m_128362_("Token",visit.m_128342_("Token")); receipt.m_128405_("Face",dog.expression()); receipt.m_128356_("Revision",dog.actionRevision);
            dog.getPersistentData().m_128365_(SORROW,receipt);
        }
        // once actionRevision has moved, the sorrow ends, and restoreSorrow then only drops the
        // receipt, since its revision no longer matches.
        if(state.m_128454_("Revision")!=dog.actionRevision){ state.m_128379_("SorrowDone",true); restoreSorrow(dog); return; }
        int ticks=state.m_128451_("Sorrow")+1; state.m_128405_("Sorrow",ticks);
        // expression and gaze are applied only while no action is running and the activity is
        // idle, follow or stay; the sound plays on the first counted tick only.
        if(dog.actionTicks==0&&(dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW||dog.activity()==activity.STAY)){
            dog.expression(6);
            if(dog.m_21573_().m_26571_()) dog.m_21563_().m_24960_(owner,12,8);
            if(ticks==1) dog.m_5496_(SoundEvents.f_12625_,.65f,.85f);
        }
        // after 100 counted ticks the sorrow ends through cancel.
        if(ticks>=100) cancel(dog,visit);
    }

    public static void cancel(companion dog, CompoundTag visit){
        // always marks SorrowDone, but reverts the expression only when the companion's receipt
        // carries this visit's token, so a receipt from another visit is left in place.
        CompoundTag state=visit.m_128469_(KEY);
        if(dog!=null&&visit.m_128403_("Real")&&visit.m_128342_("Real").equals(dog.m_20148_())){
            CompoundTag receipt=dog.getPersistentData().m_128469_(SORROW);
            if(receipt.m_128403_("Token")&&visit.m_128403_("Token")&&receipt.m_128342_("Token").equals(visit.m_128342_("Token"))) restoreSorrow(dog);
        }
        state.m_128379_("SorrowDone",true); visit.m_128365_(KEY,state);
    }

    /** reverts the sorrow expression unless the current preparation visit still holds it. */
    public static void recover(companion dog){
        if(!(dog.m_9236_() instanceof ServerLevel level)||!dog.getPersistentData().m_128441_(SORROW)) return;
        CompoundTag receipt=dog.getPersistentData().m_128469_(SORROW);
        liberation rescue=liberation.get(level.m_7654_());
        CompoundTag visit=rescue.m_7176_(new CompoundTag()).m_128469_("Visit");
        // the receipt is kept only while the companion is still the real one, the saved rescue is
        // in preparation with the same token, and its sorrow isn't done; every other case
        // restores.
        if(rescue.isRealCompanion(dog)&&rescue.phase().equals("preparation")&&receipt.m_128403_("Token")&&visit.m_128403_("Token")
                &&receipt.m_128342_("Token").equals(visit.m_128342_("Token"))
                &&!visit.m_128469_(KEY).m_128471_("SorrowDone")) return;
        restoreSorrow(dog);
    }

    private static void restoreSorrow(companion dog){
        // the stored face comes back only if the revision is unchanged and the expression is still
        // 6, so a face set since then is kept; the receipt is removed in every case.
        CompoundTag receipt=dog.getPersistentData().m_128469_(SORROW);
        if(receipt.m_128441_("Face")&&receipt.m_128454_("Revision")==dog.actionRevision&&dog.expression()==6) dog.expression(receipt.m_128451_("Face"));
        dog.getPersistentData().m_128473_(SORROW);
    }
}
