/*
 * Carries a hydrogen aftermath effect's center, radius, seed, age and duration from server to
 * client. It is encoded by hand through a StreamCodec built from the write and read pair.
 */
package com.lorrovia.myorderliness.nuclear.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record ClientboundHydrogenAftermathPacket(Vec3 center, float radius,
        long seed, long age, int duration) implements CustomPacketPayload {

    public static final Type<ClientboundHydrogenAftermathPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "hydrogen_aftermath"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundHydrogenAftermathPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundHydrogenAftermathPacket::write, ClientboundHydrogenAftermathPacket::read);

    /**
     * Reads fields in exactly the order write emits them, and changing one side without the other
     * shifts every later value. The three doubles are the center's x, y and z.
     */
    private static ClientboundHydrogenAftermathPacket read(RegistryFriendlyByteBuf b) {
        return new ClientboundHydrogenAftermathPacket(
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(),
                b.readLong(),
                b.readVarLong(),
                b.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeDouble(center.x);
        b.writeDouble(center.y);
        b.writeDouble(center.z);
        b.writeFloat(radius);
        // The seed is written as a fixed eight bytes, while age and duration use variable-length
        // encoding that is shorter for small non-negative values.
        b.writeLong(seed);
        b.writeVarLong(age);
        b.writeVarInt(duration);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
