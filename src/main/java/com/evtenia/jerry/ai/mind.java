/*
 * Runs a tamed companion's per-tick behaviour and its responses to player commands, emotions and
 * story progress, and saves and restores that state as a compound tag. Player-facing entry points
 * such as order, interpret, touch, perform, fed and reveal adjust feelings, faces and the current
 * activity. Most of them do this through interrupt, which clears every in-progress job before it
 * sets the new activity. tick runs a long priority chain in which each story or routine helper may
 * claim the tick and return early, falling through to washing, gathering, bed trips, held poses
 * and finally following the owner; the monster state takes its own chase path. Fields such as
 * destination, search, collected, chestRoutine and returning are shared by all these paths, and
 * working() reads them to decide whether the dog is busy.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.hound;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.entity.remains;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.broadcast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each instance is bound to one companion for its lifetime. All state lives in instance fields,
 * and save and load must be kept in step whenever a persistent field is added.
 */
public final class mind {
 /**
  * Navigation speeds used while the dog is a monster: the chase speed is passed to attack when the
  * target is in sight, and the heard speed is used when heading to a last heard or last seen
  * position.
  */
 private static final double MONSTER_CHASE_SPEED=.86D,
   MONSTER_HEARD_SPEED=.77D;
 /**
  * dog is the entity this mind drives. advanced runs queued requests, clock tracks the story phase
  * and day count, and feelingState holds trust, stress and loneliness, which feed faces, mood and
  * refusal odds.
  */
 private final companion dog; private final tasks advanced; private final chronology clock; private final feelings feelingState=new feelings();
 /**
  * remember turns newlines and tabs into spaces, ignores blank input, cuts each memory to 200
  * characters and keeps only the newest six, so a seventh call evicts the oldest.
  * emotionSoundCooldown throttles interpret's sounds, and sleepingOutside marks a bed trip that
  * was redirected to a spot beside the door.
  */
 private final ArrayDeque<String> memories=new ArrayDeque<>(); private int emotionSoundCooldown; private boolean sleepingOutside; public void remember(String memory){memory=memory.replaceAll("[\\r\\n\\t]"," ").strip(); if(memory.isEmpty())return; memories.addLast(memory.substring(0,Math.min(200,memory.length()))); while(memories.size()>6)memories.removeFirst();}
 /**
  * Memories are serialised as a JSON array with Gson, so quotes or commas inside memory text stay
  * escaped and cannot break the key=value layout.
  */
 public String emotionalContext(){return "trust="+feelingState.trust()+"; stress="+feelingState.stress()+"; loneliness="+feelingState.loneliness()+"; memories="+new com.google.gson.Gson().toJson(memories);}
 /**
  * Overload that always lets the emotion show its visual cue.
  */
 public void interpret(emotion emotion,int intensity,int durationTicks,Player source){interpret(emotion,intensity,durationTicks,source,true);}
 /**
  * Ignored while the dog is a monster, while a ritual holds it unless it was rescued, or when the
  * source may not command it. Past that gate the feelings always absorb the emotion, but NEUTRAL
  * or an intensity under 15 stops before any visible reaction. emotionTicks is the duration times
  * 20, capped at 900: 30 gives 600, while 60 clamps to 900. The face is left alone while a FACE
  * request runs. Positive emotions pet the dog and lower jealousy by 4, never below 0, and a sound
  * plays at most once every 100 ticks.
  */
 public void interpret(emotion emotion,int intensity,int durationTicks,Player source,boolean expressFear){if(dog.monster()||ritual.owns(dog)&&!ritual.rescuedCompanion(dog)||!dog.canListenTo(source))return; feelingState.interpret(emotion,intensity,durationTicks); if(emotion==emotion.NEUTRAL||intensity<15)return; emotionTicks=Math.min(900,durationTicks*20); if(advanced.current()==null||advanced.current().kind()!=request.Kind.FACE)dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy)); if(emotion.positive())dog.pet(); else if(emotion!=emotion.CALM)dog.stopPetting(); if(emotion.positive())dog.jealousy=Math.max(0,dog.jealousy-4); if(expressFear&&emotion==emotion.CONFUSED)dog.cue(1,60); else if(expressFear&&(emotion==emotion.EXCITED||emotion==emotion.CURIOUS||emotion==emotion.AFRAID))dog.cue(2,45); if(emotionSoundCooldown==0){if(emotion.positive()||emotion==emotion.CALM)dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12622_,.45F,emotion==emotion.EXCITED?1.2F:1F);else if(emotion==emotion.SAD||emotion==emotion.AFRAID)dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12625_,.45F,1F); emotionSoundCooldown=100;}}
 /**
  * chestRoutine holds the stash state while a chest errand runs, destination is the block the dog
  * is walking to, search walks candidate blocks for gathering, and collected holds drops that are
  * carried back to the owner. revealContext records whether the last reveal came from the cellar
  * or from a command. legacyReveal marks a load from a tag that lacked that key.
  */
 private final pacing pace=new pacing(); private CompoundTag chestRoutine; private boolean companionOrder; private BlockPos destination,gatherStanding; private Vec3 gatherProgress; private int gatherStuckTicks,returnTicks; private Iterator<BlockPos> search; private final java.util.List<ItemStack> collected=new java.util.ArrayList<>(); private int workTicks,cooldown,awayTicks,bedTicks; private boolean returning,markedBed,apparition; private int bedRefusals; private long lastRoutine; private boolean reserveRevealPlayed; private String revealContext=""; private boolean legacyReveal;
 /**
  * The per-day markers start at Long.MIN_VALUE so the first comparison with a real day always
  * differs and the event may fire. lastTouch starts at -1000 so the first touch can never fall
  * inside the 80-tick crowding window.
  */
 private int emotionTicks,pressureCooldown,noiseCooldown,absentTicks,uprightLookTicks; private java.util.UUID uprightLookTarget; private boolean watchingFromBed,morningWatch; private long lastTouch=-1000L; private long lastRoutineSlot=Long.MIN_VALUE,lastDisturbanceDay=Long.MIN_VALUE,lastIncidentDay=Long.MIN_VALUE,lastRevealDay=Long.MIN_VALUE; private BlockPos routineLook,washingWatch; private long nextWashAttempt,washingWatchRevision;
 /**
  * confrontations is kept within 0 to 6. lastSeenDuringChase and unseenChaseTicks let the monster
  * search where it last saw its target after losing sight of it.
  */
 private int companionTicks,confrontations; private long lastConfrontation=-1000L; private Vec3 lastSeenDuringChase; private int unseenChaseTicks; private boolean cellarCrawling;
 /**
  * Orders still to be obeyed before the next refusal; 0 means no count has been drawn yet, and
  * load clamps it to 0..12.
  */
 private int commandsUntilRefusal;
 /**
  * A dog already past phase 1 starts with companionTicks at 6000, above the 3600 that tick waits
  * for, so its story clock runs at once instead of after a warm-up.
  */
 public mind(companion dog){this.dog=dog;advanced=new tasks(dog);clock=new chronology(dog.phase());companionTicks=dog.phase()>1?6000:0;}
 /**
  * Every key written here is read back in load under the same name. Optional positions and tags
  * are written only when non-null, and load treats a missing key as null.
  */
 public CompoundTag save(){CompoundTag tag=new CompoundTag(); tag.m_128405_("CompanionTicks",companionTicks); tag.m_128405_("Confrontations",confrontations); tag.m_128405_("CommandsUntilRefusal",commandsUntilRefusal); tag.m_128365_("Advanced",advanced.save()); tag.m_128379_("CompanionOrder",companionOrder); if(chestRoutine!=null)tag.m_128365_("ChestRoutine",chestRoutine.m_6426_());
  // Block positions are packed into longs and unpacked in load. Memories are saved as a plain
  // string list and pass through remember again on load.
  tag.m_128388_("StoryClock",clock.snapshot()); tag.m_128385_("StoryPace",pace.save()); tag.m_128385_("Feelings",feelingState.snapshot()); net.minecraft.nbt.ListTag list=new net.minecraft.nbt.ListTag(); for(String memory:memories)list.add(net.minecraft.nbt.StringTag.m_129297_(memory)); tag.m_128365_("Memories",list); tag.m_128356_("RoutineSlot",lastRoutineSlot); tag.m_128356_("DisturbanceDay",lastDisturbanceDay); tag.m_128356_("IncidentDay",lastIncidentDay); tag.m_128356_("RevealDay",lastRevealDay); tag.m_128405_("EmotionTicks",emotionTicks); tag.m_128405_("UprightLookTicks",uprightLookTicks); if(uprightLookTarget!=null)tag.m_128362_("UprightLookTarget",uprightLookTarget); tag.m_128379_("WatchingFromBed",watchingFromBed); tag.m_128379_("MorningWatch",morningWatch); if(routineLook!=null)tag.m_128356_("RoutineLook",routineLook.m_121878_()); if(washingWatch!=null){tag.m_128356_("WashingWatch",washingWatch.m_121878_());tag.m_128356_("WashingWatchRevision",washingWatchRevision);}
  // Only a Searching flag is stored, not the iterator, so load rebuilds the search around the
  // dog's position at load time. Each collected stack is written as its own compound.
  if(destination!=null)tag.m_128356_("Destination",destination.m_121878_()); tag.m_128379_("Returning",returning); tag.m_128379_("Searching",search!=null); tag.m_128379_("Apparition",apparition); tag.m_128379_("CellarCrawling",cellarCrawling); tag.m_128405_("WorkTicks",workTicks); tag.m_128405_("AwayTicks",awayTicks); tag.m_128405_("BedRefusals",bedRefusals); tag.m_128379_("MarkedBed",markedBed); tag.m_128356_("LastRoutine",lastRoutine); tag.m_128379_("ThirdDayRevealPlayed",reserveRevealPlayed); tag.m_128359_("RevealContext",revealContext); net.minecraft.nbt.ListTag inventory=new net.minecraft.nbt.ListTag(); for(ItemStack stack:collected)inventory.add(stack.m_41739_(new CompoundTag())); tag.m_128365_("Collected",inventory); return tag;}
 /**
  * True while any errand state remains: a chest routine, a running request, an unfinished block
  * search, a pending return trip or carried drops. Many story branches in tick wait until this is
  * false.
  */
 public boolean working(){return chestRoutine!=null||advanced.current()!=null||search!=null||returning||!collected.isEmpty();}
 /**
  * Narrows working() to the fetch, gather and iron activities or a running FETCH_ITEM request.
  */
 public boolean gathering(){return working()&&(dog.activity()==activity.GATHER||dog.activity()==activity.FETCH||dog.activity()==activity.FIND_IRON||advanced.current()!=null&&advanced.current().kind()==request.Kind.FETCH_ITEM);}
 /**
  * Also counts a gather destination still pending and the 200-tick window after a phase-1 delivery
  * stored in OpeningDeliveryUntil. tick holds a phase-1 dog's story progress while this is true.
  */
 boolean openingWork(){return working()||destination!=null&&(dog.activity()==activity.GATHER||dog.activity()==activity.FETCH||dog.activity()==activity.FIND_IRON)||dog.m_9236_().m_46467_()<dog.getPersistentData().m_128454_("OpeningDeliveryUntil");}
 /**
  * A missing CompanionTicks falls back to 6000 past phase 1, or to livedTicks capped at 6000, so
  * an older dog does not repeat the warm-up. Confrontations is clamped to 0..6 and the refusal
  * countdown to 0..12.
  */
 public void load(CompoundTag tag){companionTicks=tag.m_128441_("CompanionTicks")?Math.max(0,tag.m_128451_("CompanionTicks")):(dog.phase()>1?6000:Math.min(6000,dog.livedTicks)); confrontations=Math.max(0,Math.min(6,tag.m_128451_("Confrontations"))); commandsUntilRefusal=tag.m_128441_("CommandsUntilRefusal")?Math.max(0,Math.min(12,tag.m_128451_("CommandsUntilRefusal"))):0;
  // The phase is set before restore so the clock has a baseline to restore into. The face is read
  // before applyPhase and written back after it, because applying the phase may change it.
  // Memories are read from a list of tag type 8, the NBT string type, and pass through remember,
  // so the 200-character and six-entry limits also apply to loaded data.
  clock.setPhase(dog.phase(),worldTime()); clock.restore(tag.m_128467_("StoryClock")); pace.load(tag.m_128465_("StoryPace")); int commandFace=dog.expression(); dog.applyPhase(clock.phase()); dog.expression(commandFace); feelingState.restore(tag.m_128465_("Feelings")); memories.clear(); for(net.minecraft.nbt.Tag memory:tag.m_128437_("Memories",8))remember(memory.m_7916_());
  // Missing day keys restore to Long.MIN_VALUE, so those once-per-day events may fire again.
  // UprightLookTicks is clamped to 0..1200, the range lookWhileUpright produces.
  lastRoutineSlot=tag.m_128441_("RoutineSlot")?tag.m_128454_("RoutineSlot"):Long.MIN_VALUE; lastDisturbanceDay=tag.m_128441_("DisturbanceDay")?tag.m_128454_("DisturbanceDay"):Long.MIN_VALUE; lastIncidentDay=tag.m_128441_("IncidentDay")?tag.m_128454_("IncidentDay"):Long.MIN_VALUE; lastRevealDay=tag.m_128441_("RevealDay")?tag.m_128454_("RevealDay"):Long.MIN_VALUE; emotionTicks=tag.m_128451_("EmotionTicks"); uprightLookTicks=Math.max(0,Math.min(1200,tag.m_128451_("UprightLookTicks"))); uprightLookTarget=tag.m_128403_("UprightLookTarget")?tag.m_128342_("UprightLookTarget"):null; watchingFromBed=tag.m_128471_("WatchingFromBed"); morningWatch=tag.m_128471_("MorningWatch"); routineLook=tag.m_128441_("RoutineLook")?BlockPos.m_122022_(tag.m_128454_("RoutineLook")):null; washingWatch=tag.m_128441_("WashingWatch")?BlockPos.m_122022_(tag.m_128454_("WashingWatch")):null; washingWatchRevision=tag.m_128454_("WashingWatchRevision"); advanced.load(tag.m_128469_("Advanced")); companionOrder=tag.m_128471_("CompanionOrder"); chestRoutine=tag.m_128441_("ChestRoutine")?tag.m_128469_("ChestRoutine").m_6426_():null; destination=tag.m_128441_("Destination")?BlockPos.m_122022_(tag.m_128454_("Destination")):null;
  // A CHEST activity with no saved routine and no PlanningChestControl flag is put back to
  // following, because tickChestRoutine would have nothing to run. Cellar crawling is restored
  // only for a monster, and seenCellar is cleared when no cellar exists. Collected stacks come
  // from a list of tag type 10, the NBT compound type.
  if(chestRoutine==null&&dog.activity()==activity.CHEST&&!dog.getPersistentData().m_128471_("PlanningChestControl")){destination=null;dog.activity(activity.FOLLOW,0);} returning=tag.m_128471_("Returning"); apparition=tag.m_128471_("Apparition"); cellarCrawling=dog.monster()&&tag.m_128471_("CellarCrawling"); if(cellarCrawling)dog.crawling(true); if(dog.cellar==null)dog.seenCellar=false; workTicks=tag.m_128451_("WorkTicks"); awayTicks=tag.m_128451_("AwayTicks"); bedRefusals=tag.m_128451_("BedRefusals"); markedBed=tag.m_128471_("MarkedBed"); lastRoutine=tag.m_128454_("LastRoutine"); collected.clear(); for(net.minecraft.nbt.Tag value:tag.m_128437_("Collected",10))collected.add(ItemStack.m_41712_((CompoundTag)value)); revealContext=tag.m_128461_("RevealContext"); legacyReveal=!tag.m_128441_("RevealContext");
  // A tag without RevealContext at phase 2 or later marks the morning watch as seen. If that watch
  // was in progress in an ordinary pose on a non-monster, it is ended so it does not play again.
  if(legacyReveal&&dog.phase()>=2){dog.getPersistentData().m_128379_("JerryMorningWatchSeen",true);if(morningWatch&&dog.scenePose()==0&&!dog.monster()){destination=null;morningWatch=false;uprightLookTicks=0;uprightLookTarget=null;dog.activity(activity.FOLLOW,0);dog.expression(1);}}
  // A saved search restarts with 24 and 18 for FIND_IRON, otherwise with 18 and 6, the sizes
  // GATHER_WOOD uses.
  reserveRevealPlayed=tag.m_128471_("ThirdDayRevealPlayed"); if(reserveRevealPlayed)dog.getPersistentData().m_128379_("JerryRevealed",true); if(tag.m_128471_("Searching"))beginSearch(dog.activity()==activity.FIND_IRON?24:18,dog.activity()==activity.FIND_IRON?18:6);}
 /**
  * Before any branch it cancels the morning watch, wash watch, excavation and puppy scene, and
  * refuge may take the order outright. social and the bed cases that follow return before the
  * reset below, so only orders that reach the switch clear all work state. LEAVE at stage 2 or
  * later with a house sends the dog to watch from its bed for 800 ticks and resets bed refusals.
  */
 public void order(order order,Player source){if(!dog.canListenTo(source)||dog.monster())return; morningWatch=false; washingWatch=null; excavation.cancelForAction(dog); puppies.cancel(dog); if(refuge.order(dog,order,source))return; discovery.pauseMourning(dog); dog.lastVoiceTick=dog.m_9236_().m_46467_(); dog.m_21563_().m_24960_(source,25F,20F); if(social(order,source))return; if(order==order.LEAVE&&dog.stage()>=2&&dog.hasHouse()){interrupt(activity.WATCH,800);watchingFromBed=true;destination=dog.house.bed();dog.expression(5);emotionTicks=800;bedRefusals=0;return;}
  // OFF_BED near the bed (squared distance under 9, within 3 blocks): in phase 3 it marks the bed
  // once, until the next morning resets markedBed. Otherwise each refusal counts up, and the third
  // one (bedRefusals reaching 3) becomes a 120-tick upright confrontation with a slam, while the
  // first two are a 220-tick watch from the bed with different faces. Orders that pass these cases
  // may still be refused from phase 3 on.
  if(order==order.OFF_BED&&dog.phase()==3&&dog.hasHouse()&&!markedBed&&dog.m_20238_(Vec3.m_82512_(dog.house.bed()))<9D){interrupt(activity.MARK,100);markedBed=true;dog.expression(1);emotionTicks=100;dog.m_5496_(jerry.MARK.get(),.8F,1F);return;} if(order==order.OFF_BED&&dog.stage()>=2&&dog.hasHouse()&&(watchingFromBed||dog.m_20238_(Vec3.m_82512_(dog.house.bed()))<9D)){boolean confrontation=++bedRefusals>=3;interrupt(confrontation?activity.UPRIGHT:activity.WATCH,confrontation?120:220);watchingFromBed=!confrontation; if(!confrontation)destination=dog.house.bed(); dog.expression(confrontation?4:bedRefusals==1?5:6); emotionTicks=dog.actionTicks; if(confrontation){lookWhileUpright(source);dog.m_5496_(jerry.SLAM.get(),1F,1F);} else dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12625_,.45F,1F);return;} if(shouldRefuse(order)){refuse(source);return;}
  // Clears requests, chest work, bed watch, upright look, the search and return trip, navigation
  // and the attack target before the per-order switch sets the new activity.
  advanced.cancel(); releaseChest(); watchingFromBed=false; uprightLookTicks=0; uprightLookTarget=null; destination=null; search=null; returning=false; workTicks=0; dog.m_21573_().m_26573_(); dog.m_6710_(null);
  // Each case picks the activity and its length in ticks, for example 50 for ROLL and 26 for
  // SPEAK. WASH only searches for water when the dog has a house.
  switch(order){case DROP->{dog.dropBone();interrupt(activity.FOLLOW,0);} case WASH->{interrupt(activity.LISTEN,40);if(dog.hasHouse())washByWater();} case FOLLOW->{embarkation.followFromBoat(dog,source);dog.activity(activity.FOLLOW,0);}case WAKE,OFF_BED,LEAVE->dog.activity(activity.FOLLOW,0); case STAY,SIT->dog.activity(activity.STAY,0); case ROLL->{dog.activity(activity.ROLL,50);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12623_,.6F,1F);}
  // Fetch, gather and iron orders set a timed activity and start a block search whose radius and
  // depth grow with the job: flowers scan 14 around and 3 down, iron 24 around and 18 down. HOME
  // without a house falls back to a 40-tick LISTEN.
  case SPEAK->{dog.activity(activity.SPEAK,26);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12617_,1F,.9F);} case FETCH_FLOWER->{dog.dropBone();dog.activity(activity.FETCH,600);beginSearch(14,3);} case GATHER_WOOD->{dog.dropBone();dog.activity(activity.GATHER,1200);beginSearch(18,6);} case FIND_IRON->{dog.activity(activity.FIND_IRON,1000);beginSearch(24,18);} case HOME->{if(dog.hasHouse()){destination=dog.house.bed();dog.activity(activity.HOME,1200);}else dog.activity(activity.LISTEN,40);}
  // HUNT first takes a fightable entity the player is looking at within 20 blocks. The dot product
  // of the look vector and the unit direction to the entity's centre must exceed .97, a cone of
  // about 14 degrees, and the one nearest the player wins. Failing that it takes the nearest Enemy
  // within 18 blocks of the dog, then the nearest farm animal. With no target it only listens for
  // 30 ticks. SCOLD adds 10 jealousy and refuses for 40 ticks.
  case SLEEP->goToBed(); case HUG->{destination=null;if(!puppies.hug(dog,source))dog.activity(activity.LISTEN,30);} case HUNT->{LivingEntity target=null;if(source!=null){Vec3 eye=source.m_146892_();Vec3 look=source.m_20252_(1F);target=dog.m_9236_().m_6443_(LivingEntity.class,source.m_20191_().m_82400_(20D),entity->fightable(entity,source)&&source.m_142582_(entity)&&look.m_82526_(entity.m_20191_().m_82399_().m_82546_(eye).m_82541_())>.97D).stream().min(java.util.Comparator.comparingDouble(source::m_20280_)).orElse(null);}if(target==null)target=dog.m_9236_().m_6443_(LivingEntity.class,dog.m_20191_().m_82400_(18D),entity->entity instanceof Enemy&&(source==null||fightable(entity,source))).stream().min(java.util.Comparator.comparingDouble(dog::m_20280_)).orElse(null);if(target==null)target=dog.m_9236_().m_6443_(LivingEntity.class,dog.m_20191_().m_82400_(18D),entity->entity instanceof Sheep||entity instanceof Pig||entity instanceof Cow||entity instanceof Chicken||entity instanceof Rabbit).stream().min(java.util.Comparator.comparingDouble(dog::m_20280_)).orElse(null);dog.m_6710_(target);dog.activity(target==null?activity.LISTEN:activity.FOLLOW,target==null?30:0);if(target!=null)dog.m_5496_(SoundEvents.f_12619_,.9F,1.05F);} case SCOLD->{feeling(feelings.Event.SCOLD,1); dog.jealousy+=10; dog.expression(dog.phase()==1?0:6); dog.activity(activity.REFUSE,40);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12625_,.6F,1F);} default->dog.activity(activity.LISTEN,40);}}
 /**
  * On a server the time is read from a level obtained through the server, not from the dog's own
  * level, so the story day does not depend on which level the dog is in.
  */
 public long worldTime(){return dog.m_9236_() instanceof ServerLevel level?level.m_7654_().m_129783_().m_46468_():dog.m_9236_().m_46468_();}
 /**
  * storyDay is one-based: a clock aged 0 days reports day 1.
  */
 public String mood(){return feelingState.mood(dog.phase(),dog.jealousy);} public int storyDay(){return clock.ageDays()+1;} public int storyCycle(){return clock.cycle();} public int stress(){return feelingState.stress();}
 /**
  * Forcing a phase clears refuge, the monster state, chase ticks and the per-day markers so story
  * events may fire again in the new phase. It also sets companionTicks to 6000 so the clock runs
  * at once.
  */
 public void setPhase(int phase){refuge.cancel(dog);companionTicks=6000;commandsUntilRefusal=0;clock.setPhase(phase,worldTime());dog.applyPhase(clock.phase());dog.monster(false); dog.m_6858_(false); dog.chaseTicks=0; apparition=false; lastRevealDay=Long.MIN_VALUE; lastDisturbanceDay=Long.MIN_VALUE; lastRoutineSlot=Long.MIN_VALUE; bedRefusals=0; markedBed=false; interrupt(activity.FOLLOW,0);}
 /**
  * Only phase 3 and later and ordinary orders count. With an empty counter it draws a new count
  * and obeys; after that each order decrements it, and the order that brings it to 0 is refused.
  * With a draw of 3, the drawing order and the next two are obeyed, the third after the draw is
  * refused, and the following order draws again.
  */
 private boolean shouldRefuse(order order){if(dog.phase()<3||!ordinaryOrder(order))return false; if(commandsUntilRefusal<=0){commandsUntilRefusal=nextObedientCommands();return false;} commandsUntilRefusal--; return commandsUntilRefusal==0;}
 /**
  * Corrective and social orders such as DROP, WASH, LEAVE and SCOLD never count toward refusals.
  */
 private static boolean ordinaryOrder(order order){return switch(order){case FOLLOW,WAKE,OFF_BED,STAY,SIT,ROLL,SPEAK,FETCH_FLOWER,GATHER_WOOD,FIND_IRON,HOME,SLEEP,HUG,HUNT->true;default->false;};}
 /**
  * The base count falls with phase: 4 at phase 3, 3 at phase 4, 2 at phase 5, otherwise 1. It
  * drops by one, never below 1, when stress is 50 or more or jealousy 25 or more, then gains a
  * random 0 or 1. Phase 4 with stress 60 gives 2 or 3.
  */
 private int nextObedientCommands(){int base=switch(dog.phase()){case 3->4;case 4->3;case 5->2;default->1;}; if(feelingState.stress()>=50||dog.jealousy>=25)base=Math.max(1,base-1); return base+dog.m_217043_().m_188503_(2);}
 /**
  * The face depends on stress and phase, and from phase 4 a harsher sound plays. Only an idle dog
  * actually stops: a working dog keeps its errand. An upright dog stays upright for at least 80
  * ticks and keeps looking at the player; any other dog refuses for 36 ticks.
  */
 private void refuse(Player source){emotionTicks=80; dog.m_21563_().m_24960_(source,30F,25F); dog.expression(feelingState.stress()>=55&&dog.phase()>=4?4:dog.phase()>=5?3:1); dog.m_5496_(dog.phase()>=4?SoundEvents.f_12619_:net.minecraft.sounds.SoundEvents.f_12625_,.55F,dog.phase()>=5?.85F:1F); if(!working()){dog.m_21573_().m_26573_();dog.m_6710_(null);boolean upright=dog.activity()==activity.UPRIGHT;dog.activity(upright?activity.UPRIGHT:activity.REFUSE,upright?Math.max(80,dog.actionTicks):36); if(upright)lookWhileUpright(source);}}
 /**
  * Every event updates feelings and holds the face for 120 ticks, and stressful events stop
  * petting. The story clock is pushed only when story mode is on and the dog has 3600 companion
  * ticks. A positive reserve is dropped while the 200-tick pressureCooldown runs, while zero or
  * negative reserves always reach clock.react.
  */
 private void feeling(feelings.Event event,int reserve){feelingState.react(event); switch(event){case CROWD,SCOLD,FAVOR_OTHER,QUESTION,APOLOGY,LOSS,NOISE->dog.stopPetting(); default->{}} emotionTicks=120; if(!(boolean)config.STORY.get()||companionTicks<3600)return; if(reserve>0&&pressureCooldown>0)return; clock.react(reserve); if(reserve>0)pressureCooldown=200;}
 /**
  * Feeding cancels excavation and any refuge scene before the food event. Petting follows only
  * before phase 5 and while stress is under 60.
  */
 public void fed(){excavation.cancelForAction(dog); if(dog.getPersistentData().m_128441_("JerryRefuge"))refuge.cancel(dog); feeling(feelings.Event.FOOD,-1); dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy)); if(dog.phase()<5&&feelingState.stress()<60)dog.pet();}
 /**
  * Calls feelingState.react directly rather than feeling, so emotionTicks and the story clock are
  * untouched, and it fires at most once every 200 ticks.
  */
 public void noticeNoise(){if(noiseCooldown>0)return; feelingState.react(feelings.Event.NOISE); noiseCooldown=200; refuge.disturb(dog);}
 /**
  * Touching also sends an order through order: HOME when soothing, otherwise FOLLOW if the dog is
  * staying and SIT if not. A second touch within 80 ticks from phase 2 on counts as crowding and
  * gives a stressed face and sound instead of petting. Hearts appear only in phase 1.
  */
 public void touch(Player source,boolean soothe){if(dog.monster()||!dog.canListenTo(source))return;long now=dog.m_9236_().m_46467_();boolean crowd=now-lastTouch<80L&&dog.phase()>=2;lastTouch=now;order(soothe?order.HOME:dog.activity()==activity.STAY?order.FOLLOW:order.SIT,source);feeling(crowd?feelings.Event.CROWD:feelings.Event.PET,0);if(crowd){dog.expression(feelingState.stress()>=60&&dog.phase()>=4?4:2);dog.m_5496_(feelingState.stress()>=60?SoundEvents.f_12619_:net.minecraft.sounds.SoundEvents.f_12625_,.55F,1F);}else{dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy));if(feelingState.stress()<60&&dog.phase()<5)dog.pet();dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12622_,.45F,1F);if(dog.phase()==1)particles(net.minecraft.core.particles.ParticleTypes.f_123750_,2);}}
 /**
  * Handles orders aimed at the dog's feelings rather than at work, and returns true when it
  * consumes one so order stops there. LISTEN and PRAISE return on their own; the other handled
  * orders share the tail that sets emotionTicks and turns to the player.
  */
 private boolean social(order order,Player source){
  // LISTEN does nothing while the dog is working. An upright dog stays upright for at least 80
  // ticks and watches the speaker; calm activities switch to a 40-tick LISTEN.
  if(order==order.LISTEN){if(!working()){destination=null;dog.m_21573_().m_26573_();if(dog.activity()==activity.UPRIGHT){dog.activity(activity.UPRIGHT,Math.max(80,dog.actionTicks));lookWhileUpright(source);}else if(dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW||dog.activity()==activity.LISTEN||dog.activity()==activity.REFUSE)dog.activity(activity.LISTEN,40);}return true;}
  // Praise ends an upright pose only for an idle dog in an ordinary pose that neither m_20159_ nor
  // m_20160_ reports and no ritual owns. It always lowers jealousy by 8, not below 0.
  if(order==order.PRAISE){if(dog.activity()==activity.UPRIGHT&&!working()&&dog.scenePose()==0&&!dog.m_20159_()&&!dog.m_20160_()&&!ritual.owns(dog)){uprightLookTicks=0;uprightLookTarget=null;watchingFromBed=false;destination=null;dog.m_21573_().m_26573_();dog.activity(activity.LISTEN,70);}feeling(feelings.Event.PRAISE,-1);dog.jealousy=Math.max(0,dog.jealousy-8);dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy));if(dog.phase()<5&&feelingState.stress()<60)dog.pet();particles(net.minecraft.core.particles.ParticleTypes.f_123750_,3);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12622_,.5F,1F);return true;}
  // Jealousy rises by 25, capped at 100. From phase 4, a dog with a house heads to the window to
  // watch for 120 ticks.
  if(order==order.JEALOUS){feeling(feelings.Event.FAVOR_OTHER,2);dog.jealousy=Math.min(100,dog.jealousy+25);interrupt(activity.WATCH,120);dog.expression(2);if(dog.phase()>=4&&dog.hasHouse())destination=dog.house.window();return true;}
  // Confrontations closer than 60 ticks apart count once. From story day 3, four or more counted
  // give the harsher face. An upright dog keeps its pose for at least 80 ticks, otherwise it
  // refuses for 60.
  if(order==order.CONFRONT){feeling(feelings.Event.QUESTION,1);interrupt(dog.activity()==activity.UPRIGHT?activity.UPRIGHT:activity.REFUSE,dog.activity()==activity.UPRIGHT?Math.max(80,dog.actionTicks):60);dog.m_5496_(SoundEvents.f_12619_,.55F,.85F);long now=dog.m_9236_().m_46467_();if(now-lastConfrontation>=60L){lastConfrontation=now;confrontations=Math.min(6,confrontations+1);}dog.expression(dog.storyDay()>=3&&confrontations>=4?4:1);}
  else if(order==order.QUESTION_BLOOD||order==order.QUESTION_BEHAVIOR){feeling(feelings.Event.QUESTION,1);interrupt(dog.activity()==activity.UPRIGHT?activity.UPRIGHT:activity.WATCH,Math.max(100,dog.activity()==activity.UPRIGHT?dog.actionTicks:0));dog.expression(dog.phase()==1?0:dog.phase()>=5?3:1);}
  else if(order==order.APOLOGIZE||order==order.MOURN){feeling(feelings.Event.APOLOGY,-1);dog.jealousy=Math.max(0,dog.jealousy-12);interrupt(activity.LISTEN,70);dog.expression(order==order.MOURN?6:dog.phase()>=5?3:5);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12625_,.45F,1F);}
  else if(order==order.REASSURE_STAY){feeling(feelings.Event.PRAISE,-1);interrupt(activity.STAY,0);dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy));if(dog.phase()<5)dog.pet();bedRefusals=0;dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12622_,.45F,1F);}
  else if(order==order.LOOK_AT_ME){interrupt(dog.activity()==activity.UPRIGHT?activity.UPRIGHT:activity.WATCH,Math.max(80,dog.activity()==activity.UPRIGHT?dog.actionTicks:0));dog.expression(dog.phase()>=3?1:0);}
  else return false;emotionTicks=120;if(dog.activity()==activity.UPRIGHT)lookWhileUpright(source);dog.m_21563_().m_24960_(source,25F,20F);return true;}
  /**
   * The target is stored by UUID so the upright look survives a save and reload. The look lasts
   * actionTicks clamped to 80..1200, and starting one always ends the morning watch.
   */
  private void lookWhileUpright(Player source){morningWatch=false;uprightLookTarget=source.m_20148_();uprightLookTicks=Math.max(80,Math.min(1200,dog.actionTicks));}
  /**
   * Shared reset before a new activity. It ends watch and wash states, cancels excavation,
   * mourning, the chest routine and requests, and drops every carried stack as an item entity and
   * empties the main hand, so nothing held is lost. Then it stops navigation and targeting and
   * sets the activity, so no errand field survives the call.
   */
  private void interrupt(activity activity,int ticks){companionOrder=false;morningWatch=false;washingWatch=null;routineLook=null;excavation.cancel(dog);discovery.pauseMourning(dog);releaseChest();advanced.cancel(); for(ItemStack stack:collected)dog.m_19983_(stack.m_41777_()); collected.clear(); dog.m_8061_(EquipmentSlot.MAINHAND,ItemStack.f_41583_); destination=null; search=null; returning=false; workTicks=0; watchingFromBed=false; uprightLookTicks=0; uprightLookTarget=null; dog.m_21573_().m_26573_(); dog.m_6710_(null); dog.activity(activity,ticks);}
  /**
   * Every 10 ticks a dog that no longer responds to voice looks at its fixation subject and
   * records its id, or -1. absentTicks counts ticks with the owner beyond 8 blocks (squared 64),
   * and a return after 200 or more such ticks is a reunion, with a bark only up to phase 3 while
   * following. Feelings settle every 200 ticks.
   */
  private void companionship(LivingEntity owner){boolean ordinarySurface=dog.scenePose()==0;if(!dog.respondsToVoice()&&dog.f_19797_%10==0&&(dog.watchfulGaze()||dog.activity()==activity.FOLLOW&&ordinarySurface)){LivingEntity attention=fixation.subject(dog,null);dog.attention(attention==null?-1:attention.m_19879_());if(attention!=null)dog.m_21563_().m_24960_(attention,6F,4F);}boolean near=dog.m_20280_(owner)<64D;if(!near)absentTicks++;else if(absentTicks>0){if(absentTicks>=200&&dog.respondsToVoice()){feeling(feelings.Event.REUNION,0);dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy));if(dog.phase()<=3&&dog.activity()==activity.FOLLOW){dog.pet();dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12617_,.6F,1F);}}absentTicks=0;}if(dog.f_19797_%200==0)feelingState.settle(near,dog.activity()==activity.SLEEP);
  // Idle faces refresh every 40 ticks, but only after emotionTicks has run out and no request or
  // puppy scene is holding the face.
  if(emotionTicks==0&&advanced.current()==null&&!puppies.active(dog)&&dog.f_19797_%40==0&&(dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW||dog.activity()==activity.STAY))dog.expression(dog.respondsToVoice()?feelingState.idleFace(dog.phase(),dog.jealousy):dog.phase()>=5?3:1);}
 /**
  * Wraps a single request as a one-element batch, so the batch checks still apply.
  */
 public void perform(request request,Player source){perform(java.util.List.of(request),source);}
 /**
  * Text that request.recognize understands starts a request directly. Otherwise three plain
  * actions are handled and anything else is ignored. FOLLOW paths toward the player only when they
  * are more than 4 blocks away (squared 16).
  */
 public void actNaturally(String action,Player source){request recognized=request.recognize(action); if(recognized!=null){advanced.start(recognized);return;} switch(action){case"FOLLOW"->{dog.activity(activity.FOLLOW,0);if(dog.m_20280_(source)>16D)dog.m_21573_().m_5624_(source,1D);}case"LOOK_AT_ME"->{dog.m_21573_().m_26573_();dog.m_21563_().m_24960_(source,25F,20F);dog.activity(activity.WATCH,60);}case"SPEAK"->{dog.activity(activity.SPEAK,26);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12617_,.65F,1F);}default->{}}}
 public void perform(java.util.List<request> requests,Player source){
  // Rejects an empty batch, more than four requests, any invalid entry, a source that may not
  // command the dog and a monster. The batch counts as one FOLLOW toward refusals. It then repeats
  // interrupt's reset by hand but keeps the current activity, and drops the bone first if any
  // request fetches an item.
  if(requests.isEmpty()||requests.size()>4||requests.stream().anyMatch(action->action==null||!action.valid())||!dog.canListenTo(source)||dog.monster())return;if(shouldRefuse(order.FOLLOW)){refuse(source);return;} morningWatch=false;washingWatch=null;routineLook=null;excavation.cancelForAction(dog);puppies.cancel(dog);refuge.cancel(dog);discovery.pauseMourning(dog);releaseChest();for(ItemStack stack:collected)dog.m_19983_(stack.m_41777_());collected.clear();dog.m_8061_(EquipmentSlot.MAINHAND,ItemStack.f_41583_);destination=null;search=null;returning=false;workTicks=0;watchingFromBed=false;uprightLookTicks=0;uprightLookTarget=null;dog.lastVoiceTick=dog.m_9236_().m_46467_();if(requests.stream().anyMatch(action->action.kind()==request.Kind.FETCH_ITEM))dog.dropBone();advanced.start(requests);}
 /**
  * Cancels requests and the chest routine but keeps carried items and the current destination.
  */
 public void releaseSupplies(){advanced.cancel();releaseChest();}
 /**
  * companionOrder records that the current activity came from a voice command, so
  * stopRequestedActions knows there is something to undo.
  */
 public void rememberOrder(){companionOrder=dog.respondsToVoice();}
 /**
  * A running FACE request keeps control of the face. Otherwise the response is cleared and the
  * idle face applied, with fixed faces once the dog no longer responds to voice.
  */
 public void settleFace(){if(advanced.current()!=null&&advanced.current().kind()==request.Kind.FACE)return;feelingState.clearResponse();emotionTicks=0;dog.expression(dog.respondsToVoice()?feelingState.idleFace(dog.phase(),dog.jealousy):dog.phase()>=5?3:1);}
 /**
  * Runs only once the dog no longer responds to voice, and returns early if nothing was commanded.
  * Otherwise it cancels requests and drops carried stacks, keeping only those whose drop call
  * returned null. It empties the hand once all fetched items are gone, clears every movement and
  * watch field, and returns an ordinary dog to following.
  */
 public void stopRequestedActions(){if(dog.respondsToVoice())return;feelingState.clearResponse();emotionTicks=0;boolean commandedPose=switch(dog.activity()){case STAY,ROLL,SPEAK,FETCH,GATHER,FIND_IRON,HOME,HUG,LISTEN,REFUSE->true;default->false;};if(!companionOrder&&advanced.current()==null&&search==null&&!returning&&collected.isEmpty()&&!commandedPose)return;companionOrder=false;advanced.cancel();boolean hadFetchedItems=!collected.isEmpty();collected.removeIf(stack->stack.m_41619_()||dog.m_19983_(stack.m_41777_())!=null);if(hadFetchedItems&&collected.isEmpty())dog.m_8061_(EquipmentSlot.MAINHAND,ItemStack.f_41583_);gatherStanding=null;destination=null;gatherProgress=null;search=null;returning=false;uprightLookTicks=0;emotionTicks=0;returnTicks=0;gatherStuckTicks=0;workTicks=0;watchingFromBed=false;morningWatch=false;routineLook=null;washingWatch=null;uprightLookTarget=null;dog.m_21839_(false);if(dog.scenePose()==0&&dog.funnyTick()==0&&!dog.monster()&&!ritual.owns(dog)){dog.activity(activity.FOLLOW,0);dog.expression(dog.phase()>=5?3:1);}}
 /**
  * For impostors only: drops commanded work and carried items but leaves the activity and
  * navigation unchanged.
  */
 public void retireCompanionOrders(){if(!dog.isImpostor())return;companionOrder=false;advanced.cancel();releaseChest();for(ItemStack stack:collected)dog.m_19983_(stack.m_41777_());collected.clear();destination=null;search=null;returning=false;uprightLookTicks=0;workTicks=0;watchingFromBed=false;morningWatch=false;washingWatch=null;routineLook=null;uprightLookTarget=null;}
 /**
  * Sleep disturbance is checked before anything else, even for impostors. Embrace and stubborn
  * scenes then own the dog completely; a stubborn scene interrupts into STAY once, remembered by
  * the Prepared flag in BedConversation. routine.tick may also claim the tick.
  */
 public void tick(){ disturbSleep(); if(dog.isImpostor())return; if(embrace.active(dog))return; if(stubborn.active(dog)){CompoundTag memory=dog.getPersistentData().m_128469_("BedConversation");if(!memory.m_128471_("Prepared")){interrupt(activity.STAY,0);memory.m_128379_("Prepared",true);}return;} if(config.STORY.get()&&playstyle.get(((ServerLevel)dog.m_9236_()).m_7654_()).story())sunbathing.observe(dog); if(routine.tick(dog,this))return; if((!dog.respondsToVoice()&&!dog.monster()))dog.m_6710_(null); if(!dog.respondsToVoice()&&(companionOrder||advanced.current()!=null||dog.m_21827_()))stopRequestedActions();
  // The morning watch lasts only while the upright look does. The wash watch is dropped once the
  // pose ends, a destination appears, the action revision changes, a scene pose starts or the dog
  // turns monster.
  if(dog.activity()!=activity.UPRIGHT||uprightLookTicks<=0)morningWatch=false; if(washingWatch!=null&&(dog.activity()!=activity.UPRIGHT||destination!=null||dog.actionRevision!=washingWatchRevision||dog.scenePose()!=0||dog.monster()))washingWatch=null;
  // True once any late-story controller has taken over from this mind; most story helpers below
  // run only while it is false.
  boolean missionControlEnded=dog.m_9236_() instanceof ServerLevel level&&(epilogue.finished(level.m_7654_())||dog.isImpostor()||naturalSequel()||intrigue.get(level.m_7654_()).active()&&intrigue.get(level.m_7654_()).genuine(dog)||(intrigue.get(level.m_7654_()).admitsImpostor(dog))||liberation.get(level.m_7654_()).isRealCompanion(dog));
  // A chest routine is released once control has ended, the dog turns monster, the m_21824_ check
  // fails or story mode is off.
  if(chestRoutine!=null&&(missionControlEnded||dog.monster()||!dog.m_21824_()||!config.STORY.get()))releaseChest();
  // Helpers reconcile with the ended flag every tick. The night sweep is checked at most every 20
  // ticks and only for a tamed, housed, non-monster dog with an owner.
  puppies.reconcile(dog,missionControlEnded);refuge.reconcile(dog,missionControlEnded);excavation.reconcile(dog,missionControlEnded);vigil.reconcile(dog,!missionControlEnded&&config.STORY.get());if(!missionControlEnded&&config.STORY.get()&&dog.m_21824_()&&dog.hasHouse()&&!dog.monster()&&dog.f_19797_%20==0&&dog.companion()!=null&&!ritual.owns(dog)&&litter.sweepDue(dog,dog.companion(),awayTicks))nightSweep();
  // bedside and nightfall scenes may claim the tick before any timer counts down. companionTicks
  // climbs to 3600 while the story runs, and then the clock advances. Phase 1 steps straight to 2,
  // phase 2 jumps to 3 after two days once beginnings is ready, and pace may push the next phase
  // once that phase's first chapter is done: an incident for 3, a cellar for 4, a seen cellar for
  // 5. A phase-1 dog only takes the new phase when obsession allows.
  if(bedside.tick(dog,!missionControlEnded&&config.STORY.get()))return; if(nightfall.tick(dog,!missionControlEnded&&config.STORY.get()))return; feelingState.tick(); if(emotionSoundCooldown>0)emotionSoundCooldown--; if(cooldown>0)cooldown--; if(emotionTicks>0)emotionTicks--; if(uprightLookTicks>0)uprightLookTicks--; if(pressureCooldown>0)pressureCooldown--; if(noiseCooldown>0)noiseCooldown--; if(dog.m_21824_()&&dog.companion()!=null&&config.STORY.get()&&!missionControlEnded){clock.start(worldTime());if(companionTicks<3600)companionTicks++;} if(dog.m_21824_()&&dog.companion()!=null&&config.STORY.get()&&companionTicks>=3600&&!missionControlEnded&&!ritual.owns(dog)&&!(dog.phase()==1&&openingWork())){if(clock.phase()==1)clock.setPhase(2,worldTime());boolean learned=beginnings.ready(dog);clock.tick(worldTime(),config.DAYS_PER_PHASE.get(),learned?6:2,false);if(learned&&clock.phase()==2&&clock.ageDays()>=2)clock.setPhase(3,worldTime()); boolean firstChapterDone=switch(clock.phase()){case 3->dog.incidents>0;case 4->dog.cellar!=null;case 5->dog.seenCellar;default->false;};if(pace.tick(clock.phase(),Math.min(45,config.PHASE_SECONDS.get()),firstChapterDone))clock.setPhase(clock.phase()+1,worldTime());int newPhase=clock.phase(); if(newPhase!=dog.phase()){if(dog.phase()!=1||obsession.readyToChange(dog))dog.applyPhase(newPhase);}}
  // While a ritual owns the dog, only a rescued companion's requests keep running.
  if(ritual.owns(dog)){if(ritual.rescuedCompanion(dog)&&dog.companion()!=null)advanced.tick(dog.companion());return;}
  // Runs once per load at most, because the method clears legacyReveal on its first pass with an
  // owner.
  recoverLegacyReveal(missionControlEnded);
  // Every 20 ticks from phase 3, an idle non-monster in an ordinary pose with no target triggers
  // an incident once livedTicks passes nextIncident and litter agrees. Before phase 4 this happens
  // at most once per story day.
  if(!missionControlEnded&&config.STORY.get()&&dog.phase()>=3&&!dog.monster()&&dog.f_19797_%20==0&&!working()&&dog.funnyTick()==0&&dog.scenePose()==0&&dog.m_5448_()==null&&!sunbathing.pending(dog)&&!mourning.active(dog)&&!innocence.performing(dog)&&dog.livedTicks>=dog.nextIncident&&(lastIncidentDay!=chronology.day(worldTime())||dog.phase()>=4)&&litter.daytimeDue(dog))incident();
  // A monster skips all companion behaviour and chases, unless a whisper recording is performing.
  if(dog.monster()){if(whispers.performing(dog))return;chase();return;}
  if(tickWashing())return;
  if(!missionControlEnded&&puppyVisit())return;
  if(obsession.reacting(dog))return;
  // Mourning keeps the dog still and drops any destination that is not part of an errand.
  if(dog.griefTick()>=0&&mourning.active(dog)){if(!working()&&destination!=null){destination=null;routineLook=null;washingWatch=null;workTicks=0;watchingFromBed=false;}dog.m_21573_().m_26573_();return;}
  // While the m_21824_ check fails, the dog only turns toward the nearest player within 12 blocks
  // every 40 ticks, and walks to one holding a specific item.
  if(!dog.m_21824_()){if(dog.f_19797_%40==0){var player=dog.m_9236_().m_45930_(dog,12D);if(player!=null){dog.m_21563_().m_24960_(player,30F,30F);if(player.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42500_))dog.m_21573_().m_5624_(player,1D);}}return;}
  // While hidden with story control active, litter observes and night sweeps run every 20 ticks;
  // otherwise the dog is shown again. A due sunbathing scene wakes an idle sleeper by interrupting
  // to FOLLOW before sunbathing.tick runs.
  var owner=dog.companion(); if(innocence.hidden(dog)){if(!missionControlEnded&&owner!=null&&config.STORY.get()){litter.observe(dog,owner);if(dog.f_19797_%20==0)nightSweep();if(innocence.tickHidden(dog))return;}else innocence.show(dog);} if(!missionControlEnded&&sunbathing.due(dog)&&!working()&&dog.activity()==activity.SLEEP&&dog.scenePose()==0&&dog.m_5448_()==null)interrupt(activity.FOLLOW,0);if(sunbathing.tick(dog,owner,!missionControlEnded&&config.STORY.get()))return;
  // A dog that needs a bed but lacks support keeps watching instead of resting.
  if(destination==null&&slumber.needsBed(dog)&&!slumber.supported(dog)){dog.activity(activity.WATCH,80);dog.expression(1);}
  // With no owner the chest routine is released and movement stops. A phase-2 acclimation tick
  // still updates absence and the bed mark. The first night starts on its own in cycle 1 from day
  // 1 at night, when the owner is within 10 blocks (squared 100) and the dog is free.
  if(vigil.tick(dog,owner,!missionControlEnded&&config.STORY.get()&&destination==null&&!working()))return; if(owner==null){releaseChest();dog.m_21573_().m_26573_();return;} if(acclimation.tick(dog,owner,!missionControlEnded&&config.STORY.get()&&dog.phase()==2)){if(dog.hasHouse()){updateAbsence(owner);markQuietBed();}return;} if(tickChestRoutine())return; if(!missionControlEnded&&config.STORY.get()&&clock.cycle()==1&&clock.ageDays()>=1&&nightfall.ready(dog)&&chronology.period(worldTime())==chronology.Period.NIGHT&&!dog.getPersistentData().m_128471_("FirstNightPlayed")&&!working()&&dog.actionTicks==0&&dog.m_20280_(owner)<100D&&nightfall.startNaturally(dog))return;
  // A monster set by haunting this tick returns at once, before the chase path can run on the next
  // tick.
  companionship(owner);if(!missionControlEnded)haunting.tick(dog,owner);if(!missionControlEnded&&config.STORY.get())litter.observe(dog,owner);if(dog.monster())return;
  // Mourning begins only for an idle dog that is not staying, has no target and has heard no voice
  // for 100 ticks.
  if(!missionControlEnded&&config.STORY.get()){discovery.observe(dog,owner);if(!working()&&dog.activity()!=activity.STAY&&dog.m_5448_()==null&&dog.lastVoiceTick+100L<dog.m_9236_().m_46467_()&&discovery.readyToMourn(dog,owner)){interrupt(activity.WATCH,0);discovery.beginMourning(dog);}if(discovery.tickMourning(dog,owner))return;}
  if(!missionControlEnded&&excavation.tick(dog,owner,!working()&&destination==null&&dog.m_5448_()==null))return;
  // A sleeping dog in an ordinary pose still counts as free for innocence even though it has a bed
  // destination.
  if(!missionControlEnded&&config.STORY.get()){boolean safeDaySleep=dog.activity()==activity.SLEEP&&dog.scenePose()==0&&dog.funnyTick()==0;if(innocence.tick(dog,owner,!working()&&(destination==null||safeDaySleep)&&dog.m_5448_()==null))return;}
  // When a puppy social scene is due for a calm, silent dog, checked every 20 ticks, the dog is
  // first interrupted to FOLLOW. The same flag then blocks the wash attempt this tick.
  boolean futureCouldChallenge=!missionControlEnded&&dog.f_19797_%20==0&&!working()&&(destination==null||dog.activity()==activity.SLEEP)&&dog.m_5448_()==null&&dog.lastVoiceTick+160L<dog.m_9236_().m_46467_()&&!mourning.active(dog)&&(dog.activity()==activity.SLEEP||dog.activity()==activity.WATCH||dog.activity()==activity.SNIFF||dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW)&&puppies.socialDue(dog,owner);if(futureCouldChallenge)interrupt(activity.FOLLOW,0);
  // A pending puppy wash is tried in daytime at most once every 100 ticks. Success clears the miss
  // counter, and each failure adds one until five misses are stored, so the sixth failed search
  // washes in place, which also clears the counter.
  boolean sleepingNow=dog.activity()==activity.SLEEP&&dog.scenePose()==0&&dog.funnyTick()==0;if(!missionControlEnded&&!futureCouldChallenge&&dog.getPersistentData().m_128471_("PuppyWashPending")&&((ServerLevel)dog.m_9236_()).m_46461_()&&!working()&&(destination==null||sleepingNow)&&dog.m_5448_()==null&&(dog.actionTicks==0||sleepingNow)&&!puppies.active(dog)&&dog.m_9236_().m_46467_()>=nextWashAttempt&&dog.activity()!=activity.STAY&&dog.activity()!=activity.WASH&&dog.lastVoiceTick+100L<dog.m_9236_().m_46467_()){nextWashAttempt=dog.m_9236_().m_46467_()+100L;var pending=dog.getPersistentData();if(washByWater())pending.m_128473_("PuppyWashMisses");else if(pending.m_128451_("PuppyWashMisses")>=5)washInPlace();else pending.m_128405_("PuppyWashMisses",pending.m_128451_("PuppyWashMisses")+1);}if(!missionControlEnded&&puppies.tick(dog,owner,!working()&&destination==null&&dog.m_5448_()==null&&(dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW)&&dog.actionTicks==0&&dog.lastVoiceTick+160L<dog.m_9236_().m_46467_()))return;
  // Refuge may take over a free dog even during timed listen, refuse, watch, sleep or upright
  // poses, but never while staying.
  if(!missionControlEnded&&refuge.tick(dog,owner,!working()&&destination==null&&dog.m_5448_()==null&&dog.activity()!=activity.STAY&&(dog.actionTicks==0||dog.activity()==activity.LISTEN||dog.activity()==activity.REFUSE||dog.activity()==activity.WATCH||dog.activity()==activity.SLEEP||dog.activity()==activity.UPRIGHT)))return;
  if(!missionControlEnded&&dog.hasHouse()&&config.STORY.get())story(owner);
  // The chest routine is checked again because the daily routine inside story may have started one
  // this tick. defend picks targets before requests run.
  if(dog.monster())return; if(tickChestRoutine())return; defend(owner); if(advanced.tick(owner))return;
  // A living target is attacked at speed 1.25 and takes priority over walking and following.
  if(dog.m_5448_()!=null&&dog.m_5448_().m_6084_()){attack(dog.m_5448_(),1.25D);return;}
  if(dog.activity()==activity.FETCH||dog.activity()==activity.GATHER||dog.activity()==activity.FIND_IRON){gather(owner);return;}
  // A pending destination owns the tick even while its approach is failing.
  if(destination!=null){
   // Bed trips inside the house use bedtime's surface logic instead of a plain distance check.
   boolean indoorBed=dog.activity()==activity.SLEEP&&!sleepingOutside||dog.activity()==activity.WATCH&&watchingFromBed;
   // Settles when on the bed surface. Otherwise it keeps approaching for up to 400 ticks, then
   // gives up, settles and watches for 80 ticks.
   if(indoorBed){Vec3 target=bedtime.surface(dog,destination);if(target!=null&&bedtime.onSurface(dog,target)){bedtime.settle(dog);arrive();destination=null;workTicks=0;}else if(target!=null&&++workTicks<=400)bedtime.approach(dog,target,workTicks);else{destination=null;workTicks=0;watchingFromBed=false;bedtime.settle(dog);dog.activity(activity.WATCH,80);}return;}
   // Arrival radius in squared blocks: .49 (0.7 blocks) for washing, 4 for hugs and window
   // watching, 1.7 otherwise. Washing aims at the bottom centre of the block, everything else at
   // its centre. A SLEEP trip to the house bed checks every 10 ticks whether the bed can be
   // reached and sleeps outside if not. Any trip still pathless after 400 ticks is dropped.
   double distance=dog.activity()==activity.WASH?.49D:dog.activity()==activity.HUG||dog.activity()==activity.WATCH&&!watchingFromBed?4D:1.7D; Vec3 washTarget=dog.activity()==activity.WASH?Vec3.m_82539_(destination):Vec3.m_82512_(destination); if(dog.m_20238_(washTarget)>distance){if(dog.activity()!=activity.WASH||!finishWashingApproach(washTarget))move(destination,1.05D);if(dog.activity()==activity.SLEEP&&!sleepingOutside&&dog.f_19797_%10==0&&dog.hasHouse()&&destination.equals(dog.house.bed())&&bedOutOfReach()){sleepOutside();return;}if(++workTicks>400&&dog.m_21573_().m_26571_()){destination=null;routineLook=null;washingWatch=null;workTicks=0;watchingFromBed=false;dog.activity(activity.FOLLOW,0);}} else{arrive();destination=null;workTicks=0;}
   return;
  }
  activity current=dog.activity();
  // Stationary activities stop navigation every tick. STAY has no timer and lasts until an order
  // or request changes it.
  if(current==activity.STAY||current==activity.SLEEP||current==activity.REST||current==activity.UPRIGHT||current==activity.WATCH){dog.m_21573_().m_26573_();
    if(current==activity.STAY)dog.m_21563_().m_24960_(owner,10F,8F);
    // The upright pose looks at the recorded player if alive and within 32 blocks (squared 1024);
    // during a morning watch the player must also be within 4 blocks and in sight. Otherwise it
    // faces the wash water, or a fixed point 20 blocks along the x axis.
    if(current==activity.UPRIGHT){Player watched=uprightLookTicks>0&&uprightLookTarget!=null?dog.m_9236_().m_46003_(uprightLookTarget):null;
      if(watched!=null&&watched.m_6084_()&&dog.m_20280_(watched)<1024D&&(!morningWatch||dog.m_20280_(watched)<=16D&&dog.m_142582_(watched)))dog.m_21563_().m_24960_(watched,25F,20F);else if(washingWatch!=null)dog.m_21563_().m_24950_(washingWatch.m_123341_()+.5D,dog.m_20188_(),washingWatch.m_123343_()+.5D,25F,20F);else dog.m_21563_().m_24946_(dog.m_20185_()+20D,dog.m_20188_(),dog.m_20189_());}
    if(current==activity.WATCH||current==activity.REST)dog.m_21563_().m_24960_(owner,20F,15F);
    // Timed stationary states end when actionTicks reaches zero, clearing their watch fields and
    // returning to following.
    if(current!=activity.STAY&&dog.actionTicks==0){washingWatch=null;watchingFromBed=false;uprightLookTicks=0;uprightLookTarget=null;dog.activity(activity.FOLLOW,0);}return;
  }
  // Any other timed action holds the dog in place; MARK emits particles every fourth tick.
  if(dog.actionTicks>0){dog.m_21573_().m_26573_();if(current==activity.MARK&&dog.actionTicks%4==0)particles(net.minecraft.core.particles.ParticleTypes.f_123780_,2);return;}
  // Reaching here means no errand is active, so a leftover chest routine is released and any other
  // activity becomes following.
  releaseChest(); if(current!=activity.FOLLOW&&current!=activity.IDLE)dog.activity(activity.FOLLOW,0);
  if(!missionControlEnded&&egress.tick(dog,owner))return;
  // Inside followDistance the dog looks at its owner. Every 10 ticks it paths toward an owner
  // beyond that distance or idles inside it. Past 20 blocks (squared 400) it teleports beside the
  // owner when the m_21523_ check is false.
  if(dog.m_20280_(owner)<=advanced.followDistance()*advanced.followDistance())dog.m_21563_().m_24960_(owner,10F,8F); if(dog.f_19797_%10==0){if(dog.m_20280_(owner)>advanced.followDistance()*advanced.followDistance()){dog.m_21573_().m_5624_(owner,1.1D);dog.activity(activity.FOLLOW,0);}else{dog.m_21573_().m_26573_();dog.activity(activity.IDLE,0);} if(dog.m_20280_(owner)>400D&&!dog.m_21523_())safeTeleport(owner);}}
  /**
   * Runs once after a load that lacked RevealContext. Unless control has ended, the cellar was
   * seen, an apparition is active or a whisper recording is performing, it clears the reveal flags
   * so the reveal can play again, and calms a monster back to following.
   */
  private void recoverLegacyReveal(boolean missionControlEnded){if(!legacyReveal||dog.companion()==null)return;legacyReveal=false;if(missionControlEnded||dog.seenCellar||apparition||whispers.performing(dog))return;reserveRevealPlayed=false;dog.getPersistentData().m_128473_("JerryRevealed");lastRevealDay=Long.MIN_VALUE;if(!dog.monster())return;dog.monster(false);dog.crawling(false);dog.chaseTicks=0;cellarCrawling=false;dog.m_6710_(null);dog.m_21573_().m_26573_();dog.m_6858_(false);lastSeenDuringChase=null;dog.lastHeard=null;unseenChaseTicks=0;dog.activity(activity.FOLLOW,0);dog.expression(dog.phase()>=5?3:1);}
   /**
    * True when roaming horror is enabled for a non-impostor and any encounter record exists, which
    * counts as mission control having ended.
    */
   private boolean naturalSequel(){if(!config.ROAMING_HORROR.get()||dog.isImpostor())return false;net.minecraft.nbt.CompoundTag tag=dog.getPersistentData();net.minecraft.nbt.CompoundTag events=tag.m_128469_("JerryEncounters");return tag.m_128471_("EscapedRitual")||events.m_128441_("FirstArrivalDay")||events.m_128471_("ReturnedRitual")||events.m_128471_("Pickles");}
  /**
   * A running puppy scene keeps ticking. Otherwise a visit starts only for a free, calm dog that
   * has heard no voice for 160 ticks; the dog is interrupted to FOLLOW first so the scene starts
   * from a clean slate.
   */
  private boolean puppyVisit(){var owner=dog.companion();if(owner==null||!config.STORY.get()||working()||dog.monster()||dog.scenePose()!=0||dog.funnyTick()!=0||dog.m_5448_()!=null||mourning.active(dog)||innocence.performing(dog)||sunbathing.active(dog))return false;if(puppies.active(dog))return puppies.tick(dog,owner,false);boolean calmActivity=dog.quietRest()||dog.activity()==activity.SLEEP||dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW||dog.activity()==activity.WATCH||dog.activity()==activity.SNIFF;if(!calmActivity||dog.lastVoiceTick+160L>=dog.m_9236_().m_46467_()||!puppies.socialDue(dog,owner))return false;interrupt(activity.FOLLOW,0);return puppies.tick(dog,owner,true);}
 /**
  * From phase 2, a dog away for 40 ticks naps once NextQuietNap passes, and a first incident may
  * fire every 100 ticks without a tom. From phase 3, due incidents fire, and from phase 4 a cellar
  * is attempted every 40 ticks after the first incident. From phase 5 the reveal starts when the
  * owner is within about 8.4 blocks of the cellar (squared 70) and stands .75 to 5 blocks above
  * its floor. With jealousy over 20, nearby family wolves flee 5 blocks straight away from the
  * dog.
  */
 private void story(LivingEntity owner){long time=worldTime();long day=chronology.day(time);updateAbsence(owner); if(dog.f_19797_%20==0&&litter.sweepDue(dog,owner,awayTicks))nightSweep(); if(dog.phase()>=2){if(awayTicks>=40&&dog.m_9236_().m_46467_()>=dog.getPersistentData().m_128454_("NextQuietNap")&&dog.actionTicks==0&&(dog.activity()==activity.IDLE||dog.activity()==activity.FOLLOW)&&destination==null&&dog.m_5448_()==null&&!working()&&dog.lastVoiceTick+300L<dog.m_9236_().m_46467_())goToBed();markQuietBed();if(dog.incidents==0&&beginnings.withoutTom(dog)&&dog.f_19797_%100==0&&!working()&&dog.funnyTick()==0&&dog.scenePose()==0&&dog.activity()!=activity.ROLL&&!owner.m_5803_())incident();if(dog.phase()>=3&&!sunbathing.pending(dog)&&(awayTicks>200||litter.daytimeDue(dog))&&dog.livedTicks>=dog.nextIncident&&(lastIncidentDay!=day||dog.phase()>=4))incident(); if(dog.phase()>=4&&dog.cellar==null&&dog.f_19797_%40==0&&dog.incidents>0&&config.LAIR.get()&&discovery.readyForCellar(dog,owner,day)){dog.cellar=cellar.tryBuild(dog);if(dog.cellar!=null)discovery.relocated(dog);} if(dog.cellar!=null&&dog.phase()>=5&&!whispers.finished(dog)&&(!dog.seenCellar||dog.phase()>=6&&dog.getPersistentData().m_128469_("CellarEntrance").m_128451_("Stage")==2)&&owner.m_20238_(Vec3.m_82512_(dog.cellar))<70D&&owner.m_20186_()>=dog.cellar.m_123342_()+.75D&&owner.m_20186_()<dog.cellar.m_123342_()+5&&owner instanceof Player player&&storyReveal(player,true))return; if(dog.f_19797_%40==0&&dog.phase()>=4&&dog.jealousy>20){for(Wolf wolf:dog.m_9236_().m_6443_(Wolf.class,dog.m_20191_().m_82400_(7D),w->w.m_21824_()&&friendship.belongsToFamily(w,dog)&&litter.mayFlee(dog,w))){Vec3 escape=wolf.m_20182_().m_82546_(dog.m_20182_()).m_82541_().m_82490_(5D).m_82549_(wolf.m_20182_());wolf.m_21573_().m_26519_(escape.f_82479_,escape.f_82480_,escape.f_82481_,1.2D);}}}
 // Runs after the story checks, so a reveal that returned early skips the routine that tick.
 dailyRoutine(owner,time);
 }
 /**
  * awayTicks rises while the owner is more than 16 blocks outside the house bounds or obsession
  * reports no watch, and resets to zero otherwise.
  */
 private void updateAbsence(LivingEntity owner){boolean far=!dog.house.bounds().m_82400_(16D).m_82390_(owner.m_20182_());awayTicks=far||!obsession.watched(dog)?awayTicks+1:0;}
 /**
  * After 120 away ticks, a phase 2 or later dog within 3 blocks of its bed places blood under it
  * once; bloodPlaced stops repeats.
  */
 private void markQuietBed(){if(dog.phase()>=2&&!dog.bloodPlaced&&awayTicks>120&&dog.m_20238_(Vec3.m_82512_(dog.house.bed()))<9D&&(!dog.quietRest()||slumber.supported(dog))){BlockPos bed=dog.house.bed();if(bloodstains.underBed((ServerLevel)dog.m_9236_(),bed)){bedtime.damage((ServerLevel)dog.m_9236_(),dog.house);dog.bloodPlaced=true;}}}
 /**
  * Once per story day, in phases 2 to 4, a sleeping owner's sleep is interrupted after 65
  * consecutive eligible ticks. Any failing condition resets the counter, and the day is recorded
  * so it fires only once.
  */
 private void disturbSleep(){if(!(dog.m_9236_() instanceof ServerLevel level)||!config.STORY.get()||!playstyle.get(level.m_7654_()).story()||dog.isImpostor()||dog.phase()<2||dog.phase()>=5||dog.monster()||!dog.hasHouse()||!dog.m_21824_()||!dog.m_6084_()||!(dog.companion() instanceof Player owner)||!owner.m_5803_()||!owner.m_6084_()||owner.m_9236_()!=level||ritual.owns(dog)||liberation.controls(dog)||liberation.get(level.m_7654_()).isRealCompanion(dog)||epilogue.finished(level.m_7654_())){bedTicks=0;return;}long day=chronology.day(worldTime());if(lastDisturbanceDay==day){bedTicks=0;return;}if(++bedTicks<65)return;bedTicks=0;lastDisturbanceDay=day;owner.m_6145_(true,true);}
 /**
  * Acts once per period slot, where slot is the day times 5 plus the period ordinal: day 3 with
  * ordinal 2 gives slot 17. A busy dog, or one within 160 ticks of a voice order, returns before
  * the slot is stored and retries later. Morning resets bed counters and may show the one-time
  * upright watch, afternoon may start a chest routine, and evening and night send the dog to bed
  * or the window.
  */
 private void dailyRoutine(LivingEntity owner,long time){if(dog.actionTicks>0||dog.activity()==activity.WASH||chestRoutine!=null||destination!=null||advanced.current()!=null||dog.m_5448_()!=null||dog.activity()==activity.STAY||dog.lastVoiceTick+160L>dog.m_9236_().m_46467_())return;chronology.Period period=chronology.period(time);long slot=chronology.day(time)*5+period.ordinal();if(slot==lastRoutineSlot)return;lastRoutineSlot=slot;companionOrder=false;switch(period){case MORNING->{markedBed=false;bedRefusals=0;if(dog.phase()>=5&&dog.incidents>0&&washByWater())return;if(dog.phase()>=2){if(sunbathing.pending(dog)||!dog.bloodPlaced||dog.getPersistentData().m_128471_("JerryMorningWatchSeen")||!dog.m_20096_()||dog.m_20072_()||!dog.m_142582_(owner))return;dog.getPersistentData().m_128379_("JerryMorningWatchSeen",true);dog.m_21573_().m_26573_();dog.activity(activity.UPRIGHT,180);dog.expression(1);if(owner instanceof Player source){lookWhileUpright(source);morningWatch=true;}}else{feeling(feelings.Event.REUNION,0);dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy));dog.pet();dog.m_21563_().m_24960_(owner,25F,20F);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12617_,.6F,1F);}}case AFTERNOON->{if(dog.phase()>=4&&dog.jealousy>=25){destination=dog.house.window();dog.activity(activity.WATCH,180);dog.expression(2);}else if(dog.phase()>=3&&beginChestRoutine())return;else{dog.activity(activity.SNIFF,60);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12622_,.35F,1F);}}case EVENING->{if(dog.phase()>=3)goToBed();else{dog.m_21563_().m_24960_(owner,25F,20F);dog.activity(activity.IDLE,0);}}case NIGHT->{if(dog.phase()>=5){destination=dog.house.window();dog.activity(activity.WATCH,240);dog.expression(1);}else goToBed();}case DAWN->{if(dog.phase()>=4){destination=dog.house.window();dog.activity(activity.WATCH,160);dog.expression(2);}else dog.activity(activity.FOLLOW,0);}default->{}}}
 /**
  * Scans a 129 by 17 by 129 box for water with no water above, sorts the hits by distance, and
  * tests standing spots beside each at the same height or one higher. A spot needs a solid top
  * below, no fluid, and empty collision at feet and head. At most 32 distinct spots are pathed;
  * the first reachable one becomes the destination, and routineLook points at the water.
  */
 private boolean washByWater(){sleepingOutside=false;BlockPos center=dog.m_20183_();List<BlockPos> waters=new ArrayList<>();for(BlockPos pos:BlockPos.m_121940_(center.m_7918_(-64,-12,-64),center.m_7918_(64,4,64)))if(dog.m_9236_().m_46805_(pos)&&dog.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)&&!dog.m_9236_().m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_))waters.add(pos.m_7949_());waters.sort(java.util.Comparator.comparingDouble(pos->pos.m_123331_(center)));int searched=0;Set<BlockPos> standing=new HashSet<>();for(BlockPos water:waters)for(Direction side:Direction.Plane.HORIZONTAL)for(int level=0;level<=1;level++){BlockPos candidate=water.m_121945_(side).m_6630_(level);if(standing.add(candidate.m_7949_())&&dog.m_9236_().m_46805_(candidate)&&dog.m_9236_().m_8055_(candidate.m_7495_()).m_60783_(dog.m_9236_(),candidate.m_7495_(),Direction.UP)&&dog.m_9236_().m_6425_(candidate).m_76178_()&&dog.m_9236_().m_8055_(candidate).m_60812_(dog.m_9236_(),candidate).m_83281_()&&dog.m_9236_().m_8055_(candidate.m_7494_()).m_60812_(dog.m_9236_(),candidate.m_7494_()).m_83281_()){if(++searched>32)return false;Path path=washPath(candidate);if(path!=null&&path.m_77403_()){destination=candidate.m_7949_();routineLook=water.m_7949_();workTicks=0;dog.activity(activity.WASH,160);dog.m_21573_().m_26536_(path,1.05D);return true;}}}return false;}
 // Widens the follow range while pathing so distant water can be reached, then restores it.
 private Path washPath(BlockPos candidate){AttributeInstance range=dog.m_21051_(Attributes.f_22277_);if(range==null)return dog.m_21573_().m_7864_(candidate,0);double searchRange=range.m_22115_();try{range.m_22100_(Math.max(searchRange,96D));return dog.m_21573_().m_7864_(candidate,0);}finally{range.m_22100_(searchRange);}}
 /**
  * Schedules the next incident first: the smaller of PHASE_SECONDS times 20 and the larger of 1800
  * and STAGE_MINUTES times 600. For 60 and 2 that is min(1200, 1800) = 1200 ticks. From phase 4
  * after the first incident, the gap is at most 300. A first victim seen by an awake player within
  * 48 blocks who faces it postpones by 100 ticks, and when litter is still waiting or a tom
  * exists, a missing corpse does too.
  */
 private void incident(){if(bereavement.waiting(dog))return;dog.nextIncident=dog.livedTicks+Math.min(config.PHASE_SECONDS.get()*20,Math.max(1800,config.STAGE_MINUTES.get()*600));if(dog.phase()>=4&&dog.incidents>0)dog.nextIncident=Math.min(dog.nextIncident,dog.livedTicks+300);boolean first=dog.incidents==0;if(config.HURT_PETS.get()&&!discovery.pending(dog)){remains corpse;if(first){Wolf family=beginnings.withoutTom(dog)?null:discovery.firstVictim(dog);if(family!=null){boolean seen=((ServerLevel)dog.m_9236_()).m_6907_().stream().anyMatch(player->player.m_6084_()&&!player.m_5833_()&&!player.m_5803_()&&player.m_20280_(family)<2304D&&player.m_142582_(family)&&player.m_20154_().m_82526_(family.m_20191_().m_82399_().m_82546_(player.m_146892_()).m_82541_())>.35D);if(seen){dog.nextIncident=dog.livedTicks+100;return;}corpse=discovery.leaveRemains(dog,family,true);}else corpse=discovery.leaveStrayRemains(dog,true);}else{corpse=litter.incident(dog);if(corpse==null&&(litter.waiting(dog)||litter.adopted(dog)||dog.getPersistentData().m_128403_("JerryTom")||dog.m_269323_() instanceof Player master&&beginnings.hasTom(master))){dog.nextIncident=dog.livedTicks+100;return;}if(corpse==null)corpse=discovery.leaveStrayRemains(dog,false);}if(corpse==null)return;dog.incidents++;lastIncidentDay=chronology.day(worldTime());feeling(feelings.Event.LOSS,0);dog.jealousy+=15;dog.expression(6);tallies.record(dog,corpse);dog.m_5496_(jerry.SLAM.get(),1F,.8F);goToBed();}}
 /**
  * Clears the miss counter and washes where the dog stands for 160 ticks, with no water trip.
  */
 private void washInPlace(){dog.getPersistentData().m_128473_("PuppyWashMisses");destination=null;routineLook=null;workTicks=0;dog.m_21573_().m_26573_();dog.activity(activity.WASH,160);}
  /**
   * Every found corpse counts as an incident and adds 15 jealousy. Vigil, bedside and obsession
   * scenes are cancelled first, and the dog ends hidden after returning to idle.
   */
  private void nightSweep(){List<remains> found=litter.sweep(dog);if(found.isEmpty())return;vigil.cancel(dog);bedside.cancel(dog);obsession.cancel(dog);lastIncidentDay=chronology.day(worldTime());feeling(feelings.Event.LOSS,0);for(remains corpse:found){dog.incidents++;dog.jealousy+=15;tallies.record(dog,corpse);}dog.nextIncident=dog.livedTicks+300;dog.m_5496_(jerry.SLAM.get(),1F,.8F);interrupt(activity.IDLE,0);innocence.hide(dog);}
 /**
  * Command-driven reveal that always allows recording.
  */
 public void reveal(Player source){revealNow(source,true);}
 private boolean storyReveal(Player source,boolean allowRecording){
   // With recording allowed on a server, catacombs decides first: in story ritual mode its answer
   // is final, and if it manages this dog in other modes no reveal happens here.
   if(allowRecording&&dog.m_9236_() instanceof ServerLevel currentLevel){catacombs current=catacombs.get(currentLevel.m_7654_());
     if(config.STORY.get()&&config.RITUAL.get()&&playstyle.get(currentLevel.m_7654_()).story())return current.reveal(dog,source);
     if(current.manages(dog))return false;}
   // The cellar reveal needs phase 5, a ready beginning, story play with no whisper, director or
   // liberation running, and a visible chamber. It plays at most once per story day, except the
   // phase-6 second cellar entrance stage.
   if(allowRecording&&!dog.isImpostor()&&dog.phase()>=5&&beginnings.ready(dog)&&dog.m_9236_() instanceof ServerLevel level&&(playstyle.get(level.m_7654_()).story()&&!whispers.finished(dog)&&!director.get(level.m_7654_()).active()&&!liberation.get(level.m_7654_()).active()&&(lastRevealDay!=chronology.day(worldTime())||dog.seenCellar&&dog.phase()>=6&&dog.getPersistentData().m_128469_("CellarEntrance").m_128451_("Stage")==2)&&cellar.visibleChamber(dog,source))){reserveRevealPlayed=true;revealContext="cellar";boolean recorded=allowRecording&&whispers.begin(dog,source);revealNow(source,allowRecording,recorded);return true;}
   return false;}
 /**
  * A command reveal never counts as recorded, so the monster voice always plays.
  */
 private void revealNow(Player source,boolean allowRecording){revealContext="command";revealNow(source,allowRecording,false);}
 /**
  * An apparition happens only the first time a cellar exists and has not been seen, and it marks
  * the cellar as seen.
  */
 private void revealNow(Player source,boolean allowRecording,boolean recorded){reserveRevealPlayed=true;interrupt(activity.IDLE,0);lastRevealDay=chronology.day(worldTime());apparition=allowRecording&&dog.cellar!=null&&!dog.seenCellar;
 if(apparition)dog.seenCellar=true;
 // An apparition chase lasts 100 ticks and a full chase 1000. The dog only targets a player
 // outside creative and spectator, and never during an apparition.
 dog.monster(true);dog.getPersistentData().m_128379_("JerryRevealed",true);dog.m_6858_(false);dog.chaseTicks=apparition?100:1000;dog.cellarTick(apparition||recorded&&whispers.waiting(dog)?0:-1);lastSeenDuringChase=source.m_20182_();unseenChaseTicks=0;dog.activity(activity.ATTACK,20);if(!apparition&&!source.m_7500_()&&!source.m_5833_())dog.m_6710_(source);dog.m_5496_(jerry.SLAM.get(),1.2F,.75F);
 if(!recorded)broadcast.monsterVoice(((ServerLevel)dog.m_9236_()).m_7654_(),dog.m_217043_());
 // Moves to the apparition spot only when the dog's box would not collide there.
 if(allowRecording&&dog.cellar!=null){BlockPos apparitionAt=places.apparition(dog);if(dog.m_9236_().m_45756_(dog,dog.m_20191_().m_82383_(Vec3.m_82539_(apparitionAt).m_82546_(dog.m_20182_()))))dog.m_146884_(Vec3.m_82539_(apparitionAt));}}
 /**
  * Replays the chase clip every 159 ticks from the first tick: chaseTicks 999, 840, 681 and so on.
  * Without a target it adopts the observer or owner within 48 blocks in sight, and it drops
  * creative or spectator players. Out of sight it heads for a sound heard within 120 ticks, or the
  * last seen spot, for up to 240 ticks, and sweeps its gaze once within about 1.4 blocks. It ends
  * at zero ticks or on peaceful.
  */
 private void chase(){if(apparition)dog.cellarTick(100-dog.chaseTicks);dog.chaseTicks--;if(dog.activity()==activity.ATTACK&&dog.actionTicks==0)dog.activity(activity.FOLLOW,0);dog.m_6858_(false);if(!apparition&&(1000-dog.chaseTicks)%159==1)broadcast.play(((ServerLevel)dog.m_9236_()).m_7654_(),broadcast.Clip.CHASE);net.minecraft.world.entity.LivingEntity target=dog.m_5448_();net.minecraft.world.entity.LivingEntity whispercaster=whispers.observer(dog);if(whispercaster==null)whispercaster=dog.companion();if(!apparition&&target==null&&whispercaster instanceof Player owner&&owner.m_6084_()&&!owner.m_7500_()&&!owner.m_5833_()&&dog.m_20280_(owner)<=2304D&&dog.m_142582_(owner)){target=owner;dog.m_6710_(owner);}if(target instanceof Player player&&(player.m_7500_()||player.m_5833_())){dog.m_6710_(null);target=null;}if(!apparition){locomotion.tick(dog);cellarCrawling=dog.crawling();}if(apparition)dog.m_21573_().m_26573_();else if(target==null||!target.m_6084_())if(dog.lastHeard!=null&&dog.m_9236_().m_46467_()-dog.lastHeardTick<120L)dog.m_21573_().m_26519_(dog.lastHeard.f_82479_,dog.lastHeard.f_82480_,dog.lastHeard.f_82481_,MONSTER_HEARD_SPEED);else ;else if(dog.m_142582_(target)){lastSeenDuringChase=target.m_20182_();unseenChaseTicks=0;attack(target,MONSTER_CHASE_SPEED);}else{unseenChaseTicks++;boolean heard=dog.lastHeard!=null&&dog.m_9236_().m_46467_()-dog.lastHeardTick<120L;Vec3 investigate=heard?dog.lastHeard:lastSeenDuringChase;if(investigate!=null&&unseenChaseTicks<240){if(dog.m_20182_().m_82557_(investigate)>2D){if(dog.f_19797_%12==0)dog.m_21573_().m_26519_(investigate.f_82479_,investigate.f_82480_,investigate.f_82481_,MONSTER_HEARD_SPEED);}else{dog.m_21573_().m_26573_();double angle=unseenChaseTicks*.025D;dog.m_21563_().m_24950_(dog.m_20185_()+Math.sin(angle)*4D,dog.m_20188_(),dog.m_20189_()+Math.cos(angle)*4D,8F,8F);}}else dog.m_21573_().m_26573_();}if(dog.chaseTicks<=0||dog.m_9236_().m_46791_()==Difficulty.PEACEFUL){if(!apparition&&"cellar".equals(revealContext))whispers.finish(dog);dog.monster(false);cellarCrawling=false;dog.m_6710_(null);dog.m_6858_(false);dog.activity(activity.FOLLOW,0);if(apparition)haunting.firstApparitionFinished(dog);if(apparition&&dog.hasHouse()){bloodstains.afterCellar(dog);bedside.request(dog);}apparition=false;}}
 /**
  * Only an idle, voice-responsive dog in an ordinary pose, not staying and without a living
  * target, defends. It takes the first fightable of two entities read from the owner, and the
  * second only while the owner's stored tick is under 100 ticks old.
  */
 private void defend(LivingEntity owner){if(!(owner instanceof Player player)||!dog.respondsToVoice()||dog.monster()||dog.scenePose()!=0||dog.m_21827_()||dog.activity()==activity.STAY||dog.m_20159_()||working()||dog.m_5448_()!=null&&dog.m_5448_().m_6084_())return;LivingEntity last=player.m_21188_();LivingEntity hurt=player.f_19797_-player.m_21215_()<100?player.m_21214_():null;LivingEntity target=fightable(last,player)?last:fightable(hurt,player)?hurt:null;if(target==null)return;dog.m_6710_(target);dog.activity(activity.FOLLOW,0);dog.expression(dog.phase()==1?1:4);if(cooldown==0)dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12619_,.8F,1F);}
 /**
  * A target must be alive and on the owner's level within 24 blocks (squared 576). Players,
  * creepers, ghasts, villagers, this mod's creatures, and tamed horses or animals are excluded.
  */
 static boolean fightable(LivingEntity target,Player owner){return target!=null&&target.m_6084_()&&target!=owner&&!(target instanceof Player)&&target.m_9236_()==owner.m_9236_()&&target.m_20280_(owner)<=576D&&!(target instanceof Creeper)&&!(target instanceof Ghast)&&!(target instanceof companion)&&!(target instanceof tom)&&!(target instanceof performer)&&!(target instanceof hound)&&!(target instanceof AbstractVillager)&&(!(target instanceof AbstractHorse horse)||!horse.m_30614_())&&(!(target instanceof TamableAnimal tame)||!tame.m_21824_());}
 /**
  * A non-monster drops targets beyond 32 blocks. It repaths every 8 ticks and strikes within
  * squared 2.5, or 5 as a monster, when in sight and the cooldown is clear; the cooldown is 30, or
  * 25 as a monster. A monster hitting a server player first offers the ritual, which replaces the
  * hit.
  */
 private void attack(LivingEntity target,double speed){if(!dog.monster()&&dog.m_20280_(target)>1024D){dog.m_6710_(null);return;}dog.m_21563_().m_24960_(target,40F,40F);if(dog.f_19797_%8==0)dog.m_21573_().m_5624_(target,speed);if(dog.m_20280_(target)<(dog.monster()?5D:2.5D)&&dog.m_142582_(target)&&cooldown==0){dog.activity(activity.ATTACK,14);if(dog.monster()&&target instanceof ServerPlayer player&&ritual.begin(dog,player))return;dog.m_7327_(target);cooldown=dog.monster()?25:30;}if(!target.m_6084_())dog.m_6710_(null);}
 /**
  * The box reaches down by `down` but up by 4 when down exceeds 10, else by down: iron scans y-18
  * to y+4, wood y-6 to y+6.
  */
 private void beginSearch(int radius,int down){gatherStanding=null;gatherProgress=dog.m_20182_();returnTicks=0;gatherStuckTicks=0;BlockPos center=dog.m_20183_();search=BlockPos.m_121940_(center.m_7918_(-radius,-down,-radius),center.m_7918_(radius,down>10?4:down,radius)).iterator();}
 /**
  * When the activity timer runs out the dog turns back. Returning repaths to the owner every 10
  * ticks, teleports at 200 ticks and gives up after 400, dropping items where it stands. Within
  * squared 5 it hands over. The first gather that collected anything adds a one-time building kit,
  * and each dropped stack is placed at the owner with a small upward push and tagged with the
  * owner's UUID.
  */
 private void gather(LivingEntity owner){activity activity=dog.activity(); if(dog.actionTicks<=0){returning=true;destination=null;search=null;} if(returning){search=null;gatherStanding=null;destination=null;if(dog.m_20280_(owner)>5D){if(dog.f_19797_%10==0)dog.m_21573_().m_5624_(owner,1.2D);returnTicks++;if(returnTicks==200)safeTeleport(owner);if(returnTicks>400){for(ItemStack stack:collected)dog.m_19983_(stack);collected.clear();dog.m_8061_(EquipmentSlot.MAINHAND,ItemStack.f_41583_);dog.activity(activity.FOLLOW,0);returning=false;dog.cue(1,80);}return;} if(activity==activity.GATHER&&!dog.buildingKitGiven&&!collected.isEmpty()){for(Item item:new Item[]{Items.f_42647_,Items.f_42647_,Items.f_42647_,Items.f_41837_,Items.f_42008_,Items.f_41914_,Items.f_42594_,Items.f_41965_,Items.f_42027_,Items.f_42000_})collected.add(new ItemStack(item,64));collected.add(new ItemStack(Items.f_42342_,4));collected.add(new ItemStack(Items.f_42503_));collected.add(new ItemStack(Items.f_41960_));collected.add(new ItemStack(Items.f_41962_));dog.buildingKitGiven=true;} for(ItemStack stack:collected){ItemEntity entity=dog.m_19983_(stack);if(entity!=null){if(dog.phase()==1)dog.getPersistentData().m_128356_("OpeningDeliveryUntil",dog.m_9236_().m_46467_()+200L);entity.m_6034_(owner.m_20185_(),owner.m_20186_()+.25D,owner.m_20189_());entity.m_20334_(0,.08D,0);entity.m_266426_(owner.m_20148_());}} collected.clear();dog.m_8061_(EquipmentSlot.MAINHAND,ItemStack.f_41583_);dog.activity(activity.FOLLOW,0);returning=false;returnTicks=0;return;}
  // Reads at most 192 search positions per tick so a large box spreads over many ticks. Unloaded
  // blocks and blocks near the house are skipped, the block tag must match the activity, and the
  // first candidate with a route becomes the destination.
  if(destination==null&&search!=null){for(int budget=0;budget<192&&search.hasNext();budget++){BlockPos candidate=search.next().m_7949_();if(!dog.m_9236_().m_46805_(candidate)||dog.hasHouse()&&dog.house.bounds().m_82400_(3D).m_82390_(Vec3.m_82512_(candidate)))continue;BlockState state=dog.m_9236_().m_8055_(candidate);boolean match=activity==activity.FETCH?state.m_204336_(BlockTags.f_13037_):activity==activity.GATHER?state.m_204336_(BlockTags.f_13106_):state.m_204336_(BlockTags.f_144258_);if(!match)continue;foraging route=foraging.find(dog,candidate,activity==activity.FETCH);if(route!=null){destination=candidate;gatherStanding=route.standing();dog.m_21573_().m_26536_(route.path(),1.15D);gatherProgress=dog.m_20182_();gatherStuckTicks=0;workTicks=0;break;}}
  // A search used up with no destination starts the return trip.
  if(destination==null&&!search.hasNext())returning=true;} if(destination==null)return;
  // Approaching the standing spot, moving under .2 blocks (squared .04) counts as stuck; after 240
  // ticks or 60 stuck ticks the target is dropped. At the spot, a ray from the eyes must hit the
  // destination itself. Iron is only pointed at. Blocks break only when config and a game rule
  // allow. A flower, or 16 collected items, sends the dog back.
  if(gatherStanding==null){foraging route=foraging.find(dog,destination,activity==activity.FETCH);if(route==null){destination=null;return;}gatherStanding=route.standing();gatherProgress=dog.m_20182_();}if(dog.m_20238_(Vec3.m_82539_(gatherStanding))>1.1D){if(foraging.finish(dog,gatherStanding,1.15D))return;gatherStuckTicks=dog.m_20182_().m_82557_(gatherProgress)<.04D?gatherStuckTicks+1:0;if(gatherStuckTicks==0)gatherProgress=dog.m_20182_();workTicks++;if(workTicks>240||gatherStuckTicks>60){gatherStanding=null;destination=null;dog.m_21573_().m_26573_();return;}if(dog.f_19797_%12==0)dog.m_21573_().m_26519_(gatherStanding.m_123341_()+.5D,gatherStanding.m_123342_(),gatherStanding.m_123343_()+.5D,1.15D);return;}BlockHitResult clip=dog.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(dog.m_146892_(),Vec3.m_82512_(destination),net.minecraft.world.level.ClipContext.Block.COLLIDER,net.minecraft.world.level.ClipContext.Fluid.NONE,dog));if(clip.m_6662_()!=HitResult.Type.MISS&&!clip.m_82425_().equals(destination)){gatherStanding=null;destination=null;return;}if(activity==activity.FIND_IRON){dog.m_21563_().m_24946_(destination.m_123341_()+.5D,destination.m_123342_()+.5D,destination.m_123343_()+.5D);particles(net.minecraft.core.particles.ParticleTypes.f_123748_,8);dog.m_5496_(SoundEvents.f_12617_,.8F,1.2F);dog.activity(activity.STAY,0);gatherStanding=null;destination=null;search=null;return;} if(!config.GATHER_BLOCKS.get()||!dog.m_9236_().m_46469_().m_46207_(GameRules.f_46132_)){returning=true;return;} BlockState state=dog.m_9236_().m_8055_(destination); if(activity==activity.FETCH?!state.m_204336_(BlockTags.f_13037_):!state.m_204336_(BlockTags.f_13106_)){destination=null;return;} List<ItemStack> drops=Block.m_49874_(state,(ServerLevel)dog.m_9236_(),destination,dog.m_9236_().m_7702_(destination),dog,ItemStack.f_41583_); if(dog.m_9236_().m_46953_(destination,false,dog))collected.addAll(drops); if(!collected.isEmpty())dog.m_8061_(EquipmentSlot.MAINHAND,collected.get(0).m_255036_(1)); destination=null; if(activity==activity.FETCH||collected.stream().mapToInt(ItemStack::m_41613_).sum()>=16)returning=true;}
 /**
  * Throttled to every 10 ticks. Washing reuses the current path until navigation finishes, then
  * recomputes through washPath.
  */
 private void move(BlockPos pos,double speed){if(dog.f_19797_%10!=0)return;if(dog.activity()==activity.WASH){PathNavigation navigation=dog.m_21573_();Path path=navigation.m_26571_()?washPath(pos):navigation.m_26570_();if(path!=null)navigation.m_26536_(path,speed);}else dog.m_21573_().m_26519_(pos.m_123341_()+.5D,pos.m_123342_(),pos.m_123343_()+.5D,speed);}
 public boolean tickWashing(){
  // Any other activity ends the witness scene and leaves the tick to the rest of tick.
  if(dog.activity()!=activity.WASH){witness.finish(dog);return false;}
  // While walking to the wash spot, arrival is within 0.7 blocks. After 400 ticks with finished
  // navigation the wash is abandoned.
  if(destination!=null){Vec3 target=Vec3.m_82539_(destination);if(dog.m_20238_(target)<=.49D){arrive();destination=null;workTicks=0;}else{if(!finishWashingApproach(target))move(destination,1.05D);if(++workTicks>400&&dog.m_21573_().m_26571_()){destination=null;routineLook=null;washingWatch=null;workTicks=0;dog.activity(activity.FOLLOW,0);witness.finish(dog);}}return true;}
  // Washing holds the dog still, ticks the witness and shows particles every 10 ticks. When
  // actionTicks reaches zero it clears the pending puppy wash and returns to idle.
  standWashing(); witness.tick(dog,true); if(dog.actionTicks%10==0)particles(net.minecraft.core.particles.ParticleTypes.f_123769_,3); if(dog.actionTicks==0){witness.finish(dog);dog.getPersistentData().m_128473_("PuppyWashPending");sunbathing.afterWashing(dog);washingWatch=null;routineLook=null;dog.activity(activity.IDLE,0);dog.m_5496_(net.minecraft.sounds.SoundEvents.f_12623_,.6F,1F);}return true;
 }
 /**
  * Zeroes movement input and horizontal velocity but keeps vertical velocity, so gravity still
  * applies.
  */
 private void standWashing(){dog.m_21573_().m_26573_();dog.m_21566_().m_6849_(dog.m_20185_(),dog.m_20186_(),dog.m_20189_(),0D);dog.m_7910_(0F);dog.m_21570_(0F);dog.m_21564_(0F);dog.m_20334_(0,dog.m_20184_().f_82480_,0);}
 /**
  * Last short step once pathing is done: only on ground, in an ordinary pose and out of liquids,
  * with the target within .1 vertically and 1.5 horizontally (squared 2.25). The shifted footprint
  * must lie inside the world border, every support block needs a solid top with no fluid above it,
  * and nothing may collide.
  */
 private boolean finishWashingApproach(Vec3 target){if(!dog.m_21573_().m_26571_()||!dog.m_20096_()||dog.scenePose()!=0||dog.m_20159_()||dog.m_20160_()||dog.m_20072_()||dog.m_20077_())return false;Vec3 offset=target.m_82546_(dog.m_20182_());if(Math.abs(offset.f_82480_)>.1D||offset.m_165925_()>2.25D)return false;Level level=dog.m_9236_();AABB footprint=dog.m_20191_().m_82386_(0D,.01D,0D).m_82369_(offset);if(!level.m_6857_().m_61935_(footprint))return false;int supportY=Mth.m_14107_(target.f_82480_)-1;for(BlockPos support:BlockPos.m_121940_(BlockPos.m_274561_(footprint.f_82288_,supportY,footprint.f_82290_),BlockPos.m_274561_(footprint.f_82291_,supportY,footprint.f_82293_)))if(!level.m_46805_(support)||!level.m_8055_(support).m_60783_(level,support,Direction.UP)||!level.m_6425_(support.m_7494_()).m_76178_())return false;if(!level.m_45756_(dog,footprint))return false;dog.m_21566_().m_6849_(target.f_82479_,target.f_82480_,target.f_82481_,1.05D);return true;}
 /**
  * Arriving to wash starts a 200-tick wash and turns body and head toward routineLook using atan2.
  * HOME becomes STAY. A redirected outdoor sleep lasts 600 ticks. A bed destination that is not a
  * bed block turns into an 80-tick watch.
  */
 private void arrive(){dog.m_21573_().m_26573_();if(dog.activity()==activity.WASH){standWashing();dog.actionTicks=200;witness.begin(dog);if(routineLook!=null){Vec3 direction=Vec3.m_82512_(routineLook).m_82546_(dog.m_20182_());float yaw=(float)Math.toDegrees(Math.atan2(-direction.f_82479_,direction.f_82481_));dog.m_146922_(yaw);dog.m_5618_(yaw);dog.m_5616_(yaw);} dog.m_5496_(net.minecraft.sounds.SoundEvents.f_11917_,.45F,1F);} if(dog.activity()==activity.HOME)dog.activity(activity.STAY,0); if(dog.activity()==activity.SLEEP&&sleepingOutside){sleepingOutside=false;dog.actionTicks=600;return;} if(dog.activity()==activity.SLEEP||dog.activity()==activity.WATCH&&watchingFromBed){if(!(dog.m_9236_().m_8055_(destination).m_60734_() instanceof net.minecraft.world.level.block.BedBlock)){dog.activity(activity.WATCH,80);watchingFromBed=false;return;}dog.actionTicks=600;if(slumber.needsBed(dog)&&!slumber.supported(dog))dog.activity(activity.WATCH,80);}}
  /**
   * interrupt runs before chestRoutine is set, because interrupt releases any existing routine.
   */
  private boolean beginChestRoutine(){if(chestRoutine!=null||!dog.hasHouse()||!(dog.m_9236_() instanceof ServerLevel level))return false;CompoundTag next=new CompoundTag();if(!stash.beginAt(level,dog,next,dog.house.chest()))return false;interrupt(activity.FOLLOW,0);chestRoutine=next;return true;}
 /**
  * When stash.tick reports it is done, the routine is released and the rest of tick runs.
  */
 private boolean tickChestRoutine(){if(chestRoutine==null)return false;if(stash.tick((ServerLevel)dog.m_9236_(),dog,chestRoutine))return true;releaseChest();return false;}
 /**
  * Lets stash undo its state before the routine is forgotten.
  */
 private void releaseChest(){if(chestRoutine==null)return;if(dog.m_9236_() instanceof ServerLevel level)stash.cancel(level,dog,chestRoutine);chestRoutine=null;}
 /**
  * With no path the bed counts as out of reach only once navigation reports done; otherwise the
  * path's own result decides.
  */
 private boolean bedOutOfReach(){Path path=dog.m_21573_().m_26570_();return path==null?dog.m_21573_().m_26571_():!path.m_77403_();}
 /**
  * A dog without an ordinary face watches instead. Otherwise it tries the four sides of the door,
  * skipping any inside the house, and takes the first with a path. If none works it sleeps on the
  * spot for 400 ticks.
  */
 private void sleepOutside(){if(!dog.ordinaryFace()){destination=null;sleepingOutside=false;dog.m_21573_().m_26573_();dog.activity(activity.WATCH,80);dog.expression(1);return;}BlockPos door=dog.house.door();BlockPos spot=null;for(Direction side:Direction.Plane.HORIZONTAL){BlockPos candidate=door.m_121945_(side);if(dog.house.bounds().m_82390_(Vec3.m_82512_(candidate)))continue;Path path=dog.m_21573_().m_7864_(candidate,0);if(path!=null&&path.m_77403_()){spot=candidate;break;}} workTicks=0; if(spot!=null){sleepingOutside=true;destination=spot;dog.m_21573_().m_26519_(spot.m_123341_()+.5D,spot.m_123342_(),spot.m_123343_()+.5D,1.05D);}else{destination=null;dog.m_21573_().m_26573_();dog.activity(activity.SLEEP,400);}}
 /**
  * Pushes NextQuietNap 2000 ticks ahead so story does not start a nap again at once. Without a
  * nearby bed the dog sleeps where it is, or watches if its face is not ordinary.
  */
 private void goToBed(){dog.getPersistentData().m_128356_("NextQuietNap",dog.m_9236_().m_46467_()+2000L);companionOrder=false;sleepingOutside=false;BlockPos bed=bedtime.nearby(dog);workTicks=0;if(bed!=null){destination=bed;dog.activity(activity.SLEEP,800);}else{destination=null;dog.activity(dog.ordinaryFace()?activity.SLEEP:activity.WATCH,400);}}
 private Wolf nearestWolf(){return dog.m_9236_().m_6443_(Wolf.class,dog.m_20191_().m_82400_(32D),w->w.m_6084_()&&w.m_21824_()&&Objects.equals(w.m_21805_(),dog.m_21805_())).stream().min(java.util.Comparator.comparingDouble(dog::m_20280_)).orElse(null);}
 /**
  * Particles appear at about chest height with a small spread; callers run only on a server level,
  * which the cast needs.
  */
 private void particles(net.minecraft.core.particles.ParticleOptions particle,int count){((ServerLevel)dog.m_9236_()).m_8767_(particle,dog.m_20185_(),dog.m_20186_()+.8D,dog.m_20189_(),count,.25D,.2D,.25D,.01D);}
 /**
  * Tries up to 8 random spots within 3 blocks of the owner. A spot needs collision below, no fluid
  * and a free box, and the dog stays put if all attempts fail.
  */
 private void safeTeleport(LivingEntity owner){for(int attempt=0;attempt<8;attempt++){BlockPos pos=owner.m_20183_().m_7918_(dog.m_217043_().m_188503_(7)-3,0,dog.m_217043_().m_188503_(7)-3);Vec3 target=Vec3.m_82539_(pos);if(dog.m_9236_().m_46805_(pos)&&!dog.m_9236_().m_8055_(pos.m_7495_()).m_60812_(dog.m_9236_(),pos.m_7495_()).m_83281_()&&dog.m_9236_().m_6425_(pos).m_76178_()&&dog.m_9236_().m_45756_(dog,dog.m_20191_().m_82383_(target.m_82546_(dog.m_20182_())))){dog.m_146884_(target);dog.m_21573_().m_26573_();break;}}}
 /**
  * Only the owning player counts. The dog is always calmed and set to follow, while the reunion
  * and petting need the owner to be able to command it.
  */
 public void returnToOwner(Player owner){if(!dog.belongsToPlayer(owner))return;excavation.cancelForAction(dog);puppies.cancel(dog);refuge.cancel(dog);interrupt(activity.FOLLOW,0);dog.monster(false);dog.m_6858_(false);dog.chaseTicks=0;if(!dog.canListenTo(owner))return;dog.lastVoiceTick=dog.m_9236_().m_46467_();feeling(feelings.Event.REUNION,0);dog.expression(feelingState.idleFace(dog.phase(),dog.jealousy));dog.pet();}
 /**
  * Clears every pose and scene flag along with the monster state, so the dog can follow freely.
  */
 public void joinRescue(){interrupt(activity.FOLLOW,0);dog.cancelConsideration();dog.m_6710_(null);dog.m_21839_(false);dog.m_21837_(false);dog.m_21557_(false);dog.scenePose(0);dog.funnyTick(0);dog.m_6858_(false);dog.chaseTicks=0;}
}
