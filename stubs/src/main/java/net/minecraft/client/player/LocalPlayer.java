// Stand-in for Minecraft's LocalPlayer: the player this client controls, with its movement input, game mode and HUD messages.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    private final ClientPacketListener connection;
    public Input f_108618_ = new Input();
    private GameType gameMode = GameType.SURVIVAL;

    // A client player of its own, updated by whoever receives the server's updates.
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
    }

    // isSpectator and isCreative follow the game mode set here
    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    // isMovingSlowly: crouching, or crawling (the swimming pose out of water)
    public boolean m_108635_() {
        return m_6047_() || (m_20089_() == Pose.SWIMMING && !m_20069_());
    }

    // displayClientMessage: the action bar or chat of this client's HUD
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) minecraft.f_91065_.m_93063_(message, false);
        else minecraft.f_91065_.chat(message);
    }
}
