/*
 * Gives one tank driver a drive target chosen in the tank permit menu. The handler ties the
 * request to the player's open menu and picks the vehicle by index from that menu's group list. It
 * bounds-checks the coordinates against the world, then requires a living, vehicle-authorized
 * soldier in seat 0 whose commander is the sender. On success it stops any patrol and starts the
 * drive, and every failed check returns silently.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：玩家在 {@link TankPermitMenu} 里为某台战车下达驾驶指令。
 * <p>
 * 只从菜单给出的 vehicleGroups 下标取目标，不接受任意实体 id；司机须存活、已获载具授权，
 * 且其召唤者 UUID 与发令玩家一致。
 */
public record TankDriveToPayload(int containerId, int vehicleIndex, int targetX, int targetY, int targetZ)
        implements CustomPacketPayload {

    public static final Type<TankDriveToPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "tank_drive_to"));

    /**
     * The target Y is always sent, with Integer.MIN_VALUE as the unset marker that the handler
     * lets through.
     */
    public static final StreamCodec<ByteBuf, TankDriveToPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, TankDriveToPayload::containerId,
            ByteBufCodecs.INT, TankDriveToPayload::vehicleIndex,
            ByteBufCodecs.INT, TankDriveToPayload::targetX,
            ByteBufCodecs.INT, TankDriveToPayload::targetY,
            ByteBufCodecs.INT, TankDriveToPayload::targetZ,
            TankDriveToPayload::new
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TankDriveToPayload payload, ServerPlayer player) {
        AbstractContainerMenu container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;
        if (!(container instanceof TankPermitMenu menu)) return;

        List<TankPermitMenu.VehicleGroupEntry> groups = menu.getVehicleGroups();
        int idx = payload.vehicleIndex();
        // A negative or too-large index is dropped before any lookup; for example, with 3 groups
        // only indices 0 to 2 pass.
        if (idx < 0 || idx >= groups.size()) return;
        TankPermitMenu.VehicleGroupEntry group = groups.get(idx);

        // The long casts below matter: Math.abs(Integer.MIN_VALUE) on an int stays negative and
        // would pass the check, while as a long it is 2,147,483,648 and is rejected.
        ServerLevel level = player.serverLevel();
        // 超出世界边界的坐标静默丢弃，防伪造极端值。
        // Integer.MIN_VALUE 表示未指定 Y，放过；其余 Y 须在建筑高度范围内。
        if (Math.abs((long) payload.targetX()) > 29_999_984L
                || Math.abs((long) payload.targetZ()) > 29_999_984L) return;
        // The lower build height is inclusive and the upper one exclusive, so a Y equal to
        // getMaxBuildHeight is rejected.
        if (payload.targetY() != Integer.MIN_VALUE
                && (payload.targetY() < level.getMinBuildHeight() || payload.targetY() >= level.getMaxBuildHeight())) {
            return;
        }
        Entity vehicle = level.getEntity(group.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;
        // Seat index 0 is treated as the driver; a tank whose first seat is empty or holds another
        // entity type is ignored.
        Entity driver = ve.getNthEntity(0);
        if (!(driver instanceof ArmyEntity soldier) || !soldier.isAlive()) return;
        if (!soldier.isVehicleAuthorized()) return; // 未授权的士兵不接受手动驾驶指令
        // If getCommanderUuid returns null, equals on the player's UUID yields false, so the
        // request is dropped rather than throwing.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) return;

        BlockPos target = new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ());
        soldier.stopPatrol(); // 驾驶指令覆盖巡逻
        soldier.startDriveTo(target);
    }
}
