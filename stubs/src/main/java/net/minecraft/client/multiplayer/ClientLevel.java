// Stand-in for Minecraft's ClientLevel: the client's level, a level of its own filled by whoever tracks entities for it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ModelDataManager modelDataManager = new ModelDataManager();

    // A client level of its own, filled by whoever tracks entities for it.
    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
        this.connection = connection;
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    // entitiesForRendering
    public Iterable<Entity> m_104735_() {
        return entityList();
    }

    // addParticle
    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft game = Minecraft.m_91087_();
        if (game != null) game.f_91061_.m_107370_(options, x, y, z, dx, dy, dz);
    }

    // A sound played here is heard when the local player made it (the server plays it for everyone else).
    @Override
    protected void playedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource category,
                               float volume, float pitch) {
        Minecraft game = Minecraft.m_91087_();
        if (game != null && except != null && except == game.f_91074_) {
            game.m_91106_().m_120367_(new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.m_216327_(), x, y, z));
        }
    }

    // playLocalSound: heard on this client only
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch,
                        boolean distanceDelay) {
        Minecraft game = Minecraft.m_91087_();
        if (game != null) {
            game.m_91106_().m_120367_(new SimpleSoundInstance(sound, category, volume, pitch, RandomSource.m_216327_(), x, y, z));
        }
    }

    // getSkyDarken: 0 under the noon sun, 11 at midnight; rain and thunder darken by up to 3 more.
    public int m_7445_() {
        if (!m_6042_().f_223549_()) return 0;
        double sun = Math.sin(2.0 * Math.PI * Math.floorMod(m_46468_(), 24000L) / 24000.0);
        double light = Math.max(0.0, Math.min(1.0, 0.5 + sun));
        int darken = (int) Math.round((1.0 - light) * 11.0);
        if (m_46470_()) darken += m_46471_() ? 3 : 2;
        return Math.min(11, darken);
    }
}
