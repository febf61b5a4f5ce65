// Stand-in for Forge's PacketDistributor: who receives a message the server sends.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    // One player, given by the supplier.
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");
    // Every player on the server.
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("ALL");

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input);
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, () -> null);
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Supplier<?> input;

        PacketTarget(PacketDistributor<?> distributor, Supplier<?> input) {
            this.distributor = distributor;
            this.input = input;
        }

        // The players this target reaches on server.
        public List<ServerPlayer> players(MinecraftServer server) {
            if (distributor == PLAYER) {
                ServerPlayer player = (ServerPlayer) input.get();
                return player == null ? List.of() : List.of(player);
            }
            // Only PLAYER and ALL exist in this stub, so any target other than PLAYER reaches
            // every player; Forge's PacketDistributor has further kinds, such as tracking and
            // dimension targets.
            return List.copyOf(server.m_6846_().m_11314_());
        }

        @Override
        public String toString() {
            return "PacketTarget[" + distributor + "]";
        }
    }
}
