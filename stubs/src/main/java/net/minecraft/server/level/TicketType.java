// Stand-in for Minecraft's TicketType: a named kind of chunk-loading ticket, how its values compare and how long it lasts, for running the mod without the game.
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.core.BlockPos;

public class TicketType<T> {
    // Kept for 300 ticks around a block position.
    public static final TicketType<BlockPos> f_9447_ = m_9465_("portal", Vec3iOrder.INSTANCE, 300);

    private final String name;
    private final Comparator<T> comparator;
    private final long lifespan;

    protected TicketType(String name, Comparator<T> comparator, long lifespan) {
        this.name = name;
        this.comparator = comparator;
        this.lifespan = lifespan;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    // Ticks a ticket lasts; zero lasts until removed.
    public long lifespan() { return lifespan; }

    @Override
    public String toString() { return name; }

    private enum Vec3iOrder implements Comparator<BlockPos> {
        INSTANCE;

        @Override
        public int compare(BlockPos a, BlockPos b) { return a.compareTo(b); }
    }
}
