// Stand-in for Minecraft's LocalPlayer: the player this client controls, with its movement input, game mode and HUD messages. Client and server share one process, so made for a server player it follows that player (sync).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    private final ClientPacketListener connection;
    public Input f_108618_ = new Input();
    private final Player server;
    private GameType gameMode = GameType.SURVIVAL;

    // The client player for the given server player (same id and profile), in the client's level.
    public LocalPlayer(Minecraft minecraft, ClientLevel level, Player server) {
        super(level, server.m_36316_());
        this.minecraft = minecraft;
        this.connection = null;
        this.server = server;
        m_20234_(server.m_19879_());
        sync();
    }

    // A client player of its own, updated by whoever receives the server's updates.
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.server = null;
    }

    // The connection: its own, or the client's.
    public ClientPacketListener connection() {
        return connection != null ? connection : minecraft.m_91403_();
    }

    // The server player this client player follows, or null.
    public Player serverPlayer() {
        return server;
    }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
    }

    // Copies what the server sent: position, turn, motion, age, hurt time, arm swing, health, effects and equipment; the pose unless one is forced here.
    public void sync() {
        if (server == null) return;
        f_19854_ = server.f_19854_;
        f_19855_ = server.f_19855_;
        f_19856_ = server.f_19856_;
        f_19790_ = server.f_19790_;
        f_19791_ = server.f_19791_;
        f_19792_ = server.f_19792_;
        m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
        f_19859_ = server.f_19859_;
        f_19860_ = server.f_19860_;
        f_20883_ = server.f_20883_;
        f_20884_ = server.f_20884_;
        f_20885_ = server.f_20885_;
        f_20886_ = server.f_20886_;
        m_20256_(server.m_20184_());
        m_6853_(server.m_20096_());
        f_19797_ = server.f_19797_;
        f_20916_ = server.f_20916_;
        f_20911_ = server.f_20911_;
        f_20912_ = server.f_20912_;
        f_20913_ = server.f_20913_;
        f_20921_ = server.f_20921_;
        f_20922_ = server.f_20922_;
        m_21153_(server.m_21223_());
        m_21221_().clear();
        for (MobEffectInstance effect : server.m_21220_()) m_21221_().put(effect.m_19544_(), effect);
        for (EquipmentSlot slot : EquipmentSlot.values()) m_8061_(slot, server.m_6844_(slot).m_41777_());
        if (getForcedPose() == null) m_20124_(server.m_20089_());
    }

    // The game mode, sleeping and riding are the server player's, when there is one.
    @Override
    public boolean m_5833_() {
        return server != null ? server.m_5833_() : gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return server != null ? server.m_7500_() : gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5803_() {
        return server != null ? server.m_5803_() : super.m_5803_();
    }

    @Override
    public Entity m_20202_() {
        return server != null ? server.m_20202_() : super.m_20202_();
    }

    @Override
    public boolean m_20159_() {
        return server != null ? server.m_20159_() : super.m_20159_();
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
