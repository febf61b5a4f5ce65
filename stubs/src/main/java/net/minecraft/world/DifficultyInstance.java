// Stand-in for Minecraft's DifficultyInstance: the local difficulty at a place and time, for running the mod without the game.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    /**
     * Unlike Minecraft's class, nothing here reads this value back, and there is no special
     * multiplier.
     */
    private final float effective;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effective = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    private static float calculate(Difficulty base, long levelTime, long inhabited, float moon) {
        if (base == Difficulty.PEACEFUL) {
            return 0.0F;
        }
        boolean hard = base == Difficulty.HARD;
        float scale = 0.75F;
        float time = Math.max(0.0F, Math.min(1.0F, (levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        scale += time;
        float local = Math.max(0.0F, Math.min(1.0F, inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        local += Math.max(0.0F, Math.min(time, moon * 0.25F));
        if (base == Difficulty.EASY) {
            local *= 0.5F;
        }
        return base.m_19028_() * (scale + local);
    }
}
