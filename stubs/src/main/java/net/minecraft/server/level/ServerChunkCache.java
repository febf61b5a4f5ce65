// Stand-in for Minecraft's ServerChunkCache: a server level's chunks, loaded around players and by tickets, for running the mod without the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    // Chunks this many columns around a player count as loaded.
    public static final int VIEW_RADIUS = 6;

    public final ChunkMap f_8325_;
    private final ServerLevel serverLevel;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long expires) {
        boolean covers(int x, int z) {
            return Math.abs(x - pos.f_45578_) <= radius && Math.abs(z - pos.f_45579_) <= radius;
        }

        boolean same(TicketType<?> otherType, ChunkPos otherPos, int otherRadius, Object otherValue) {
            return type == otherType && pos.equals(otherPos) && radius == otherRadius && value.equals(otherValue);
        }
    }

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.serverLevel = level;
        this.f_8325_ = new ChunkMap(level);
    }

    // Made chunks, chunks near a player and chunks under a ticket are loaded.
    @Override
    public boolean isLoaded(int x, int z) {
        if (serverLevel.hasChunk(x, z)) return true;
        for (ServerPlayer player : serverLevel.m_6907_()) {
            ChunkPos at = new ChunkPos(player.m_20183_());
            if (Math.abs(at.f_45578_ - x) <= VIEW_RADIUS && Math.abs(at.f_45579_ - z) <= VIEW_RADIUS) return true;
        }
        for (Ticket<?> ticket : tickets) if (ticket.covers(x, z)) return true;
        return false;
    }

    // Keeps the chunks around a position loaded until removed or until the type's lifespan runs out.
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long expires = type.lifespan() > 0 ? serverLevel.m_46467_() + type.lifespan() : Long.MAX_VALUE;
        tickets.add(new Ticket<>(type, pos, radius, value, expires));
        for (int x = pos.f_45578_ - radius; x <= pos.f_45578_ + radius; x++)
            for (int z = pos.f_45579_ - radius; z <= pos.f_45579_ + radius; z++) serverLevel.m_6325_(x, z);
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (Iterator<Ticket<?>> it = tickets.iterator(); it.hasNext(); ) {
            if (it.next().same(type, pos, radius, value)) {
                it.remove();
                return;
            }
        }
    }

    // A player moved; the chunks around players are worked out from their positions when asked.
    public void m_8385_(ServerPlayer player) {
    }

    // Sends a packet about an entity to the players near it, and to the entity itself when it is a player.
    public void m_8445_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : serverLevel.m_6907_())
            if (player == entity || player.m_20280_(entity) <= 64.0 * 64.0)
                if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
    }

    // Drops tickets whose lifespan ran out.
    public void tick() {
        long now = serverLevel.m_46467_();
        tickets.removeIf(ticket -> ticket.expires() <= now);
    }
}
