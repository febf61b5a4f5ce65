// Stand-in launcher: the seam where the mod's mixins will be applied before any mod or host class loads.
package net.minecraftforge.standin;

final class MixinStage {
    private MixinStage() {
    }

    /**
     * The class loader the game runs in. Forge's loader applies jerry.mixins.json through sponge-mixin before
     * the targets load; here that becomes a class loader (with the host's minimal mixin service) that
     * transforms the stand-in targets as they load. Until it is written, the game runs in the launcher's own
     * loader and no mixin is applied.
     */
    static ClassLoader loader() {
        return MixinStage.class.getClassLoader();
    }
}
