// Stand-in for Forge's SimpleChannel: indexed messages encoded into a FriendlyByteBuf and decoded on the other
// side, whose handler runs through NetworkEvent.Context.enqueueWork. Client and server share one process here,
// so a transport set by the launcher carries the encoded bytes across and calls receive on the other side.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /**
     * One encoded message on its way: to the server (target null) or to the players of target. bytes hold the
     * message index as a var-int, then the message's own fields.
     */
    public record Outbound(SimpleChannel channel, NetworkDirection direction, PacketDistributor.PacketTarget target,
                           byte[] bytes) {
    }

    private record Codec<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, MSG> decoder,
                              BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Codec<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new ConcurrentHashMap<>();
    private volatile Consumer<Outbound> transport;

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                      Optional<NetworkDirection> networkDirection) {
        Codec<MSG> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        if (byIndex.putIfAbsent(index, codec) != null)
            throw new IllegalArgumentException("Message index " + index + " is already used on " + name);
        if (byType.putIfAbsent(messageType, codec) != null)
            throw new IllegalArgumentException("Message type " + messageType.getName() + " is already registered on " + name);
    }

    // Server to the players of target.
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Consumer<Outbound> out = transport;
        byte[] bytes = encode(message);
        if (out != null) out.accept(new Outbound(this, NetworkDirection.PLAY_TO_CLIENT, target, bytes));
    }

    // Client to the server.
    public <MSG> void sendToServer(MSG message) {
        Consumer<Outbound> out = transport;
        byte[] bytes = encode(message);
        if (out != null) out.accept(new Outbound(this, NetworkDirection.PLAY_TO_SERVER, null, bytes));
    }

    // The other side has this channel once a transport joins the two sides.
    public boolean isRemotePresent(Connection connection) {
        return transport != null;
    }

    /**
     * Joins this channel to the other side; null disconnects. Both sides run the same code here, so their
     * versions agree unless a predicate refuses its own version, and then the channel stays unjoined.
     */
    public boolean setTransport(Consumer<Outbound> transport) {
        if (transport != null && !(clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version)))
            return false;
        this.transport = transport;
        return true;
    }

    @SuppressWarnings("unchecked")
    public <MSG> byte[] encode(MSG message) {
        Codec<MSG> codec = (Codec<MSG>) byType.get(message.getClass());
        if (codec == null)
            throw new IllegalArgumentException("Message type " + message.getClass().getName() + " is not registered on " + name);
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
        buffer.m_130130_(codec.index());
        codec.encoder().accept(message, buffer);
        byte[] bytes = new byte[raw.readableBytes()];
        raw.getBytes(raw.readerIndex(), bytes);
        return bytes;
    }

    /**
     * Decodes bytes on the receiving side and runs the message's handler there; sender is the sending player
     * for PLAY_TO_SERVER, and mainThread runs the handler's enqueued work. A message that is unknown or
     * registered for the other direction is dropped; returns whether a handler ran.
     */
    public boolean receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender, Executor mainThread) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Codec<?> codec = byIndex.get(buffer.m_130242_());
        if (codec == null || codec.direction().isPresent() && codec.direction().get() != direction) return false;
        handle(codec, buffer, new NetworkEvent.Context(direction, sender, mainThread));
        return true;
    }

    private static <MSG> void handle(Codec<MSG> codec, FriendlyByteBuf buffer, NetworkEvent.Context context) {
        MSG message = codec.decoder().apply(buffer);
        codec.handler().accept(message, () -> context);
    }

    @Override
    public String toString() {
        return "SimpleChannel[" + name + "]";
    }
}
