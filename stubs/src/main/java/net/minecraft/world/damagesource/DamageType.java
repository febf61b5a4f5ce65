// Stand-in for Minecraft's DamageType: the message id and exhaustion of one kind of damage, for running the mod without the game.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268601_) {
    public String m_269150_() {
        return f_268677_;
    }
}
