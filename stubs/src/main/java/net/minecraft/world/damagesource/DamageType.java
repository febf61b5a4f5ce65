// Stand-in for Minecraft's DamageType: the message id of one kind of damage, for running the mod without the game.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
    public String m_269150_() {
        return f_268677_;
    }
}
