/*
 * Keeps one story chapter as a single saved compound on the overworld: a real dog, an impostor
 * copy of it, and scene actors such as the cat, Pickles, bait and writings. The compound holds the
 * stage ordinal, an Elapsed counter per stage, actor UUIDs with their last known positions, and
 * flags for each scene. A chapter starts either from a command through startScene or from the
 * dormant scan in tick through createCompanion; both fill the same keys and enter REUNION. Each
 * server tick, tick advances the clock and hands off to per-stage helpers. Outside callers use
 * control, hear and offer to let the chapter drive a dog, react to speech and take items. Every
 * change marks the data dirty so it is saved.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.ai.parsing.Intent;
import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.gibbet;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * All chapter state sits in data, so saving and loading only copy one compound; lastTick and
 * catLitPlayers live in memory only.
 */
public final class intrigue extends SavedData {
	/**
	 * The stage is saved as its ordinal, and several checks compare ordinal ranges (ABDUCTION
	 * through ARRIVAL, past AFTERMATH, APOLOGY through RELEASE), so reordering or inserting
	 * constants changes both saved chapters and those ranges.
	 */
	public enum Stage {
		DORMANT, REUNION, WATCHING, INSPECTION, PREPARATION, BOND, WAITING,
		RETURN_VISIT, AFTERMATH, APOLOGY, ABDUCTION, RITUAL, MEMORY, RELEASE,
		ARRIVAL, COMPLETE
	}

	private CompoundTag data = new CompoundTag();
	/**
	 * Server tick count of the last run; tick returns at once on a second call in the same server
	 * tick, and the Long.MIN_VALUE start lets the first call run.
	 */
	private long lastTick = Long.MIN_VALUE;

	/**
	 * Stored in the overworld's data storage under "jerry_replacement" whatever dimension the
	 * chapter plays in; load rebuilds a saved chapter, and the no-argument constructor gives an
	 * empty one.
	 */
	public static intrigue get(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(intrigue::load,intrigue::new,"jerry_replacement"); }
	/**
	 * Works on a copy of the saved tag, then patches older saves so they resume in a consistent
	 * state.
	 */
	public static intrigue load(CompoundTag tag) {
		intrigue s = new intrigue();
		s.data = tag.m_6426_();
		// A cat scene saved before the real dog was freed resumes his following on load.
		if (s.stage()==Stage.WATCHING||s.stage()==Stage.INSPECTION||s.stage()==Stage.RETURN_VISIT)s.data.m_128379_("ResumeObserver",!s.data.m_128471_("ObserverFree"));
		// A bond save without skull play that already reached the bridge counts as played.
		if(s.stage()==Stage.BOND&&!s.data.m_128441_("SkullPlay")&&(s.data.m_128441_("Bridge")||s.data.m_128451_("PlayTicks")>=180))s.data.m_128379_("Played",true);
		return s;
	}
	/**
	 * Ignores the tag it is given and returns a copy of data, so the saved tag is exactly the
	 * chapter compound.
	 */
	@Override public CompoundTag m_7176_(CompoundTag tag) { return data.m_6426_(); }

	public void memoryOwner(UUID owner) { data.m_128362_("MemoryOwner",owner); m_77762_(); }

	/**
	 * Clamps the saved ordinal into range: a missing Stage key reads as 0 and gives DORMANT, and
	 * an out-of-range value such as 99 gives COMPLETE, the last constant.
	 */
	public Stage stage() { int i=data.m_128451_("Stage"); return Stage.values()[Math.max(0,Math.min(Stage.values().length-1,i))]; }

	/**
	 * BOND gets one of two titles depending on Played; any other stage takes the title of the
	 * first chapter whose stage matches, then fixed text for DORMANT and COMPLETE, and otherwise
	 * the lowercase stage name, for example "aftermath".
	 */
	public String sceneName() {
		if(stage()==Stage.BOND)return data.m_128471_("Played")?"The bridge rescue":"Play with Jerry";
		for(chapter scene:chapter.values())if(scene.stage==stage())return scene.title();
		if(stage()==Stage.DORMANT)return"No scene is active";
		if(stage()==Stage.COMPLETE)return"The chapter has ended";
		return stage().name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Gives the real dog only when the player stands in the chapter's dimension; null when the
	 * dimension differs, no Real UUID is recorded, or the dog is not loaded (which may queue its
	 * chunk through entity).
	 */
	public companion companion(ServerPlayer player) {
		return sameLevel(player.m_284548_())?dog(player.m_284548_(),"Real"):null;
	}

	/**
	 * Command entry for a chosen chapter; startArise takes the same path for CONTAINED but uses
	 * the arise variant of the rescue.
	 */
	public String startScene(ServerPlayer player, companion real, chapter scene) { return startScene(player,real,scene,false); }

	public String startArise(ServerPlayer player, companion real) { return startScene(player,real,chapter.CONTAINED,true); }

	/**
	 * Returns an empty string on success and a message otherwise. The checks before pauseActions
	 * change nothing; from there on the old scene is torn down, the compound is rebuilt around the
	 * two dogs, and the chosen chapter's extra setup runs before its stage is entered.
	 */
	private String startScene(ServerPlayer player, companion real, chapter scene, boolean arise) {
		ServerLevel level=player.m_284548_();
		// A contained chapter resumes the rescue that is already running.
		if(scene==chapter.CONTAINED&&liberation.get(player.f_8924_).active())return arise?liberation.get(player.f_8924_).resumeArise(player):liberation.get(player.f_8924_).resumeCaged(player);
		// Every other chapter is refused while the rescue runs, so a second scene cannot take the
		// dogs from it.
		if(liberation.get(player.f_8924_).active())return"Finish the rescue or use /jerry visit stop first.";
		if(!config.STORY.get())return"Enable story events in Jerry's settings first.";
		// Once a Dimension is recorded, a new scene can only be started from that same world.
		if(data.m_128441_("Dimension")&&!sameLevel(level))return"Return to the chapter's world first.";
		if(real.isImpostor()||!real.m_6084_()||real.m_9236_()!=level)return"The real Jerry must be in this world.";
		if(ritual.owns(real)||ritual.active(player))return"Finish or leave the current capture first.";
		// The impostor's spot is searched from the real dog's spot, so the two dogs land close
		// together; if either search fails, nothing has changed yet.
		BlockPos pose=recovery.safePlace(level,player.m_20183_(),real);
		if(pose==null)return"There is no dry ground for Jerry nearby.";
		BlockPos impostorPose=recovery.safePlace(level,pose,real);
		if(impostorPose==null)return"There is no space for both dogs nearby.";
		// Snapshot of the old compound; ritual positions, Edits and RetiredActors are carried over
		// from it, and it is put back if no impostor can be created.
		CompoundTag previous=data.m_6426_();
		// A running director scene is finished before this scene takes the dogs.
		if(director.get(player.f_8924_).active())director.get(player.f_8924_).finish(player.f_8924_,false);
		pauseActions(player.f_8924_);
		// Return every player held by a memory and cut the screens of nearby players.
		for(ServerPlayer active:new ArrayList<>(level.m_6907_())){if(recollection.bound(active))recollection.restore(active);if(active.m_20280_(player)<4096)cuesheet.cut(active,24);}
		// The old scene's actors are removed by their keys; Impostor is kept on purpose so a
		// loaded impostor can be reused below.
		remove(level,"Cat"); remove(level,"Pickles"); remove(level,"Bait"); remove(level,"Writing");
		// The real dog is dismounted and reset to following at the safe spot before the compound
		// is replaced.
		companion fake=dog(level,"Impostor"); real.m_8127_(); resetCompanion(real,pose);
		// The compound starts from scratch and keeps only the Edits list of compounds (tag type
		// 10) from the snapshot.
		data=new CompoundTag(); data.m_128365_("Edits",previous.m_128437_("Edits",10).m_6426_());
		// A living recorded impostor is reused: the identity keys and carried ritual positions are
		// written here by hand, as createCompanion would write them, and REUNION is entered.
		if(fake!=null&&fake.m_6084_()){
			data.m_128362_("Real",real.m_20148_());data.m_128362_("Owner",player.m_20148_());data.m_128362_("Impostor",fake.m_20148_());data.m_128359_("Dimension",level.m_46472_().m_135782_().toString());
			data.m_128356_("PreviousRitual",previous.m_128454_("PreviousRitual"));data.m_128356_("PreviousExit",previous.m_128454_("PreviousExit"));
			resetCompanion(fake,impostorPose);real.phase(1);fake.phase(1);real.expression(0);fake.expression(0);enter(Stage.REUNION);
		}else{
			// createCompanion requires stage DORMANT; the compound was just replaced, and with no
			// Stage key stage() reads 0, so that check passes.
			fake=createCompanion(real,player);
			// On failure the old compound comes back without its Impostor key and the chapter
			// drops to DORMANT.
			if(fake==null){data=previous;data.m_128473_("Impostor");enter(Stage.DORMANT);return"Jerry could not join the scene. Try again on open ground.";}
		}
		data.m_128365_("Edits",previous.m_128437_("Edits",10).m_6426_());
		// Home becomes the player's block, replacing the house door that createCompanion may have
		// stored.
		data.m_128356_("Home",player.m_20183_().m_121878_());
		// RetiredActors is a list of int-array tags (type 11) holding UUIDs; carrying it over
		// keeps retired refusing actors from earlier releases.
		data.m_128365_("RetiredActors",previous.m_128437_("RetiredActors",11).m_6426_());
		data.m_128379_("CommandScene",true);
		// The impostor is reset again because createCompanion places it at its own safe spot near
		// the owner.
		resetCompanion(fake,impostorPose);
		// Deadline is the value chapters.returnNight gives for the current day time; the waiting
		// chapter overrides it below.
		rememberPosition("Real",real); rememberPosition("Impostor",fake); data.m_128356_("Deadline",chapters.returnNight(level.m_46468_()));
		// Chapters from the bond onward need a trap; if none can be built, the chapter falls back
		// to PREPARATION with the pact already made, so the player only has to prepare the trap.
		boolean trapScene=scene==chapter.PLAY||scene==chapter.RESCUE||scene==chapter.WAITING||scene==chapter.CAT_RETURN;
		if(trapScene){if(!buildTrap(level,player.m_20183_())){enter(Stage.PREPARATION);data.m_128379_("Pact",true);return"The trap needs an open clearing nearby. Jerry is ready to prepare it.";}data.m_128379_("TrapReady",true);}
		// Cat scenes cannot start without their cat.
		if((scene==chapter.CAT_VISIT||scene==chapter.CAT_INSPECTION||scene==chapter.CAT_RETURN)&&spawn(level,"Cat",performer.CAT,watchPoint(level,real,player))==null)return"The cat could not enter the scene. Try again.";
		// Fishing starts in preparation with the pact made and the plotting marked finished, so
		// prepare goes straight to fishing and guiding.
		if(scene==chapter.FISHING){data.m_128379_("Pact",true);plotting.finish(data);}
		// The rescue chapter skips the toy game: Play and Played are set and PlayTicks is 61, just
		// past the 60 that bond waits for before it looks for a bridge.
		if(scene==chapter.RESCUE){data.m_128379_("Play",true);data.m_128379_("Played",true);data.m_128405_("PlayTicks",61);}
		// The waiting chapter uses the current day time as its Deadline instead of the next return
		// night.
		if(scene==chapter.WAITING)data.m_128356_("Deadline",level.m_46468_());
		// The four ritual chapters need a ritual room, built or reused from the positions carried
		// over from earlier escapes.
		if(scene==chapter.ABDUCTION||scene==chapter.RITUAL||scene==chapter.MEMORY||scene==chapter.RELEASE){
			altar.Room room=altar.createReturn(level,fake,BlockPos.m_122022_(data.m_128454_("PreviousRitual")),BlockPos.m_122022_(data.m_128454_("PreviousExit")));
			if(room==null)return"There is no room for the ritual here. Try another clearing.";
			// landing is the centre of the room's seat block; the player's hitbox is moved there
			// for the obstruction test.
			Vec3 landing=Vec3.m_82539_(room.seat());
			// The player's box must fit at the cage seat.
			if(!level.m_45756_(player,player.m_20191_().m_82383_(landing.m_82546_(player.m_20182_()))))return"The cage is obstructed. Clear it before entering the ritual.";
			places.openCellar(level);
			data.m_128356_("Ritual",room.center().m_121878_());data.m_128356_("Exit",room.exit().m_121878_());
			// The impostor becomes the monster and carries the real dog, which rides it in the
			// captive pose 8.
			fake.monster(true);real.scenePose(climax.CAPTIVE);real.m_7998_(fake,true); BlockPos c=room.center();
			// Later scenes start inside the ritual room with the player at the seat.
			if(scene!=chapter.ABDUCTION){fake.m_6021_(c.m_123341_()+.5,c.m_123342_()+1,c.m_123343_()+.5);player.f_8906_.m_9774_(landing.f_82479_,landing.f_82480_,landing.f_82481_,140,0);altar.open(level,room);}
		}
		// The memory needs a nearby player to watch; this is checked before the memory stage is
		// entered.
		if(scene==chapter.MEMORY&&!recollection.begin(player.f_8924_,level,fake,real,data))return"No player is close enough to watch the memory.";
		// The contained chapter builds the room, hands both dogs to the rescue and closes this
		// chapter as COMPLETE; RescueHandoff keeps recoverMissedRescue from starting a second
		// rescue.
		if(scene==chapter.CONTAINED){altar.Room room=altar.createReturn(level,fake,BlockPos.m_122022_(data.m_128454_("PreviousRitual")),BlockPos.m_122022_(data.m_128454_("PreviousExit")));if(room==null)return"There is no room for the ritual here. Try another clearing.";
		String failure=arise?liberation.get(player.f_8924_).startArise(player,real,fake,room):liberation.get(player.f_8924_).startCaged(player,real,fake,room);if(!failure.isEmpty())return failure;
		data.m_128356_("Ritual",room.center().m_121878_());data.m_128356_("Exit",room.exit().m_121878_());data.m_128379_("RescueHandoff",true);rememberPosition("Real",real);rememberPosition("Impostor",fake);enter(Stage.COMPLETE);return"";}
		// All other chapters enter their own stage; the impostor shows face 0 only during the
		// normal part of a reunion and face 7 otherwise.
		enter(scene.stage);data.m_128379_("CommandScene",true);fake.voiceResponsive(false);fake.expression(normalIntroduction()?0:7);return"";
	}

	/**
	 * Clears every scene hold on a dog: releases seizure and inspection, stops riding, navigation,
	 * target and petting, zeroes the scene counters and poses, turns gravity and collision back
	 * on, zeroes fall distance and motion, then sets it following at the centre of the block.
	 */
	private static void resetCompanion(companion dog,BlockPos pos){
		seizure.release(dog);inspection.release(dog);dog.m_8127_();dog.m_21573_().m_26573_();dog.m_6710_(null);dog.stopPetting();dog.funnyTick(0);
		dog.ritualTick(0);dog.monster(false);dog.scenePose(0);dog.m_20242_(false);dog.f_19794_=false;dog.f_19789_=0;dog.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
		dog.activity(activity.FOLLOW,0);dog.m_6021_(pos.m_123341_()+.5,pos.m_123342_(),pos.m_123343_()+.5);
	}

	/**
	 * DORMANT and COMPLETE both count as idle; every other stage is a running scene.
	 */
	public boolean active() { return stage() != Stage.DORMANT && stage() != Stage.COMPLETE; }
	public boolean normalIntroduction(){return stage()==Stage.REUNION&&suspense.normal(data.m_128451_("Elapsed"));}
	// How the scene's impostor listens right now: 1, 0, or -1 when it does not.
	public int listeningMode(companion fake){return !config.STORY.get()||!active()||!admitsImpostor(fake)||!sameLevel((ServerLevel)fake.m_9236_())||comparing()||bonding()?-1:normalIntroduction()?1:(stage()==Stage.WAITING||stage()==Stage.REUNION&&suspense.revealTick(data.m_128451_("Elapsed"))>650)?0:-1;}
	// Only the impostor recorded for this scene is admitted.
	public boolean admitsImpostor(companion dog) { return data.m_128403_("Impostor") && data.m_128342_("Impostor").equals(dog.m_20148_()); }

	// Scene actors are admitted only by the UUIDs recorded for their slots.
	public boolean admitsActor(performer actor){return List.of("Cat","Pickles","DepartureCat").stream().anyMatch(key->data.m_128403_(key)&&data.m_128342_(key).equals(actor.m_20148_()));}

	/**
	 * A dormant chapter treats no dog as genuine, not even the one still recorded under Real.
	 */
	public boolean genuine(companion dog) { return data.m_128403_("Real") && data.m_128342_("Real").equals(dog.m_20148_()) && stage()!=Stage.DORMANT; }

	/**
	 * True only for the recorded impostor from ABDUCTION through ARRIVAL, that is ABDUCTION,
	 * RITUAL, MEMORY, RELEASE and ARRIVAL.
	 */
	public boolean keepsRitual(UUID dog){return data.m_128403_("Impostor")&&data.m_128342_("Impostor").equals(dog)&&stage().ordinal()>=Stage.ABDUCTION.ordinal()&&stage().ordinal()<=Stage.ARRIVAL.ordinal();}

	/**
	 * Impostors and homeward-controlled dogs are always blocked; the genuine dog only while a
	 * scene runs and it is fishing, the toy or the first part of the bridge runs, or the stage is
	 * APOLOGY or later.
	 */
	public boolean blocksActions(companion dog) { return dog.isImpostor() || homeward.controls(dog) || genuine(dog) && active() && (angling.active(dog) || stage().ordinal()>Stage.AFTERMATH.ordinal() || bonding()); }
	// True while the toy game or the first part of the bridge rescue runs.
	private boolean bonding(){return config.STORY.get()&&stage()==Stage.BOND&&(toy.active(data)||data.m_128451_("RescueTicks")>0&&data.m_128451_("RescueTicks")<=120);}

	// Blocks staged by the active scene are protected.
	public boolean protects(ServerLevel level,BlockPos pos){return sameLevel(level)&&active()&&staging.contains(data,pos);}

	/**
	 * Compares the level's dimension id, as text, with the recorded Dimension string.
	 */
	private boolean sameLevel(ServerLevel level) { return level.m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension")); }
	/**
	 * WAITING's return window: the trap is ready, the caller's presence test holds, and
	 * pacing.ready accepts ReturnAt for the current game time with 600.
	 */
	private boolean returnReady(ServerLevel level,boolean present){return data.m_128471_("TrapReady")&&present&&pacing.ready(data,"ReturnAt",level.m_46467_(),600);}

	// Each stage starts its clock at zero.
	private void enter(Stage next){if(next==Stage.WAITING)data.m_128473_("ReturnAt");data.m_128405_("Stage",next.ordinal());data.m_128405_("Elapsed",0);m_77762_();}
	/**
	 * Asks transitions whether the named shot may play for the living non-spectator players within
	 * 64 blocks (4096 squared) of near; callers hold their beat while it returns false. The data
	 * is marked dirty either way.
	 */
	private boolean cutReady(ServerLevel level,Vec3 near,String shot){boolean ready=transitions.ready(data,shot,level.m_6907_().stream().filter(p->p.m_6084_()&&!p.m_5833_()&&p.m_20238_(near)<4096).toList());m_77762_();return ready;}

	// Remembers on the dog the ritual room it escaped from.
	public static void escaped(companion dog,BlockPos center,BlockPos exit){dog.getPersistentData().m_128379_("EscapedRitual",true);dog.getPersistentData().m_128356_("PreviousRitual",center.m_121878_());dog.getPersistentData().m_128356_("PreviousExit",exit.m_121878_());}

	/**
	 * Starts a chapter naturally unless the epilogue is finished; true only when an impostor was
	 * created and added.
	 */
	public boolean begin(companion real, ServerPlayer owner) {
		return !epilogue.finished(owner.f_8924_)&&createCompanion(real,owner)!=null;
	}

	/**
	 * interruption is applied to the real dog first, so it runs even when creation is then refused
	 * because the chapter is not DORMANT, or the dog is an impostor, captured or a monster.
	 */
	private companion createCompanion(companion real,ServerPlayer owner){
		interruption.get(owner.f_8924_).apply(real);
		if(stage()!=Stage.DORMANT||real.isImpostor()||ritual.owns(real)||real.monster())return null;
		ServerLevel level=owner.m_284548_();
		// The impostor appears near the owner.
		BlockPos pos=recovery.safePlace(level,owner.m_20183_(),real); if(pos==null)return null;
		// The impostor is created but not yet added, so the identity keys can be written before it
		// joins the level.
		companion fake=jerry.IMPOSTOR.get().m_20615_(level); if(fake==null)return null;
		data.m_128362_("Real",real.m_20148_()); data.m_128362_("Owner",owner.m_20148_()); data.m_128362_("Impostor",fake.m_20148_()); data.m_128359_("Dimension",level.m_46472_().m_135782_().toString());
		// The house door is home when the dog has a house.
		data.m_128356_("Home",(real.hasHouse()?real.house.door():owner.m_20183_()).m_121878_());
		// Ritual room positions that escaped saved on the dog are copied, so a later ritual can
		// reuse that room.
		data.m_128356_("PreviousRitual",real.getPersistentData().m_128454_("PreviousRitual"));
		data.m_128356_("PreviousExit",real.getPersistentData().m_128454_("PreviousExit"));
		// The impostor is placed at the centre of the safe block, tamed with the real dog's owner,
		// shares its house, and masquerade starts timing from the overworld's day time.
		fake.m_20219_(Vec3.m_82539_(pos)); fake.m_7105_(true); fake.m_21816_(real.m_21805_()); fake.house=real.house; fake.phase(1); fake.expression(0); fake.voiceResponsive(false); masquerade.begin(data,level.m_7654_().m_129783_().m_46468_());
		// If the level refuses the impostor the compound is wiped, so stage() reads DORMANT again.
		real.phase(1); real.monster(false); real.activity(activity.FOLLOW,0); real.expression(0); if(!level.m_7967_(fake)){data=new CompoundTag();return null;}
		rememberPosition("Real",real); rememberPosition("Impostor",fake); enter(Stage.REUNION);
		return fake;
	}

	/**
	 * Stores the block position as a packed long under key plus "Pos", the place entity loads from
	 * when the actor is not found.
	 */
	private void rememberPosition(String key, Entity entity) { data.m_128356_(key+"Pos", entity.m_20183_().m_121878_()); }

	/**
	 * Finds the actor by UUID; when it is absent but a position is known, a chunk ticket of radius
	 * 2 is added and the chunk loaded there, so a later tick can find it. This call still returns
	 * null.
	 */
	private Entity entity(ServerLevel level, String key) {
		if (!data.m_128403_(key)) return null;
		Entity found=level.m_8791_(data.m_128342_(key));
		if(found==null&&data.m_128441_(key+"Pos")){BlockPos p=BlockPos.m_122022_(data.m_128454_(key+"Pos"));level.m_7726_().m_8387_(TicketType.f_9447_,new ChunkPos(p),2,p);level.m_46865_(p);}
		return found;
	}
	/**
	 * Typed lookups: an entity of another type under the key counts as missing.
	 */
	private companion dog(ServerLevel level, String key) { return entity(level, key) instanceof companion dog ? dog : null; }
	private performer actor(ServerLevel level, String key) { return entity(level, key) instanceof performer actor ? actor : null; }

	/**
	 * Returns the loaded actor for the key, or creates one of the given kind at the block centre
	 * and records its UUID and position. Null when pos is null, when creation or adding fails, or
	 * when a recorded actor is simply unloaded.
	 */
	private performer spawn(ServerLevel level, String key, int kind, BlockPos pos) {
		performer old=actor(level,key); if(old!=null)return old;
		// A recorded actor that is not loaded is not replaced.
		if(data.m_128403_(key))return null;if(pos==null)return null;
		performer actor=jerry.STORY_ACTOR.get().m_20615_(level); if(actor==null)return null;
		actor.kind(kind); actor.m_7678_(pos.m_123341_()+.5,pos.m_123342_(),pos.m_123343_()+.5,0,0);
		if(!level.m_7967_(actor))return null;
		data.m_128362_(key,actor.m_20148_()); rememberPosition(key,actor); m_77762_(); return actor;
	}

	/**
	 * The keys are dropped whether or not the entity was loaded, so an unloaded actor is forgotten
	 * here rather than discarded.
	 */
	private void remove(ServerLevel level, String key) {
		Entity found=entity(level,key); if(found!=null)found.m_146870_(); data.m_128473_(key); data.m_128473_(key+"Pos");
	}

	// Suspends every running scene action while keeping the chapter's stage.
	private void pauseActions(net.minecraft.server.MinecraftServer server){
		// Barricades are cleared even when no dimension is recorded.
		if(barricade.clear(server,data))m_77762_();
		// Everything else needs the chapter's dimension loaded; without it only the barricade was
		// cleared.
		if(!data.m_128441_("Dimension"))return;ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(data.m_128461_("Dimension"))));if(level==null)return;
		departure.clear(level,data);retreat.pause(level,data);intrusion.pauseGreeting(actor(level,"Cat"),data);
		// The dogs are looked up directly instead of through dog, so pausing never adds chunk
		// tickets for them.
		companion real=data.m_128403_("Real")&&level.m_8791_(data.m_128342_("Real")) instanceof companion r?r:null,fake=data.m_128403_("Impostor")&&level.m_8791_(data.m_128342_("Impostor")) instanceof companion f?f:null;
		// Seizure, fishing, the stash and guiding are stopped for whichever dogs are loaded; the
		// hideaway is cancelled only in AFTERMATH.
		seizure.pause(level,data,fake);if(real!=null)angling.cancel(real,data);if(stage()==Stage.AFTERMATH)hideaway.cancel(level,data,real);if(fake!=null&&angling.active(fake))angling.cancel(fake,data);stash.cancel(level,fake,data);clearGuide(fake);
		if(toy.active(data))toy.cancel(level,data,real,fake);
		// Recover both dogs from an interrupted bridge traversal.
		if(real!=null)traverse.recoverAfterLoad(real);if(fake!=null)traverse.recoverAfterLoad(fake);inspection.release(fake);
		// An unfinished bridge rescue starts over.
		if(data.m_128451_("RescueTicks")>0&&data.m_128451_("RescueTicks")<=120){data.m_128405_("RescueTicks",0);data.m_128473_("CutShot");}
		m_77762_();
	}

	// Ends the chapter and hands the real dog back to ordinary roaming.
	private void releaseIntoRoaming(net.minecraft.server.MinecraftServer server){
		// Pauses first, then restores every memory-bound player in every level, walking a copy of
		// each player list.
		pauseActions(server);for(ServerLevel world:server.m_129785_())for(Iterator<ServerPlayer> i=List.copyOf(world.m_6907_()).iterator();i.hasNext();){ServerPlayer player=i.next();if(recollection.bound(player))recollection.restore(player);}
		// Retire every scene actor in the chapter's dimension.
		ResourceLocation id=ResourceLocation.m_135820_(data.m_128461_("Dimension"));ServerLevel world=id==null?null:server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,id));
		// Cat, Pickles, Bait, Writing and Impostor UUIDs are added to RetiredActors and their keys
		// dropped whether or not the entity was loaded to discard; retired then refuses those
		// actors if they load later.
		if(world!=null){var retired=data.m_128437_("RetiredActors",11);for(String key:new String[]{"Cat","Pickles","Bait","Writing","Impostor"})if(data.m_128403_(key)){retired.add(net.minecraft.nbt.NbtUtils.m_129226_(data.m_128342_(key)));Entity actor=world.m_8791_(data.m_128342_(key));if(actor!=null)actor.m_146870_();data.m_128473_(key);}data.m_128365_("RetiredActors",retired);}
		// COMPLETE together with RoamingReleased keeps tick from releasing the same chapter again.
		enter(Stage.COMPLETE);data.m_128379_("RoamingReleased",true);
		// The flag keeps the release pending for a real dog that is not loaded.
		if(data.m_128403_("Real")){data.m_128379_("ReleaseCompanion",true);for(ServerLevel level:server.m_129785_())if(level.m_8791_(data.m_128342_("Real"))instanceof companion real)recoverCompanion(real);}m_77762_();
	}

	// Frees the real dog from the scene once the chapter was released into roaming.
	public void recoverCompanion(companion real){if(homeward.controls(real))return;if(real.isImpostor()||!genuine(real)||stage()!=Stage.COMPLETE||!data.m_128471_("RoamingReleased")||ritual.owns(real))return;if(!data.m_128471_("ReleaseCompanion")&&(data.m_128471_("CompanionReleased")||real.scenePose()!=8))return;
		// Runs once per release: ReleaseCompanion lets it through, and afterwards
		// CompanionReleased stops it unless the dog is still in pose 8. It undoes the carry and
		// ritual state, sets the dog following and hands it to recovery.
		real.m_8127_();real.scenePose(0);real.monster(false);real.m_20242_(false);real.f_19794_=false;real.ritualTick(0);real.m_21573_().m_26573_();real.m_6710_(null);real.activity(activity.FOLLOW,0);data.m_128473_("ReleaseCompanion");data.m_128379_("CompanionReleased",true);recovery.get(((ServerLevel)real.m_9236_()).m_7654_()).remember(real);m_77762_();}

	// Actors retired by a release must not come back.
	public boolean retired(Entity actor){for(Tag saved:data.m_128437_("RetiredActors",11))if(net.minecraft.nbt.NbtUtils.m_129233_(saved).equals(actor.m_20148_()))return true;return false;}

	/**
	 * Runs at most once per server tick. The order is: roaming release, the shared systems and cat
	 * lighting, the memory stage, the story switch, the dormant scan, then the stage step once the
	 * chapter's level, a usable player and both dogs are found.
	 */
	public void tick(net.minecraft.server.MinecraftServer server) {
		if(lastTick==server.m_129921_())return;lastTick=server.m_129921_();
		// With roaming horror on, a chapter not started by command is released into roaming.
		if(config.STORY.get()&&config.ROAMING_HORROR.get()&&!data.m_128471_("CommandScene")&&!data.m_128471_("RoamingReleased")&&(active()||stage()==Stage.COMPLETE&&data.m_128403_("Impostor")))releaseIntoRoaming(server);
		// The barricade's flag is true in RITUAL and MEMORY, and in ABDUCTION after 240 elapsed
		// ticks; lighting is refreshed before the memory branch so it runs in every stage.
		transitions.tick(server);recollection.recoverPlayers(server);if(barricade.tick(server,data,config.STORY.get()&&(stage()==Stage.RITUAL||stage()==Stage.MEMORY||stage()==Stage.ABDUCTION&&data.m_128451_("Elapsed")>240)))m_77762_();refreshCatLighting(server);
		// The memory runs on its own until it finishes.
		if(stage()==Stage.MEMORY){if(recollection.tick(server,data))enter(Stage.RELEASE);m_77762_();return;}
		// With story events off, every tick pauses the actions but keeps the stage, so turning
		// them back on resumes the chapter.
		if(!config.STORY.get()){pauseActions(server);return;}
		if(stage()==Stage.DORMANT){
			// The scan runs once per 20 ticks and not at all when roaming horror is on or the
			// epilogue is finished.
			if(epilogue.finished(server))return;if(config.ROAMING_HORROR.get())return;if(server.m_129921_()%20!=0)return;
			for(ServerLevel level: server.m_129785_())for(ServerPlayer player: level.m_6907_()){
				if(!player.m_6084_()||player.m_5833_()||ritual.active(player))continue;
				// Candidates are tamed non-impostor dogs within 64 blocks of the player's hitbox.
				for(companion real: level.m_6443_(companion.class,player.m_20191_().m_82400_(64),candidate->!candidate.isImpostor()&&candidate.m_21824_())){
					// A dog older than 200 ticks must pass every readiness check; the boat is
					// prepared before the impostor exists, and the first success ends the whole
					// scan for this tick.
					if(real.f_19797_>200&&beginnings.ready(real)&&ritual.recoverEscape(real,player)&&embarkation.ready(real,player)){net.minecraft.world.entity.vehicle.Boat boat=embarkation.prepareBoat(level,real);companion fake=createCompanion(real,player);if(fake!=null){embarkation.seat(level,boat,fake);rememberPosition("Impostor",fake);return;}}
				}
			}
			return;
		}
		// Active chapters run only while their recorded dimension is loaded.
		ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(data.m_128461_("Dimension")))); if(level==null)return;
		// Departure state is only kept during preparation.
		if(stage()!=Stage.PREPARATION&&departure.clear(level,data))m_77762_();
		// A completed chapter only tries the missed rescue and, on every 100th tick once no player
		// is within 50, restores the staged blocks once; Cleaned stops later restores.
		if(stage()==Stage.COMPLETE){recoverMissedRescue(level);if(!data.m_128471_("Cleaned")&&server.m_129921_()%100==0&&!staging.hasNearbyPlayer(level,data,50)){staging.restore(level,data);data.m_128379_("Cleaned",true);m_77762_();}return;}
		// Without a usable owner, any living player near home takes the owner's place.
		ServerPlayer player=server.m_6846_().m_11259_(data.m_128342_("Owner"));
		// Any living non-spectator within 64 blocks of Home becomes the new owner; with none, the
		// scene pauses this tick.
		if(player==null||player.m_9236_()!=level||!player.m_6084_()||player.m_5833_()){player=level.m_6907_().stream().filter(p->p.m_6084_()&&!p.m_5833_()&&p.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(data.m_128454_("Home"))))<4096).findFirst().orElse(null);if(player!=null)data.m_128362_("Owner",player.m_20148_());else{pauseActions(server);return;}}
		// Both dogs must be loaded for the scene to advance; a missing one pauses it, and the
		// lookup queues its chunk.
		companion real=dog(level,"Real"),fake=dog(level,"Impostor"); if(real==null){pauseActions(server);return;}
		if(fake==null){pauseActions(server);return;}
		// A loaded cat scene puts a staying real dog back to following.
		if(data.m_128471_("ResumeObserver")){if(real.activity()==activity.STAY&&!real.m_20159_())real.activity(activity.FOLLOW,0);data.m_128473_("ResumeObserver");}if(stage()!=Stage.INSPECTION)inspection.release(fake);
		// Outside the return window the night warning is withdrawn.
		if(stage()==Stage.WAITING&&!returnReady(level,true))clearNightWarning(level);
		// A writing that could not be placed is retried every 20 ticks until it places or the
		// stage changes, which drops it.
		if(data.m_128441_("PendingWriting")&&server.m_129921_()%20==0){CompoundTag pending=data.m_128469_("PendingWriting");if(pending.m_128451_("Stage")!=stage().ordinal()||placeWriting(level,fake.m_20183_(),pending.m_128461_("Text"),pending.m_128471_("Red"),pending.m_128451_("Duration"))){data.m_128473_("PendingWriting");m_77762_();}}
		// The stash, fishing and guiding belong to PREPARATION and the toy to BOND; in other
		// stages they are cancelled every tick.
		if(stage()!=Stage.PREPARATION){stash.cancel(level,fake,data);angling.cancel(real,data);if(angling.active(fake))angling.cancel(fake,data);clearGuide(fake);}
		if(stage()!=Stage.BOND)toy.cancel(level,data,real,fake);
		// Positions are refreshed every tick so an unload leaves a place to load the dogs from.
		rememberPosition("Real",real); rememberPosition("Impostor",fake);
		if(stage()==Stage.PREPARATION)departure.tick(level,player,fake,data,data.m_128451_("Elapsed"));
		// Before ABDUCTION, an impostor more than 64 blocks from the player pauses the scene.
		if(stage().ordinal()<Stage.ABDUCTION.ordinal()&&player.m_20280_(fake)>4096){pauseActions(server);return;}
		// The return visit waits while the player is 20 or more blocks from the trap.
		if(stage()==Stage.RETURN_VISIT&&data.m_128451_("Elapsed")<=880&&player.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(data.m_128454_("Trap"))))>=400){fake.m_21573_().m_26573_();performer frozenCat=actor(level,"Cat");if(frozenCat!=null)frozenCat.m_21573_().m_26573_();return;}
		// A stage's first tick waits for its stage cut; Elapsed stays 0 until the cut is ready.
		int elapsed=data.m_128451_("Elapsed"); if(elapsed==0&&!cutReady(level,player.m_20182_(),"stage-"+stage().name()))return;
		// Cat scenes only advance while their cat is present.
		if((stage()!=Stage.WATCHING&&stage()!=Stage.INSPECTION&&!(stage()==Stage.RETURN_VISIT&&elapsed<=880))||actor(level,"Cat")!=null){
		// Only REUNION's clock comes from masquerade; other stages store one more, but elapsed
		// keeps the old value, so a stage step sees 0 on its first run after the stored 0 becomes
		// 1.
		if(stage()==Stage.REUNION)elapsed=masquerade.advance(data,"Elapsed",server.m_129783_().m_46468_(),obsession.readyToChange(fake));
		else data.m_128405_("Elapsed",elapsed+1);
		fake.voiceResponsive(false);
		// Every 20 ticks the Cat and Pickles positions are refreshed without forcing their chunks.
		if(elapsed%20==0){for(String key:new String[]{"Cat","Pickles"}){Entity found=entity(level,key);if(found!=null)rememberPosition(key,found);}m_77762_();}
		switch(stage()){
			// During the normal introduction the impostor only follows. Reveal tick 0 changes its
			// face, the staged reunion runs, and comparison runs in its window; after reveal 800
			// and a finished comparison, WATCHING starts once the cat spawns at the watch point,
			// retried each tick.
			case REUNION -> { embarkation.observeDeparture(real,fake); if(suspense.normal(elapsed)){masquerade.follow(fake,player);break;} int reveal=suspense.revealTick(elapsed); if(reveal==0){fake.expression(7);fake.cue(0,0);if(fake.activity()==activity.LISTEN)fake.activity(activity.FOLLOW,0);} reunion(real,fake,player,reveal);if(comparison.eligible(elapsed))compareDogs(level,player,real,fake);if(reveal>800&&comparison.finished(data.m_128451_("ComparisonTick"))){BlockPos watch=watchPoint(level,real,player);performer cat=spawn(level,"Cat",performer.CAT,watch);if(cat==null)return;enter(Stage.WATCHING);} }
			// A player within 2 blocks (4 squared) in the first 300 ticks makes the cat step 4 and
			// 3 blocks away; after 300 ticks with the impostor within 16 blocks of the player,
			// INSPECTION starts and the cat walks to the impostor.
			case WATCHING -> { performer cat=actor(level,"Cat"); if(cat==null)return; cat.m_21563_().m_24960_(fake,8,8); fake.m_21563_().m_24960_(cat,12,8); fake.expression(7); observeCat(real,cat); intrusion.approach(cat,fake,player,elapsed); if(elapsed==1)fake.cue(2,35); if(player.m_20280_(cat)<4&&elapsed<300)cat.m_21573_().m_26519_(cat.m_20185_()+4,cat.m_20186_(),cat.m_20189_()+3,.8); if(elapsed>300&&fake.m_20280_(player)<256){enter(Stage.INSPECTION);cat.m_21573_().m_5624_(fake,.8);} }
			case INSPECTION -> inspect(level,player,real,fake,elapsed);
			case PREPARATION -> prepare(level,player,real,fake,elapsed);
			case BOND -> bond(level,player,real,fake,elapsed);
			// In the window the presence test is the player within 20 blocks (400 squared) of the
			// trap.
			case WAITING -> { if(!data.m_128441_("Trap"))return; BlockPos trap=BlockPos.m_122022_(data.m_128454_("Trap")); if(returnReady(level,player.m_20238_(Vec3.m_82512_(trap))<400)){
				// Dogs still far from the trap follow the player to it.
				for(companion dog:new companion[]{real,fake}){if(dog.m_20238_(Vec3.m_82512_(trap))>=144){dog.activity(activity.FOLLOW,0); dog.m_21573_().m_5624_(player,.9);} }
				// The warning waits until both dogs are within 12 blocks (144 squared) of the
				// trap.
				if(real.m_20238_(Vec3.m_82512_(trap))>=144||fake.m_20238_(Vec3.m_82512_(trap))>=144)return;
				// The warning shows for a moment before the cat arrives.
				int warning=data.m_128451_("NightWarningTicks");if(warning<160){if(warning==0)write(level,fake.m_20183_(),"HE IS COMING",true,200);data.m_128405_("NightWarningTicks",warning+1);m_77762_();return;}
				// After 160 warning ticks the cat spawns; RETURN_VISIT begins only once the spawn
				// succeeds, so a failed spawn retries next tick.
				performer cat=spawn(level,"Cat",performer.CAT,watchPoint(level,real,player));if(cat!=null)enter(Stage.RETURN_VISIT); } }
			case RETURN_VISIT -> returnVisit(level,player,real,fake,elapsed);
			// The impostor leaves monster form and the hiding chest is prepared once, the first
			// time Hiding is missing.
			case AFTERMATH -> { fake.monster(false);
				if(!data.m_128441_("Hiding"))prepareHidingChest(level,real);
				hideaway.tick(level,data,real);
				// Comfort counts once, after 60 ticks, when the owning player is within 3 blocks,
				// seen by the real dog and crouching; ComfortAt keeps that tick.
				if(!data.m_128471_("Comforted")&&elapsed>60&&player.m_20280_(real)<9&&real.belongsToPlayer(player)&&real.m_142582_(player)&&player.m_6047_()){data.m_128379_("Comforted",true);data.m_128405_("ComfortAt",elapsed);}
				// The apology waits until the hideaway is done and the real dog is free.
				if(elapsed>300&&hideaway.finished(data)&&real.actionTicks==0&&real.activity()!=activity.STAY&&!real.working())enter(Stage.APOLOGY); }
			// Both dogs hold still; the impostor stands upright for the first 140 ticks with face
			// 7 before 100 and 5 after, and writes its apology at 140 for 900 ticks.
			case APOLOGY -> { fake.m_21573_().m_26573_(); real.m_21573_().m_26573_(); fake.activity(elapsed<140?activity.UPRIGHT:activity.IDLE,0); fake.expression(elapsed<100?7:5); fake.m_21563_().m_24960_(real,8,8); if(elapsed==140)write(level,fake.m_20183_(),"I'M SORRY",true,900);
				// At 240 the impostor carries the real dog off to the ritual room.
				if(elapsed==240){if(!cutReady(level,player.m_20182_(),"capture-dog")){data.m_128405_("Elapsed",elapsed);return;}fake.monster(true);real.scenePose(climax.CAPTIVE);real.m_21573_().m_26573_();real.m_7998_(fake,true);altar.Room room=altar.createReturn(level,fake,BlockPos.m_122022_(data.m_128454_("PreviousRitual")),BlockPos.m_122022_(data.m_128454_("PreviousExit")));if(room==null){real.m_8127_();real.scenePose(0);fake.monster(false);data.m_128405_("Elapsed",160);return;}data.m_128356_("Ritual",room.center().m_121878_());data.m_128356_("Exit",room.exit().m_121878_());enter(Stage.ABDUCTION);} }
			// At 240 the clock holds until the enter-ritual cut is ready; then the room's chunk is
			// loaded, the impostor moves one block above the room centre facing the player, and
			// the real dog is placed at the passenger offset.
			case ABDUCTION -> { BlockPos exit=BlockPos.m_122022_(data.m_128454_("Exit")); real.scenePose(climax.CAPTIVE); if(real.m_20202_()!=fake)real.m_7998_(fake,true); if(elapsed<240)abduction.run(fake,exit,data,elapsed); if(elapsed==240){fake.m_6858_(false);if(!cutReady(level,player.m_20182_(),"enter-ritual")){data.m_128405_("Elapsed",elapsed);return;}BlockPos c=BlockPos.m_122022_(data.m_128454_("Ritual"));level.m_7726_().m_8387_(TicketType.f_9447_,new ChunkPos(c),2,c);level.m_46865_(c);fake.m_6021_(c.m_123341_()+.5,c.m_123342_()+1,c.m_123343_()+.5);climax.face(fake,data,player);net.minecraft.world.phys.Vec3 captive=fake.m_20182_().m_82549_(climax.passengerOffset(fake.f_20883_,0,false));real.m_6021_(captive.f_82479_,captive.f_82480_,captive.f_82481_);rememberPosition("Impostor",fake);rememberPosition("Real",real);m_77762_();}
				// Every 40 ticks particles appear 4 blocks from the player toward the exit; after
				// 240, coming within 10 blocks of the exit or 20 of the impostor starts RITUAL.
				if(elapsed>=240){climax.face(fake,data,player);climax.hold(fake,real,elapsed-240);} if(elapsed%40==0){Vec3 d=Vec3.m_82512_(exit).m_82546_(player.m_20182_()).m_82541_(); level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123784_,player.m_20185_()+d.f_82479_*4,player.m_20186_()+.3,player.m_20189_()+d.f_82481_*4,6,.4,.2,.4,.01);} if(elapsed>240&&(player.m_20238_(Vec3.m_82512_(exit))<100||player.m_20280_(fake)<400))enter(Stage.RITUAL);
			}
			case RITUAL -> ritual(level,player,real,fake,elapsed);
			// For the first 100 ticks the impostor stays in pose 7 with its ritual tick following
			// the clock; at climax.RELEASE_TICK the real dog is dropped at the released feet and
			// follows again.
			case RELEASE -> { if(elapsed<100)climax.face(fake,data,player);
				if(elapsed==0){fake.ritualTick(0);fake.m_21573_().m_26573_();fake.activity(activity.STAY,0);real.expression(5);}
				if(elapsed<100){fake.scenePose(climax.LOWERING);fake.ritualTick(elapsed);}
				if(elapsed==climax.RELEASE_TICK){Vec3 feet=climax.releasedFeet(fake);real.m_8127_();real.scenePose(0);real.m_20242_(false);real.f_19794_=false;real.m_146884_(feet);real.activity(activity.FOLLOW,0);}
				// At 100 the impostor shows the recovery face 6 and its current actionRevision is
				// stored, so any later action can be spotted as a change.
				if(elapsed==100){fake.monster(false);fake.scenePose(0);fake.ritualTick(0);fake.expression(6);data.m_128356_("RecoveryFaceRevision",fake.actionRevision);data.m_128379_("RecoveryFaceDone",false);particles(level,fake,ParticleTypes.f_123796_,35);}
				if(elapsed>100&&!data.m_128471_("RecoveryFaceDone")){
					// A save loaded after tick 100 without a stored revision takes the current one
					// now.
					if(!data.m_128441_("RecoveryFaceRevision")){data.m_128356_("RecoveryFaceRevision",fake.actionRevision);m_77762_();}
					boolean replaced=fake.expression()!=6||fake.actionRevision!=data.m_128454_("RecoveryFaceRevision");
					// The recovery face holds until 320 and until the impostor is free;
					// any other face or action ends it.
					if(!replaced&&elapsed>=320&&returnFaceFree(fake)){fake.expression(0);data.m_128379_("RecoveryFaceDone",true);}else if(replaced)data.m_128379_("RecoveryFaceDone",true);
					if(data.m_128471_("RecoveryFaceDone")){data.m_128473_("RecoveryFaceRevision");m_77762_();}
				}
				// ARRIVAL begins after 360 whether or not the recovery face has finished.
				if(elapsed>360)enter(Stage.ARRIVAL); }
			case ARRIVAL -> arrival(level,player,real,fake,elapsed);
		}
		}
	}

	/**
	 * Beat 0 is elapsed 140. departure is 140 plus the larger of 1220 and the dialogue end plus
	 * 20: an end at 1000 gives 1360, an end at 1300 gives 1460.
	 */
	private void inspect(ServerLevel level, ServerPlayer player, companion real, companion fake, int elapsed) {
		performer cat=actor(level,"Cat"); if(cat==null)return;
		// The greeting and the inspection setup hold the clock until they are done.
		if(elapsed==80&&intrusion.greet(cat,fake,data)){data.m_128405_("Elapsed",80);observeCat(real,cat);return;}
		if(elapsed==140&&!intrusion.prepareInspection(cat,fake,player)){data.m_128405_("Elapsed",140);observeCat(real,cat);return;}
		// The cat leaves once its inspection dialogue is over.
		int departure=140+Math.max(1220,dialogue.inspectionEnd()+20);
		// While the cat's joke plays, the inspection holds still.
		if(elapsed>140&&elapsed<departure&&joke.active(cat)){data.m_128405_("Elapsed",elapsed);cat.m_21573_().m_26573_();cat.performance("inspect",elapsed-140);inspection.hold(cat,fake);fake.expression(7);observeCat(real,cat);return;}
		// A joke cut short resumes at the tick joke.resumeTick gives, and Elapsed is stored one
		// past it because this tick's increment was already written.
		String cut=elapsed>140&&elapsed<departure?joke.takeInterrupted(cat):"";
		if(!cut.isEmpty()){elapsed=140+joke.resumeTick(cut,elapsed-140);data.m_128405_("Elapsed",elapsed+1);}
		// Beats 620 to 859 and 1040 to 1199 are lines for the player, when the cat faces the
		// player; otherwise after beat 0 it looks 4 blocks along its saved inspection yaw.
		int beat=elapsed-140;boolean playerLine=beat>=620&&beat<860||beat>=1040&&beat<1200;
		if(elapsed<140)cat.m_21563_().m_24960_(fake,10,8); else if(playerLine)cat.m_21563_().m_24960_(player,10,8); else{
			// With a yaw of 0 the look point is x minus sin(0)·4 = x and z plus cos(0)·4 = z+4,
			// four blocks toward +z at eye height.
			float yaw=data.m_128441_("InspectionYaw")?data.m_128457_("InspectionYaw"):cat.m_146908_();double rad=Math.toRadians(yaw);cat.m_21563_().m_24950_(cat.m_20185_()-Math.sin(rad)*4,cat.m_20188_(),cat.m_20189_()+Math.cos(rad)*4,10,8);
		}
		// The cat approaches until the inspection starts.
		if(elapsed<140)intrusion.approach(cat,fake,player,elapsed);
		if(elapsed==120)cat.warnAsCat();observeCat(real,cat);
		if(elapsed>=140&&elapsed<departure){
			cat.m_21573_().m_26573_();cat.m_20334_(0,cat.m_20184_().f_82480_,0);cat.performance("inspect",elapsed-140);cat.inspectionFocus(player);
		}
		// The impostor stays put and watches the cat until it leaves.
		if(elapsed<departure){fake.expression(7);fake.activity(activity.STAY,0);fake.m_21573_().m_26573_();}
		if(elapsed<departure||inspection.releasing(fake))fake.m_21563_().m_24960_(cat,10,8);
		if(elapsed==80)visual(level,player.m_20182_(),-1,3,60,"");
		// The cut at 140 holds the clock until ready, then switches the cat to kind 1 and saves
		// its yaw so its gaze stays fixed.
		if(elapsed==140){if(!cutReady(level,player.m_20182_(),"cat-inspection")){data.m_128405_("Elapsed",elapsed);return;}cat.kind(performer.MUTANT_CAT);data.m_128350_("InspectionYaw",cat.m_146908_());}
		if(elapsed>=140&&elapsed<departure)inspection.hold(cat,fake);
		dialogue(level,cat,dialogue.INSPECTION,elapsed-140);
		// After the dialogue the cat lets the impostor go.
		if(elapsed>=departure&&!data.m_128471_("InspectionReleased")){if(!cutReady(level,player.m_20182_(),"cat-leaves")){data.m_128405_("Elapsed",elapsed);return;}data.m_128379_("InspectionReleased",true);data.m_128405_("InspectionReleaseAt",elapsed);data.m_128356_("InspectionReleaseRevision",fake.actionRevision);inspection.beginRelease(cat,fake);m_77762_();}
		// The cat walks off once the impostor is free and at least 25 ticks have passed.
		if(data.m_128471_("InspectionReleased")&&!data.m_128441_("InspectionDepartureAt")){int age=Math.max(0,elapsed-data.m_128451_("InspectionReleaseAt"));cat.m_21573_().m_26573_();cat.performance("release",age);if(inspection.releasing(fake)||age<25)return;data.m_128405_("InspectionDepartureAt",elapsed);particles(level,cat,ParticleTypes.f_123796_,28);cat.kind(performer.CAT);cat.clip("idle");cat.m_21573_().m_26519_(cat.m_20185_()+12,cat.m_20186_(),cat.m_20189_()+8,1.0);m_77762_();}
		// 100 ticks after the cat starts walking off it is removed; the impostor goes back to
		// following only if no other action replaced the release (same actionRevision), a fresh
		// Deadline is set and PREPARATION begins.
		if(data.m_128441_("InspectionDepartureAt")&&elapsed>=data.m_128451_("InspectionDepartureAt")+100){remove(level,"Cat");if(fake.actionRevision==data.m_128454_("InspectionReleaseRevision"))fake.activity(activity.FOLLOW,0);data.m_128356_("Deadline",chapters.returnNight(level.m_46468_()));fake.expression(6);enter(Stage.PREPARATION);}
	}

	/**
	 * ObserverFree marks the real dog as free of the cat scene, so load does not ask for following
	 * to resume; it watches the cat only while following, not working, within 12 blocks, and not
	 * sheltering.
	 */
	private void observeCat(companion real,performer cat){data.m_128379_("ObserverFree",true);if(real.m_9236_() instanceof ServerLevel level)shelter.tick(level,data,real,cat);if(data.m_128441_("CatShelter"))return;if(!real.working()&&real.activity()==activity.FOLLOW&&real.m_20280_(cat)<144)real.m_21563_().m_24960_(cat,12,8);}

	/**
	 * Runs up to reveal tick 650 while the player is within 16 blocks: the gaze shifts at 250 and
	 * 380, the real dog sits and looks sad at 390, speaks at 560, listens at 605, and both dogs
	 * follow again at 650.
	 */
	private void reunion(companion real,companion fake,ServerPlayer player,int tick){
		if(tick>650||player.m_20280_(fake)>256)return; real.m_21573_().m_26573_(); fake.m_21573_().m_26573_();
		if(tick<250)fake.m_21563_().m_24960_(real,10,8); else if(tick<380)real.m_21563_().m_24960_(fake,10,8); else{real.m_21563_().m_24960_(player,10,8);fake.m_21563_().m_24960_(player,10,8);}
		if(tick==390){real.activity(activity.STAY,0);real.expression(5);} if(tick==440)fake.expression(5);
		if(tick==560){fake.expression(7);real.cue(2,40);} if(tick==605){real.cue(0,0);real.lastVoiceTick=real.m_9236_().m_46467_();real.activity(activity.LISTEN,40);} if(tick==650){real.activity(activity.FOLLOW,0);fake.activity(activity.FOLLOW,0);real.expression(0);fake.expression(7);}
	}

	private boolean comparing(){return stage()==Stage.REUNION&&data.m_128471_("ComparisonRunning");}

	/**
	 * Waits while a roll copy is pending or either dog rolls. A dog over 16 blocks from the
	 * player, out of the other's sight, or not ready ends the running comparison, and the impostor
	 * walks toward a real dog it cannot see.
	 */
	private void compareDogs(ServerLevel level,ServerPlayer player,companion real,companion fake){
		int tick=data.m_128451_("ComparisonTick");if(comparison.finished(tick))return;
		if(data.m_128441_("CopyAt")||real.activity()==activity.ROLL&&real.actionTicks>0||fake.activity()==activity.ROLL&&fake.actionTicks>0)return;
		if(player.m_20280_(real)>256||player.m_20280_(fake)>256||!real.m_142582_(fake)||!readyToCompare(real)||!readyToCompare(fake)){releaseComparison(real,fake);if(readyToCompare(fake)&&readyToCompare(real)&&!fake.m_142582_(real))fake.m_21573_().m_5624_(real,.9);return;}
		comparison.Beat beat=comparison.at(tick);
		// A swap that cannot happen yet moves the dogs into place and retries.
		if(beat==comparison.Beat.SWAP&&!swapDogs(level,real,fake)){releaseComparison(real,fake);if(real.m_20280_(fake)<1)comparisonSpace(level,fake);else if(real.m_20280_(fake)>100)fake.m_21573_().m_5624_(real,.9);else{if(!clearSwapDestination(level,real,fake,fake.m_20182_()))comparisonSpace(level,fake);if(!clearSwapDestination(level,fake,real,real.m_20182_()))comparisonSpace(level,real);}return;}
		// The first beat that runs stays the real dog and sets the impostor watching;
		// ComparisonRunning marks that for releaseComparison.
		if(!data.m_128471_("ComparisonRunning")){data.m_128379_("ComparisonRunning",true);real.activity(activity.STAY,0);fake.activity(activity.WATCH,0);}
		real.m_21573_().m_26573_();fake.m_21573_().m_26573_();real.m_21563_().m_24960_(player,10,8);if(tick<70||tick>=120&&tick<320)fake.m_21563_().m_24960_(real,10,8);else fake.m_21563_().m_24960_(player,10,8);
		switch(beat){case REAL_PLEADS->real.expression(5);case COPY_PLEA->fake.expression(5);case REAL_NOTICES->{real.expression(0);real.activity(activity.STAY,0);real.cue(2,40);fake.expression(7);}case REAL_LISTENS->{real.cue(0,0);real.lastVoiceTick=level.m_46467_();real.activity(activity.LISTEN,40);}case SWAP->{real.cue(0,0);fake.cue(0,0);real.lastVoiceTick=-100;real.activity(activity.STAY,0);fake.activity(activity.WATCH,0);}case FINISH->{releaseComparison(real,fake);real.expression(0);fake.expression(7);}}
		// The tick advances only after a beat ran, so every early return above repeats the same
		// beat next time.
		data.m_128405_("ComparisonTick",comparison.next(tick,true));m_77762_();
	}

	/**
	 * Ready means on the ground, not riding or ridden, not leashed, not in water or lava, and not
	 * in monster form.
	 */
	private static boolean readyToCompare(companion dog){return dog.m_20096_()&&!dog.m_20159_()&&!dog.m_20160_()&&!dog.m_21523_()&&!dog.m_20072_()&&!dog.m_20077_()&&!dog.monster();}
	private static void comparisonSpace(ServerLevel level,companion dog){BlockPos side=recovery.safePlace(level,dog.m_20183_(),dog);if(side!=null)dog.m_21573_().m_26519_(side.m_123341_()+.5,side.m_123342_(),side.m_123343_()+.5,.8);}
	/**
	 * Does nothing unless a comparison is running, so calling it every tick does not keep
	 * resetting the dogs to following.
	 */
	private void releaseComparison(companion real,companion fake){if(!data.m_128471_("ComparisonRunning"))return;data.m_128379_("ComparisonRunning",false);real.activity(activity.FOLLOW,0);fake.activity(activity.FOLLOW,0);m_77762_();}
	/**
	 * Swaps only when the dogs are 1 to 10 blocks apart (squared 1 to 100) and each hitbox fits at
	 * the other's spot; both are stopped, swapped and their positions stored.
	 */
	private boolean swapDogs(ServerLevel level,companion real,companion fake){Vec3 original=real.m_20182_(),imitation=fake.m_20182_();double distance=original.m_82557_(imitation);if(distance<1||distance>100||!clearSwapDestination(level,real,fake,imitation)||!clearSwapDestination(level,fake,real,original))return false;particles(level,real,ParticleTypes.f_123796_,28);particles(level,fake,ParticleTypes.f_123796_,28);real.m_21573_().m_26573_();fake.m_21573_().m_26573_();real.m_20256_(Vec3.f_82478_);fake.m_20256_(Vec3.f_82478_);real.m_6021_(imitation.f_82479_,imitation.f_82480_,imitation.f_82481_);fake.m_6021_(original.f_82479_,original.f_82480_,original.f_82481_);rememberPosition("Real",real);rememberPosition("Impostor",fake);return true;}
	// The destination must lie inside the world border and be free of blocks
	// and of any entity other than the partner dog.
	private static boolean clearSwapDestination(ServerLevel level,companion dog,companion other,Vec3 destination){net.minecraft.world.phys.AABB box=dog.m_20191_().m_82383_(destination.m_82546_(dog.m_20182_()));return level.m_6857_().m_61935_(box)&&!level.m_186434_(dog,box).iterator().hasNext()&&level.m_6249_(dog,box,entity->entity!=other&&entity.m_6087_()&&!entity.m_5833_()).isEmpty();}

	/**
	 * Before the pact the impostor looks worried and stands upright for 100 ticks and writes
	 * warnings at 100 and 260. After it, plotting runs first, then fishing or guiding, until a
	 * trap is ready. Face 3 shows while PactSmileTicks counts down from 60.
	 */
	private void prepare(ServerLevel level,ServerPlayer player,companion real,companion fake,int elapsed){inspection.release(fake);int smile=data.m_128451_("PactSmileTicks");boolean worried=elapsed<100&&!data.m_128471_("Pact");fake.expression(smile>0?3:worried?6:1);if(worried){fake.m_21573_().m_26573_();fake.activity(activity.UPRIGHT,2);fake.m_21563_().m_24960_(player,15,10);}else if(fake.activity()==activity.UPRIGHT)fake.activity(activity.IDLE,0);if(smile>0)data.m_128405_("PactSmileTicks",smile-1);if(!data.m_128471_("Pact")){if(elapsed==100)write(level,fake.m_20183_(),"IT WILL KILL US ALL",false,600);if(elapsed==260)write(level,fake.m_20183_(),"HE WILL FIND YOU|LIKE I FOUND YOU",false,600);clearGuide(fake);angling.cancel(real,data);if(angling.active(fake))angling.cancel(fake,data);return;}
		if(!data.m_128441_("PlanTicks")&&angling.active(real))plotting.finish(data);
		// plotting.tick counts only while the player is within 12 blocks and can see the impostor;
		// plan 0 messages last 180 ticks, later ones 360 in red.
		if(!plotting.finished(data)){clearGuide(fake);int plan=plotting.tick(data,player.m_20280_(fake)<144&&player.m_142582_(fake));String message=plotting.message(plan);if(!message.isEmpty()){write(level,fake.m_20183_(),message,plan>0,plan==0?180:360);fake.cue(2,30);}if(plan==700&&!materialsReady())write(level,fake.m_20183_(),materialsHint(),true,360);
		// Between plan ticks 180 and 340 the impostor leads to the stash.
		boolean atChest=plan>=180&&plan<340&&stash.tick(level,fake,data);if(plan<180||plan>=340)stash.cancel(level,fake,data);
		if(plan>=0&&!atChest)fake.m_21563_().m_24960_(player,15,10);
		// Fishing, guiding and the trap check wait until the plotting is finished.
		m_77762_();if(!plotting.finished(data))return;
		}
		else if(elapsed%400==0&&!materialsReady())write(level,fake.m_20183_(),materialsHint(),true,360);
		if(angling.active(fake))angling.cancel(fake,data);
		// While the real dog fishes the impostor watches him; otherwise it guides.
		boolean fishing=angling.tick(level,player,real,data);
		if(fishing){clearGuide(fake);fake.m_21573_().m_26573_();fake.activity(activity.WATCH,2);fake.m_21563_().m_24960_(real,15,10);m_77762_();}
		else guide(level,player,fake,elapsed);
		// The trap is ready when the materials are complete and a trap builds, or a ready cage is
		// found; BOND begins with a red warning.
		if(!data.m_128471_("TrapReady")&&(materialsReady()&&buildTrap(level,player,real)||placedCage(level,player))){data.m_128379_("TrapReady",true);fake.expression(7);enter(Stage.BOND);write(level,fake.m_20183_(),"STAY CLOSE",true,200);}
	}

	/**
	 * Picks a cage within 48 blocks horizontally and 16 vertically that reports ready for this
	 * player, and records it as the trap.
	 */
	private boolean placedCage(ServerLevel level,ServerPlayer player){gibbet cage=level.m_6443_(gibbet.class,player.m_20191_().m_82377_(48,16,48),found->found.ready(player.m_20148_())).stream().findFirst().orElse(null);if(cage==null)return false;data.m_128356_("Trap",cage.m_20183_().m_121878_());data.m_128362_("TrapCage",cage.m_20148_());return true;}

	private boolean materialsReady(){return data.m_128451_("Fish")>=3&&data.m_128451_("Iron")>=12&&data.m_128451_("String")>=2&&data.m_128451_("Redstone")>=2&&data.m_128451_("Wood")>=8&&data.m_128471_("Water");}
	/**
	 * Lists only what is still needed: with Fish 1, Iron 12, String 2, Redstone 0, Wood 8 and no
	 * water, the hint is "2 SALMON | 2 REDSTONE | WATER BUCKET".
	 */
	private String materialsHint(){List<String>missing=new ArrayList<>();for(String[]part:new String[][]{{"Fish","3","SALMON"},{"Iron","12","IRON"},{"String","2","STRING"},{"Redstone","2","REDSTONE"},{"Wood","8","LOGS"}}){int n=Integer.parseInt(part[1])-data.m_128451_(part[0]);if(n>0)missing.add(n+" "+part[2]);}if(!data.m_128471_("Water"))missing.add("WATER BUCKET");return String.join(" | ",missing);}

	/**
	 * The player must be within 3 blocks (9 squared). AFTERMATH offers comfort the real dog, a
	 * preparation offer before the pact makes the pact, and after the pact items are collected.
	 */
	public boolean offer(ServerPlayer player,companion dog){
		if(!active()||!sameLevel(player.m_284548_())||player.m_20280_(dog)>9)return false;
		if(genuine(dog)&&stage()==Stage.AFTERMATH&&dog.belongsToPlayer(player)&&dog.m_142582_(player)){if(!data.m_128471_("Comforted"))data.m_128405_("ComfortAt",data.m_128451_("Elapsed"));data.m_128379_("Comforted",true);m_77762_();return true;}
		if(admitsImpostor(dog)&&stage()==Stage.PREPARATION&&!data.m_128471_("Pact")){data.m_128379_("Pact",true);data.m_128405_("PactSmileTicks",60);dog.expression(3);m_77762_();return true;}
		if(dog.isImpostor()&&stage()==Stage.PREPARATION&&data.m_128471_("Pact"))return collectOffer(player,dog);
		return false;
	}

	private boolean collectOffer(ServerPlayer player,companion fake){
		// Reads the main-hand stack; the key and need match materialsReady, and logs are matched
		// by item tag.
		if(player.m_20280_(fake)>9)return false;ItemStack offered=player.m_21205_();String key=null;int need=0;
		if(offered.m_150930_(Items.f_42527_)){key="Fish";need=3;}else if(offered.m_150930_(Items.f_42416_)){key="Iron";need=12;}else if(offered.m_150930_(Items.f_42401_)){key="String";need=2;}else if(offered.m_150930_(Items.f_42451_)){key="Redstone";need=2;}else if(offered.m_204117_(ItemTags.f_13182_)){key="Wood";need=8;}
		// A water bucket counts once; outside creative one bucket is used up and an empty bucket
		// given back, dropped when the inventory has no room.
		if(offered.m_150930_(Items.f_42447_)&&!data.m_128471_("Water")){data.m_128379_("Water",true);if(!player.m_7500_()){offered.m_41774_(1);if(!player.m_36356_(new ItemStack(Items.f_42446_)))player.m_36176_(new ItemStack(Items.f_42446_),false);}m_77762_();return true;}
		// Takes only what is missing: holding 5 iron with 10 stored takes 2 and leaves 3 in hand;
		// a full material refuses the offer.
		if(key==null||data.m_128451_(key)>=need)return false;int n=Math.min(offered.m_41613_(),need-data.m_128451_(key));data.m_128405_(key,data.m_128451_(key)+n);if(!player.m_7500_())offered.m_41774_(n);fake.cue(2,35);fake.m_5496_(SoundEvents.f_12019_,.4f,1);m_77762_();return true;
	}

	private void prepareHidingChest(ServerLevel level,companion real){hideaway.begin(level,data,real);}

	/**
	 * GuidePos and GuideUntil are cleared as well, and the data is marked dirty only when
	 * something changed.
	 */
	private void clearGuide(companion fake){boolean legacy=data.m_128441_("GuidePos");data.m_128473_("GuidePos");data.m_128473_("GuideUntil");if(scouting.cancel(fake,data)||legacy)m_77762_();}
	private void guide(ServerLevel level,ServerPlayer player,companion fake,int elapsed){if(materialsReady())clearGuide(fake);else scouting.tick(level,player,fake,data);m_77762_();}
	/**
	 * The trap is placed from the dog's house door when it has a house, else from Home.
	 */
	private boolean buildTrap(ServerLevel level, ServerPlayer player, companion real) { BlockPos origin=real.hasHouse()?real.house.door():BlockPos.m_122022_(data.m_128454_("Home")); return buildTrap(level,origin);}

	/**
	 * The bait is added before the build and discarded if the build fails, so a failed trap leaves
	 * no bait behind.
	 */
	private boolean buildTrap(ServerLevel level,BlockPos origin){
		BlockPos c=ambush.find(level,data,origin);if(c==null)return false;
		// Salmon bait beside the trap that cannot be picked up.
		net.minecraft.world.entity.item.ItemEntity bait=new net.minecraft.world.entity.item.ItemEntity(level,c.m_123341_()+.5,c.m_123342_()+.1,c.m_123343_()+1.5,new ItemStack(Items.f_42527_,3));bait.m_32010_(Short.MAX_VALUE);bait.m_149678_();if(!level.m_7967_(bait))return false;if(!ambush.build(level,data,c)){bait.m_146870_();return false;}
		data.m_128356_("Trap",c.m_121878_());data.m_128362_("Bait",bait.m_20148_());return true;
	}

	/**
	 * At 120 both dogs are petted. From 200 play starts once the player is within 12 blocks of
	 * both, or a PLAY phrase starts it.
	 */
	private void bond(ServerLevel level,ServerPlayer player,companion real,companion fake,int elapsed){
		if(elapsed==120){real.expression(0);fake.expression(7);real.pet();fake.pet();}
		// Play starts once the player is near both dogs.
		if(elapsed>=200&&!data.m_128471_("Play")&&player.m_20280_(real)<144&&player.m_20280_(fake)<144)data.m_128379_("Play",true);
		if(!data.m_128471_("Play"))return;
		// The toy game runs first; the bridge scene follows it.
		if(!data.m_128471_("Played")){if(toy.tick(level,data,real,fake,player)){data.m_128379_("Played",true);data.m_128405_("PlayTicks",0);if(toy.completed(data))data.m_128405_("Bond",data.m_128451_("Bond")+1);}m_77762_();return;}
		// PlayTicks counts ticks since the toy game ended, and the bridge search waits on it.
		int play=data.m_128451_("PlayTicks");data.m_128405_("PlayTicks",play+1);
		// After 60 play ticks a bridge spot is found or taken from BridgeCandidate; a failed
		// search or build sets PlayTicks back to 40, so the next try comes 21 ticks later.
		if(play>60&&!data.m_128441_("Bridge")){BlockPos c=data.m_128441_("BridgeCandidate")?BlockPos.m_122022_(data.m_128454_("BridgeCandidate")):bridge.find(level,data,player.m_20183_(),player.m_6350_());if(c==null){data.m_128405_("PlayTicks",40);return;}data.m_128356_("BridgeCandidate",c.m_121878_());if(!cutReady(level,player.m_20182_(),"bridge-built"))return;data.m_128473_("BridgeCandidate");if(!bridge.build(level,data,c)){data.m_128405_("PlayTicks",40);return;}data.m_128356_("Bridge",c.m_121878_());fake.cue(2,40);}
		if(!data.m_128441_("Bridge"))return; BlockPos c=BlockPos.m_122022_(data.m_128454_("Bridge")); int rescue=data.m_128451_("RescueTicks");
		// While the rescue has not begun and the player is over 24 blocks from the bridge, the
		// dogs lead there with particles every 40 ticks. Traversal runs for rescue ticks 0 to 120,
		// and WAITING starts after 260.
		if(rescue==0&&player.m_20238_(Vec3.m_82512_(c))>576){fake.m_21573_().m_26519_(c.m_123341_()-3,c.m_123342_()+1,c.m_123343_(),.85);real.m_21573_().m_5624_(fake,.85);if(elapsed%40==0){Vec3 d=Vec3.m_82512_(c).m_82546_(player.m_20182_()).m_82541_();level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,player.m_20185_()+d.f_82479_*3,player.m_20186_()+1,player.m_20189_()+d.f_82481_*3,3,.2,.1,.2,0);}  return;} if(rescue==0&&!cutReady(level,player.m_20182_(),"bridge-rescue"))return; data.m_128405_("RescueTicks",rescue+1);if(rescue<=120&&traverse.tick(real,fake,c,rescue)){particles(level,real,ParticleTypes.f_123750_,4);data.m_128405_("Bond",data.m_128451_("Bond")+2);}if(rescue>260)enter(Stage.WAITING);
	}

	/**
	 * After 880 only the retreat runs, and AFTERMATH follows once it is done after 940; before
	 * that the cat is driven to the trap, caged, speaks and is driven off.
	 */
	private void returnVisit(ServerLevel level,ServerPlayer player,companion real,companion fake,int elapsed){
		performer cat=actor(level,"Cat");
		// The retreat runs even when the cat is not loaded.
		if(elapsed>880){if(retreat.tick(level,player,cat,data)){remove(level,"Cat");if(elapsed>940)enter(Stage.AFTERMATH);}return;} if(cat==null)return; BlockPos c=BlockPos.m_122022_(data.m_128454_("Trap")); observeCat(real,cat); fake.m_21563_().m_24960_(cat,12,8);
		// The real dog's position at tick 1 is stored under Hide.
		if(elapsed<240){cat.m_21573_().m_26519_(c.m_123341_()+.5,c.m_123342_(),c.m_123343_()+.5,.75);fake.expression(1);if(elapsed==1)data.m_128356_("Hide",real.m_20183_().m_121878_());}
		// Between 240 and 259 the clock holds at 240 while the cat is more than 2 blocks from the
		// trap; CatPathTicks counts those held ticks.
		if(elapsed>=240&&elapsed<260&&cat.m_20238_(Vec3.m_82512_(c))>4){
			cat.m_21573_().m_26519_(c.m_123341_()+.5,c.m_123342_(),c.m_123343_()+.5,.75);int retry=data.m_128451_("CatPathTicks")+1;data.m_128405_("CatPathTicks",retry);
			// After 400 ticks of failed pathing the cat is placed in the trap.
			if(retry<400){data.m_128405_("Elapsed",240);return;}if(!cutReady(level,player.m_20182_(),"cat-enters-trap")){data.m_128405_("Elapsed",240);return;}cat.m_6021_(c.m_123341_()+.5,c.m_123342_(),c.m_123343_()+.5);cat.m_21573_().m_26573_();}
		// A placed cage is packed up at 260 before the staged walls go up.
		if(elapsed==260&&data.m_128403_("TrapCage")){if(level.m_8791_(data.m_128342_("TrapCage")) instanceof gibbet cage)cage.packUp(player);data.m_128473_("TrapCage");}
		// Fills the ring of a 5×5 square around the trap (where |x| or |z| is 2), six blocks high:
		// one block type for the lower three layers, another for the upper three.
		if(elapsed==260){for(int x=-2;x<=2;x++)for(int z=-2;z<=2;z++)if(Math.abs(x)==2||Math.abs(z)==2)for(int y=0;y<6;y++)staging.put(level,data,c.m_7918_(x,y,z),y<3?Blocks.f_50183_.m_49966_():Blocks.f_50016_.m_49966_());}
		// At 330 the clock holds for the confrontation cut, then the cat turns to kind 1.
		if(elapsed==280)visual(level,player.m_20182_(),-1,3,50,"");if(elapsed==330){if(!cutReady(level,player.m_20182_(),"cat-confrontation")){data.m_128405_("Elapsed",elapsed);return;}cat.kind(performer.MUTANT_CAT);}
		// The trapped cat sits and warns the impostor, later the player.
		if(elapsed>=330&&elapsed<840){cat.m_21573_().m_26573_();cat.m_20334_(0,cat.m_20184_().f_82480_,0);cat.m_21563_().m_24960_(elapsed>=620?player:fake,12,8);cat.seatedWarning(elapsed-330,-1);}dialogue(level,cat,dialogue.RETURN,elapsed-330);if(elapsed>650&&elapsed<830){fake.activity(activity.FOLLOW,20);fake.m_21573_().m_26519_(c.m_123341_()+.5,c.m_123342_(),c.m_123343_()-3,1);}
		// At 840 the impostor attacks the cat for 60 ticks with particles and sound.
		if(elapsed==830)visual(level,player.m_20182_(),-1,5,10,"");if(elapsed==840){fake.m_21573_().m_26573_();fake.monster(true);fake.activity(activity.ATTACK,60);cat.clip("block");particles(level,cat,ParticleTypes.f_123813_,3);level.m_5594_(null,cat.m_20183_(),SoundEvents.f_11913_,net.minecraft.sounds.SoundSource.HOSTILE,1,.7f);}
		// At 880 the bait is removed and the lower three layers of the ring are replaced.
		if(elapsed>=840&&elapsed<880){fake.m_21563_().m_24960_(cat,20,10);cat.m_21563_().m_24960_(fake,20,10);}if(elapsed==880){remove(level,"Bait");for(int x=-2;x<=2;x++)for(int z=-2;z<=2;z++)for(int y=0;y<3;y++)if(Math.abs(x)==2||Math.abs(z)==2)staging.put(level,data,c.m_7918_(x,y,z),Blocks.f_50016_.m_49966_());}
	}

	/**
	 * The memory starts once Appeals and Bond both reach 2 after 200 ticks, or after 1200 ticks
	 * with the player within 10 blocks; a failed begin retries next tick.
	 */
	private void ritual(ServerLevel level,ServerPlayer player,companion real,companion fake,int elapsed){
		fake.m_21573_().m_26573_();if(!fake.monster())fake.monster(true);climax.face(fake,data,player);climax.hold(fake,real,elapsed);if(elapsed%30==0){particles(level,fake,net.minecraft.core.particles.ParticleTypes.f_123784_,8);visual(level,fake.m_20182_(),-1,2,50,"");}
		if((data.m_128451_("Appeals")>=2&&data.m_128451_("Bond")>=2&&elapsed>200)||elapsed>1200&&player.m_20280_(fake)<100){if(!cutReady(level,fake.m_20182_(),"enter-memory"))return;if(recollection.begin(level.m_7654_(),level,fake,real,data))enter(Stage.MEMORY);}
	}

	/**
	 * Pickles spawns at 200, the claim runs until 380, and the chapter then hands the captured
	 * impostor to the rescue.
	 */
	private void arrival(ServerLevel level, ServerPlayer player, companion real, companion fake, int elapsed) {
		// The impostor holds still and watches, and shows its return face once it is free.
		if(!fake.m_20159_()&&!fake.m_20145_()){fake.m_21573_().m_26573_();fake.m_6710_(null);if(fake.actionTicks==0)fake.activity(activity.WATCH,0);}
		// The return face 1 is shown once the impostor is free, unless its action changed or it
		// shows a face other than 0, 6 or 7.
		if(!data.m_128471_("ArrivalFaceDone")){if(!data.m_128441_("ArrivalFaceRevision")){data.m_128356_("ArrivalFaceRevision",fake.actionRevision);m_77762_();}boolean replaced=fake.actionRevision!=data.m_128454_("ArrivalFaceRevision")||fake.expression()!=0&&fake.expression()!=6&&fake.expression()!=7;if(!replaced&&returnFaceFree(fake)){fake.expression(1);data.m_128379_("ArrivalFaceDone",true);}else if(replaced)data.m_128379_("ArrivalFaceDone",true);if(data.m_128471_("ArrivalFaceDone")){data.m_128473_("ArrivalFaceRevision");m_77762_();}}
		if(elapsed%20==0)particles(level,fake,elapsed<100?ParticleTypes.f_123762_:ParticleTypes.f_123744_,30);if(elapsed==100)visual(level,player.m_20182_(),-1,7,260,"");
		// A missing Pickles after 200 sets the clock back to 200, the spawn beat.
		performer pickles=actor(level,"Pickles");if(pickles==null&&elapsed>200){data.m_128405_("Elapsed",200);m_77762_();return;}if(elapsed==200){
			// Without an entrance the search is retried every 20 ticks while the
			// impostor stays near the player.
			if(data.m_128454_("ArrivalRetry")>level.m_46467_()){data.m_128405_("Elapsed",elapsed);if(fake.m_20280_(player)>16)fake.m_21573_().m_5624_(player,.65);return;}
			if(!cutReady(level,player.m_20182_(),"pickles-arrives")){data.m_128405_("Elapsed",elapsed);return;}
			// Without an entrance the search waits 20 game ticks before retrying, with the
			// impostor kept within 4 blocks of the player.
			BlockPos entrance=seizure.entrance(level,fake);if(entrance==null){data.m_128356_("ArrivalRetry",level.m_46467_()+20);data.m_128405_("Elapsed",elapsed);if(fake.m_20280_(player)>16)fake.m_21573_().m_5624_(player,.65);return;}
			data.m_128473_("ArrivalRetry");
			pickles=spawn(level,"Pickles",performer.PICKLES,entrance);if(pickles==null){data.m_128405_("Elapsed",elapsed);return;}pickles.clip("rise");}
		if(pickles!=null){
			// No arrival light once the claim was cancelled.
			if(!data.m_128469_("PicklesClaim").m_128471_("Cancelled"))pickles.arrivalLight();if(elapsed<270){pickles.m_21563_().m_24960_(player,8,8);if(elapsed>250)pickles.performance("threat",elapsed-251);}seizure.tick(level,data,pickles,fake,elapsed);
			CompoundTag claim=data.m_128469_("PicklesClaim");
			// Ticks 318 and 319 hold at 318 until apparition reports the impostor and Pickles
			// aligned.
			if(elapsed>=318&&elapsed<320&&!apparition.aligned(fake,pickles,claim))data.m_128405_("Elapsed",318);
			// A cancelled claim pauses the seizure and sets the clock back to 270.
			if(claim.m_128471_("Cancelled")){seizure.pause(level,data,fake);data.m_128473_("PicklesClaim");data.m_128405_("Elapsed",270);m_77762_();return;}
			if(elapsed>=270)m_77762_();
		}
		// At 340 a slam sound plays for the player.
		if(elapsed==340){if(pickles!=null)level.m_8767_(ParticleTypes.f_123813_,pickles.m_20185_(),pickles.m_20186_()+.6,pickles.m_20189_(),2,.7,.6,.7,.025);level.m_5594_(null,player.m_20183_(),jerry.SLAM.get(),net.minecraft.sounds.SoundSource.HOSTILE,.8f,.8f);visual(level,player.m_20182_(),-1,3,25,"");}
		// After 380 the chapter ends by handing the captured impostor to the rescue.
		if(elapsed>380){if(!cutReady(level,player.m_20182_(),"chapter-ends"))return;if(!data.m_128469_("PicklesClaim").m_128471_("Captured")){data.m_128405_("Elapsed",270);return;}if(!liberation.get(level.m_7654_()).startCapture(level,player,real,fake))return;data.m_128379_("RescueHandoff",true);seizure.pause(level,data,fake);remove(level,"Pickles");remove(level,"Impostor");real.m_8127_();real.m_20242_(false);real.monster(false);real.phase(1);real.expression(16);real.activity(activity.FOLLOW,0);real.returnToOwner(player);enter(Stage.COMPLETE);}
	}

	// Starts the rescue later when the impostor's claim ended but no handoff happened.
	private void recoverMissedRescue(ServerLevel level){if(data.m_128471_("RescueHandoff")||liberation.get(level.m_7654_()).active())return;CompoundTag claim=data.m_128469_("PicklesClaim");if(!data.m_128403_("Owner")||!claim.m_128403_("Dog")||!claim.m_128471_("Cancelled")&&!claim.m_128471_("Captured"))return;ServerPlayer owner=level.m_46003_(data.m_128342_("Owner")) instanceof ServerPlayer p?p:null;companion real=dog(level,"Real");if(owner==null||owner.m_9236_()!=level||!owner.m_6084_()||owner.m_5833_()||real==null)return;for(ServerLevel other:level.m_7654_().m_129785_())if(other.m_8791_(claim.m_128342_("Dog"))!=null)return;companion fake=jerry.IMPOSTOR.get().m_20615_(level);if(fake==null)return;fake.m_20084_(claim.m_128342_("Dog"));fake.m_7105_(true);fake.m_21816_(real.m_21805_());fake.m_146884_(owner.m_20182_());fake.phase(1);fake.expression(1);if(liberation.get(level.m_7654_()).startCapture(level,owner,real,fake)){data.m_128379_("RescueHandoff",true);m_77762_();}}

	// The impostor may change its face only while nothing else drives it.
	private static boolean returnFaceFree(companion fake){return fake.m_6084_()&&fake.isImpostor()&&!fake.monster()&&!fake.m_20145_()&&fake.scenePose()==0&&!fake.m_20159_()&&!fake.m_20160_()&&!fake.m_21523_()&&fake.m_5448_()==null&&fake.f_20916_==0&&!fake.m_6060_()&&fake.actionTicks==0&&(fake.activity()==activity.STAY||fake.activity()==activity.FOLLOW||fake.activity()==activity.IDLE||fake.activity()==activity.WATCH);}

	/**
	 * Returns true when this chapter drives the dog's behaviour. Director scenes come first, then
	 * scouting is reconciled, then the stage, fishing, impostor and genuine-dog rules decide.
	 */
	public boolean control(companion dog) {
		if(!(dog.m_9236_() instanceof ServerLevel level))return false;
		if(director.get(level.m_7654_()).admits(dog))return director.controls(dog);
		if(scouting.reconcile(dog,data,config.STORY.get()&&stage()==Stage.PREPARATION&&data.m_128471_("Pact")))m_77762_();
		if(stage()==Stage.DORMANT)return false;
		if(scouting.controls(dog,data))return true;
		if(angling.active(dog))return true;
		if(dog.isImpostor()){
			// An impostor that is not this scene's is still held but gets no scene behaviour.
			if(!admitsImpostor(dog))return true; taunting.cancel(dog);
			if(normalIntroduction()){if(dog.companion()!=null)masquerade.follow(dog,dog.companion());return true;}
			// During the reunion the impostor copies a roll it has seen.
			if(stage()==Stage.REUNION)observeRoll(level,dog);
			// A copied roll fires once CopyAt is reached, and only if the real dog was seen
			// rolling and is still visible within 16 blocks.
			if(data.m_128441_("CopyAt")&&level.m_46467_()>=data.m_128454_("CopyAt")){
				companion real=dog(level,"Real");
				if(data.m_128471_("CopyObserved")&&real!=null&&dog.m_142582_(real)&&dog.m_20280_(real)<256)dog.activity(activity.ROLL,60);
				data.m_128473_("CopyAt");data.m_128473_("CopyObserved");m_77762_();
			}
			// Fixed scene parts keep control without changes; otherwise a free impostor in REUNION
			// or WAITING shows face 1, and in the follow stages it trails the real dog.
			if(comparing()||stage()==Stage.REUNION&&suspense.revealTick(data.m_128451_("Elapsed"))<=650)return true;if(angling.active(dog)||bonding())return true;if(stage()==Stage.PREPARATION&&stash.active(data))return true;if((stage()==Stage.REUNION||stage()==Stage.WAITING)&&returnFaceFree(dog))dog.expression(1);if(dog.actionTicks==0&&dog.activity()!=activity.STAY&&(stage()==Stage.REUNION||stage()==Stage.PREPARATION||stage()==Stage.BOND||stage()==Stage.WAITING)){
				// The impostor follows the real dog and looks at what it is fixated on.
				if(dog.activity()==activity.ROLL||dog.activity()==activity.LISTEN||dog.activity()==activity.WATCH)dog.activity(activity.FOLLOW,0);
				companion real=dog(level,"Real");
				if(real!=null){
					LivingEntity subject=fixation.subject(dog,real);
					if(!scouting.active(data)){dog.attention(subject==null?-1:subject.m_19879_());if(subject!=null)dog.m_21563_().m_24960_(subject,10,8);}
					// The impostor catches up every 20 ticks when more than 4 blocks from the real
					// dog.
					if(dog.m_20280_(real)>16&&dog.f_19797_%20==0)dog.m_21573_().m_5624_(real,.95);
				}
				else if(!scouting.active(data))dog.attention(-1);
			}
			return true;
		}
		// The genuine dog is held during comparison, sheltering, the hideaway, the staged reunion,
		// the toy and bridge, and from APOLOGY through RELEASE.
		return genuine(dog)&&(comparing()||shelter.controls(level,data,dog)||stage()==Stage.AFTERMATH&&hideaway.controls(level,data,dog)||stage()==Stage.REUNION&&!normalIntroduction()&&suspense.revealTick(data.m_128451_("Elapsed"))<=650||bonding()||stage().ordinal()>=Stage.APOLOGY.ordinal()&&stage().ordinal()<=Stage.RELEASE.ordinal());
	}

	// A roll the impostor watches is copied 35 ticks later.
	private void observeRoll(ServerLevel level,companion fake){companion real=dog(level,"Real");boolean rolling=real!=null&&real.activity()==activity.ROLL&&real.actionTicks>0;if(!rolling){if(data.m_128441_("WatchingRoll")){data.m_128473_("WatchingRoll");m_77762_();}return;}if(data.m_128471_("WatchingRoll")||data.m_128441_("CopyAt")||fake.m_20280_(real)>=256||!fake.m_142582_(real))return;data.m_128379_("WatchingRoll",true);data.m_128379_("CopyObserved",true);data.m_128356_("CopyAt",level.m_46467_()+35);m_77762_();}

	/**
	 * Phrases count only in an active chapter on its level with both dogs loaded. The real dog
	 * reacts to intents; an addressed impostor passes the phrase to obsession.
	 */
	public boolean hear(ServerPlayer player, String phrase) {
		if (!active() || !sameLevel(player.m_284548_())) return false;
		companion real=dog(player.m_284548_(),"Real"),fake=dog(player.m_284548_(),"Impostor"); if(real==null||fake==null)return false;
		companion addressed=addressed(player,real,fake);if(addressed==null)return false;
		if(addressed!=fake&&addressed.canListenTo(player)){
			if(stage()==Stage.WATCHING||stage()==Stage.INSPECTION||stage()==Stage.RETURN_VISIT)return false;
			// Cat scenes and the normal introduction ignore the real dog; otherwise it listens,
			// acknowledges and records the voice tick before the intent is matched.
			if(normalIntroduction())return false;Intent intent=parsing.read(phrase);addressed.listenTo(player);addressed.cue(2,30);addressed.acknowledge(player);addressed.lastVoiceTick=player.m_9236_().m_46467_();
			if(bonding())return true;
			if(intent==Intent.COMPARE){real.m_21563_().m_24960_(player,10,8);real.expression(16);real.pet();return true;}
			if(intent==Intent.IDENTIFY||intent==Intent.ACCUSE){data.m_128405_("Evidence",chapters.evidence(data.m_128451_("Evidence"),intent==Intent.IDENTIFY));real.expression(intent==Intent.IDENTIFY?9:6);if(intent==Intent.IDENTIFY)real.pet();m_77762_();return true;}
			if(intent==Intent.APPEAL){real.expression(6);return true;}
			if(intent==Intent.HELP&&stage()==Stage.PREPARATION)return false;
			if(intent==Intent.PLAY&&stage()==Stage.BOND){data.m_128379_("Play",true);m_77762_();return true;}
			if(intent==Intent.RELEASE&&stage()==Stage.AFTERMATH){if(!data.m_128471_("Comforted"))data.m_128405_("ComfortAt",data.m_128451_("Elapsed"));data.m_128379_("Comforted",true);m_77762_();return true;}
			// From APOLOGY on, any phrase to the real dog is taken; earlier, unmatched intents are
			// not.
			if(stage().ordinal()>=Stage.APOLOGY.ordinal())return true;return false;
		}
		obsession.hear(addressed,player,phrase);return true;
	}

	// The dog the player looks at is addressed; otherwise the real dog within 24 blocks.
	private companion addressed(ServerPlayer player,companion real,companion fake){companion best=null;double score=.92;Vec3 look=player.m_20154_();for(companion dog:new companion[]{real,fake}){if(player.m_20280_(dog)>2304)continue;double view=look.m_82526_(dog.m_146892_().m_82546_(player.m_146892_()).m_82541_());if(view>score&&player.m_142582_(dog)){score=view;best=dog;}}return best!=null?best:player.m_20280_(real)<576?real:null;}

	// A disturbed watching cat backs off and starts its approach again.
	public void disturb(performer cat){if(stage()==Stage.WATCHING){data.m_128405_("Elapsed",0);cat.m_21573_().m_26519_(cat.m_20185_()+8,cat.m_20186_(),cat.m_20189_()+8,1);m_77762_();}}

	/**
	 * The watch point comes from intrusion.entrance for the player's position.
	 */
	private BlockPos watchPoint(ServerLevel level,companion real,ServerPlayer player){return intrusion.entrance(level,player);}
	/**
	 * Top of the column that blocks motion, leaves ignored.
	 */
	private static BlockPos surface(ServerLevel level,BlockPos p){return new BlockPos(p.m_123341_(),level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,p.m_123341_(),p.m_123343_()),p.m_123343_());}

	/**
	 * Placing is tried at once; on failure the text is queued with the current stage ordinal, and
	 * only one queued writing is kept.
	 */
	private void write(ServerLevel level,BlockPos p,String text,boolean red,int duration){data.m_128473_("PendingWriting");if(placeWriting(level,p,text,red,duration))return;CompoundTag pending=new CompoundTag();pending.m_128359_("Text",text);pending.m_128379_("Red",red);pending.m_128405_("Duration",duration);pending.m_128405_("Stage",stage().ordinal());data.m_128365_("PendingWriting",pending);m_77762_();}
	// Withdraws the night warning, whether still pending or already written.
	private void clearNightWarning(ServerLevel level){boolean changed=data.m_128451_("NightWarningTicks")!=0;data.m_128473_("NightWarningTicks");if(data.m_128469_("PendingWriting").m_128461_("Text").equals("HE IS COMING")){data.m_128473_("PendingWriting");changed=true;}if(data.m_128403_("Writing")&&level.m_8791_(data.m_128342_("Writing")) instanceof performer words&&words.kind()==performer.WRITING&&words.words().equals("HE IS COMING")){words.m_146870_();data.m_128473_("Writing");changed=true;}if(changed)m_77762_();}
	/**
	 * The new writing replaces the recorded one only after it is added, so a failed add leaves the
	 * old writing standing.
	 */
	private boolean placeWriting(ServerLevel level,BlockPos p,String text,boolean red,int duration){scrawls.Placement placement=scrawls.find(level,p,text);if(placement==null)return false;performer writing=jerry.STORY_ACTOR.get().m_20615_(level);if(writing==null)return false;writing.kind(performer.WRITING);writing.words(text);writing.clip(red?"red":"black");writing.m_7678_(placement.x(),placement.y(),placement.z(),placement.yaw(),0);writing.m_20242_(true);writing.f_19794_=true;writing.getPersistentData().m_128356_("Expires",level.m_46467_()+duration);if(!level.m_7967_(writing))return false;if(data.m_128403_("Writing")&&level.m_8791_(data.m_128342_("Writing")) instanceof performer old&&old.kind()==performer.WRITING)old.m_146870_();data.m_128362_("Writing",writing.m_20148_());m_77762_();return true;}
	/**
	 * Every line due at this tick stops the cat, starts its speech and sends the voice to players
	 * within 64 blocks.
	 */
	private static void dialogue(ServerLevel level,performer cat,List<dialogue.Line> lines,int tick){for(dialogue.Line line:lines)if(line.tick()==tick){cat.m_21573_().m_26573_();cat.startSpeech(line.sound());for(ServerPlayer player:level.m_6907_())if(player.m_20280_(cat)<4096)cuesheet.voice(player,line.sound());}}
	private static void particles(ServerLevel level,Entity e,SimpleParticleType type,int n){level.m_8767_(type,e.m_20185_(),e.m_20186_()+.6,e.m_20189_(),n,.7,.6,.7,.025);}
	/**
	 * Sends the scene cue to players within 64 blocks of origin.
	 */
	private static void visual(ServerLevel level,Vec3 origin,int camera,int tint,int duration,String sound){for(ServerPlayer p:level.m_6907_())if(p.m_20182_().m_82557_(origin)<4096)cuesheet.scene(p,camera,tint,duration,sound);}

	/**
	 * Runs every 5 ticks; catLitPlayers remembers who got the light so each gets a switch-off once
	 * out of range. The set is not saved.
	 */
	private final java.util.Set<UUID> catLitPlayers=new java.util.HashSet<>();private void refreshCatLighting(net.minecraft.server.MinecraftServer server){if(server.m_129921_()%5!=0)return;boolean apparition=stage()==Stage.PREPARATION&&data.m_128403_("DepartureCat");boolean catScene=stage()==Stage.INSPECTION||stage()==Stage.RETURN_VISIT||apparition;if(!catScene&&catLitPlayers.isEmpty())return;
	performer cat=null;String actorKey=apparition?"DepartureCat":"Cat";if(config.STORY.get()&&catScene&&data.m_128403_(actorKey)){ResourceLocation dimension=ResourceLocation.m_135820_(data.m_128461_("Dimension"));ServerLevel level=dimension==null?null:server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,dimension));if(level!=null&&level.m_8791_(data.m_128342_(actorKey)) instanceof performer actor&&actor.kind()==performer.MUTANT_CAT)cat=actor;}
	// From 760 to 880 of the return visit the focus eases in: at 795, n is 35/70 = 0.5 and focus
	// 0.25·(3−1) = 0.5; from 830 it stays at 0.42.
	int elapsed=data.m_128451_("Elapsed");int delivery=760;boolean threat=stage()==Stage.RETURN_VISIT&&elapsed>=delivery&&elapsed<=880;float focus=0;if(threat){float n=Mth.m_14036_((elapsed-delivery)/70f,0,1);focus=elapsed>=830?.42f:n*n*(3-2*n);}
	java.util.Set<UUID> current=new java.util.HashSet<>();for(ServerPlayer player:server.m_6846_().m_11314_()){if(cat!=null&&player.m_9236_()==cat.m_9236_()&&player.m_6084_()&&!player.m_5833_()&&player.m_20280_(cat)<4096){cuesheet.catLight(player,threat?6:1,30,focus);current.add(player.m_20148_());}else if(catLitPlayers.contains(player.m_20148_()))cuesheet.catLight(player,0,0,0);}catLitPlayers.clear();catLitPlayers.addAll(current);}
}
