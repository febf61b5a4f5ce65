/*
 * Supplies meshes, animations and textures for cub entities, switching between puppy and grown
 * resources by the cub's state. prepare loads the puppy geometry, puppy animations and the grown
 * mesh lazily and reloads them whenever assets.generation() changes. It also writes them into
 * GeckoLibCache under fixed locations, which the resource getters then return. setCustomAnimations
 * adjusts a few bones after the normal pass and hands their final poses to anatomy. The class also
 * registers the cub renderer on the client mod event bus.
 */
package com.evtenia.jerry.client;

import com.google.gson.JsonParser;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.cub;
import com.evtenia.jerry.internal.animation.cache.GeckoLibCache;
import com.evtenia.jerry.internal.animation.cache.object.BakedGeoModel;
import com.evtenia.jerry.internal.animation.core.animation.AnimationState;
import com.evtenia.jerry.internal.animation.core.state.BoneSnapshot;
import com.evtenia.jerry.internal.animation.loading.json.raw.Model;
import com.evtenia.jerry.internal.animation.loading.object.BakedAnimations;
import com.evtenia.jerry.internal.animation.loading.object.BakedModelFactory;
import com.evtenia.jerry.internal.animation.loading.object.GeometryTree;
import com.evtenia.jerry.internal.animation.model.GeoModel;
import com.evtenia.jerry.internal.animation.renderer.GeoEntityRenderer;
import com.evtenia.jerry.internal.animation.util.JsonUtil;
import com.evtenia.jerry.jerry;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class whelp extends GeoModel<cub> {
    private static final ResourceLocation MODEL = jerry.id("geo/puppy.geo.json");

    private static final ResourceLocation ANIMATION = jerry.id("animations/puppy.animation.json");
    /**
     * This location serves only as a cache key. prepare stores the mesh read from
     * geo/jerry.geo.json under it, and getModelResource returns it for grown cubs.
     */
    private static final ResourceLocation ADULT = jerry.id("geo/puppyadult.geo.json");
    /**
     * generation starts at -1 and model starts null, so the first prepare always loads.
     */
    private int generation = -1; private BakedGeoModel model; private BakedGeoModel adult; private BakedAnimations animations;
    private void prepare(){
        if(generation != assets.generation() || model == null){
            // Each mesh is parsed as raw geo JSON, turned into a GeometryTree and baked by the
            // factory for the jerry namespace.
            try{ResourceManager m=Minecraft.m_91087_().m_91098_();try(BufferedReader r=m.m_215597_(MODEL)){model=BakedModelFactory.getForNamespace("jerry").constructGeoModel(GeometryTree.fromModel(JsonUtil.GEO_GSON.fromJson(r,Model.class)));}
            try(BufferedReader r=m.m_215597_(ANIMATION)){animations=JsonUtil.GEO_GSON.fromJson(JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("animations"),BakedAnimations.class);} 
            try(BufferedReader r=m.m_215597_(jerry.id("geo/jerry.geo.json"))){adult=BakedModelFactory.getForNamespace("jerry").constructGeoModel(GeometryTree.fromModel(JsonUtil.GEO_GSON.fromJson(r,Model.class)));}
            // This is set only after all three reads succeed. An IOException skips it, so the next
            // call retries the whole load.
            generation=assets.generation();
            }catch(IOException e){throw new IllegalStateException("Unable to load puppy assets",e);}
        }
        // Runs on every call, not just after a load, so the cache holds these three entries
        // whenever a getter's location is looked up.
        GeckoLibCache.getBakedModels().put(MODEL,model);GeckoLibCache.getBakedAnimations().put(ANIMATION,animations);GeckoLibCache.getBakedModels().put(ADULT,adult);
    }
    @Override public ResourceLocation getModelResource(cub object) { prepare();return object.grown() ? ADULT : MODEL; }
    /**
     * Grown cubs share the animation file supplied by assets; only puppies use this model's own
     * animations.
     */
    @Override public ResourceLocation getAnimationResource(cub object) { prepare();return object.grown() ? assets.animations() : ANIMATION; }

    @Override
    public ResourceLocation getTextureResource(cub object) {
        // Grown dogs use the adult textures; puppies pick a face texture from their current state.
        if(object.grown())return assets.texture(object.mood()==1?"entity/furious":"entity/normal");return assets.texture("entity/puppy/"+face(object));
    }

    /**
     * Checks run in priority order, so an angry or afraid mood beats runt, posture, petting and
     * blinking. floorMod keeps the blink phase in 0 to 96 even for a negative UUID hash: age 10
     * with hash -12 gives 95, so the eyes stay open.
     */
    private static String face(cub puppy){
        if(puppy.mood()==1)return"angry";
        if(puppy.mood()==2)return"afraid";
        if(puppy.runt())return"runt";
        if(puppy.posture()==2)return"sleep";
        if(puppy.posture()==1)return"drowsy";
        // A sitting puppy closes its eyes while a nearby companion is interacting with it.
        boolean petted=puppy.m_21825_()&&!puppy.m_9236_().m_6443_(companion.class,puppy.m_20191_().m_82400_(3),j->j.puppyInteractionTarget()==puppy.m_19879_()&&j.puppyInteractionTick()>=0).isEmpty();
        if(petted)return"sleep";
        // Blink for 3 of every 97 ticks, offset per entity by its UUID.
        return Math.floorMod(puppy.f_19797_+puppy.m_20148_().hashCode(),97)<3?"sleep":"puppy";
    }

    /**
     * Base processing runs first, and these bone edits then overwrite it. A runt's root is scaled
     * to 0.8 and moved by 24*(0.8-1) = -4.8 in y, while other cubs get scale 1 and offset 0. Bones
     * missing from the model are skipped. The afraid tremble is the sine of age plus partial tick
     * times 1.8, scaled to at most 0.045.
     */
    @Override
    public void setCustomAnimations(cub animatable, long instanceId, AnimationState<cub> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Runts render smaller, shifted down so they stay on the ground.
        com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone root=getAnimationProcessor().getBone("root");if(root!=null){float scale=animatable.runt()?0.8f:1.0f;root.setScaleX(scale);root.setScaleY(scale);root.setScaleZ(scale);root.setPosY(24.0f*(scale-1.0f));} 
        // Keep body_base at its rest pose.
        com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone body=getAnimationProcessor().getBone("body_base");if(body!=null){body.updateRotation(0,0,0);body.updatePosition(0,0,0);} 
        // Afraid puppies tuck their tail and tremble their head.
        com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone tail=getAnimationProcessor().getBone("tail");if(tail!=null&&animatable.mood()==2)tail.setRotX(1.1f);com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone head=getAnimationProcessor().getBone("head");if(head!=null&&animatable.mood()==2)head.setRotZ((float)Math.sin((animatable.f_19797_+animationState.getPartialTick())*1.8)*0.045f);
        // Remember the final poses of these bones for the bedside rest pose.
        Map<String, BoneSnapshot> snapshots=animatable.getAnimatableInstanceCache().getManagerForId(instanceId).getBoneSnapshotCollection();for(String name:new String[]{"root","tail","head","body_base"}){com.evtenia.jerry.internal.animation.core.animatable.model.CoreGeoBone bone=getAnimationProcessor().getBone(name);if(bone!=null)anatomy.rememberBedsidePose(bone,snapshots.get(name));}
    } @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(cub.TYPE, context -> new GeoEntityRenderer<>(context, new whelp()) {});
    }
}
