/*
 * Server-side execution of RtsOrder payloads. handle drops oversized lists, checks session
 * permission (altitude orders use a separate check), then routes the action to move, designate,
 * RtsCrew, RtsFormation or RtsVehicleOrders. For every action except ALTITUDE it then sends an
 * RtsNotice with the success count and resynchronizes the session. move snaps the target onto
 * standable ground, keeps soldiers of one kind, and gives each a separate slot on a golden-angle
 * spiral. reserve keeps those slots apart from one another and from nearby friendly soldiers.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.fofi.TemporaryHostility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RtsOrders {
    public static void handle(RtsOrder order, ServerPlayer player) {
        if (order.units().size() > 2048) return;
        // ALTITUDE orders are gated by allowAltitude; every other action is gated by allowCommand.
        if (order.action() == RtsOrder.ALTITUDE ? !RtsSessions.allowAltitude(player) : !RtsSessions.allowCommand(player))
            return;
        int success;
        // Soldiers and vehicles in the same id list are both ordered, and success is the sum of
        // the two counts.
        if (order.action() == RtsOrder.MOVE || order.action() == RtsOrder.NAVIGATE || order.action() == RtsOrder.PATROL)
            success = move(player, order.units(), order.point()) + RtsVehicleOrders.execute(player, order);
        else if (order.action() == RtsOrder.DESIGNATE) success = designate(player, order.units());
        else if (order.action() == RtsOrder.AUTHORIZE) success = RtsCrew.authorize(player, order.units());
        else if (order.action() == RtsOrder.ASSEMBLE)
            success = RtsFormation.assemble(player, order.units(), order.point());
        else if (order.action() == RtsOrder.DISMISS) success = RtsFormation.dismiss(player, order.units());
        else if (order.action() == RtsOrder.DEAUTHORIZE)
            success = RtsCrew.deauthorize(player, order.units());
        else if (order.action() >= 20 && order.action() <= 25)
            success = move(player, order.units(), order.point()) + RtsVehicleOrders.execute(player, order);
        else if (order.action() >= RtsOrder.TAKEOFF && order.action() <= RtsOrder.PAUSE)
            success = RtsVehicleOrders.execute(player, order);
        else return;
        // The notice falls back to the player's position when the order carries a non-finite
        // point.
        Vec3 point = finite(order.point()) ? order.point() : player.position();
        if (order.action() != RtsOrder.ALTITUDE)
            PacketDistributor.sendToPlayer(player, new RtsNotice(order.action(), success, point));
        if (order.action() != RtsOrder.ALTITUDE) RtsSessions.synchronize(player);
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    public static int move(ServerPlayer player, List<UUID> ids, Vec3 target) {
        // Returns 0 without ordering anyone when the session is inactive or the point is rejected.
        if (!RtsSessions.active(player) || !RtsSessions.validPoint(player, target)) return 0;
        ServerLevel level = player.serverLevel();
        // If no standable floor lies near the target, the whole order fails.
        Vec3 origin = standing(level, target);
        if (origin == null) return 0;
        List<AbstractSoldier> group = new ArrayList<>();
        String category = null;
        // The LinkedHashSet drops duplicate ids but keeps their order, so the first eligible
        // soldier fixes the kind; soldiers of any other kind are skipped.
        for (UUID id : new LinkedHashSet<>(ids))
            if (level.getEntity(id) instanceof AbstractSoldier soldier && RtsSessions.selectable(player, soldier)
                    && !soldier.isVehicleAuthorized() && !soldier.isPassenger()) {
                String kind = RtsSelection.kind(soldier);
                if (category == null || category.equals(kind)) {
                    category = kind;
                    group.add(soldier);
                }
            }
        if (group.isEmpty()) return 0;
        Map<Long, List<Vec3>> reserved = new HashMap<>();
        HashSet<AbstractSoldier> selected = new HashSet<>(group);
        // Covers the radius of the last spiral slot plus 3 blocks. For 4 soldiers, attempts is
        // 128, 2.4 * sqrt(128) is about 27.2, and the box half-width is about 30.2.
        double cover = 2.4 * Math.sqrt(group.size() * 16 + 64) + 3;
        // Friendly soldiers outside the group reserve their marching destination or current
        // position without a conflict check, so new slots stay clear of them.
        for (AbstractSoldier mate : level.getEntitiesOfClass(AbstractSoldier.class,
                new AABB(origin, origin).inflate(cover, 3, cover), other -> !selected.contains(other)
                        && other.isAlive() && !other.isPassenger() && FOFISystem.isFriendly(group.getFirst(), other)))
            reserve(reserved, mate.rtsMove().isMarching() ? mate.rtsMove().destination() : mate.position(), false);

        int count = 0;
        int number = 0;
        // A single budget of spiral indices is shared by the whole group; number is never reset
        // between soldiers.
        int attempts = group.size() * 16 + 64;
        for (AbstractSoldier soldier : group) {
            Vec3 point = null;
            while (number < attempts) {
                int n = number++;
                // Golden-angle spiral of candidate slots around the destination
                double radius = 2.4 * Math.sqrt(n);
                // The golden angle in radians, combined with a radius of 2.4 * sqrt(n), spreads
                // slots evenly. For example, n = 1 gives radius 2.4 and n = 4 gives radius 4.8.
                double angle = n * 2.399963229728653D;
                // Slot 0 keeps the exact snapped origin; later slots are moved to the bottom
                // centre of their block.
                Vec3 wanted = n == 0 ? origin : Vec3.atBottomCenterOf(BlockPos.containing(
                        origin.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius)));
                Vec3 safe = standing(level, wanted);
                if (safe != null && reserve(reserved, safe, true)) {
                    point = safe;
                    break;
                }
            }
            // Once the budget runs out, the remaining soldiers get no new order and the count
            // placed so far is returned.
            if (point == null) return count;
            soldier.rtsMove().order(point);
            count++;
        }
        return count;
    }

    /**
     * When check is true, returns false without storing if an existing point lies within 2.4
     * blocks horizontally and less than 2 blocks vertically; otherwise it stores the point.
     */
    private static boolean reserve(Map<Long, List<Vec3>> reserved, Vec3 point, boolean check) {
        // Points are bucketed into a 2.4-block grid; only neighbouring cells need checking
        int x = Mth.floor(point.x / 2.4);
        int z = Mth.floor(point.z / 2.4);
        if (check)
            for (int row = -1; row <= 1; row++)
                for (int column = -1; column <= 1; column++)
                    for (Vec3 other : reserved.getOrDefault(ChunkPos.asLong(x + row, z + column), List.of()))
                        if (Math.abs(other.y - point.y) < 2 && other.subtract(point).horizontalDistanceSqr()
                                < 5.76)
                            return false;
        reserved.computeIfAbsent(ChunkPos.asLong(x, z), key -> new ArrayList<>()).add(point);
        return true;
    }

    /**
     * Returns the target with y raised to the top of a solid, fluid-free floor, or null when none
     * fits.
     */
    public static Vec3 standing(ServerLevel level, Vec3 target) {
        BlockPos column = BlockPos.containing(target);
        // Unloaded chunks, positions outside the world border and positions outside the build
        // height are rejected.
        if (!level.hasChunkAt(column) || !level.getWorldBorder().isWithinBounds(column)
                || column.getY() < level.getMinBuildHeight() || column.getY() >= level.getMaxBuildHeight())
            return null;
        // Checks the block below first, then the target's own block, then two and three below, and
        // finally one above.
        for (int offset : new int[]{-1, 0, -2, -3, 1}) {
            BlockPos floor = column.offset(0, offset, 0);
            BlockState state = level.getBlockState(floor);
            VoxelShape shape = state.getCollisionShape(level, floor);
            if (shape.isEmpty() || !state.getFluidState().isEmpty()) continue;
            double y = floor.getY() + shape.max(Direction.Axis.Y);
            // The floor surface must lie within 1.25 blocks of the requested height.
            if (Math.abs(y - target.y) > 1.25) continue;
            Vec3 point = new Vec3(target.x, y, target.z);
            // A 0.6-wide, 1.8-tall box lifted 0.02 above the floor must be free of collisions.
            if (level.noCollision(new AABB(point.x - 0.3, y + 0.02, point.z - 0.3, point.x + 0.3, y + 1.8, point.z + 0.3)))
                return point;
        }
        return null;
    }

    /**
     * Counts the targets that TemporaryHostility.mark accepts; unloaded or unknown ids are
     * skipped.
     */
    public static int designate(ServerPlayer player, List<UUID> ids) {
        if (!RtsSessions.active(player)) return 0;
        int count = 0;
        for (UUID id : new LinkedHashSet<>(ids)) {
            Entity target = player.serverLevel().getEntity(id);
            if (target != null && TemporaryHostility.mark(player, target)) count++;
        }
        return count;
    }
}
