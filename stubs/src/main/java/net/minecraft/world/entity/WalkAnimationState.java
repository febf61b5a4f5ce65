// Stand-in for Minecraft's WalkAnimationState: the stride position and speed used by walking animations, for running the mod without the game.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    // Eases the speed toward the target and advances the stride by it.
    public void m_267566_(float target, float easing) {
        speedOld = speed;
        speed += (target - speed) * easing;
        position += speed;
    }

    public float m_267711_(float partial) {
        return speedOld + (speed - speedOld) * partial;
    }

    public float m_267590_(float partial) {
        return position - speed * (1.0F - partial);
    }
}
