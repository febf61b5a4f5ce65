// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, registered in the sound registry, for running the mod without the game.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * This stub declares only the sounds listed below, while the game's class declares every vanilla
 * sound, so any other field the mod uses will not compile against it.
 */
public final class SoundEvents {
    /**
     * The game declares this one as a registry holder rather than a plain SoundEvent, but here it
     * is a plain event like the rest.
     */
    public static final SoundEvent f_11705_ = register("ambient.cave");
    public static final SoundEvent f_11747_ = register("block.chest.close");
    public static final SoundEvent f_11749_ = register("block.chest.open");
    public static final SoundEvent f_11778_ = register("block.chain.break");
    public static final SoundEvent f_11785_ = register("entity.cat.ambient");
    public static final SoundEvent f_11787_ = register("entity.cat.death");
    public static final SoundEvent f_11789_ = register("entity.cat.hiss");
    public static final SoundEvent f_11792_ = register("entity.cat.purr");
    public static final SoundEvent f_11794_ = register("block.chain.place");
    public static final SoundEvent f_11874_ = register("entity.elder_guardian.curse");
    public static final SoundEvent f_11912_ = register("entity.item.break");
    public static final SoundEvent f_11913_ = register("entity.fox.bite");
    public static final SoundEvent f_11917_ = register("entity.generic.splash");
    public static final SoundEvent f_11936_ = register("block.gravel.break");
    public static final SoundEvent f_11937_ = register("block.gravel.hit");
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    public static final SoundEvent f_12055_ = register("block.iron_door.close");
    public static final SoundEvent f_12056_ = register("block.iron_door.open");
    public static final SoundEvent f_12288_ = register("entity.player.burp");
    public static final SoundEvent f_12314_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12316_ = register("entity.player.attack.sweep");
    public static final SoundEvent f_12319_ = register("entity.player.big_fall");
    public static final SoundEvent f_12322_ = register("entity.player.death");
    public static final SoundEvent f_12404_ = register("entity.skeleton.ambient");
    public static final SoundEvent f_12450_ = register("entity.warden.heartbeat");
    public static final SoundEvent f_12617_ = register("entity.wolf.ambient");
    public static final SoundEvent f_12618_ = register("entity.wolf.howl");
    public static final SoundEvent f_12619_ = register("entity.wolf.growl");
    public static final SoundEvent f_12621_ = register("entity.wolf.hurt");
    public static final SoundEvent f_12622_ = register("entity.wolf.pant");
    public static final SoundEvent f_12623_ = register("entity.wolf.shake");
    public static final SoundEvent f_12624_ = register("entity.wolf.step");
    public static final SoundEvent f_12625_ = register("entity.wolf.whine");
    public static final SoundEvent f_12635_ = register("block.wool.place");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        return BuiltInRegistries.f_256894_.register(id, SoundEvent.m_262824_(id));
    }
}
