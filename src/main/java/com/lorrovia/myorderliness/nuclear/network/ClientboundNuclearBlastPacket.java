/*
 * Describes a nuclear blast for clients: its center, radius, seed, age and whether it is the
 * hydrogen variant. It is serialized with a paired read and write.
 */
package com.lorrovia.myorderliness.nuclear.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record ClientboundNuclearBlastPacket(Vec3 center, float radius,
        long seed, int age, boolean hydrogen) implements CustomPacketPayload {

    /**
     * Shorthand for non-hydrogen blasts, fixing hydrogen to false.
     */
    public ClientboundNuclearBlastPacket(Vec3 center, float radius, long seed, int age) {
        this(center, radius, seed, age, false);
    }

    public static final Type<ClientboundNuclearBlastPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "nuclear_blast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundNuclearBlastPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundNuclearBlastPacket::write, ClientboundNuclearBlastPacket::read);

    /**
     * Decodes in write's order: three center doubles, the radius float, the seed long, the age
     * varint, then the hydrogen flag. The two methods must stay in step.
     */
    private static ClientboundNuclearBlastPacket read(RegistryFriendlyByteBuf buf) {
        return new ClientboundNuclearBlastPacket(
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readLong(), buf.readVarInt(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeDouble(center.x);
        buf.writeDouble(center.y);
        buf.writeDouble(center.z);
        buf.writeFloat(radius);
        buf.writeLong(seed);
        buf.writeVarInt(age);
        // The flag goes out as a single byte at the end of the message.
        buf.writeBoolean(hydrogen);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
