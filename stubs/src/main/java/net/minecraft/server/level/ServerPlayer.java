// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode, respawn point and recipes, for running the mod without the game.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Game mode, travel, respawn point and recipes change only fields held here, and messages and
 * sounds are printed instead of sent to a client.
 */
public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private final Set<ResourceLocation> knownRecipes = new LinkedHashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    // ---- game mode ----

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    // Switches the game mode unless Forge's event is canceled.
    public boolean m_143403_(GameType mode) {
        // A new mode set by an event handler is not read back, unlike Forge, which applies the
        // event's new mode.
        if (mode == f_8941_.m_9290_()
                || MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, f_8941_.m_9290_(), mode))) {
            return false;
        }
        f_8941_.m_143473_(mode);
        if (mode == GameType.SPECTATOR) {
            m_8127_();
        }
        return true;
    }

    public boolean m_142265_(Level level, BlockPos pos) {
        return level.m_6857_().m_61937_(pos);
    }

    // ---- messages, printed as the player's screen would show them ----

    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.m_11660_());
    }

    // ---- travel ----

    // Moves the player, into another level when the target is not its own.
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_8127_();
        ServerLevel from = m_284548_();
        if (level != from) {
            from.removeEntity(this);
            m_284535_(level);
            m_7678_(x, y, z, yaw, pitch);
            level.m_7967_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        } else if (f_8906_ != null) {
            f_8906_.m_9774_(x, y, z, yaw, pitch);
        } else {
            m_7678_(x, y, z, yaw, pitch);
        }
    }

    /**
     * The relative-movement set is ignored, so the coordinates always count as absolute, unlike
     * the game.
     */
    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative,
            float yaw, float pitch) {
        m_8999_(level, x, y, z, yaw, pitch);
        m_5616_(yaw);
        return true;
    }

    @Override
    public Entity changeDimension(ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        // Forge's travel event may keep the player where it is.
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) {
            return null;
        }
        // The teleporter is not used, so the player keeps its coordinates in the new level.
        m_8999_(destination, m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
        return this;
    }

    /**
     * sendMessage is ignored, unlike the game, which can tell the player the spawn point was set.
     */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            respawnPosition = null;
            respawnDimension = Level.f_46428_;
            respawnAngle = 0.0F;
            respawnForced = false;
            return;
        }
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    // ---- experience ----

    public void m_9174_(int levels) {
        f_36078_ = levels;
    }

    public void m_8985_(int points) {
        f_36079_ = points;
        f_36080_ = 0.0F;
    }

    // ---- recipes ----

    @Override
    public int m_7279_(Collection<Recipe<?>> recipes) {
        int added = 0;
        for (Recipe<?> recipe : recipes) {
            if (knownRecipes.add(recipe.m_6423_())) {
                added++;
            }
        }
        return added;
    }

    @Override
    public int m_7281_(Collection<Recipe<?>> recipes) {
        int removed = 0;
        for (Recipe<?> recipe : recipes) {
            if (knownRecipes.remove(recipe.m_6423_())) {
                removed++;
            }
        }
        return removed;
    }

    @Override
    public void m_7902_(ResourceLocation[] recipes) {
        // Ids are stored without being looked up in the recipe manager.
        knownRecipes.addAll(java.util.List.of(recipes));
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + m_36316_().getName() + "' " + m_20185_() + ", " + m_20186_() + ", " + m_20189_() + "]";
    }
}
