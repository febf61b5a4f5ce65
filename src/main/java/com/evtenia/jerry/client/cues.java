/*
 * Keeps one feedback state per companion and per tom entity on the client and advances it once per
 * client tick. The state is later read back through the age methods for drawing. Each tick first
 * drops all state when the client level object has changed, then prunes stale entries, then feeds
 * every loaded tom and companion its current cue, activity and audibility. Whenever a feedback
 * update returns true, the jerry ACTIVATION sound is played locally. Both maps and the world field
 * are shared static state, touched only from this tick handler and the age readers.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;
import com.evtenia.jerry.jerry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public final class cues {
    /**
     * Keys are held weakly, so an entity that nothing else references can drop out even before the
     * removal pass in tick runs.
     */
    private static final Map<companion, feedback> CUES = new WeakHashMap<>();
    private static final Map<tom, feedback> TOM_CUES = new WeakHashMap<>();
    /**
     * Level the maps were last filled for, compared by identity each tick so entries never carry
     * over into another level.
     */
    private static ClientLevel world;

    private cues() {
    }

    /**
     * Returns 0, meaning no symbol, when the dog ignores voice, fails m_6084_, is a monster, is
     * rummagingHidden or is not hearing. Otherwise it returns dog.cue(), except that a cue of 0
     * becomes 3 when SHOW_MIC is on: cue 0 with SHOW_MIC true gives 3, and with it false gives 0.
     */
    static int kind(companion dog) {
        if (!dog.respondsToVoice() || !dog.m_6084_() || dog.monster() || dog.rummagingHidden()) {
            return 0;
        }
        if (!dog.hearing()) {
            return 0;
        }
        int cue = dog.cue();
        // with no cue, show the idle microphone symbol if enabled
        return cue == 0 && config.SHOW_MIC.get()
                ? 3
                : cue;
    }

    /**
     * Yields 0 for a dog that has no feedback yet, as before its first tick pass; otherwise the
     * age comes from the current kind, the dog's f_19797_ count and the partial tick.
     */
    static float age(companion dog, float partial) {
        feedback state = CUES.get(dog);
        return state == null
                ? 0F
                : state.age(kind(dog), dog.f_19797_, partial);
    }

    /**
     * Unlike the dog version, the raw tom.cue() is passed through without any kind filtering.
     */
    static float age(tom tom, float partial) {
        feedback state = TOM_CUES.get(tom);
        return state == null
                ? 0F
                : state.age(tom.cue(), tom.f_19797_, partial);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so this filter handles each tick
        // exactly once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft game = Minecraft.m_91087_();
        // The clear runs before the null check below, so leaving a level, which makes f_91073_
        // null, also empties both maps.
        if (world != game.f_91073_) {
            CUES.clear();
            TOM_CUES.clear();
            world = game.f_91073_;
        }
        // With no level, no f_91074_, or m_91104_ true, no feedback advances and no sound plays.
        if (world == null || game.f_91074_ == null || game.m_91104_()) {
            return;
        }
        // Removes entries whose entity reports m_213877_ or now belongs to another level.
        CUES.keySet().removeIf(
                key -> key.m_213877_()
                        || key.m_9236_() != world);
        TOM_CUES.keySet().removeIf(
                key -> key.m_213877_()
                        || key.m_9236_() != world);
        for (Entity entity : world.m_104735_()) {
            if (entity instanceof tom tom) {
                boolean active = tom.m_6084_()
                        && tom.listeningTicks() > 0;
                // The range check compares m_20280_ against HEARING_RANGE squared, so a range of 8
                // allows values up to 64.
                boolean audible = active
                        && tom.canListenTo(game.f_91074_)
                        && tom.m_20280_(game.f_91074_) <= Math.pow(
                                config.HEARING_RANGE.get(),
                                2D
                        )
                        && tom.m_142582_(game.f_91074_);
                // A missing entry is created on first sight and then updated at once; the sound
                // plays only when update returns true.
                if (TOM_CUES.computeIfAbsent(
                        tom,
                        key -> new feedback()
                ).update(
                        tom.cue(),
                        active,
                        audible,
                        tom.f_19797_
                )) {
                    game.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119755_(
                                    jerry.ACTIVATION.get(),
                                    1F,
                                    .8F
                            )
                    );
                }
            }
            // This is a separate if, not else if, so both checks run for every entity.
            if (entity instanceof companion dog) {
                int symbol = kind(dog);
                // Unlike kind, this ignores respondsToVoice and rummagingHidden, so a dog can
                // count as listening while showing no symbol.
                boolean listening = dog.m_6084_()
                        && !dog.monster()
                        && dog.hearing();
                boolean listener = dog.canListenTo(game.f_91074_);
                // Requiring symbol > 0 means a dog that shows nothing is never audible, even when
                // it is in range and in sight.
                boolean audible = symbol > 0
                        && listener
                        && dog.m_20280_(game.f_91074_) <= Math.pow(
                                config.HEARING_RANGE.get(),
                                2D
                        )
                        && dog.m_142582_(game.f_91074_);
                if (CUES.computeIfAbsent(
                        dog,
                        key -> new feedback()
                ).update(
                        symbol,
                        listening,
                        audible,
                        dog.f_19797_
                )) {
                    game.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119755_(
                                    jerry.ACTIVATION.get(),
                                    1F,
                                    .8F
                            )
                    );
                }
            }
        }
    }

}
