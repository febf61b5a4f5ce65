/*
 * Handles a companion dog's first pet death. It picks a tamed family wolf near the dog or its
 * house and swaps it for a remains body, or places a stray body when the dog is without Tom. It
 * then drives a stage machine kept as a compound under KEY in the dog's persistent data. Stage 0
 * becomes FOUND when the owner sees the body, then MOURNING once readyToMourn holds, then MOURNED
 * after 100 ticks beside the body. reconcile, run first by pending, observe and readyForCellar,
 * parks any unrelocated record in UNAVAILABLE while the casualties registry reports a problem.
 * readyForCellar finally gates the next step on MOURNED and a later day.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class discovery {
    /**
     * These are the stage values stored under "Stage", and an absent key reads as 0, meaning not
     * yet found. Their order matters, because pending uses < MOURNED and observe stops at >=
     * RELOCATED, so RELOCATED and UNAVAILABLE both count as past mourning.
     */
    static final String KEY="FirstPetDiscovery"; private static final int FOUND=1, MOURNING=2,
            MOURNED=3, RELOCATED=4, UNAVAILABLE=5;

    private discovery() {}

    /**
     * A missing key yields a fresh empty compound that is not attached to the dog. That is why
     * every change is written back through save.
     */
    private static CompoundTag state(companion dog){return dog.getPersistentData().m_128469_(KEY);}
    private static void save(companion dog,CompoundTag state){dog.getPersistentData().m_128365_(KEY,state);}
    /**
     * Prefers the viewer when it is a player who owns the dog or, with SHARED_COMPANION on, whose
     * UUID matches companionId. Otherwise it looks the owner up by UUID in the dog's level, giving
     * null when the dog has no owner or the owner is not there.
     */
    private static Player owner(companion dog,net.minecraft.world.entity.LivingEntity viewer){
        if(viewer instanceof Player player&&(player.m_20148_().equals(dog.m_21805_())||config.SHARED_COMPANION.get()&&
                player.m_20148_().equals(dog.companionId()))) return player;
        return dog.m_21805_()==null?null:dog.m_9236_().m_46003_(dog.m_21805_());
    }
    /**
     * Searches living, tame, unmounted family wolves within 32 blocks of the house bounds, or of
     * the dog's box when there is no house. It ranks them 0 for the JerryTom UUID on the dog,
     * falling back to the owner's PlayerPersisted tag. A wolf custom-named Tom in any case with a
     * blue collar ranks 1, a tom instance 2 and any other wolf 3. Ties go to the wolf nearest the
     * dog, and no candidate gives null.
     */
    static Wolf firstVictim(companion dog){Player owner=owner(dog,dog.companion());
        CompoundTag adopted=owner==null?new CompoundTag():owner.getPersistentData().m_128469_("PlayerPersisted");
        UUID assignedTom=dog.getPersistentData().m_128403_("JerryTom")?dog.getPersistentData().m_128342_("JerryTom"):
                adopted.m_128403_("JerryTom")?adopted.m_128342_("JerryTom"):null;
        return dog.m_9236_().m_6443_(Wolf.class,dog.hasHouse()?dog.house.bounds().m_82400_(32):dog.m_20191_().m_82400_(32),
                wolf->wolf.m_6084_()&&wolf.m_21824_()&&!wolf.m_20159_()&&friendship.belongsToFamily(wolf,dog)).stream()
                .min(Comparator.comparingInt((Wolf wolf)->wolf.m_20148_().equals(assignedTom)?0:wolf.m_8077_()&&
                        wolf.m_7770_().getString().equalsIgnoreCase("Tom")&&wolf.m_30428_()==DyeColor.BLUE?1:
                        wolf instanceof tom?2:3).thenComparingDouble(dog::m_20280_)).orElse(null);}
    /**
     * Returns null with no side effects when the victim is dead or removed, or is a tom for which
     * bereavement.due is false.
     */
    static remains leaveRemains(companion dog,Wolf victim,boolean first){if(!victim.m_6084_()||
            victim.m_213877_()||victim instanceof tom&&!bereavement.due(victim))return null;
        remains body=new remains(jerry.REMAINS.get(),dog.m_9236_()); body.m_146884_(victim.m_20182_());
        body.owner(victim.m_21805_()); body.m_146922_(victim.m_146908_()); body.collar(victim.m_30428_());
        body.cub(victim.m_6162_()); body.m_6593_(victim.m_7770_());
        body.getPersistentData().m_128362_("OriginalWolf",victim.m_20148_());
        if(brood.protectedPuppy(victim))body.getPersistentData().m_128379_("PuppyLoss",true);
        // The body is placed before it is spawned, so it enters the world at its final spot. If no
        // spot by the chest qualifies, it keeps the victim's position.
        if(first&&dog.hasHouse())placeByChest((ServerLevel)dog.m_9236_(),dog.house,body);
        // A failed spawn returns before the victim is discarded, so the wolf survives.
        if(!dog.m_9236_().m_7967_(body))return null;
        if(victim instanceof tom||dog.getPersistentData().m_128403_("JerryTom")&&
                dog.getPersistentData().m_128342_("JerryTom").equals(victim.m_20148_()))
            recovery.get(((ServerLevel)dog.m_9236_()).m_7654_()).tomDied(victim.m_21805_(),victim.m_20148_());
        victim.m_146870_();
        // The sound goes to every player in every level of the server, not only to those nearby.
        for(ServerLevel world:((ServerLevel)dog.m_9236_()).m_7654_().m_129785_())
            for(ServerPlayer player:world.m_6907_())
                player.m_6330_(SoundEvents.f_12618_,SoundSource.NEUTRAL,1,1);
        casualties.get(((ServerLevel)dog.m_9236_()).m_7654_()).remember(body);
        bloodstains.aroundBody((ServerLevel)dog.m_9236_(),body.m_20182_(),body.m_20148_().getLeastSignificantBits());
        // Only the first loss writes state. It replaces any earlier record whole, so Stage
        // restarts at 0 and SeenTicks and RetryAt are cleared.
        if(first){CompoundTag state=new CompoundTag();state.m_128362_("Owner",body.owner());
            state.m_128362_("Victim",victim.m_20148_()); state.m_128362_("Body",body.m_20148_());
            state.m_128359_("Dimension",dog.m_9236_().m_46472_().m_135782_().toString());
            state.m_128356_("RestingPlace",body.m_20183_().m_121878_()); save(dog,state);}
        return body;}

    // Moves the body onto the first free standing spot next to the house chest, if there is one.
    private static void placeByChest(ServerLevel level,residence house,remains body){for(int r=1;r<=3;r++)
        for(Direction d:Direction.Plane.HORIZONTAL)for(int y:new int[]{0,-1,1}){BlockPos p=house.chest()
                .m_5484_(d,r).m_6630_(y); Vec3 c=Vec3.m_82539_(p);
            // A spot must lie inside the house bounds grown by 1, be loaded and within the world
            // border, and stand on a sturdy top face. It must also hold no fluid and leave the
            // body's box collision-free once shifted to the spot's bottom centre.
            if(house.bounds().m_82400_(1).m_82390_(c)&&level.m_46805_(p)&&level.m_6857_().m_61937_(p)&&
                    level.m_8055_(p.m_7495_()).m_60783_(level,p.m_7495_(),Direction.UP)&&
                    level.m_6425_(p).m_76178_()&&level.m_45756_(body,body.m_20191_().m_82383_(c.m_82546_(body.m_20182_())))){
                body.m_146884_(c);return;}}}

    /**
     * Works only for a housed, owned dog that beginnings.withoutTom accepts and that has fewer
     * than 3 incidents. The body has no victim, a grey collar and the StrayDiscovery and
     * TomWasAbsent flags.
     */
    static remains leaveStrayRemains(companion dog,boolean first){ if(!(dog.m_9236_() instanceof ServerLevel level)||
            !dog.hasHouse()||dog.m_21805_()==null||!beginnings.withoutTom(dog)||dog.incidents>=3)return null;
        remains body=new remains(jerry.REMAINS.get(),level); body.owner(dog.m_21805_());
        body.collar(DyeColor.GRAY); body.getPersistentData().m_128379_("StrayDiscovery",true);
        body.getPersistentData().m_128379_("TomWasAbsent",true);
        if(!placeStray(level,dog,body)||!level.m_7967_(body))return null;
        casualties.get(level.m_7654_()).remember(body);
        bloodstains.aroundBody(level,body.m_20182_(),body.m_20148_().getLeastSignificantBits());
        if(first){CompoundTag state=new CompoundTag();state.m_128362_("Owner",body.owner());
            state.m_128362_("Body",body.m_20148_());
            state.m_128359_("Dimension",level.m_46472_().m_135782_().toString());
            state.m_128356_("RestingPlace",body.m_20183_().m_121878_());
            // No Victim key is stored here, so under SHARED_COMPANION ownsDiscovery can only match
            // such a record through its Owner.
            state.m_128379_("Stray",true); save(dog,state);}
        return body;}

    public static void react(companion dog){mourning.tick(dog);}

    /**
     * Requires the companion within 64 blocks of the door (4096 = 64²). It then scans 2 to 8
     * blocks out from the door in each horizontal direction, shifted sideways 0, -1, 1, -2, 2
     * toward the clockwise side and vertically 0, -1, 1.
     */
    private static boolean placeStray(ServerLevel level,companion dog,remains body){if(dog.companion()==null||
            dog.companion().m_20238_(Vec3.m_82512_(dog.house.door()))>4096)return false;
        for(int r=2;r<=8;r++)for(Direction d:Direction.Plane.HORIZONTAL)
            for(int side:new int[]{0,-1,1,-2,2})for(int y:new int[]{0,-1,1}){
                BlockPos p=dog.house.door().m_5484_(d,r).m_5484_(d.m_122427_(),side).m_6630_(y);
                // The spot and the blocks below and above it must be loaded, and the spot must be
                // in the border, on a sturdy floor and free of fluid.
                if(!level.m_46805_(p)||!level.m_46805_(p.m_7495_())||
                        !level.m_46805_(p.m_7494_())||!level.m_6857_().m_61937_(p)||
                        !level.m_8055_(p.m_7495_()).m_60783_(level,p.m_7495_(),Direction.UP)||
                        !level.m_6425_(p).m_76178_())continue;
                Vec3 center=Vec3.m_82539_(p); AABB box=body.m_20191_().m_82383_(center.m_82546_(body.m_20182_()));
                // Rejects a spot where the body would collide, or where an unmarked remains (mark
                // 0) already sits within 2 blocks of the box, so stray bodies do not cluster.
                if(!level.m_45756_(body,box)||!level.m_6443_(remains.class,box.m_82400_(2),
                        other->other.mark()==0).isEmpty())continue;
                // Skip spots any nearby player is currently looking at.
                body.m_146884_(center);
                if(level.m_6907_().stream().anyMatch(player->player.m_6084_()&&!player.m_5833_()&&
                        !player.m_5803_()&&player.m_20280_(body)<48*48&&player.m_142582_(body)&&
                        player.m_20154_().m_82526_(body.m_20191_().m_82399_().m_82546_(player.m_146892_())
                                .m_82541_())>.1))continue;
                // The dog must also have a reachable standing point 2 blocks from the spot.
                if(approach(dog,p)==null)continue;
                body.m_146922_(d.m_122435_()+90); return true;}return false;}

    /**
     * Resolves the live body only when the record names a body, the dog owns the discovery and the
     * dog is in the recorded dimension. The entity found by UUID must also be a living remains
     * with mark 0 and the recorded owner.
     */
    public static remains body(companion dog){CompoundTag state=state(dog);
        if(!state.m_128403_("Body")||!ownsDiscovery(dog,state)||
                !state.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString()))return null;
        Entity entity=((ServerLevel)dog.m_9236_()).m_8791_(state.m_128342_("Body"));
        return entity instanceof remains body&&body.m_6084_()&&body.mark()==0&&
                state.m_128342_("Owner").equals(body.owner())?body:null;}

    /**
     * Runs the same checks as body but answers from the casualties registry, so it still works
     * when the entity is not loaded. It returns null if the registry's owner or dimension
     * disagrees with the record.
     */
    static casualties.Location recordedBody(companion dog){CompoundTag state=state(dog);
        if(!(dog.m_9236_() instanceof ServerLevel level)||!state.m_128403_("Body")||
                !ownsDiscovery(dog,state)||
                !state.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString()))return null;
        casualties.Location address=casualties.get(level.m_7654_()).location(state.m_128342_("Body"));
        return address==null||!address.owner().equals(state.m_128342_("Owner"))||
                !address.dimension().equals(state.m_128461_("Dimension"))?null:address;}

    /**
     * True when the stored Owner is the dog's owner, or, with SHARED_COMPANION on, when the stored
     * Victim is the dog's JerryTom.
     */
    private static boolean ownsDiscovery(companion dog,CompoundTag state){
        return state.m_128403_("Owner")&&(state.m_128342_("Owner").equals(dog.m_21805_())||
                config.SHARED_COMPANION.get()&&state.m_128403_("Victim")&&dog.getPersistentData()
                        .m_128403_("JerryTom")&&state.m_128342_("Victim").equals(dog.getPersistentData()
                                .m_128342_("JerryTom")));}
    /**
     * A record is pending from creation until MOURNED, unless litter.adopted holds. UNAVAILABLE
     * and RELOCATED are not pending.
     */
    static boolean pending(companion dog){reconcile(dog);return state(dog).m_128403_("Body")&&
            state(dog).m_128451_("Stage")<MOURNED&&!litter.adopted(dog);}
    /**
     * Reasons are tried in order: destroyed, then ownership lost either through ownsDiscovery or
     * the registry owner, then a registry dimension that differs from the stored one or the dog's
     * current one. With no registry entry, only the first two can fire. RELOCATED records are
     * never touched.
     */
    private static void reconcile(companion dog){CompoundTag state=state(dog);if(!state.m_128403_("Body")||
            state.m_128451_("Stage")==RELOCATED)return;
        casualties registry=casualties.get(((ServerLevel)dog.m_9236_()).m_7654_());
        UUID id=state.m_128342_("Body");casualties.Location address=registry.location(id);
        String reason=registry.wasDestroyed(id)?"destroyed":!ownsDiscovery(dog,state)||
                address!=null&&!address.owner().equals(state.m_128342_("Owner"))?"ownership_changed":
                address!=null&&(!address.dimension().equals(state.m_128461_("Dimension"))||
                !address.dimension().equals(dog.m_9236_().m_46472_().m_135782_().toString()))?
                "other_dimension":"";
        // On first entry to UNAVAILABLE, the earlier stage is kept, with MOURNING saved as FOUND
        // so mourning restarts cleanly. A mourning dog also has its navigation stopped and goes
        // back to FOLLOW. Later calls only refresh the reason.
        if(!reason.isEmpty()){if(state.m_128451_("Stage")!=UNAVAILABLE){int previous=state.m_128451_("Stage");
                state.m_128405_("UnavailablePreviousStage",previous==MOURNING?FOUND:previous);
                if(previous==MOURNING){dog.m_21573_().m_26573_();dog.activity(activity.FOLLOW,0);}}
            state.m_128405_("Stage",UNAVAILABLE);state.m_128359_("UnavailableReason",reason);save(dog,state);return;}
        // Restores the kept stage once no reason holds, the dog has no cellar and body() finds the
        // body again. For example, a record at stage 0 comes back at 0.
        if(state.m_128451_("Stage")==UNAVAILABLE&&dog.cellar==null&&body(dog)!=null){
            state.m_128405_("Stage",state.m_128451_("UnavailablePreviousStage"));
            state.m_128473_("UnavailableReason");state.m_128473_("UnavailablePreviousStage");save(dog,state);}}
    /**
     * Tracks RestingPlace unless the body is riding something. The record becomes FOUND, stamped
     * with FoundDay from chronology.day on the overworld's day time, when the awake owner carries
     * the body or is within 6 blocks (36 = 6²) with line of sight. While FOUND, the same call
     * counts SeenTicks up to a cap of 80.
     */
    static void observe(companion dog,LivingEntity viewer){reconcile(dog);CompoundTag state=state(dog);
        if(!state.m_128403_("Body")||state.m_128451_("Stage")>=RELOCATED)return;
        remains body=body(dog); if(body==null)return;
        if(!body.m_20159_())state.m_128356_("RestingPlace",body.m_20183_().m_121878_());
        Player owner=owner(dog,viewer);
        if(state.m_128451_("Stage")==0){if(owner!=null&&owner.m_6084_()&&!owner.m_5803_()&&
                (body.m_20202_()==owner||owner.m_20280_(body)<=36&&owner.m_142582_(body))){
            state.m_128405_("Stage",FOUND);state.m_128356_("FoundDay",
                    chronology.day(((ServerLevel)dog.m_9236_()).m_7654_().m_129783_().m_46468_()));
        }}
        if(state.m_128451_("Stage")==FOUND)state.m_128405_("SeenTicks",
                Math.min(80,state.m_128451_("SeenTicks")+1));save(dog,state);}

    /**
     * Needs FOUND, 80 seen ticks and the RetryAt game time reached, which is 0 until a pause sets
     * it. It also needs the body and a living, awake owner, with the dog within 32 blocks (1024 =
     * 32²) and the owner within 12. The body must be loose or carried by the owner.
     */
    static boolean readyToMourn(companion dog,net.minecraft.world.entity.LivingEntity viewer){CompoundTag state=state(dog);
        remains body=body(dog);Player owner=owner(dog,viewer);
        return state.m_128451_("Stage")==FOUND&&state.m_128451_("SeenTicks")>=80&&
                dog.m_9236_().m_46467_()>=state.m_128454_("RetryAt")&&body!=null&&owner!=null&&
                owner.m_6084_()&&!owner.m_5803_()&&dog.m_20280_(body)<1024&&
                owner.m_20280_(body)<12*12&&(!body.m_20159_()||body.m_20202_()==owner);
    }
    static void beginMourning(companion dog){CompoundTag state=state(dog);state.m_128405_("Stage",MOURNING);
        state.m_128405_("WalkTicks",0);state.m_128405_("MournTicks",0);save(dog,state);
    }
    /**
     * Acts only during MOURNING, dropping back to FOUND with a 100-tick cooldown. SeenTicks stays
     * at 80, so mourning can resume as soon as the cooldown and readyToMourn's other checks pass.
     */
    static void pauseMourning(companion dog){CompoundTag state=state(dog);
        if(state.m_128451_("Stage")!=MOURNING)return;state.m_128405_("Stage",FOUND);
        state.m_128356_("RetryAt",dog.m_9236_().m_46467_()+100);
        save(dog,state);dog.m_21573_().m_26573_();
    }
    /**
     * Pauses and returns false when the body or owner is gone, the owner is over 16 blocks from
     * the body, or the body rides something other than the owner.
     */
    static boolean tickMourning(companion dog,net.minecraft.world.entity.LivingEntity viewer){CompoundTag state=state(dog);
        if(state.m_128451_("Stage")!=MOURNING)return false;remains body=body(dog);Player owner=owner(dog,viewer);
        if(body==null||owner==null||!owner.m_6084_()||owner.m_20280_(body)>16*16||
                (body.m_20159_()&&body.m_20202_()!=owner)){pauseMourning(dog);dog.activity(activity.FOLLOW,0);return false;}
        int walk=state.m_128451_("WalkTicks")+1;state.m_128405_("WalkTicks",walk);
        dog.activity(activity.WATCH,2);dog.expression(state.m_128451_("SadTicks")>0?6:1);
        dog.m_21563_().m_24950_(body.m_20185_(),body.m_20186_()+.3,body.m_20189_(),25,20);
        // Within 3.5 blocks the dog stops and counts MournTicks. The sound plays on tick 1, and
        // tick 100 sets MOURNED. Farther away, it re-paths on walk ticks 1, 21, 41 and so on.
        if(dog.m_20280_(body)<=3.5*3.5){
            dog.m_21573_().m_26573_();
            int mourn=state.m_128451_("MournTicks")+1;state.m_128405_("MournTicks",mourn);
            if(mourn==1)dog.m_5496_(SoundEvents.f_12625_,.6F,1);
            if(mourn>=100){state.m_128405_("Stage",MOURNED);dog.activity(activity.FOLLOW,0);}
        }else if(walk%20==1){Path path=approach(dog,body.m_20183_());if(path!=null)dog.m_21573_().m_26536_(
                path,.9);}save(dog,state);
        // Gives up after twenty seconds without finishing and falls back to Found for a later retry.
        if(walk>=400&&state.m_128451_("Stage")==MOURNING){pauseMourning(dog);dog.activity(activity.FOLLOW,0);}return true;}
    /**
     * Tries points 2 blocks from the target in each horizontal direction at heights 0, +1, -1, +2,
     * -2. It keeps those that are loaded, inside the border, fluid-free, on a sturdy floor and
     * clear for the dog's box. It returns the reachable path with the fewest nodes, or null.
     */
    private static Path approach(companion dog,BlockPos grave){Path best=null;
        for(Direction d:Direction.Plane.HORIZONTAL)for(int y:new int[]{0,1,-1,2,-2}){
            BlockPos pos=grave.m_5484_(d,2).m_6630_(y);
            Level world=dog.m_9236_(); Vec3 vec=Vec3.m_82539_(pos);
            if(!world.m_46805_(pos)||!world.m_6857_().m_61937_(pos)||
                    !world.m_6425_(pos).m_76178_()||
                    !world.m_8055_(pos.m_7495_()).m_60783_(world,pos.m_7495_(),Direction.UP)||
                    !world.m_45756_(dog,dog.m_20191_().m_82383_(vec.m_82546_(dog.m_20182_()))))continue;
            Path path=dog.m_21573_().m_7864_(pos,0); if(path!=null&&path.m_77403_()&&
                    (best==null||path.m_77398_()<best.m_77398_()))best=path;}
        return best;}

    /**
     * The litter checks come before reconcile. An unsettled litter says no, while any litter loss,
     * a missing record or UNAVAILABLE says yes. Otherwise the record must be MOURNED on a day
     * after FoundDay with a house, so RELOCATED gives false. A mapped cellar then suffices.
     * Without one, the body must be live, unmounted and within 96 blocks of the door, and no
     * player may be watching it within 12 blocks.
     */
    static boolean readyForCellar(companion dog,net.minecraft.world.entity.LivingEntity viewer,long day){
        if(!litter.settled(dog))return false;
        if(litter.losses(dog)>0)return true;
        reconcile(dog); CompoundTag state=state(dog);
        if(!state.m_128403_("Body"))return true;
        if(state.m_128451_("Stage")==UNAVAILABLE)return true;
        if(state.m_128451_("Stage")!=MOURNED||day<=state.m_128454_("FoundDay")||!dog.hasHouse())return false;
        if(dog.m_9236_() instanceof ServerLevel level&&places.mappedCellar(level,dog.house))return true;
        remains body=body(dog);
        if(body==null||body.m_20159_()||body.m_20238_(Vec3.m_82512_(dog.house.door()))>96*96)return false;
        Player owner=owner(dog,viewer);if(watching(owner,body))return false;
        for(Player player:dog.m_9236_().m_6907_())if(watching(player,body))return false;return true;}
    private static boolean watching(Player player,remains body){return watching(player,body,12);}
    /**
     * Watching also requires the eye-to-centre direction to have a dot product above 0.1 with the
     * look vector, which is about 84 degrees off gaze.
     */
    static boolean watching(Player player,Entity target,double range){return player!=null&&player.m_6084_()&&!player.m_5803_()&&!player.m_5833_()&&
            player.m_20280_(target)<range*range&&player.m_142582_(target)&&player.m_20154_()
            .m_82526_(target.m_20191_().m_82399_().m_82546_(player.m_146892_()).m_82541_())>.1;}
    /**
     * Marks RELOCATED unless the record is UNAVAILABLE. After that, reconcile and observe leave
     * the record alone.
     */
    static void relocated(companion dog){CompoundTag state=state(dog); if(!state.m_128403_("Body")||
            state.m_128451_("Stage")==UNAVAILABLE)return; state.m_128405_("Stage",RELOCATED); save(dog,state);}
}
