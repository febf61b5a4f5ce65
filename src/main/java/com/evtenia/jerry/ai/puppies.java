/*
 * Runs the dog companion's scenes with tamed wolves that share its owner: a pet, where the dog
 * walks up to a puppy and sits against it, and a confrontation, where the puppy walks to the dog
 * and is held still facing it. A scene's state lives in the dog's persistent data under KEY; begin
 * creates it, each call to tick moves it through introduction, approach and contact phases, and
 * cancel removes it and restores what begin changed. Flags in the dog's PuppyDiscoveries compound
 * decide which scene is due, and are set when a scene ends. A held puppy carries its own record
 * under HOLD, which the two event handlers undo once the dog stops refreshing it, so tick must
 * keep running every game tick while a puppy is held.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.cub;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry")
public final class puppies {
    /**
     * Key of the dog's scene record, holding Target, Owner, Dimension, Mode, PreviousFace,
     * DogSitting, Started and, once reached, Contact and ContactYaw.
     */
    static final String KEY = "PuppyInteraction";
    /**
     * Key of the record kept on a held puppy, storing its holder and the states to restore on
     * release.
     */
    private static final String HOLD = "JerryPuppyHold";
    /**
     * PET and CONFRONT are the values stored under Mode; the two durations are in game-time ticks.
     */
    private static final int PET = 1, CONFRONT = 2, APPROACH_TIMEOUT = 160, CONFRONT_DURATION = 100;
    private puppies(){}

    /**
     * A scene is running exactly when the record has a Target UUID, so an empty or removed record
     * reads as inactive.
     */
    public static boolean active(companion companion){return companion.getPersistentData().m_128469_(KEY).m_128403_("Target");}
    /**
     * Starts the greeting window only once: while PuppyGreetingAt exists, later calls return
     * early, and nothing here removes it.
     */
    private static void rememberGreeting(companion companion) {
        if (companion.ordinaryFace()) return;
        var nbt = companion.getPersistentData();
        if (nbt.m_128441_("PuppyGreetingAt")) return;
        long now = companion.m_9236_().m_46467_();
        // The window lasts 2400 ticks, so a greeting started at time 1000 lasts until just before
        // 3400.
        nbt.m_128356_("PuppyGreetingAt", now);
        nbt.m_128356_("PuppyGreetingUntil", now + 2400);
        // Expression 18 is the greeting face; it is never stored as the face to return to.
        nbt.m_128405_("PuppyGreetingFace", companion.expression() == 18
                ? 1 : companion.expression());
    }

    /**
     * Called by outside code to keep the greeting face on screen during the window and to put the
     * stored face back once the window ends or a scene takes over.
     */
    public static void portrait(companion companion) {
        if (!(companion.m_9236_() instanceof ServerLevel)) return;
        var nbt = companion.getPersistentData();
        if (!nbt.m_128441_("PuppyGreetingAt")) return;
        long now = companion.m_9236_().m_46467_();
        boolean due = now >= nbt.m_128454_("PuppyGreetingAt")
                && now < nbt.m_128454_("PuppyGreetingUntil");
        // Any running scene, pose or other behaviour wins over the greeting face, and so does a
        // confrontation already under way.
        boolean scene = !companion.m_6084_() || companion.ordinaryFace()
                || companion.monster() || companion.scenePose() != 0
                || companion.funnyTick() != 0 || companion.hugLookTick() > 0
                || companion.griefTick() >= 0 || ritual.owns(companion)
                || liberation.controls(companion) || director.controls(companion)
                || mourning.active(companion) || innocence.performing(companion)
                || stubborn.active(companion) || witness.looking(companion)
                || obsession.reacting(companion) || sunbathing.active(companion)
                || vigil.active(companion) || strike.performing(companion)
                || nbt.m_128469_(KEY).m_128451_("Mode") == CONFRONT;
        if (due && !scene) {
            // Faces 4, 5, 6 and 11 are left alone even inside the window.
            if (companion.expression() != 4 && companion.expression()
                    != 5 && companion.expression()
                    != 6 && companion.expression()
                    != 11) companion.expression(18);
            return;
        }
        // Only face 18 is undone, so a face some other behaviour set meanwhile survives; an
        // ordinary-faced dog falls back to 0.
        if (companion.expression() == 18) companion.expression(
                companion.ordinaryFace() ? 0 : nbt.m_128451_("PuppyGreetingFace"));
    }
    /**
     * True only while this dog is in CONFRONT mode against this exact puppy, compared by UUID.
     */
    static boolean confronting(companion companion, Wolf puppy){var state=companion.getPersistentData().m_128469_(KEY);return state.m_128451_("Mode")==CONFRONT&&state.m_128403_("Target")&&state.m_128342_("Target").equals(puppy.m_20148_());}
    /**
     * Starts a pet scene on the player's request, with no cooldown or story check, choosing the
     * nearest eligible wolf the dog can see within a box grown by 8 around the dog.
     */
    public static boolean hug(companion companion,Player player){
        if(!safeDog(companion)||!companion.belongsToPlayer(player))return false;
        Wolf puppy=companion.m_9236_().m_6443_(Wolf.class,companion.m_20191_().m_82400_(8),
                candidate->eligible(companion,candidate)&&companion.m_142582_(candidate)).stream()
                .min(Comparator.comparingDouble(companion::m_20280_)).orElse(null);
        if(puppy==null)return false;
        begin(companion,puppy,PET);
        return true;
    }
    /**
     * A confrontation is due only when growth is due and the social checks, including a pickable
     * puppy, also pass.
     */
    static boolean challengeDue(companion companion,LivingEntity player) {
        return growthDue(companion) && socialDue(companion, player);
    }

    /**
     * Fails on a non-player trigger, a dead or sleeping player, a running scene, refuge, or while
     * game time is before PuppySocialAfter, which cancel sets.
     */
    static boolean socialDue(companion companion, LivingEntity trigger) {
        if (!(trigger instanceof Player player) || !safeDog(companion) || !config.STORY.get()
                || !player.m_6084_() || player.m_5803_() || active(companion)
                || refuge.active(companion)
                || companion.getPersistentData().m_128454_("PuppySocialAfter")
                > companion.m_9236_().m_46467_()) return false;
        return spontaneous(companion, player) != null;
    }

    /**
     * Growth is due after at least one loss, before GrowthSeen, and once any puppy entry is
     * Discovered.
     */
    private static boolean growthDue(companion companion) {
        var data = companion.getPersistentData().m_128469_("PuppyDiscoveries");
        if (data.m_128451_("Losses") < 1 || data.m_128471_("GrowthSeen")) return false;
        for (var tag : data.m_128437_("Puppies", 10)) if (((CompoundTag) tag).m_128471_("Discovered"))
            return true;
        return false;
    }
    /**
     * Stops the competing behaviours first so they do not fight over movement or face, then writes
     * a fresh record that replaces any earlier one.
     */
    private static void begin(companion companion,Wolf puppy,int mode){
        acclimation.cancel(companion);
        obsession.cancel(companion);
        sunbathing.cancel(companion);
        var nbt=new CompoundTag();
        // A confronted puppy is stood up so it can path to the dog; PuppyOrdered keeps its sit
        // order for cancel to give back.
        if(mode==CONFRONT){nbt.m_128379_("PuppyOrdered",puppy.m_21827_());puppy.m_21839_(false);puppy.m_21837_(false);}
        // Owner holds the dog's owner UUID, which reconcile later compares against the dog's
        // current owner.
        nbt.m_128362_("Target",puppy.m_20148_());nbt.m_128362_("Owner",companion.m_21805_());
        nbt.m_128359_("Dimension",companion.m_9236_().m_46472_().m_135782_().toString());
        nbt.m_128405_("Mode",mode);nbt.m_128405_("PreviousFace",companion.expression());
        nbt.m_128379_("DogSitting",companion.m_21825_());
        nbt.m_128356_("Started",companion.m_9236_().m_46467_());
        // The record must be stored before navigation stops, since active and target read it.
        companion.getPersistentData().m_128365_(KEY,nbt);companion.m_21573_().m_26573_();
        companion.stopPetting();
        companion.activity(activity.FOLLOW,0);companion.puppyInteraction(-1,-1);companion.warningTarget(-1);
    }
    /**
     * Checks a running scene still makes sense and cancels it otherwise; with no scene it only
     * clears leftover interaction and warning state.
     */
    public static void reconcile(companion companion,boolean laterChapter){
        if(!active(companion)){if(companion.puppyInteractionTick()>=0)companion.puppyInteraction(-1,-1);companion.warningTarget(-1);return;}
        var nbt=companion.getPersistentData().m_128469_(KEY);var owner=companion.companion();
        // A later chapter, an unsafe dog, an absent, dead or elsewhere-level owner, a changed
        // owner or dimension, or a vanished target each end the scene.
        if(laterChapter||!safeDog(companion)||owner==null||!owner.m_6084_()||owner.m_9236_()!=companion.m_9236_()
                ||!nbt.m_128403_("Owner")||!nbt.m_128461_("Dimension").equals(companion.m_9236_().m_46472_().m_135782_().toString())
                ||!nbt.m_128342_("Owner").equals(companion.m_21805_())||target(companion)==null)cancel(companion);
    }
    /**
     * Undoes a scene; safe to call with nothing running, in which case it only clears the
     * interaction fields.
     */
    public static void cancel(companion companion){
        // Active state and the record are read before removal, as the restore steps below need the
        // saved fields.
        boolean wasActive=active(companion);var nbt=companion.getPersistentData().m_128469_(KEY);
        Wolf puppy=target(companion);if(puppy!=null)releaseOwned(companion,puppy);
        // A cub loses its challenge freeze at once, and after a confrontation gets mood 2 for 240.
        if(puppy instanceof cub cub){cub.getPersistentData().m_128473_("JerryChallengeHeld");releaseChallenge(cub);if(nbt.m_128451_("Mode")==CONFRONT)cub.mood(2,240);}
        // The puppy's walk toward the dog is stopped unless it has its own target.
        if(nbt.m_128451_("Mode")==CONFRONT&&puppy!=null&&puppy.m_5448_()==null)puppy.m_21573_().m_26573_();
        // A puppy that sat by order before the confrontation is seated again.
        if(puppy!=null&&nbt.m_128471_("PuppyOrdered")){puppy.m_21839_(true);puppy.m_21837_(true);}
        companion.getPersistentData().m_128473_(KEY);companion.puppyInteraction(-1,-1);companion.warningTarget(-1);
        // Sitting, face and cooldown are restored only if a scene was really running.
        if(!wasActive)return;
        companion.m_21837_(nbt.m_128471_("DogSitting"));companion.m_21573_().m_26573_();
        if(companion.activity()==activity.HUG)companion.activity(activity.FOLLOW,0);
        // Only faces this scene sets (1, 3, 4, 6, 18) are swapped back for PreviousFace.
        if(companion.expression()==3||companion.expression()==1||companion.expression()==4||companion.expression()==6||companion.expression()==18)companion.expression(nbt.m_128451_("PreviousFace"));
        // Blocks spontaneous scenes for the next 400 ticks; hug ignores this.
        companion.getPersistentData().m_128356_("PuppySocialAfter",companion.m_9236_().m_46467_()+400);
    }

    /**
     * Advances one game tick of a scene, starting one if allowed; returns true while the scene
     * keeps control of the dog.
     */
    public static boolean tick(companion companion,LivingEntity player,boolean available){
        if(!(companion.m_9236_() instanceof ServerLevel)||!(player instanceof Player p))return false;
        if(!active(companion)){
            // A new scene is looked for only on every 20th tick of the dog, and only when the
            // caller says the dog is available.
            if(!available||!safeDog(companion)||!config.STORY.get()||refuge.active(companion)
                    ||!p.m_6084_()||p.m_5803_()||companion.f_19797_%20!=0
                    ||companion.getPersistentData().m_128454_("PuppySocialAfter")>companion.m_9236_().m_46467_())return false;
            Wolf puppy=spontaneous(companion,p);if(puppy==null)return false;
            // With growth due the scene is a confrontation, else a pet.
            begin(companion,puppy,growthDue(companion)?CONFRONT:PET);
        }
        Wolf puppy=target(companion);
        var nbt=companion.getPersistentData().m_128469_(KEY);boolean confront=nbt.m_128451_("Mode")==CONFRONT,introducing=confront&&!nbt.m_128441_("Contact");
        // Cancels if the puppy goes out of reach: the player more than 12 blocks away (144
        // squared), a height gap over 1.15, a STAY order, or lost sight of the puppy, which is
        // allowed only while a confronted puppy is still walking up.
        if(!safeDog(companion)||puppy==null||!eligible(companion,puppy)||!p.m_6084_()||p.m_5803_()||p.m_20280_(companion)>144||(!introducing&&!companion.m_142582_(puppy))||companion.activity()==activity.STAY||Math.abs(companion.m_20186_()-puppy.m_20186_())>1.15){cancel(companion);return false;}
        long now=companion.m_9236_().m_46467_();double distance=companion.m_20280_(puppy);
        var progress=companion.getPersistentData().m_128469_("PuppyDiscoveries");
        // Before the first pet, a non-ordinary dog watches the puppy with face 18 for 60 ticks;
        // Started is then reset so the approach timeout counts from the end of this introduction.
        if(!confront&&!companion.ordinaryFace()&&progress.m_128403_("Owner")&&
                !progress.m_128471_("Introduced")){
            rememberGreeting(companion);
            companion.m_21573_().m_26573_();companion.activity(activity.WATCH,2);
            companion.expression(18);face(companion,puppy);
            int ticks=nbt.m_128451_("IntroductionTicks")+1;nbt.m_128405_("IntroductionTicks",ticks);
            if(ticks<60)return true;
            progress.m_128379_("Introduced",true);nbt.m_128356_("Started",now);
            companion.activity(activity.FOLLOW,0);
        }
        // Approach phase: runs until the pair is close enough to record Contact.
        if(!nbt.m_128441_("Contact")){
            // Gives up 160 ticks after Started if contact was never made.
            if(now-nbt.m_128454_("Started")>APPROACH_TIMEOUT){cancel(companion);return false;}
            // Contact radius is 1.5 in a confrontation, 0.57 for a baby, 1.05 for an adult;
            // distance is squared, so a baby needs about 0.325 or less.
            double contact=confront?1.5:puppy.m_6162_()?0.57:1.05;
            if(distance>contact*contact){companion.activity(activity.FOLLOW,2);if(!confront)companion.m_21837_(false);
                // Very near a baby (under 1.2 blocks, level, on ground), the dog is nudged
                // straight in instead of pathing, which would overshoot.
                if(!confront&&puppy.m_6162_()&&distance<1.44&&Math.abs(companion.m_20186_()-puppy.m_20186_())<.35&&companion.m_20096_()){
                    Vec3 delta=puppy.m_20182_().m_82546_(companion.m_20182_()).m_82542_(1,0,1);double len=delta.m_82553_();
                    // The step is capped at 0.12 and stops 0.54 from the puppy: at length 0.8 it
                    // moves 0.12, at 0.6 it moves 0.06, at 0.5 not at all.
                    Vec3 move=delta.m_82490_(Math.min(.12,Math.max(0,len-.54))/len);
                    // The nudge runs only if the moved box is free of collisions; the move target
                    // is the point 0.54 short of the puppy.
                    if(companion.m_9236_().m_45756_(companion,companion.m_20191_().m_82383_(move))){companion.m_21573_().m_26573_();Vec3 stop=puppy.m_20182_().m_82546_(delta.m_82490_(.54/len));companion.m_21566_().m_6849_(stop.f_82479_,companion.m_20186_(),stop.f_82481_,.65);face(companion,puppy);return true;}
                }
                // In a confrontation the puppy walks up to the dog; otherwise the dog walks to the puppy.
                if(companion.f_19797_%8==0){TamableAnimal mover=confront?puppy:companion;BlockPos goal=confront?companion.m_20183_():puppy.m_20183_();
                    // Paths are rebuilt every 8th tick; an airborne mover out of water, or a path
                    // that cannot reach, simply waits for a later try.
                    if(!mover.m_20096_()&&!mover.m_20069_())return true;mover.m_21573_().m_26573_();Path path=mover.m_21573_().m_7864_(goal,confront?1:0);
                    if(path==null||!path.m_77403_())return true;mover.m_21573_().m_26536_(path,.8);}
                face(companion,puppy);return true;}
            if(!confront)rememberGreeting(companion);
            // The yaw facing the puppy at contact is frozen so the dog stays turned that way while
            // sitting.
            nbt.m_128356_("Contact",now);nbt.m_128350_("ContactYaw",facing(companion,puppy));
            companion.expression(confront?1:companion.ordinaryFace()?3:18);
        }
        // Eight ticks into contact the confrontation counts as seen: the puppy is marked
        // Confronted and GrowthSeen set, rewritten each later tick.
        int elapsed=(int)(now-nbt.m_128454_("Contact"));if(confront&&elapsed>=8){mark(companion,puppy.m_20148_(),"Confronted");
        progress.m_128379_("GrowthSeen",true);}
        // Contact lasts 100 ticks when confronting, 200 when petting; the pair must stay within
        // 2.0, 1.1 (baby) or 1.3 (adult).
        int duration=confront?CONFRONT_DURATION:200;double hold=confront?2.0:puppy.m_6162_()?1.1:1.3;
        // A full-length pet still in range marks the puppy Greeted and, after any loss, sets
        // Comforted; every end path cancels.
        if(elapsed<0||elapsed>=duration||distance>hold*hold){if(!confront&&elapsed>=duration&&distance<=hold*hold){mark(companion,puppy.m_20148_(),"Greeted");if(progress.m_128451_("Losses")>0)progress.m_128379_("Comforted",true);}cancel(companion);return false;}
        companion.m_21573_().m_26573_();
        if(confront)face(companion,puppy);else{float yaw=nbt.m_128457_("ContactYaw");companion.m_146922_(yaw);companion.f_20883_=yaw;companion.m_5616_(yaw);companion.m_21563_().m_24960_(puppy,30,20);}
        // The cub's own NoAi is saved once, then it is frozen and Touched refreshed so puppyTick
        // lets it go 5 ticks after this stops; after 65 ticks the dog's face and cub mood change,
        // and sounds play at 0, 36 and 72.
        if(confront){companion.warningTarget(puppy.m_19879_());puppy.m_21573_().m_26573_();puppy.m_21563_().m_24960_(companion,30,20);if(puppy instanceof cub cub){var cubData=cub.getPersistentData();if(!cubData.m_128441_("JerryChallengeNoAi"))cubData.m_128379_("JerryChallengeNoAi",cub.m_21525_());cubData.m_128356_("JerryChallengeTouched",now);cub.m_21557_(true);cub.getPersistentData().m_128379_("JerryChallengeHeld",true);cub.mood(1,100);if(elapsed>65){companion.expression(obsession.watched(companion)?6:4);cub.mood(2,240);}}if(elapsed==0||elapsed==36||elapsed==72)puppy.m_5496_(SoundEvents.f_12619_,.65f,.85f);}
        else{companion.expression(companion.ordinaryFace()?3:18);
            // Holding the wanted position at the dog's own spot with speed 0 keeps the move
            // control still.
            companion.m_21566_().m_6849_(companion.m_20185_(),companion.m_20186_(),companion.m_20189_(),0);
            // Horizontal motion is zeroed while any fall is kept.
            companion.m_20256_(new Vec3(0,Math.min(0,companion.m_20184_().f_82480_),0));companion.m_21837_(true);
            // Only baby puppies are held; an adult gets any hold this dog owns released.
            if(puppy.m_6162_()&&!hold(companion,puppy,elapsed)){cancel(companion);return false;}if(!puppy.m_6162_())releaseOwned(companion,puppy);
            companion.activity(activity.HUG,2);companion.puppyInteraction(puppy.m_19879_(),elapsed);if(elapsed==0)companion.m_5496_(SoundEvents.f_12622_,.45f,1);}
        return true;
    }

    /**
     * Picks a puppy for a spontaneous scene from the PuppyDiscoveries entries, or null when the
     * player is not the recorded owner or the dimension differs.
     */
    private static Wolf spontaneous(companion companion,Player player){
        var progress=companion.getPersistentData().m_128469_("PuppyDiscoveries");
        if(!progress.m_128403_("Owner")||!player.m_20148_().equals(progress.m_128342_("Owner"))||
                !progress.m_128461_("Dimension").equals(companion.m_9236_().m_46472_().m_135782_().toString()))return null;
        // Counts Discovered entries to decide whether a confrontation may be offered.
        int grown=0;for(var tag:progress.m_128437_("Puppies",10))if(((CompoundTag)tag).m_128471_("Discovered"))grown++;
        Wolf best=null;
        for(var tag:progress.m_128437_("Puppies",10)){var nbt=(CompoundTag)tag;
            // Skips entries with no wolf, with a Body, or with BondTicks below 200.
            if(!nbt.m_128403_("Wolf")||nbt.m_128403_("Body")||nbt.m_128451_("BondTicks")<200)continue;
            var entity=((ServerLevel)companion.m_9236_()).m_8791_(nbt.m_128342_("Wolf"));
            // A challenge entry uses the looser able test, so a sitting adult can be confronted.
            boolean challenge=grown>=1&&progress.m_128451_("Losses")>=1&&
                !progress.m_128471_("GrowthSeen")&&!nbt.m_128471_("Confronted");
            // Dog and player must both be within 12 blocks of the puppy and both see it.
            if(!(entity instanceof Wolf puppy)||!(challenge?able(companion,puppy):eligible(companion,puppy))||companion.m_20280_(puppy)>144||player.m_20280_(puppy)>144||!player.m_142582_(puppy)||!companion.m_142582_(puppy))continue;
            // A pet suits an ungreeted baby, either before any loss or after growth is seen but
            // before comfort.
            boolean pet=puppy.m_6162_()&&!nbt.m_128471_("Greeted")&&(progress.m_128451_("Losses")==0||
                    progress.m_128471_("GrowthSeen")&&!progress.m_128471_("Comforted"));
            if(!pet&&!challenge)continue;
            // Yellow-collared puppies win; otherwise the nearer one of the same collar colour.
            if(best==null||(puppy.m_30428_()==DyeColor.YELLOW&&best.m_30428_()!=DyeColor.YELLOW)||
                    (puppy.m_30428_()==best.m_30428_()&&companion.m_20280_(puppy)<companion.m_20280_(best)))best=puppy;
        }return best;
    }
    /**
     * Sets the flag on every entry naming this wolf, so duplicates all get it.
     */
    private static void mark(companion companion,UUID puppy,String key){
        var progress=companion.getPersistentData().m_128469_("PuppyDiscoveries");
        for(var tag:progress.m_128437_("Puppies",10)){var nbt=(CompoundTag)tag;if(nbt.m_128403_("Wolf")&&nbt.m_128342_("Wolf").equals(puppy))nbt.m_128379_(key,true);}
    }
    /**
     * Resolves the target by UUID on the server only; null on a client, with no Target, or if the
     * entity is not a wolf.
     */
    private static Wolf target(companion companion){
        var nbt=companion.getPersistentData().m_128469_(KEY);
        return companion.m_9236_() instanceof ServerLevel level&&nbt.m_128403_("Target")?(level.m_8791_(nbt.m_128342_("Target")) instanceof Wolf puppy?puppy:null):null;}
    /**
     * The dog must be alive, tame, owned, not in a scene, pose, ride, leash or fight, and not
     * owned by ritual.
     */
    private static boolean safeDog(companion companion){return companion.m_6084_()&&companion.m_21824_()&&companion.m_21805_()!=null&&!companion.monster()&&companion.scenePose()==0&&companion.funnyTick()==0&&!companion.m_20159_()&&!companion.m_20160_()&&!companion.m_21523_()&&!companion.m_20072_()&&companion.m_5448_()==null&&!ritual.owns(companion);}
    /**
     * A puppy sitting by order is eligible only if it is a baby.
     */
    private static boolean eligible(companion companion,Wolf puppy){return(puppy.m_6162_()||!puppy.m_21827_())&&able(companion,puppy);}
    /**
     * The puppy must be alive, tame, have the dog's owner, be free and calm, and be held by nobody
     * or by this dog.
     */
    private static boolean able(companion companion,Wolf puppy){return puppy.m_6084_()&&puppy.m_21824_()&&companion.m_21805_().equals(puppy.m_21805_())&&!puppy.m_20159_()&&!puppy.m_20160_()&&!puppy.m_21523_()&&!puppy.m_20072_()&&puppy.m_5448_()==null&&!puppy.m_21660_()&&(!puppy.getPersistentData().m_128469_(HOLD).m_128403_("Holder")||companion.m_20148_().equals(puppy.getPersistentData().m_128469_(HOLD).m_128342_("Holder")));}
    /**
     * A record without SeatedPet is released before a new one is written; the first hold saves the
     * puppy's prior states and position, every call refreshes Touched and re-applies the freeze,
     * and the puppy takes the dog's body yaw, with a sound at tick 28.
     */
    private static boolean hold(companion companion,Wolf puppy,int age){var nbt=puppy.getPersistentData().m_128469_(HOLD);if(!nbt.m_128456_()&&!nbt.m_128471_("SeatedPet")){release(puppy);nbt=puppy.getPersistentData().m_128469_(HOLD);}if(nbt.m_128456_()){nbt.m_128362_("Holder",companion.m_20148_());nbt.m_128359_("Dimension",puppy.m_9236_().m_46472_().m_135782_().toString());nbt.m_128379_("NoAi",puppy.m_21525_());nbt.m_128379_("NoGravity",puppy.m_20068_());nbt.m_128379_("Ordered",puppy.m_21827_());nbt.m_128379_("Sitting",puppy.m_21825_());nbt.m_128379_("SeatedPet",true);nbt.m_128347_("X",puppy.m_20185_());nbt.m_128347_("Y",puppy.m_20186_());nbt.m_128347_("Z",puppy.m_20189_());puppy.getPersistentData().m_128365_(HOLD,nbt);}nbt.m_128356_("Touched",puppy.m_9236_().m_46467_());puppy.m_21573_().m_26573_();puppy.m_21557_(true);puppy.m_21839_(true);puppy.m_21837_(true);puppy.m_20256_(new Vec3(0,Math.min(0,puppy.m_20184_().f_82480_),0));float yaw=companion.f_20883_;puppy.m_146922_(yaw);puppy.f_20885_=yaw;puppy.f_20883_=yaw;puppy.m_146926_(0);if(age==28)puppy.m_5496_(SoundEvents.f_12622_,.3f,1.25f);return true;}
    /**
     * Restores a puppy from its HOLD record; no record means nothing to do.
     */
    private static void release(Wolf puppy){var nbt=puppy.getPersistentData().m_128469_(HOLD);if(nbt.m_128456_())return;var origin=new Vec3(nbt.m_128459_("X"),nbt.m_128459_("Y"),nbt.m_128459_("Z"));
        // A record without SeatedPet moves the puppy back to its saved spot if it is within 1.5
        // blocks in the same dimension and the spot is collision-free.
        if(!nbt.m_128471_("SeatedPet")&&nbt.m_128461_("Dimension").equals(puppy.m_9236_().m_46472_().m_135782_().toString())&&puppy.m_20182_().m_82557_(origin)<2.25&&puppy.m_9236_().m_45756_(puppy,puppy.m_20191_().m_82383_(origin.m_82546_(puppy.m_20182_()))))puppy.m_146884_(origin);
        if(nbt.m_128471_("SeatedPet")){puppy.m_21839_(nbt.m_128471_("Ordered"));puppy.m_21837_(nbt.m_128471_("Sitting"));}
        // Fall distance and motion are cleared so restoring gravity causes no damage, and the
        // record is dropped.
        puppy.m_21557_(nbt.m_128471_("NoAi"));puppy.m_20242_(nbt.m_128471_("NoGravity"));puppy.f_19789_=0;puppy.m_20256_(Vec3.f_82478_);puppy.getPersistentData().m_128473_(HOLD);}
    /**
     * Only releases a hold this dog owns, leaving another dog's hold alone.
     */
    private static void releaseOwned(companion companion,Wolf puppy){var nbt=puppy.getPersistentData().m_128469_(HOLD);if(nbt.m_128403_("Holder")&&nbt.m_128342_("Holder").equals(companion.m_20148_()))release(puppy);}
    /**
     * Hold and challenge states persist with the wolf, so on joining a server level any leftover
     * freeze is undone.
     */
    @SubscribeEvent public static void puppyLoaded(EntityJoinLevelEvent event){if(!event.getLevel().m_5776_()&&event.getEntity() instanceof Wolf puppy){release(puppy);releaseChallenge(puppy);}}
    /**
     * Restores the cub's saved NoAi only if one was saved, then drops all challenge keys.
     */
    private static void releaseChallenge(Wolf puppy){var nbt=puppy.getPersistentData();
        if(nbt.m_128441_("JerryChallengeNoAi")){puppy.m_21557_(nbt.m_128471_("JerryChallengeNoAi"));nbt.m_128473_("JerryChallengeNoAi");}
        nbt.m_128473_("JerryChallengeHeld");nbt.m_128473_("JerryChallengeTouched");}
    @SubscribeEvent public static void puppyTick(LivingEvent.LivingTickEvent event){if(!(event.getEntity() instanceof Wolf puppy)||!(puppy.m_9236_() instanceof ServerLevel level))return;
        // A challenge freeze not refreshed for more than 5 ticks is released.
        if(puppy.getPersistentData().m_128441_("JerryChallengeTouched")&&level.m_46467_()-puppy.getPersistentData().m_128454_("JerryChallengeTouched")>5)releaseChallenge(puppy);
        // A hold ends when its holder is gone, dead, idle or targeting another wolf, or when
        // Touched is more than 4 ticks old or in the future.
        var nbt=puppy.getPersistentData().m_128469_(HOLD);if(nbt.m_128456_())return;Entity holder=nbt.m_128403_("Holder")?level.m_8791_(nbt.m_128342_("Holder")):null;long age=level.m_46467_()-nbt.m_128454_("Touched");if(!(holder instanceof companion companion)||!companion.m_6084_()||!active(companion)||target(companion)!=puppy||age<0||age>4)release(puppy);}
    /**
     * Yaw in degrees from dog to puppy, atan2 of z and x minus 90: a puppy straight along +z gives
     * 0, along +x gives -90.
     */
    private static float facing(companion companion,Wolf puppy){return(float)(Math.toDegrees(Math.atan2(puppy.m_20189_()-companion.m_20189_(),puppy.m_20185_()-companion.m_20185_()))-90);}
    /**
     * Turns the body at most 10 degrees per call toward the puppy, so facing eases in over several
     * ticks.
     */
    private static void face(companion companion,Wolf puppy){companion.m_21563_().m_24960_(puppy,30,20);float target=facing(companion,puppy);companion.m_146922_(Mth.m_14148_(companion.m_146908_(),target,10));companion.f_20883_=companion.m_146908_();}
}
