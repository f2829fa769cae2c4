/*
 * Answers terrain questions for one ground vehicle profile in one level: where a block column
 * offers a standable surface, whether the hull fits at a block and heading, whether there is room
 * to turn, and whether a straight line or a short recovery move is passable. Queries funnel
 * through surface, which reads per-column floor lists built by columnFloors, and through clear,
 * which runs check over the rotated footprint using surface and blocked. Results sit in instance
 * maps and in a lazily gathered list of nearby vehicle boxes, and are reused until clearCache is
 * called. When crushing is set, blocks accepted by TankCrushing.material are passed through rather
 * than treated as obstacles.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class TankTerrain {
    private final Level level;
    private final VehicleEntity vehicle;
    private final GroundVehicleProfile profile;

    /**
     * Keyed by packed block position and heading rounded into 0..179.
     */
    private final Map<Clearance, Boolean> clearCache = new HashMap<>();
    /**
     * Holds null results too, which is why surface uses containsKey and put: computeIfAbsent would
     * not store a null and would rescan every time.
     */
    private final Map<Surface, BlockPos> surfaceCache = new HashMap<>();
    /**
     * One top-down floor list per column and 16-block height band; lists are immutable and shared
     * between queries.
     */
    private final Map<Column, List<Floor>> columnCache = new HashMap<>();
    private final Map<Long, Boolean> turnCache = new HashMap<>();
    /**
     * Per-column result of the wheeled-vehicle sweep in turningRoom, keyed by packed position
     * including Y, so overlapping sweeps from nearby blocks reuse it.
     */
    private final Map<Long, Boolean> turnColumns = new HashMap<>();
    private final Map<Long, Boolean> freeHeadings = new HashMap<>();
    /**
     * Null means not yet gathered; check fills it on first use and clearCache resets it.
     */
    private List<AABB> otherVehicles;
    /**
     * True only when a vehicle was given and GroundVehicleProfile.isTank accepts it, so the
     * profile-only constructor never crushes.
     */
    private final boolean crushing;

    public TankTerrain(VehicleEntity vehicle) {
        this(vehicle.level(), GroundVehicleProfile.of(vehicle), vehicle);
    }

    /**
     * Without a vehicle, the engine-type branches fall back: turningRoom tests only the four
     * headings and freeHeading always returns false.
     */
    public TankTerrain(Level level, GroundVehicleProfile profile) {
        this(level, profile, null);
    }

    private TankTerrain(Level level, GroundVehicleProfile profile, @Nullable VehicleEntity vehicle) {
        this.level = level;
        this.profile = profile;
        this.vehicle = vehicle;
        this.crushing = vehicle != null && GroundVehicleProfile.isTank(vehicle);
    }

    public GroundVehicleProfile profile() {
        return profile;
    }

    /**
     * Must be called whenever cached answers may be stale; otherVehicles is nulled so the next
     * check queries entities again.
     */
    public void clearCache() {
        clearCache.clear();
        surfaceCache.clear();
        columnCache.clear();
        turnCache.clear();
        turnColumns.clear();
        freeHeadings.clear();
        otherVehicles = null;
    }

    /**
     * Requires clearance at 0, 45, 90 and 135 degrees, which through the 180-degree snapping in
     * clear also covers their opposites. Wheeled vehicles must additionally find no collision in
     * every column of a square of half-size ceil(radius + 8); for radius 2 that is 21 by 21, or
     * 441 columns. The outcome is cached per block.
     */
    public boolean turningRoom(BlockPos position) {
        return turnCache.computeIfAbsent(position.asLong(), ignored -> {
            if (!clear(position, 0) || !clear(position, 45) || !clear(position, 90) || !clear(position, 135)) return false;
            if (vehicle == null || vehicle.computed().getEngineType() != EngineType.WHEEL) return true;
            double radius = profile.radius() + 8;
            int reach = Mth.ceil(radius);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = position.offset(dx, 0, dz);
                    // Each column box runs from 0.1 above the block's base up to the profile
                    // height.
                    if (turnColumns.computeIfAbsent(pos.asLong(), key -> blocked(new AABB(pos.getX(), pos.getY() + 0.1,
                            pos.getZ(), pos.getX() + 1, pos.getY() + profile.height(), pos.getZ() + 1))).booleanValue()) return false;
                }
            }
            return true;
        }).booleanValue();
    }

    /**
     * Tracked vehicles sweep the heading from fromYaw towards targetYaw along the shorter way, in
     * at most 15-degree increments, checking both ends. From 10 to 100: turn is 90, steps is 6,
     * headings 10, 25, ... 100 are checked. From 170 to -170 the wrapped turn is 20, giving 2
     * steps. Other engine types use the heading-free test.
     */
    public boolean turningRoom(BlockPos position, double fromYaw, double targetYaw) {
        if (vehicle == null || vehicle.computed().getEngineType() != EngineType.TRACK) return turningRoom(position);
        double turn = Mth.wrapDegrees((float) (targetYaw - fromYaw));
        int steps = Math.max(1, Mth.ceil(Math.abs(turn) / 15));
        for (int i = 0; i <= steps; i++) if (!clear(position, fromYaw + turn * i / steps)) return false;
        return true;
    }

    /**
     * Tracked vehicles only: needs clearance at heading 0, an open square box of half-size radius,
     * and a surface within 0.125 up or down under every cell of the disc of that radius. For
     * radius 1.5 the reach is 2, and the disc keeps the 3 by 3 block around the centre, because
     * (2,0) gives 4, which exceeds 2.25.
     */
    public boolean freeHeading(BlockPos position) {
        if (vehicle == null || vehicle.computed().getEngineType() != EngineType.TRACK) return false;
        return freeHeadings.computeIfAbsent(position.asLong(), ignored -> {
            if (!clear(position, 0)) return false;
            double halfSize = profile.radius();
            Vec3 base = Vec3.atBottomCenterOf(position);
            if (blocked(new AABB(base.x - halfSize, base.y + 0.06, base.z - halfSize, base.x + halfSize,
                    base.y + profile.height() + 0.15, base.z + halfSize))) return false;
            int reach = Mth.ceil(halfSize);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dz * dz <= halfSize * halfSize
                            && surface(position.getX() + dx, position.getY(), position.getZ() + dz, 0.125, 0.125) == null) return false;
                }
            }
            return true;
        }).booleanValue();
    }

    /**
     * Returns the block above the highest floor in the window [y - down, y + up], or null when
     * none exists or the search is ended by fluid.
     */
    public @Nullable BlockPos surface(int x, double y, int z, double up, double down) {
        Surface key = new Surface(x, y, z, up, down);
        if (!surfaceCache.containsKey(key)) surfaceCache.put(key, findSurface(x, y, z, up, down));
        return surfaceCache.get(key);
    }

    /**
     * Without crushing this is surface alone. With crushing, a missing exact surface is replaced
     * by the median height of the eight neighbours at offset half, provided at least six have a
     * surface. With halfWidth 2.5, half is max(1, floor(1.625)) = 1; samples 63, 64, 64, 64, 65,
     * 65, 66 sort to index 3, giving Y 64.
     */
    public @Nullable BlockPos roadSurface(int x, double y, int z, double up, double down) {
        BlockPos exact = surface(x, y, z, up, down);
        if (exact != null || !crushing) return exact;
        ArrayList<Integer> samples = new ArrayList<>();
        int half = Math.max(1, Mth.floor(profile.halfWidth() * 0.65));
        for (int dx : new int[]{-half, 0, half}) {
            for (int dz : new int[]{-half, 0, half}) {
                if (dx == 0 && dz == 0) continue;
                BlockPos sample = surface(x + dx, y, z + dz, up, down);
                if (sample != null) samples.add(sample.getY());
            }
        }
        if (samples.size() < 6) return null;
        samples.sort(Integer::compare);
        return new BlockPos(x, samples.get(samples.size() / 2), z);
    }

    /**
     * Without crushing, the road surface is returned even if the hull does not fit there. With
     * crushing, a surface that is blocked at or above floor(y) gives null. Otherwise heights are
     * tried outward from floor(y): floor(y), then one below, one above, two below and so on. The
     * search is bounded by ceil(min(radius + 1, max(up, down))) and by the window, so at equal
     * distance the lower height wins.
     */
    public @Nullable BlockPos stance(int x, double y, int z, double up, double down, double yaw) {
        BlockPos surface = roadSurface(x, y, z, up, down);
        if (!crushing || (surface != null && clear(surface, yaw))) return surface;
        if (surface != null && surface.getY() >= Mth.floor(y)) return null;
        int limit = Mth.ceil(Math.min(profile.radius() + 1, Math.max(up, down)));
        for (int distance = 0; distance <= limit; distance++) {
            for (int sign : new int[]{-1, 1}) {
                if (distance == 0 && sign == 1) continue;
                int blockY = Mth.floor(y) + sign * distance;
                if (blockY > y + up + 0.001 || blockY < y - down - 0.001) continue;
                BlockPos candidate = new BlockPos(x, blockY, z);
                if (clear(candidate, yaw)) return candidate;
            }
        }
        return null;
    }

    private @Nullable BlockPos findSurface(int x, double y, int z, double up, double down) {
        // The cached scan covers band base - 33 to base + 31. With floor(y) at most base + 15, up
        // ≤ 16 keeps floor(y + up) ≤ base + 31, and down ≤ 32 keeps the lower bound ≥ base - 33.
        // Larger windows would fall outside the scan, so they take the uncached route.
        if (up > 16.0 || down > 32.0) return uncachedSurface(x, y, z, up, down);
        // Unloaded chunks and positions outside the world border have no surface.
        if (!level.hasChunk(x >> 4, z >> 4) || !level.getWorldBorder().isWithinBounds(new BlockPos(x, Mth.floor(y), z))) return null;
        Column column = new Column(x, Mth.floor(y) >> 4, z);
        List<Floor> cached = columnCache.computeIfAbsent(column, this::columnFloors);
        int max = Mth.floor(y + up);
        int min = Mth.floor(y - down) - 1;
        // Floors are listed from top to bottom, so the first one inside the window is the highest.
        for (Floor floor : cached) {
            int blockY = floor.blockY();
            if (blockY > max || blockY < min) continue;
            // Lava, or any fluid for a non-amphibious profile, ends the search with null. The top
            // fluid block yields the block above it, and submerged fluid blocks are skipped so the
            // scan reaches the surface.
            if (floor.fluid()) {
                if (floor.lava() || !profile.amphibious()) return null;
                if (floor.fluidTop()) return new BlockPos(x, blockY + 1, z);
                continue;
            }
            // Crushable material at or above the current height is passed through
            // instead of ending the search.
            if (floor.material() && blockY >= Mth.floor(y)) continue;
            if (floor.top() > y + up + 0.001 || floor.top() < y - down - 0.001) continue;
            // The 0.001 keeps an exact top on the block grid: a full block at 64 has top 65.0,
            // giving 65; a half-height top of 64.5 also gives 65.
            return new BlockPos(x, Mth.ceil(floor.top() - 0.001), z);
        }
        return null;
    }

    /**
     * Scans a fixed window around the band from top to bottom, clamped to build height. It records
     * every fluid block, and each solid top that has no full block resting on it and has open
     * headroom above.
     */
    private List<Floor> columnFloors(Column column) {
        ArrayList<Floor> result = new ArrayList<>();
        int x = column.x();
        int z = column.z();
        int sectionBase = column.band() << 4;
        int minScan = Math.max(level.getMinBuildHeight(), sectionBase - 33);
        int maxScan = Math.min(level.getMaxBuildHeight() - 1, sectionBase + 31);
        for (int blockY = maxScan; blockY >= minScan; blockY--) {
            BlockPos position = new BlockPos(x, blockY, z);
            BlockState state = level.getBlockState(position);
            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                // Top is one block above the fluid block, and fluidTop is set when the position
                // above holds no fluid.
                result.add(new Floor(blockY, blockY + 1, false, true, fluid.is(FluidTags.LAVA), level.getFluidState(position.above()).isEmpty()));
                continue;
            }
            boolean material = crushing && TankCrushing.material(state);
            // Crushable logs and leaves are never floors, so the scan continues down to the ground
            // beneath them.
            if (material && (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES))) continue;
            VoxelShape collision = state.getCollisionShape(level, position);
            if (collision.isEmpty()) continue;
            double top = blockY + collision.max(Direction.Axis.Y);
            BlockPos aboveBlock = position.above();
            BlockState above = level.getBlockState(aboveBlock);
            // For any collision top below blockY + 1.95, a full block directly above covers the
            // top, unless crushing treats that block as crushable.
            if (top + 0.05 < blockY + 2
                    && (!crushing || !TankCrushing.material(above))
                    && above.isCollisionShapeFullBlock(level, aboveBlock)) continue;
            // Headroom probe: a 0.5-wide box from just above the top to at most 1.5 blocks up, or
            // the profile height if lower.
            if (blocked(new AABB(x + 0.25, top + 0.05, z + 0.25, x + 0.75, top + Math.min(profile.height(), 1.5), z + 0.75))) continue;
            result.add(new Floor(blockY, top, material, false, false, false));
        }
        return List.copyOf(result);
    }

    /**
     * Scans only the window itself, applying the same fluid, crushable-material and headroom rules
     * without caching. There is no separate full-block-above test: the headroom box alone decides
     * whether a top has room.
     */
    private @Nullable BlockPos uncachedSurface(int x, double y, int z, double up, double down) {
        if (!level.hasChunk(x >> 4, z >> 4) || !level.getWorldBorder().isWithinBounds(new BlockPos(x, Mth.floor(y), z))) return null;
        int max = Mth.floor(y + up);
        int min = Mth.floor(y - down) - 1;
        for (int blockY = Math.min(level.getMaxBuildHeight() - 1, max); blockY >= Math.max(level.getMinBuildHeight(), min); blockY--) {
            BlockPos position = new BlockPos(x, blockY, z);
            BlockState state = level.getBlockState(position);
            FluidState fluid = state.getFluidState();
            // Crushable blocks are skipped when at or above floor(y), or when they are logs or
            // leaves at any height.
            if (crushing && fluid.isEmpty() && TankCrushing.material(state)
                    && (blockY >= Mth.floor(y) || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES))) continue;
            if (fluid.is(FluidTags.LAVA)) return null;
            if (!fluid.isEmpty()) {
                if (!profile.amphibious()) return null;
                if (level.getFluidState(position.above()).isEmpty()) return position.above();
                continue;
            }
            VoxelShape collision = state.getCollisionShape(level, position);
            if (collision.isEmpty()) continue;
            double top = blockY + collision.max(Direction.Axis.Y);
            if (top > y + up + 0.001 || top < y - down - 0.001) continue;
            AABB body = new AABB(x + 0.25, top + 0.05, z + 0.25, x + 0.75, top + Math.min(profile.height(), 1.5), z + 0.75);
            if (blocked(body)) continue;
            return new BlockPos(x, Mth.ceil(top - 0.001), z);
        }
        return null;
    }

    public boolean canTraverse(BlockPos from, BlockPos to, double yaw) {
        // step caps the rise and fall caps the drop. With step 1, going from Y 64 to 66 is a rise
        // of 2, which exceeds 1.001 and fails.
        if (to.getY() - from.getY() > profile.step() + 0.001) return false;
        if (from.getY() - to.getY() > profile.fall() + 0.001) return false;
        return clear(to, yaw);
    }

    public boolean clear(BlockPos position, double yaw) {
        // Headings half a turn apart share one cache entry.
        int snappedYaw = Math.floorMod(Math.round((float) yaw), 180);
        Clearance key = new Clearance(position.asLong(), snappedYaw);
        return clearCache.computeIfAbsent(key, ignored -> check(position, yaw)).booleanValue();
    }

    /**
     * Runs four tests: a narrow central hull box, then each footprint cell, then the share of
     * supported cells, then overlap with other vehicles. Any failure returns false at once.
     */
    private boolean check(BlockPos position, double yaw) {
        AABB hull = new AABB(position.getX() + 0.2, position.getY() + 0.06, position.getZ() + 0.2,
                position.getX() + 0.8, position.getY() + profile.height() + 0.15, position.getZ() + 0.8);
        if (blocked(hull)) return false;
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        double radius = profile.radius();
        int reach = Mth.ceil(radius);
        int supported = 0;
        int cells = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Rotates the cell offset into the vehicle frame. At yaw 0, side is dx and forward
                // is dz; at yaw 90, side is dz and forward is -dx.
                double side = dx * cos + dz * sin;
                double forward = -dx * sin + dz * cos;
                if (Math.abs(side) > profile.halfWidth() + 0.4 || Math.abs(forward) > profile.halfLength() + 0.4) continue;
                int x = position.getX() + dx;
                int z = position.getZ() + dz;
                // A footprint cell in an unloaded chunk fails the whole check.
                if (!level.hasChunk(x >> 4, z >> 4)) return false;
                cells++;
                // With crushing, the search window grows by 0.45 per block of distance from the
                // centre, so outer cells accept more uneven ground.
                double widen = crushing ? Math.hypot(dx, dz) * 0.45 : 0;
                BlockPos floor = surface(x, position.getY(), z, profile.step() + widen,
                        Math.max(profile.step(), profile.fall()) + widen);
                // A cell with no floor fails outright without crushing. With crushing, it only
                // needs to be free of obstacles over the hull height.
                if (floor == null) {
                    if (!crushing) return false;
                    if (blocked(new AABB(x + 0.05, position.getY() + 0.06, z + 0.05, x + 0.95,
                            position.getY() + profile.height() + 0.15, z + 0.95))) return false;
                    continue;
                }
                supported++;
                double base = Math.max(position.getY(), floor.getY());
                // Skips the headroom test when the floor reaches so high that the box would be
                // empty or inverted.
                if (position.getY() + profile.height() + 0.15 <= base + 0.06) continue;
                AABB check = new AABB(x + 0.05, base + 0.06, z + 0.05, x + 0.95,
                        position.getY() + profile.height() + 0.15, z + 0.95);
                if (blocked(check)) return false;
            }
        }
        // At least 70 percent of the footprint cells must have a floor; for 20 cells that is 14.
        if (supported < Math.ceil(cells * 0.7)) return false;
        Vec3 center = Vec3.atBottomCenterOf(position);
        AABB box = new AABB(center.x - radius, center.y + 0.1, center.z - radius,
                center.x + radius, center.y + profile.height(), center.z + radius);
        // Gathered once per cache lifetime from within 176 blocks of the vehicle, or of this box
        // when there is no vehicle. The vehicle itself and dead entities are excluded. The world
        // AABB of the collision OBB is used when one exists.
        if (otherVehicles == null) {
            otherVehicles = new ArrayList<>();
            AABB query = vehicle == null ? box.inflate(176) : vehicle.getBoundingBox().inflate(176);
            for (VehicleEntity other : level.getEntitiesOfClass(VehicleEntity.class, query,
                    entity -> entity != vehicle && entity.isAlive())) {
                OBB vehicleBox = other.getCollisionOBB();
                otherVehicles.add(vehicleBox == null ? other.getBoundingBox() : OBB.getWorldAABB(vehicleBox));
            }
        }
        for (AABB other : otherVehicles) {
            if (box.intersects(other)) return false;
        }
        return true;
    }

    /**
     * trace returns an empty list on success when not collecting, so any non-null result means
     * passable.
     */
    public boolean corridor(Vec3 start, Vec3 goal) {
        return trace(start, goal, false, null) != null;
    }

    public boolean corridor(Vec3 start, Vec3 goal, double yaw) {
        return trace(start, goal, false, yaw) != null;
    }

    public @Nullable List<BlockPos> directPath(BlockPos start, BlockPos goal) {
        return trace(Vec3.atBottomCenterOf(start), Vec3.atBottomCenterOf(goal), true, null);
    }

    /**
     * Samples the straight line at ceil(distance) evenly spaced points, at least one. Each point
     * needs a stance near the previous height and a passable step from the previous point. A
     * distance of 3.2 gives samples at 0.25, 0.5, 0.75 and 1.0 of the way. Yaw follows the travel
     * direction, falls back to the vehicle's own yaw for near-zero moves, and is overridden by
     * forcedYaw.
     */
    private @Nullable List<BlockPos> trace(Vec3 start, Vec3 goal, boolean collect, @Nullable Double forcedYaw) {
        Vec3 delta = goal.subtract(start);
        double distance = delta.horizontalDistance();
        double yaw = Math.toDegrees(Math.atan2(-delta.x, delta.z));
        if (distance < 0.001 && vehicle != null) yaw = vehicle.getYRot();
        if (forcedYaw != null) yaw = forcedYaw.doubleValue();
        // The starting stance looks further down with crushing, at least radius + 1, so a start
        // resting on crushable blocks can still settle.
        BlockPos current = stance(Mth.floor(start.x), start.y, Mth.floor(start.z), profile.step(),
                crushing ? Math.max(profile.fall() + 1, profile.radius() + 1) : profile.fall() + 1, yaw);
        if (current == null) return null;
        List<BlockPos> points = collect ? new ArrayList<>() : null;
        if (collect) points.add(current);
        int steps = Math.max(1, Mth.ceil(distance));
        for (int i = 1; i <= steps; i++) {
            Vec3 intermediate = start.lerp(goal, i / (double) steps);
            BlockPos next = stance(Mth.floor(intermediate.x), current.getY(), Mth.floor(intermediate.z),
                    profile.step(), profile.fall(), yaw);
            if (next == null || !canTraverse(current, next, yaw)) return null;
            // Consecutive duplicates are dropped, so the list holds only changes of block.
            if (collect && !next.equals(current)) points.add(next);
            current = next;
        }
        // The final height must lie within max(2, step) of the goal's Y.
        if (Math.abs(current.getY() - goal.y) > Math.max(2, profile.step())) return null;
        return collect ? List.copyOf(points) : List.of();
    }

    private boolean blocked(AABB box) {
        // Without crushing, any vanilla block collision inside the box counts.
        if (!crushing) return level.getBlockCollisions(vehicle, box).iterator().hasNext();
        for (BlockPos position : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            // Unloaded blocks count as blocking. Air and crushable blocks never do; any other
            // shape blocks only when it overlaps the box, tested in block-local coordinates.
            if (!level.hasChunkAt(position)) return true;
            BlockState state = level.getBlockState(position);
            if (state.isAir() || TankCrushing.material(state)) continue;
            VoxelShape collision = state.getCollisionShape(level, position);
            if (collision.isEmpty()) continue;
            VoxelShape local = Shapes.create(box.move(-position.getX(), -position.getY(), -position.getZ()));
            if (Shapes.joinIsNotEmpty(local, collision, BooleanOp.AND)) return true;
        }
        return false;
    }

    /**
     * Moves the vehicle's collision OBB along the horizontal heading in 0.5-block samples, with
     * the last clamped to travel. Travel 1.2 samples 0, 0.5, 1.0 and 1.2. Each moved sample needs
     * enough wheel contacts, no new block intrusion, and no other vehicle in the way. Without a
     * vehicle or OBB the answer is false.
     */
    public boolean recoveryCorridor(Vec3 heading, double travel) {
        if (vehicle == null) return false;
        OBB source = vehicle.getCollisionOBB();
        if (source == null) return false;
        AABB original = OBB.getWorldAABB(source);
        Vec3 direction = heading.multiply(1, 0, 1).normalize();
        int liftedSupport = 0;
        for (double sample = 0; sample < travel + 0.49; sample += 0.5) {
            double distance = Math.min(sample, travel);
            Vec3 translation = direction.scale(distance);
            Vec3 position = vehicle.position().add(translation);
            BlockPos floor = roadSurface(Mth.floor(position.x), position.y, Mth.floor(position.z), profile.step(), profile.radius() + 1);
            // Falls back to the current block height when no road surface is found.
            int supportY = floor == null ? Mth.floor(position.y) : floor.getY();
            Vec3 side = new Vec3(direction.z, 0, -direction.x);
            // Tilts the up axis with the OBB, so the underside below stays on the vehicle's actual
            // bottom plane.
            Vector3d up = new Vector3d(0, 1, 0).rotate(source.rotation());
            Vector3d sourceBottom = new Vector3d(source.center).sub(new Vector3d(up).mul(source.extents().y)).add(translation.x, 0, translation.z);
            int contacts = 0;
            for (double lateral : new double[]{-0.65, 0.65}) {
                for (double longitudinal : new double[]{-0.65, 0.65}) {
                    Vec3 wheel = position.add(side.scale(lateral * profile.halfWidth())).add(direction.scale(longitudinal * profile.halfLength()));
                    // Solves the bottom plane, with normal up through sourceBottom, for the height
                    // under the wheel point. up.y is floored at 0.2 so a steep tilt cannot divide
                    // by a near-zero value.
                    double underside = sourceBottom.y - (up.x * (wheel.x - sourceBottom.x) + up.z * (wheel.z - sourceBottom.z)) / Math.max(0.2, up.y);
                    if (surface(Mth.floor(wheel.x), underside, Mth.floor(wheel.z), profile.step() + 0.25, profile.fall() + 2) != null) contacts++;
                }
            }
            // The unmoved sample only records the baseline contact count.
            if (distance < 0.01) {
                liftedSupport = contacts;
                continue;
            }
            // The final sample of a move longer than 1.1 needs 3 contacts. Other samples need the
            // baseline clamped to 2..3: a baseline of 1 requires 2, and a baseline of 4 requires
            // 3.
            if (contacts < (distance >= travel - 0.01 && travel > 1.1 ? 3 : Math.max(2, Math.min(3, liftedSupport)))) return false;
            // The hull is raised by how far the support sits above the vehicle's current block,
            // never lowered.
            OBB lifted = source.move(translation.add(0, Math.max(0, supportY - Math.floor(vehicle.getY())), 0));
            AABB hull = OBB.getWorldAABB(lifted);
            int minY = Mth.floor(hull.minY + 0.05);
            for (BlockPos block : BlockPos.betweenClosed(Mth.floor(hull.minX), Math.max(supportY, minY), Mth.floor(hull.minZ),
                    Mth.floor(hull.maxX), Mth.floor(hull.maxY), Mth.floor(hull.maxZ))) {
                if (!level.hasChunkAt(block)) return false;
                BlockState state = level.getBlockState(block);
                if (state.isAir() || crushing && TankCrushing.material(state)) continue;
                VoxelShape collision = state.getCollisionShape(level, block);
                for (AABB localBox : collision.toAabbs()) {
                    AABB worldBox = localBox.move(block);
                    if (!OBB.isColliding(lifted, worldBox)) continue;
                    // A box is tolerated if its top lies within step (plus 0.05) above the
                    // vehicle's bottom, or if it already touched the unmoved hull and the move
                    // reduces that overlap volume.
                    boolean floorContact = worldBox.maxY <= vehicle.getY() + profile.bottom() + profile.step() + 0.05;
                    boolean earlierContact = distance < travel - 0.01
                            && OBB.isColliding(source, worldBox) && overlap(hull, worldBox) < overlap(original, worldBox) - 1e-7;
                    if (!floorContact && !earlierContact) return false;
                }
            }
            // Other vehicles touching the moved hull block the corridor.
            for (VehicleEntity other : level.getEntitiesOfClass(VehicleEntity.class, hull.inflate(6),
                    entity -> entity != vehicle && entity.isAlive())) {
                OBB otherBox = other.getCollisionOBB();
                boolean hit = otherBox == null ? OBB.isColliding(lifted, other.getBoundingBox()) : OBB.isColliding(lifted, otherBox);
                if (hit) return false;
            }
        }
        return true;
    }

    /**
     * Volume of the intersection of two boxes, zero when they are disjoint or only touch.
     */
    private static double overlap(AABB box, AABB other) {
        return Math.max(0, Math.min(box.maxX, other.maxX) - Math.max(box.minX, other.minX))
                * Math.max(0, Math.min(box.maxY, other.maxY) - Math.max(box.minY, other.minY))
                * Math.max(0, Math.min(box.maxZ, other.maxZ) - Math.max(box.minZ, other.minZ));
    }

    private record Clearance(long position, int heading) {}
    /**
     * The exact double y, up and down are part of the key, so only identical queries share an
     * entry.
     */
    private record Surface(int x, double y, int z, double up, double down) {}
    /**
     * band is floor(y) shifted right by 4, one per 16-block slice.
     */
    private record Column(int x, int band, int z) {}
    /**
     * top is the world height of the standable face; material marks crushable blocks, and fluidTop
     * marks a fluid block with no fluid above.
     */
    private record Floor(int blockY, double top, boolean material, boolean fluid, boolean lava, boolean fluidTop) {}
}
