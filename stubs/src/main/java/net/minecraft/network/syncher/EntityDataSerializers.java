// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

/**
 * Serializers for synced entity values, each a codec over the buffer; VECTOR3 writes three floats,
 * and its copy gives a new vector so stored values are not shared.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.forValueType(BlockPos.STREAM_CODEC);
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>() {
        private final StreamCodec<ByteBuf, Vector3f> codec = StreamCodec.of((buf, v) -> buf.writeFloat(v.x).writeFloat(v.y).writeFloat(v.z),
                buf -> new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));

        public StreamCodec<? super RegistryFriendlyByteBuf, Vector3f> codec() { return codec; }

        public Vector3f copy(Vector3f v) { return new Vector3f(v); }
    };
}
