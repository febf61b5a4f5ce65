/*
 * Drives client-side cutscene presentation from server cues: a scene sets a camera entity, a tint
 * mode and a tick length, and a separate cat-light cue eases a world-lighting effect in and out.
 * The client tick handler counts these timers down, swaps the viewpoint, and restores the player's
 * camera type and HUD state when a scene ends. Render events then apply either prepared world
 * lighting, a post-processing chain, or flat GUI washes, chosen by the active tint. Input is
 * frozen while a fade or camera scene runs, and any lighting failure tears down shader state.
 */
package com.evtenia.jerry.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.evtenia.jerry.ai.recollection;
import com.evtenia.jerry.jerry;
import com.evtenia.jerry.network.cuesheet;
import com.evtenia.jerry.sounds;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Authored client direction for scripted scenes. */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class effects {

    /**
     * camera is an entity id, and -1 means no camera takeover; ticks and catTicks are countdowns
     * that reach 0 when their effect ends.
     */
    private static int camera = -1,tint,ticks,catTint,catTicks;
    private static float catWarmth,catTargetWarmth,previousCatWarmth,catStrength,previousCatStrength;
    private static int blackTicks, blackHold, flareLength;
    private static CameraType previousCameraType;
    private static boolean previousHudHidden;
    private static PostChain shader;
    private static RenderTarget sceneDepth;
    private static com.mojang.blaze3d.shaders.Uniform catWarmthUniform;
    private static int shaderTint=-1,width,height;

    /**
     * Returns 0 unless either the cat tint or the scene tint is 6; otherwise the raw warmth is
     * clamped to 0..1.
     */
    static float catWarmth() {return catTint!=6&&tint!=6?0f:Mth.m_14036_(catWarmth,0f,1f);}

    static boolean transitioning() {return blackHold>0||blackTicks>0;}

    /** Removes any remaining fade. */
    public static void cut(int ticks) {blackHold=0;blackTicks=0;}

    /** Applies server-authored cinematic direction to this client. */
    public static void accept(cuesheet.Scene scene) {
        // Scene length is clamped to 0..2400, so 3000 becomes 2400. flareLength keeps the starting
        // length so the flare age can be measured from scene start. An incoming tint of 3 is
        // stored as 0.
        camera=scene.camera();tint=scene.tint()==3?0:scene.tint();ticks=Math.max(0,Math.min(2400,scene.ticks()));flareLength=ticks;
        voice(scene.sound());
        // A zero-length scene ends any running one immediately and also clears cat light.
        if(ticks==0)reset();
    }

    /** Applies a cinematic lighting-only color change for feline-led encounters. */
    public static void catLight(cuesheet.CatLight event) {
        // Duration is clamped to 0..60 ticks; zero, or any tint other than 1 or 6, removes the
        // light instead.
        int duration=Math.max(0,Math.min(60,event.ticks()));
        if(duration==0||event.tint()!=1&&event.tint()!=6)clearCatLight();
        else {
            float warmth=event.tint()==6&&Float.isFinite(event.warmth())?Mth.m_14036_(event.warmth(),0f,1f):0f;
            // When no light is running, warmth snaps to the new value instead of easing from a
            // stale one; a running light only gets a new target.
            if(catTicks<=0) {previousCatWarmth=warmth;catWarmth=warmth;}
            catTargetWarmth=warmth;catTint=event.tint();catTicks=duration;
        }
    }

    /** Disposes chapter-only world-light targets when the authored illumination ends. */
    private static void clearCatLight() {
        environs.close();catTicks=0;catTint=0;catTargetWarmth=0;previousCatWarmth=0;catWarmth=0;previousCatStrength=0;catStrength=0;
        // The shared post chain is closed here only when no scene is running and the chain was
        // built for a cat-light tint, so a scene's own shader survives.
        if(ticks<=0&&shader!=null&&(shaderTint==1||shaderTint==6)){closeShader();shaderTint=-1;catWarmthUniform=null;}
    }

    /** @param voice sound name to play, if the loaded resources define it */
    public static void voice(String voice) {
        // Unknown names resolve to blank and are ignored. Playback also needs the sound manager to
        // have at least one loaded variant.
        voice=sounds.name(voice);if(voice.isBlank())return;
        var manager=Minecraft.m_91087_().m_91106_();
        var sound=manager.m_120384_(jerry.id(voice));
        if(sound!=null&&sound.m_7789_()>0)
            manager.m_120367_(SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(jerry.id(voice)),1f,1f));
    }

    private static void reset() {reset(true);}

    private static void closeShader() {if(shader!=null)shader.close();if(sceneDepth!=null)sceneDepth.m_83930_();shader=null;sceneDepth=null;}

    /** Rebuilds shader-owned targets after the game rebuilds render targets. */
    static void reload() {closeShader();shaderTint=-1;catWarmthUniform=null;environs.reload();}

    /**
     * force=false is used when a scene times out, so an ongoing cat light keeps fading on its own
     * schedule.
     */
    private static void reset(boolean force) {
        var game=Minecraft.m_91087_();
        if(previousCameraType!=null){
            game.f_91066_.m_92157_(previousCameraType);
            game.f_91066_.f_92062_=previousHudHidden;
            previousCameraType=null;
            if(game.f_91074_!=null)game.m_91118_(game.f_91074_);
        }
        closeShader();shaderTint=-1;catWarmthUniform=null;camera=-1;tint=0;ticks=0;
        if(force)clearCatLight();
    }

    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // The handler runs once per tick, at the end phase.
        if(event.phase!=net.minecraftforge.event.TickEvent.Phase.END)return;
        var game=Minecraft.m_91087_();
        // Let the solid black overlay persist while a world is still building behind it.
        if(blackHold>0&&!game.m_91104_())blackHold--;
        // The timed fade also waits while the level-receiving screen is open, so it does not run
        // out before the world appears.
        if(blackTicks>0&&!game.m_91104_()&&!(game.f_91080_ instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen))blackTicks--;
        // Without a connection both fades are dropped, so a disconnect cannot leave the screen
        // black.
        if(game.m_91403_()==null)blackTicks=blackHold=0;
        if(game.f_91074_==null||game.f_91073_==null){reset();return;}
        if(!game.m_91104_()) {
            previousCatWarmth=catWarmth;
            // Warmth and strength move 0.08 per unpaused tick, so a full 0→1 change takes 13
            // ticks. The previous values are kept for per-frame interpolation.
            catWarmth=Mth.m_14121_(catWarmth,catTargetWarmth,0.08f);
            previousCatStrength=catStrength;
            if(catTicks>0)catTicks--;
            // Retire the prepared light only after it fades out, avoiding a sudden cut at the end.
            catStrength=Mth.m_14121_(catStrength,catTicks>0?1f:0f,0.08f);
            // After catTicks hits 0, strength falls from 1 to 0 over 13 ticks before the light is
            // cleared.
            if(catTicks==0&&catStrength==0f&&catTint!=0)clearCatLight();
        }
        // When the scene runs out, reset restores the camera itself, so the return skips the
        // restore branch below.
        if(ticks>0&&!game.m_91104_()&&--ticks==0){reset(false);return;}
        if(camera>=0&&ticks>0) {
            Entity actor=game.f_91073_.m_6815_(camera);
            if(actor!=null){
                // The player's camera type and HUD flag are captured only once per scene, so
                // re-forcing them each tick cannot overwrite the saved values. If the entity is
                // not loaded, nothing changes that tick.
                if(previousCameraType==null){previousCameraType=game.f_91066_.m_92176_();previousHudHidden=game.f_91066_.f_92062_;}
                game.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                game.f_91066_.f_92062_=true;
                game.m_91118_(actor);
            }
        } else if(previousCameraType!=null){
            game.f_91066_.m_92157_(previousCameraType);
            game.f_91066_.f_92062_=previousHudHidden;
            previousCameraType=null;
            game.m_91118_(game.f_91074_);
        }
    }

    @SubscribeEvent
    public static void input(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
        // Freezes movement during any black fade or active camera scene.
        if((blackHold>0||blackTicks>0)||(camera>=0&&ticks>0)){
            var input=event.getInput();
            // Clears both movement impulses and both boolean input flags, so the player stands
            // still while the view is elsewhere.
            input.f_108566_=0f;input.f_108567_=0f;input.f_108573_=false;input.f_108572_=false;
        }
    }
    @SubscribeEvent
    public static void hideParticipants(net.minecraftforge.client.event.RenderPlayerEvent.Pre event) {
        // Players are hidden only while a camera scene runs in the recollection.MEMORY dimension.
        if(camera>=0&&ticks>0&&event.getEntity().m_9236_().m_46472_().equals(recollection.MEMORY))event.setCanceled(true);
    }
    @SubscribeEvent
    public static void blockOverlay(net.minecraftforge.client.event.RenderBlockScreenEffectEvent event) {
        if(camera>=0&&ticks>0&&event.getPlayer().m_9236_().m_46472_().equals(recollection.MEMORY))event.setCanceled(true);
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Lighting is prepared after cutout blocks and drawn after the level.
        int activeTint=ticks>0?tint:catStrength>0f?catTint:0;
        // A scene's tint takes priority while it runs; otherwise the cat tint applies while its
        // strength is above 0. For example, ticks=0, catStrength=0.3 and catTint=6 give 6.
        if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // Any preparation from the last frame is cleared first, so a light that has ended is
            // not drawn.
            environs.clearPreparation();
            if(activeTint==1||activeTint==6)try(environs.PreparationState ignored=new environs.PreparationState()){
                // Strength is a full 1 during a scene and the interpolated fade otherwise; warmth
                // is only passed for tint 6.
                try{environs.prepare(event,activeTint==6?Mth.m_14179_(event.getPartialTick(),previousCatWarmth,catWarmth):0f,ticks>0?1f:Mth.m_14179_(event.getPartialTick(),previousCatStrength,catStrength));}
                catch(Exception failure){lightingFailed(failure);}
            }
            return;
        }
        // Tints 3, 5, 8 and 9 are flat GUI washes drawn elsewhere, so they need no world pass.
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL||activeTint==0||activeTint==3||activeTint==5||activeTint==8||activeTint==9)return;
        var game=Minecraft.m_91087_();
        try {
            if(activeTint==2&&atmosphere.holdingNearby())return;
            if(activeTint==7&&atmosphere.arrivalNearby())return;
            if(activeTint==1||activeTint==6){environs.render(event);return;}
            // One chain is shared, so a change of tint closes the old chain before the new one is
            // loaded.
            if(shader!=null&&shaderTint!=activeTint){closeShader();catWarmthUniform=null;}
            if(shader==null){
                shader=new PostChain(game.m_91097_(),game.m_91098_(),game.m_91385_(),jerry.id(
                    activeTint==2?"shaders/post/ritual_climax.json":activeTint==7?"shaders/post/pickles_arrival.json":activeTint==4?"shaders/post/memory.json":activeTint==6?"shaders/post/cat_threat.json":"shaders/post/watcher.json"));
                if(activeTint==6){PostPass warmthPass=shader.m_110042_("jerry:cat_threat",shader.m_110036_("cat_cold"),game.m_91385_());catWarmthUniform=warmthPass.m_110074_().m_108952_("Warmth");}
                // Zeroing the stored size forces the resize step below on first use.
                shaderTint=activeTint;width=0;height=0;
            }
            if(width!=game.m_91268_().m_85441_()||height!=game.m_91268_().m_85442_()){
                // Resize the chain and drop the depth copy when the window size changes.
                width=game.m_91268_().m_85441_();height=game.m_91268_().m_85442_();shader.m_110025_(width,height);
                // The depth copy is made to the old size, so it is dropped and rebuilt at the new
                // size.
                if(sceneDepth!=null){sceneDepth.m_83930_();sceneDepth=null;}
            }
            if(catWarmthUniform!=null)catWarmthUniform.m_5985_(Mth.m_14179_(event.getPartialTick(),previousCatWarmth,catWarmth));
            // Keep the main target's depth buffer intact across the post chain.
            RenderTarget main=game.m_91385_();
            if(sceneDepth==null)sceneDepth=new TextureTarget(main.f_83915_,main.f_83916_,true,Minecraft.f_91002_);
            sceneDepth.m_83945_(main);
            // The chain writes into the main target, so its depth is copied aside first and
            // restored in finally, even if processing throws. The main target is then rebound for
            // the rest of the frame.
            try{shader.m_110023_(event.getPartialTick());}finally{main.m_83945_(sceneDepth);main.m_83947_(false);}
        } catch(Exception failure){lightingFailed(failure);}
    }

    private static void lightingFailed(Exception failure) {
        LogUtils.getLogger().warn("Could not load chapter lighting",failure);
        // Drops the scene tint and cat light so the failing effect is not retried each frame, and
        // rebinds the main target in case the chain left another bound.
        closeShader();catWarmthUniform=null;tint=0;clearCatLight();Minecraft.m_91087_().m_91385_().m_83947_(false);
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        // A black fade covers everything and suppresses scene washes.
        if(blackHold>0||blackTicks>0){black(event.getGuiGraphics());return;}
        if(ticks<=0)return;
        var game=Minecraft.m_91087_();
        int w=game.m_91268_().m_85445_(),h=game.m_91268_().m_85446_();
        if(tint==3)event.getGuiGraphics().m_280509_(0,0,w,h,0xff000000);
        if(tint==5)event.getGuiGraphics().m_280509_(0,0,w,h,0xffffffff);
        // The flare age counts from scene start, with the partial tick added for smooth per-frame
        // motion.
        if(tint==8||tint==9)event.getGuiGraphics().m_280509_(0,0,w,h,flare(flareLength-ticks+event.getPartialTick()));
        if(tint==4) {
            // Tint 4 darkens the top and bottom fifth of the screen with gradients that fade
            // toward the middle.
            event.getGuiGraphics().m_280024_(0,0,w,h/5,0xa0000000,0);
            event.getGuiGraphics().m_280024_(0,h*4/5,w,h,0,0xa0000000);
        }
    }

    /** Red flare color for the given age: tint 8 rises quickly and fades, other tints rise and hold. */
    private static int flare(float age) {
        // With tint 8, age 3.5 gives 12.25/49=0.25 and alpha 64, and age 14 gives 0.5 and alpha
        // 128. Other tints reach full strength at age 46, so age 23 gives 0.25 and alpha 59.
        float amount=tint==8?age<7f?age*age/49f:age<12f?1f:Math.max(0f,1f-(age-12f)/4f):age<46f?age*age/2116f:1f;
        int alpha=Math.round(Mth.m_14036_(amount,0f,1f)*(tint==8?255:235));
        return (alpha<<24)|0xf0200c;
    }

    @SubscribeEvent
    public static void loadingOverlay(net.minecraftforge.client.event.ScreenEvent.Render.Post event) {
        // Covers open screens with the black fade as well.
        if(blackHold>0||blackTicks>0)black(event.getGuiGraphics());
    }

    /** Draws the fade at the end of the frame, so it also shows while the HUD is hidden. */
    @SubscribeEvent
    public static void hiddenHudCut(net.minecraftforge.event.TickEvent.RenderTickEvent event) {
        if(event.phase==net.minecraftforge.event.TickEvent.Phase.END&&(blackHold>0||blackTicks>0||ticks>0&&tint==5)) {
            var game=Minecraft.m_91087_();
            // Builds its own graphics context from the render buffers, because no GUI event
            // supplies one here.
            var graphics=new GuiGraphics(game,game.m_91269_().m_110104_());
            var matrix=RenderSystem.getModelViewStack();
            matrix.m_85836_();
            matrix.m_166856_();
            // The model-view stack is reset and pushed toward the GUI far plane so the wash lands
            // in front of anything drawn this frame. It is popped and reapplied afterward.
            matrix.m_252880_(0,0,1000-net.minecraftforge.client.ForgeHooksClient.getGuiFarPlane());
            RenderSystem.applyModelViewMatrix();
            wash(graphics,blackHold>0||blackTicks>0?0xff000000:0xffffffff);
            // Flushes the batched fill before the model-view matrix is restored.
            graphics.m_280262_();
            matrix.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void black(GuiGraphics graphics) {
        wash(graphics,0xff000000);
    }

    private static void wash(GuiGraphics graphics,int color) {
        var window=Minecraft.m_91087_().m_91268_();
        graphics.m_280168_().m_85836_();
        // The 1000 z offset keeps the wash above other GUI layers drawn in the same pass.
        graphics.m_280168_().m_252880_(0,0,1000);
        graphics.m_280509_(0,0,window.m_85445_(),window.m_85446_(),color);
        graphics.m_280168_().m_85849_();
    }
}
