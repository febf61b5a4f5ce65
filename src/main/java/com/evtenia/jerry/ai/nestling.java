/*
 * Runs a shared-bed scene in which an impostor companion and a real one walk to a nearby free bed
 * and lie down side by side, then restores both. begin picks a bed, snapshots each dog into a
 * receipt and stores the bed tag in the scene. tick then runs once per scene tick through three
 * phases and re-validates everything first. finish, or recover when the scene stops ticking, calls
 * release to undo the changes. The scene tag and a copy of each dog's receipt in its persistent
 * data under KEY are the shared state, and controls compares the two.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class nestling{
	public static final String KEY="JerrySharedBedRest";
	public static final String MODE="shared_bed";
	private static final int APPROACH_LIMIT=480;
	// Paths started by this scene, so foreign navigation is not cancelled
	private static final Map<companion,Path> routes=new WeakHashMap<>();
	private nestling(){}

	public static boolean begin(ServerLevel level,ServerPlayer owner,companion real,companion fake,CompoundTag scene){
		// Each dog must pass ready, the two must be distinct, only fake may be an impostor, real
		// must be registered as the real companion, and their distance measure must be at most 64.
		if(!scene.m_128403_("Token")||!ready(owner,real)||!ready(owner,fake)||real==fake||real.isImpostor()||!fake.isImpostor()
			||!liberation.get(level.m_7654_()).isRealCompanion(real)||real.m_20280_(fake)>64D)return false;
		// Scans a box of ±8 horizontally and ±2 vertically around fake for bed foot halves,
		// nearest to fake first, and takes the first one usable accepts.
		BlockPos tail=BlockPos.m_121990_(fake.m_20183_().m_7918_(-8,-2,-8),fake.m_20183_().m_7918_(8,2,8))
			.filter(level::m_46805_).filter(p->level.m_8055_(p).m_60734_()instanceof BedBlock&&level.m_8055_(p).m_61143_(BedBlock.f_49440_)==BedPart.FOOT)
			.map(BlockPos::m_7949_).sorted(Comparator.comparingDouble(p->fake.m_20238_(Vec3.m_82512_(p))))
			.filter(p->usable(level,p,real,fake)).findFirst().orElse(null);
		if(tail==null)return false;
		BlockState state=level.m_8055_(tail);
		Direction side=state.m_61143_(BedBlock.f_54117_);
		CompoundTag bed=new CompoundTag();
		bed.m_128356_("Foot",tail.m_121878_());
		bed.m_128405_("Facing",side.m_122416_());
		bed.m_128359_("Block",BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
		// Both receipts are built before anything is changed, and the reachability check that
		// follows also runs before any write, so a refused begin leaves scene and dogs untouched.
		bed.m_128365_("Real",receipt(level,owner,real,fake,scene));
		bed.m_128365_("Fake",receipt(level,owner,fake,fake,scene));
		if(!reachable(real,destination(bed,false))||!reachable(fake,destination(bed,true)))return false;
		scene.m_128359_("Mode",MODE);
		scene.m_128405_("Duration",800);
		scene.m_128365_("BedRest",bed);
		// Each dog's navigation is stopped and it is set to WATCH, so it passes unchanged's
		// non-resting test on the first tick, which also needs a matching KEY copy.
		for(companion dog:new companion[]{real,fake}){
			dog.m_21573_().m_26573_();
			dog.activity(activity.WATCH,2);
			dog.getPersistentData().m_128365_(KEY,bed.m_128469_(dog==fake?"Fake":"Real").m_6426_());
		}
		return true;
	}

	/**
	 * Returns false to end the scene. Every identity, health, pose and bed check runs again each
	 * call, before the phase logic.
	 */
	public static boolean tick(ServerLevel level,ServerPlayer owner,companion fake,CompoundTag scene){
		CompoundTag bed=scene.m_128469_("BedRest");
		companion real=find(level,bed.m_128469_("Real"));
		if(bed.m_128456_()||!unchanged(level,owner,real,bed.m_128469_("Real"))||!unchanged(level,owner,fake,bed.m_128469_("Fake"))||!sameBed(level,bed,real,fake))return false;
		int phase=bed.m_128451_("Phase");
		// The Age limit of 480 bounds only the walking phases; once both lie down, RestAge ends
		// the scene instead.
		if(phase<2&&scene.m_128451_("Age")>APPROACH_LIMIT)return false;
		Vec3 fakeSpot=destination(bed,true),realSpot=destination(bed,false);
		// Phase 0 has real wait while fake walks to its half. On arrival Resting is set before
		// lieDown, so the next unchanged call expects pose 22 and REST.
		if(phase==0){
			waitForTurn(real);
			if(!approach(level,fake,fakeSpot,scene.m_128451_("Age")))return false;
			if(arrived(fake,fakeSpot)){
				stopRoute(fake);
				bed.m_128469_("Fake").m_128379_("Resting",true);
				bed.m_128405_("Phase",1);
				lieDown(fake,bed,0);
			}
		}else if(phase==1){
			if(!closeToBed(fake,fakeSpot))return false;
			// Fake's pose frame advances one per tick up to 24 while real walks to the other half.
			lieDown(fake,bed,Math.min(24,fake.scenePoseFrame(0)+1));
			if(!approach(level,real,realSpot,scene.m_128451_("Age")))return false;
			if(arrived(real,realSpot)){
				stopRoute(real);
				bed.m_128469_("Real").m_128379_("Resting",true);
				bed.m_128405_("Phase",2);
				lieDown(real,bed,0);
			}
		}else{
			if(!closeToBed(real,realSpot)||!closeToBed(fake,fakeSpot))return false;
			// Example: frames run 1, 2, … and the scene ends on the tick RestAge reaches 260.
			// Fake's frame is held at 24 or more, so it stays at its settled pose.
			int frame=bed.m_128451_("RestAge")+1;
			bed.m_128405_("RestAge",frame);
			if(frame>=260)return false;
			lieDown(real,bed,frame);
			lieDown(fake,bed,Math.max(24,frame));
			fake.expression(cuddling.face(frame));
			fake.attention(owner.m_19879_());
		}
		// Stamps Sample with the current game time and recopies each receipt to its dog. controls
		// accepts only a stamp 0 to 3 ticks old, so a scene that stops ticking loses control
		// almost at once.
		for(companion dog:new companion[]{real,fake}){
			CompoundTag data=bed.m_128469_(dog==fake?"Fake":"Real");
			data.m_128356_("Sample",level.m_46467_());
			dog.getPersistentData().m_128365_(KEY,data.m_6426_());
		}
		fake.voiceResponsive(false);
		return true;
	}

	public static void finish(ServerLevel level,companion fake,CompoundTag scene){
		CompoundTag bed=scene.m_128469_("BedRest");
		// An empty bed tag means begin never succeeded, so there is nothing to undo.
		if(bed.m_128456_())return;
		companion real=find(level,bed.m_128469_("Real"));
		if(real!=null)release(real,bed.m_128469_("Real"));
		companion mimic=fake!=null?fake:find(level,bed.m_128469_("Fake"));
		if(mimic!=null)release(mimic,bed.m_128469_("Fake"));
	}

	public static boolean controls(companion dog){
		// An owner that cannot be found gives null, and safe then fails, so the dog is not
		// controlled.
		if(dog==null||!(dog.m_9236_()instanceof ServerLevel level))return false;
		CompoundTag bed=dog.getPersistentData().m_128469_(KEY);
		if(!bed.m_128403_("Token")||!bed.m_128403_("Owner")||!liberation.get(level.m_7654_()).ownsSharedBed(dog,bed.m_128342_("Token")))return false;
		ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(bed.m_128342_("Owner"));
		long delay=level.m_46467_()-bed.m_128454_("Sample");
		return delay>=0&&delay<=3&&unchanged(level,owner,dog,bed);
	}

	public static void recover(companion dog){
		if(!(dog.m_9236_()instanceof ServerLevel))return;
		CompoundTag bed=dog.getPersistentData().m_128469_(KEY);
		// Releases a dog still holding KEY data once no live scene keeps it updated.
		if(!bed.m_128456_()&&!controls(dog))release(dog,bed);
	}

	private static boolean ready(ServerPlayer owner,companion dog){
		// The empty KEY check stops a dog from joining a second scene while still marked by one.
		return safe(owner,dog)&&dog.scenePose()==0&&dog.actionTicks==0&&(dog.activity()==activity.FOLLOW||dog.activity()==activity.IDLE)
			&&dog.lastVoiceTick+80<dog.m_9236_().m_46467_()&&dog.getPersistentData().m_128469_(KEY).m_128456_();
	}

	private static boolean safe(ServerPlayer owner,companion dog){
		// Excludes dead, sleeping, spectating or recently hurt owners, and dogs that are busy,
		// mounted, leashed, targeting, burning, in fluid, or beyond the 144 distance measure from
		// the owner.
		return owner!=null&&owner.m_6084_()&&!owner.m_5833_()&&!owner.m_5803_()&&owner.f_20916_==0
			&&dog!=null&&dog.m_9236_()==owner.m_9236_()&&dog.m_6084_()&&dog.m_21805_()!=null&&!dog.monster()&&!dog.working()
			&&!dog.m_21827_()&&dog.funnyTick()==0&&!dog.m_20159_()&&!dog.m_20160_()&&!dog.m_21523_()&&dog.m_5448_()==null
			&&dog.f_20916_==0&&!dog.m_6060_()&&!dog.m_20072_()&&!dog.m_20077_()&&dog.m_20280_(owner)<=144.0
			&&!puppies.active(dog)&&!refuge.active(dog);
	}

	private static boolean unchanged(ServerLevel level,ServerPlayer owner,companion dog,CompoundTag bed){
		// Any health drop below the snapshot, any change to actionRevision, or a different owner,
		// dimension or token ends the scene. The Resting flag selects which pose and activity are
		// expected.
		return safe(owner,dog)&&bed.m_128403_("Dog")&&bed.m_128342_("Dog").equals(dog.m_20148_())
			&&bed.m_128403_("Owner")&&bed.m_128342_("Owner").equals(owner.m_20148_())
			&&bed.m_128403_("DogOwner")&&bed.m_128342_("DogOwner").equals(dog.m_21805_())
			&&bed.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
			&&dog.actionRevision==bed.m_128454_("Revision")&&dog.m_21223_()>=bed.m_128457_("Health")
			&&same(bed,dog.getPersistentData().m_128469_(KEY))&&dog.actionTicks>=0&&dog.actionTicks<=2
			&&(bed.m_128471_("Resting")?dog.scenePose()==cuddling.POSE&&dog.activity()==activity.REST
				:dog.scenePose()==0&&(dog.activity()==activity.WATCH||dog.activity()==activity.FOLLOW));
	}

	/**
	 * Stores what release needs to restore later: the activity ordinal, its ticks, the face and
	 * the attention target. Sample is refreshed by tick.
	 */
	private static CompoundTag receipt(ServerLevel level,ServerPlayer owner,companion dog,companion fake,CompoundTag scene){
		CompoundTag data=new CompoundTag();
		data.m_128362_("Token",scene.m_128342_("Token"));
		data.m_128362_("Dog",dog.m_20148_());
		data.m_128362_("Fake",fake.m_20148_());
		data.m_128362_("Owner",owner.m_20148_());
		data.m_128362_("DogOwner",dog.m_21805_());
		data.m_128359_("Dimension",level.m_46472_().m_135782_().toString());
		data.m_128356_("Revision",dog.actionRevision);
		data.m_128356_("Sample",level.m_46467_());
		data.m_128350_("Health",dog.m_21223_());
		data.m_128405_("Activity",dog.activity().ordinal());
		data.m_128405_("Ticks",dog.actionTicks);
		data.m_128405_("PreviousFace",dog.expression());
		if(dog.attention()!=null)data.m_128362_("Attention",dog.attention().m_20148_());
		return data;
	}

	private static boolean usable(ServerLevel level,BlockPos tail,companion real,companion fake){
		BlockState foot=level.m_8055_(tail);
		// Rejects non-bed blocks, head halves and beds whose BedBlock.f_49441_ property is set.
		// The same checks apply to the head half below.
		if(!(foot.m_60734_()instanceof BedBlock)||foot.m_61143_(BedBlock.f_49440_)!=BedPart.FOOT||foot.m_61143_(BedBlock.f_49441_))return false;
		BlockPos head=tail.m_121945_(foot.m_61143_(BedBlock.f_54117_));
		if(!level.m_46805_(head))return false;
		BlockState top=level.m_8055_(head);
		if(!top.m_60713_(foot.m_60734_())||top.m_61143_(BedBlock.f_49440_)!=BedPart.HEAD
			||top.m_61143_(BedBlock.f_54117_)!=foot.m_61143_(BedBlock.f_54117_)||top.m_61143_(BedBlock.f_49441_))return false;
		// Space above both bed halves must be free of blocks and other entities
		AABB space=new AABB(tail,head).m_82377_(0.6,0,0.6).m_82386_(0.5,0.5725,0.5).m_82363_(0,1.2,0);
		// Both halves must also pass the world-border check and hold no fluid.
		return level.m_6857_().m_61937_(tail)&&level.m_6857_().m_61937_(head)
			&&level.m_6425_(tail).m_76178_()&&level.m_6425_(head).m_76178_()
			&&!level.m_186434_(fake,space).iterator().hasNext()
			&&level.m_6249_(fake,space,e->e!=real&&e.m_6084_()&&!e.m_5833_()&&(e instanceof LivingEntity||e.m_5829_())).isEmpty();
	}

	private static boolean sameBed(ServerLevel level,CompoundTag bed,companion real,companion fake){
		// Rechecks the stored bed each tick, so a bed that is broken, replaced with another bed
		// type, turned or blocked ends the scene.
		BlockPos tail=BlockPos.m_122022_(bed.m_128454_("Foot"));
		if(!level.m_46805_(tail)||!usable(level,tail,real,fake))return false;
		BlockState state=level.m_8055_(tail);
		return state.m_61143_(BedBlock.f_54117_).m_122416_()==bed.m_128451_("Facing")
			&&BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString().equals(bed.m_128461_("Block"));
	}

	// Resting spot on the bed surface, shifted sideways to one half per dog
	private static Vec3 destination(CompoundTag bed,boolean guest){
		Direction side=Direction.m_122407_(bed.m_128451_("Facing"));
		Vec3 head=Vec3.m_82528_(side.m_122436_());
		Vec3 shoulder=new Vec3(head.f_82481_,0,-head.f_82479_);
		return Vec3.m_82539_(BlockPos.m_122022_(bed.m_128454_("Foot"))).m_82549_(head.m_82490_(.5))
			.m_82549_(shoulder.m_82490_(guest?.27:-.27)).m_82520_(0,9D/16D,0);
	}

	private static boolean reachable(companion dog,Vec3 spot){
		// A nearby dog with a clear line counts as reachable without a path, since short moves use
		// the move control directly.
		if(dog.m_20238_(spot)<2.25&&clearApproach((ServerLevel)dog.m_9236_(),dog,spot))return true;
		Path path=dog.m_21573_().m_7864_(BlockPos.m_274446_(spot).m_7494_(),1);
		return path!=null&&path.m_77403_();
	}

	private static boolean approach(ServerLevel level,companion dog,Vec3 spot,int age){
		dog.activity(activity.FOLLOW,2);
		if(arrived(dog,spot))return true;
		// If the scene's recorded route was replaced by other navigation that is still running,
		// approach fails rather than overriding it.
		Path route=routes.get(dog),current=dog.m_21573_().m_26570_();
		if(route!=null&&current!=route&&!dog.m_21573_().m_26571_())return false;
		// Close enough, checked both horizontally and vertically: drops the path and steers
		// straight to the spot at speed .55, but only with a clear line.
		if(dog.m_20182_().m_82546_(spot).m_165925_()<2.25&&Math.abs(dog.m_20186_()-spot.f_82480_)<1.1){
			if(!clearApproach(level,dog,spot))return false;
			stopRoute(dog);
			dog.m_21566_().m_6849_(spot.f_82479_,spot.f_82480_,spot.f_82481_,.55);
			return true;
		}
		// Re-paths when navigation is done or every 40 ticks of Age. The approach fails if any
		// node fails the level check used for bed candidates or the path is refused.
		if(dog.m_21573_().m_26571_()||age%40==0){
			Path path=dog.m_21573_().m_7864_(BlockPos.m_274446_(spot).m_7494_(),1);
			if(path==null||!path.m_77403_())return false;
			for(int point=0;point<path.m_77398_();point++)if(!level.m_46805_(path.m_77375_(point).m_77288_()))return false;
			if(!dog.m_21573_().m_26536_(path,.8))return false;
			routes.put(dog,dog.m_21573_().m_26570_());
		}
		return true;
	}

	private static boolean clearApproach(ServerLevel level,companion dog,Vec3 spot){
		Vec3 start=dog.m_20182_().m_82520_(0,.9,0),end=spot.m_82520_(0,.9,0);
		// Casts from 0.9 above the dog to 0.9 above the spot against colliders and any fluid. Any
		// hit means blocked.
		return level.m_45547_(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,dog)).m_6662_()==HitResult.Type.MISS;
	}

	private static boolean arrived(companion dog,Vec3 spot){
		return dog.m_20096_()&&Math.abs(dog.m_20186_()-spot.f_82480_)<.09&&dog.m_20182_().m_82546_(spot).m_165925_()<.0064;
	}

	/**
	 * Looser than arrived (0.04 against 0.0064 horizontally, 0.12 against 0.09 vertically), so
	 * small drift while lying does not end the scene.
	 */
	private static boolean closeToBed(companion dog,Vec3 spot){
		return dog.m_20096_()&&Math.abs(dog.m_20186_()-spot.f_82480_)<.12&&dog.m_20182_().m_82546_(spot).m_165925_()<.04;
	}

	private static void waitForTurn(companion dog){
		dog.activity(activity.WATCH,2);
	}

	private static void lieDown(companion dog,CompoundTag bed,float frame){
		dog.activity(activity.REST,2);
		dog.scenePerformance(cuddling.POSE,(int)frame);
		if(dog.isImpostor())dog.expression(cuddling.face((int)frame));
		// Faces the opposite of the stored facing for all rotations, and zeroes horizontal
		// velocity while keeping vertical motion, so the dog settles in place.
		float yaw=Direction.m_122407_(bed.m_128451_("Facing")).m_122424_().m_122435_();
		dog.m_146922_(yaw);
		dog.m_5618_(yaw);
		dog.m_5616_(yaw);
		dog.m_146926_(0);
		dog.m_20334_(0,dog.m_20184_().f_82480_,0);
	}

	private static void stopRoute(companion dog){
		Path path=routes.remove(dog);
		// Stops navigation only when the current path is the one this scene started.
		if(path!=null&&dog.m_21573_().m_26570_()==path)dog.m_21573_().m_26573_();
	}

	private static companion find(ServerLevel level,CompoundTag data){
		if(!data.m_128403_("Dog"))return null;
		// Searches every level by the stored Dog UUID, so a dog that changed dimension is still
		// found and released.
		for(ServerLevel world:level.m_7654_().m_129785_())if(world.m_8791_(data.m_128342_("Dog"))instanceof companion dog)return dog;
		return null;
	}

	private static boolean same(CompoundTag a,CompoundTag b){
		// A token, dog and revision match identifies the same scene instance. Other fields may
		// differ, since Sample and Resting change over time.
		return a.m_128403_("Token")&&b.m_128403_("Token")&&a.m_128342_("Token").equals(b.m_128342_("Token"))
			&&a.m_128403_("Dog")&&b.m_128403_("Dog")&&a.m_128342_("Dog").equals(b.m_128342_("Dog"))
			&&a.m_128454_("Revision")==b.m_128454_("Revision");
	}

	private static void release(companion dog,CompoundTag bed){
		// A dog holding data from a different scene or revision is left alone.
		if(!same(bed,dog.getPersistentData().m_128469_(KEY)))return;
		boolean current=dog.actionRevision==bed.m_128454_("Revision");
		if(dog.scenePose()==cuddling.POSE)dog.scenePose(0);
		// Full restore only when no newer action has bumped the revision. Otherwise only the route
		// entry is dropped.
		if(current){
			stopRoute(dog);
			// The activity is restored only if the dog is still in a scene activity. An
			// out-of-range stored ordinal falls back to FOLLOW.
			if(dog.actionTicks>=0&&dog.actionTicks<=2&&(dog.activity()==activity.REST||dog.activity()==activity.FOLLOW||dog.activity()==activity.WATCH)){
				int value=bed.m_128451_("Activity");
				dog.activity(value>=0&&value<activity.values().length?activity.values()[value]:activity.FOLLOW,bed.m_128451_("Ticks"));
			}
			if(dog.isImpostor()&&(dog.expression()==1||dog.expression()==11))dog.expression(bed.m_128451_("PreviousFace"));
			Entity provisional=dog.m_9236_().m_6815_(dog.attentionId());
			boolean owned=provisional!=null&&bed.m_128403_("Owner")&&provisional.m_20148_().equals(bed.m_128342_("Owner"));
			// Attention is restored only while it still points at the owner, so a target set by
			// later code is kept; a missing or dead previous target gives -1.
			if(owned){
				Entity previous=bed.m_128403_("Attention")&&dog.m_9236_()instanceof ServerLevel world
					?world.m_8791_(bed.m_128342_("Attention")):null;
				dog.attention(previous!=null&&previous.m_6084_()?previous.m_19879_():-1);
			}
		}else{
			routes.remove(dog);
		}
		dog.getPersistentData().m_128473_(KEY);
	}
}
