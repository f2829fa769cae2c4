/*
 * Handles a client request to start or stop a patrol for one vehicle listed in the player's open
 * TankPermitMenu. STREAM_CODEC carries the request field by field. handle runs a chain of checks
 * and returns silently at the first one that fails: the open container must match, the index must
 * be in range, the coordinates must be in bounds, and the vehicle must be alive with a living,
 * vehicle-authorized ArmyEntity at occupant position 0 whose commander is this player. On success
 * it calls startPatrol or stopPatrol on that soldier and mirrors the result into the menu's
 * patrolFlags bitmask.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> Server.
 * 通知服务端对指定载具启动/停止巡逻，巡逻中心为指定的方块坐标。
 * vehicleIndex 对应 TankPermitMenu 中 vehicleGroups 的下标。
 * 中心坐标由服务端校验世界边界与建筑高度后使用。
 */
public record TankPatrolPayload(int containerId, int vehicleIndex, boolean start, int centerX, int centerY, int centerZ) implements CustomPacketPayload {

    /**
     * Channel id the payload is registered under, built from the mod namespace and a fixed path.
     */
    public static final Type<TankPatrolPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "tank_patrol"));

    /**
     * Writes and reads the six fields in exactly this order, and composite rebuilds the record
     * through its canonical constructor, so reordering entries here changes the wire format.
     */
    public static final StreamCodec<ByteBuf, TankPatrolPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, TankPatrolPayload::containerId,
            ByteBufCodecs.INT, TankPatrolPayload::vehicleIndex,
            ByteBufCodecs.BOOL, TankPatrolPayload::start,
            ByteBufCodecs.INT, TankPatrolPayload::centerX,
            ByteBufCodecs.INT, TankPatrolPayload::centerY,
            ByteBufCodecs.INT, TankPatrolPayload::centerZ,
            TankPatrolPayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TankPatrolPayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        // Drops packets aimed at a menu the player has since closed or replaced, before the menu
        // type is even checked.
        if (container.containerId != payload.containerId()) return;
        if (!(container instanceof TankPermitMenu menu)) return;

        var groups = menu.getVehicleGroups();
        int idx = payload.vehicleIndex();
        if (idx < 0 || idx >= groups.size()) return;

        var group = groups.get(idx);
        // The level supplies the build-height range for the Y check below. The X/Z check widens to
        // long so that Math.abs(Integer.MIN_VALUE) cannot wrap negative and slip under the limit.
        var level = player.serverLevel();

        // 世界边界校验 - 拒绝越界坐标
        if (Math.abs((long) payload.centerX()) > 29_999_984 || Math.abs((long) payload.centerZ()) > 29_999_984) return;
        // centerY 为 Integer.MIN_VALUE 时跳过高度校验
        if (payload.centerY() != Integer.MIN_VALUE
                && (payload.centerY() < level.getMinBuildHeight() || payload.centerY() >= level.getMaxBuildHeight())) return;

        // The vehicle is found by the entity id stored in the group, so a despawned or dead
        // vehicle ends the request.
        Entity vehicle = level.getEntity(group.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;

        // Only the entity at occupant position 0 is treated as the driver, and the player's UUID
        // must equal that soldier's commander UUID.
        Entity driver = ve.getNthEntity(0);
        if (!(driver instanceof ArmyEntity soldier) || !soldier.isAlive()) return;
        if (!soldier.isVehicleAuthorized()) return;
        if (!player.getUUID().equals(soldier.getCommanderUuid())) return;

        if (payload.start()) {
            soldier.startPatrol(new BlockPos(payload.centerX(), payload.centerY(), payload.centerZ()));
            // Bit idx of patrolFlags marks vehicle idx as patrolling. For idx 2 and flags 0b001,
            // OR with 1<<2 gives 0b101, and stopping clears only that bit with AND NOT.
            menu.patrolFlags.set(menu.patrolFlags.get() | (1 << idx));
        } else {
            soldier.stopPatrol();
            menu.patrolFlags.set(menu.patrolFlags.get() & ~(1 << idx));
        }
    }
}
