/*
 * Stores and reports a per-vehicle return point for aircraft on the server. A client edit arrives
 * through handle, which checks the open menu, the vehicle and the sender's commander link before
 * applyReturnPos writes the position into the vehicle's persistent data. It then answers with a
 * ReturnPointSyncPayload built by pushReturnPoint. effectiveReturnPos decides which point is in
 * force: a stored custom point first, then a fixed-wing departure point, then the pilot's boarding
 * position. The persistent NBT key is the only state these methods share, and readReturnPos reads
 * it fresh on every call.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneHome;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ju87PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * C→S：玩家在许可证 GUI 里改完「返回坐标」，发回服务端落库。
 * <p>
 * 只接受来自飞行器许可证菜单、且目标为受支持类型的存活载具、发送者为其飞行员指挥官的请求。
 * 返回点以 Entity 持久化 NBT 键 {@code MyOrderlinessReturnPos} 存为打包的 long。
 */
public record ReturnPointEditPayload(int containerId, int vehicleEntityId, int x, int y, int z)
        implements CustomPacketPayload {

    /**
     * Channel id that registers the client-to-server edit packet; it must differ from the sync
     * payload's id, which lives on the same namespace.
     */
    public static final CustomPacketPayload.Type<ReturnPointEditPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "returnpointedit"));

    /**
     * The wire layout is five ints in record-component order, so the encoder and decoder both
     * follow this single list and field order can only change here.
     */
    public static final StreamCodec<ByteBuf, ReturnPointEditPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ReturnPointEditPayload::containerId,
            ByteBufCodecs.INT, ReturnPointEditPayload::vehicleEntityId,
            ByteBufCodecs.INT, ReturnPointEditPayload::x,
            ByteBufCodecs.INT, ReturnPointEditPayload::y,
            ByteBufCodecs.INT, ReturnPointEditPayload::z,
            ReturnPointEditPayload::new
    );

    /**
     * readReturnPos, applyReturnPos and clearReturnPos all use this key, so renaming it orphans
     * return points already saved on vehicles.
     */
    public static final String RETURN_POS_NBT = "MyOrderlinessReturnPos";

    /** 受控类型：直升机、固定翼与 Kirov。 */
    private static boolean isSupportedType(Entity vehicle) {
        // Helicopter and fixed-wing detection come from FlightVehicleProfile, and Kirov is matched
        // by its registered entity type.
        return isHelicopter(vehicle) || FlightVehicleProfile.isFixedWing(vehicle)
                || vehicle.getType() == ModEntities.KIROV.get();
    }

    /** 是否直升机族——直升机旋停，Y 存「点击高 + 50」而非点击高度。 */
    public static boolean isHelicopter(Entity vehicle) {
        return FlightVehicleProfile.isHelicopter(vehicle);
    }

    /** 清除载具上的返回点持久化。 */
    public static void clearReturnPos(CompoundTag data) {
        data.remove(RETURN_POS_NBT);
    }

    /**
     * @return 已写入持久化的返回点，或 null（未设置）。每次现读 NBT。
     */
    @Nullable
    public static BlockPos readReturnPos(VehicleEntity ve) {
        CompoundTag data = ve.getPersistentData();
        if (!data.contains(RETURN_POS_NBT)) return null;
        // The long was packed with BlockPos.asLong in applyReturnPos and BlockPos.of unpacks it,
        // so the two calls must stay paired.
        return BlockPos.of(data.getLong(RETURN_POS_NBT));
    }

    /**
     * 向客户端推一份当前生效的返回点（无则推「尚未定义」），让 GUI 该行立即显示最新值，不必关窗重进。
     */
    public static void pushReturnPoint(ServerPlayer player, VehicleEntity ve) {
        // Sends the effective point rather than only the stored one, so a vehicle with no custom
        // point still shows its fallback in the GUI.
        BlockPos rp = effectiveReturnPos(ve);
        PacketDistributor.sendToPlayer(player, rp != null ? ReturnPointSyncPayload.of(ve.getId(), rp)
                : ReturnPointSyncPayload.absent(ve.getId()));
    }

    /** 持久化优先，缺省兜底。 */
    @Nullable
    public static BlockPos effectiveReturnPos(VehicleEntity ve) {
        // A null or dead vehicle yields null, which pushReturnPoint turns into an absent sync
        // packet.
        if (ve == null || !ve.isAlive()) return null;
        BlockPos custom = readReturnPos(ve);
        if (custom != null) return custom;
        // 固定翼：出发点优先
        if (FlightVehicleProfile.isFixedWing(ve)) {
            // Reached only when no custom point is stored; a null departure falls through to the
            // pilot's boarding position.
            BlockPos departure = PlaneHome.departure(ve);
            if (departure != null) return departure;
        }
        // 兜底走飞行员的登机位置。
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        // With no pilot or no recorded boarding position there is no fallback, so the result is
        // null.
        if (pilot == null) return null;
        BlockPos board = pilot.getBoardPos();
        if (board == null) return null;
        // Example: a boarding position of (10, 64, 20) resolves to (10, 114, 20) on a helicopter,
        // and other aircraft get the boarding position unchanged.
        if (isHelicopter(ve)) { // 直升机：登机点上方 50 格悬停
                return new BlockPos(board.getX(), board.getY() + 50, board.getZ());
        }
        return board;
    }

    /**
     * 把点击点 {@code clicked} 落为返回坐标并持久化：取 XZ；直升机 Y 为「点击高 + 50」，其余保留点击高度。
     */
    public static void applyReturnPos(VehicleEntity ve, BlockPos clicked) {
        // Example: a click at (100, 70, -5) is stored as (100, 120, -5) for a helicopter and as
        // (100, 70, -5) for a plane or Kirov.
        int storedY = clicked.getY();
        if (isHelicopter(ve)) { // 旋停：正上方悬停 50 格，不吃落地点 Y
            storedY = clicked.getY() + 50;
        }
        BlockPos pos = new BlockPos(clicked.getX(), storedY, clicked.getZ());
        ve.getPersistentData().putLong(RETURN_POS_NBT, pos.asLong());
    }

    @NotNull
    @Override
    public Type<? extends ReturnPointEditPayload> type() {
        return TYPE;
    }

    public static void handle(ReturnPointEditPayload payload, ServerPlayer player) {
        AbstractContainerMenu container = player.containerMenu;
        // The container id must match the menu the player has open now, so a packet for a closed
        // or replaced menu is dropped.
        if (container.containerId != payload.containerId()) return;
        // Only the six aircraft permit menus are accepted; any other open menu ends the request
        // silently.
        if (!(container instanceof Ah6PermitMenu)
                && !(container instanceof Mi28PermitMenu)
                && !(container instanceof Ju87PermitMenu)
                && !(container instanceof A10PermitMenu)
                && !(container instanceof Ac130hPermitMenu)
                && !(container instanceof KirovPermitMenu)) return;

        ServerLevel level = player.serverLevel();
        // The id is looked up only in the sender's own level, so a vehicle in another dimension is
        // not found.
        Entity vehicle = level.getEntity(payload.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;
        // 只改受支持的载具类型，伪造的 payload 也无法作用于其他载具。
        if (!isSupportedType(ve)) return;
        // 只有该载具飞行员的指挥官才能改返回点。
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        // Each rejection above returns without a message, so the client gets neither a chat reply
        // nor a sync packet.
        if (pilot == null || !player.getUUID().equals(pilot.getCommanderUuid())) return;

        applyReturnPos(ve, new BlockPos(payload.x(), payload.y(), payload.z()));
        // Reads back from NBT so the message shows the Y actually stored, including the
        // helicopter's +50.
        BlockPos pos = readReturnPos(ve);
        player.displayClientMessage(Component.translatable(
                "message.myorderliness.permit.return_changed", pos.getX(), pos.getY(), pos.getZ()), true);

        // 落库后立即推一份最新值，客户端显示跟手刷新。
        pushReturnPoint(player, ve);
    }
}
