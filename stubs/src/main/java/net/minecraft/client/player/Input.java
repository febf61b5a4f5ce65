// Stand-in for Minecraft's Input: the local player's movement keys and the impulses made from them.
package net.minecraft.client.player;

public class Input {
    // leftImpulse, forwardImpulse
    public float f_108566_;
    public float f_108567_;
    // up, down, left, right, jumping, shiftKeyDown
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    // Turns the held keys into impulses; slow movement (sneaking) scales them.
    public void tick(boolean slow, float slowFactor) {
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        if (slow) {
            f_108566_ *= slowFactor;
            f_108567_ *= slowFactor;
        }
    }
}
