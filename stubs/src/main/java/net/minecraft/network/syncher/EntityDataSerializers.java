// Stand-in for Minecraft's EntityDataSerializers: the serializers for the kinds of synched entity values the mod uses, for running the mod without the game.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    // INT
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    // FLOAT
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    // STRING
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    // BOOLEAN
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    // OPTIONAL_BLOCK_POS
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = EntityDataSerializer.m_238095_(
        (buf, v) -> buf.m_236835_(v, FriendlyByteBuf::m_130064_), buf -> buf.m_236860_(FriendlyByteBuf::m_130135_));
    // OPTIONAL_UUID
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.m_238095_(
        (buf, v) -> buf.m_236835_(v, FriendlyByteBuf::m_130077_), buf -> buf.m_236860_(FriendlyByteBuf::m_130259_));

    private EntityDataSerializers() {
    }
}
