/*
 * Server-side crushing and blocking for tracked or ground-type vehicles. contact and
 * turningContact break crushable blocks swept by straight motion or by a yaw turn. beforeCollision
 * screens the planned motion: it either clears the path and passes the motion on, or zeroes
 * horizontal motion at a barrier that can't be stepped over. A hard stop is recorded in two static
 * weak maps: HARD_STOPS is read once through consumeHardStop, and TILT_HOLDS keeps the blocked
 * direction for 40 ticks for holdTerrainTilt and protectedWall. Sweeps test OBB samples, shifted
 * along the motion or rotated for turns, against block collision boxes.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Breaks crushable wooden and glass blocks in a tank's path; other solid blocks stop it. */
public final class TankCrushing {
    private TankCrushing() {}
    /**
     * Weak keys let removed vehicles be garbage-collected; both maps are static, so they are
     * shared by every vehicle.
     */
    private static final Map<VehicleEntity, Long> HARD_STOPS = new WeakHashMap<>();
    /**
     * Game tick of the hard stop and the horizontal unit direction that was blocked.
     */
    private record TiltHold(long tick, Vec3 direction) {}
    private static final Map<VehicleEntity, TiltHold> TILT_HOLDS = new WeakHashMap<>();

    public static boolean material(BlockState state) {
        // A negative destroy time marks an unbreakable block, and such blocks are never crushable
        // even when a tag matches.
        if (state.getBlock().defaultDestroyTime() < 0) return false;
        // Besides the tags, any block whose break sound is one of four wood sounds counts as
        // crushable, including blocks that carry none of these tags.
        return state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.WOODEN_STAIRS) || state.is(BlockTags.WOODEN_SLABS) || state.is(BlockTags.WOODEN_FENCES)
                || state.is(Tags.Blocks.FENCE_GATES_WOODEN) || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_TRAPDOORS) || state.is(BlockTags.BAMBOO_BLOCKS) || state.is(BlockTags.SIGNS)
                || state.is(Blocks.BAMBOO) || state.is(Blocks.MANGROVE_ROOTS) || state.is(Blocks.MUDDY_MANGROVE_ROOTS)
                || state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(Tags.Blocks.GLASS_PANES)
                || state.getSoundType().getBreakSound() == SoundEvents.WOOD_BREAK
                || state.getSoundType().getBreakSound() == SoundEvents.BAMBOO_WOOD_BREAK
                || state.getSoundType().getBreakSound() == SoundEvents.CHERRY_WOOD_BREAK
                || state.getSoundType().getBreakSound() == SoundEvents.NETHER_WOOD_BREAK;
    }

    public static int contact(VehicleEntity vehicle, boolean reverse) {
        if (vehicle.level().isClientSide || !GroundVehicleProfile.isTank(vehicle)) return 0;
        Vec3 motion = vehicle.getDeltaMovement().multiply(1, 0, 1);
        // At horizontal speed of 0.1 or less, probe along the facing yaw instead, flipped when
        // reversing.
        Vec3 ahead = motion.horizontalDistance() > .1 ? motion.normalize() : Vec3.directionFromRotation(0, vehicle.getYRot()).scale(reverse ? -1 : 1);
        // Sweeps the current motion plus 0.4 blocks ahead, breaks at most 24 blocks and returns
        // how many were broken.
        return clear(vehicle, motion.add(ahead.scale(.4)), 24).removed();
    }

    public static int turningContact(VehicleEntity vehicle, float turn) {
        if (vehicle.level().isClientSide || !GroundVehicleProfile.isTank(vehicle) || Math.abs(turn) < .01) return 0;
        vehicle.updateOBB();
        OBB hull = vehicle.getCollisionOBB();
        if (hull == null) return 0;
        Vec3 center = vehicle.position();
        OBB[] samples = new OBB[5];
        AABB bounds = OBB.getWorldAABB(hull);
        for (int i = 0; i < samples.length; i++) {
            // Five samples rotate the hull about the vehicle position in equal steps up to the
            // turn, clamped to ±8 degrees: a turn of 8 gives 0, 2, 4, 6 and 8 degrees.
            double angle = Math.toRadians(Mth.clamp(turn, -8F, 8F) * i / (samples.length - 1));
            Quaterniond rotation = new Quaterniond().rotationY(-angle);
            // Each sample's center is rotated about the vehicle position, and its orientation is
            // composed with the same rotation.
            Vector3d offset = new Vector3d(hull.center).sub(center.x, center.y, center.z).rotate(rotation).add(center.x, center.y, center.z);
            samples[i] = new OBB(offset, hull.extents(), new Quaterniond(rotation).mul(hull.rotation()), hull.part);
            // The bounds grow to cover every sample, so clear visits every block any sample
            // touches.
            bounds = bounds.minmax(OBB.getWorldAABB(samples[i]));
        }
        return clear(vehicle, new Sweep(hull, bounds, samples), 128).removed();
    }

    /** Pre-collision sweep for authorized ArmyEntity drivers; any other driver keeps the motion unchanged. */
    public static Vec3 beforeCollision(VehicleEntity vehicle, Vec3 motion) {
        if (vehicle.level().isClientSide || !GroundVehicleProfile.isTank(vehicle) || !GroundVehicleProfile.canDrive(vehicle) || !GroundVehicleProfile.canControl(vehicle)) return motion;
        // The first passenger must be an alive, authorized ArmyEntity with a commander and, if it
        // is bound to a vehicle, bound to this one.
        if (!(vehicle.getFirstPassenger() instanceof ArmyEntity crew) || !crew.isAlive() || !crew.isVehicleAuthorized() || crew.getCommanderUuid() == null
                || (crew.getBoundVehicleUuid() != null && !crew.getBoundVehicleUuid().equals(vehicle.getUUID()))) return motion;
        Sweep sweep = sweep(vehicle, motion);
        // A hard stop needs real horizontal motion, then either a crushable non-log block in the
        // sweep or a hold still inside its 40 ticks, and finally a barrier that can't be stepped
        // over.
        if (sweep != null && motion.horizontalDistanceSqr() >= 1.0e-8 && (crushableFacing(vehicle, sweep)
                || protectedWall(vehicle)) && hardBarrier(vehicle, sweep)) {
            // Still breaks crushable blocks the stationary hull touches, then zeroes X and Z while
            // keeping vertical motion.
            clear(vehicle, new Vec3(0, motion.y, 0), 128);
            HARD_STOPS.put(vehicle, vehicle.level().getGameTime());
            // The 1e-8 check above guarantees a nonzero horizontal direction to normalize here.
            TILT_HOLDS.put(vehicle, new TiltHold(vehicle.level().getGameTime(),
                    motion.multiply(1, 0, 1).normalize()));
            return new Vec3(0, motion.y, 0);
        }
        // Motion passes only if every touching crushable block was removed. Reaching the 128 limit
        // or a failed destroyBlock halts horizontal motion, and a missing hull lets the motion
        // pass.
        Clearance result = clear(vehicle, sweep, 128);
        return result.complete() ? motion : new Vec3(0, motion.y, 0);
    }

    public static boolean consumeHardStop(VehicleEntity vehicle) {
        Long tick = HARD_STOPS.remove(vehicle);
        // The entry is removed in every case, and the result is true only if the stop is 0 to 2
        // ticks old, so each stop is read at most once.
        return tick != null && vehicle.level().getGameTime() - tick >= 0 && vehicle.level().getGameTime() - tick <= 2;
    }

    /** True while the barrier of a recent hard stop (within 40 ticks) is still ahead of the vehicle. */
    public static boolean holdTerrainTilt(VehicleEntity vehicle) {
        if (vehicle.level().isClientSide) return false;
        TiltHold hold = TILT_HOLDS.get(vehicle);
        if (hold == null) return false;
        // Example: a stop at tick 100 holds through tick 140 and is removed at 141.
        if (vehicle.level().getGameTime() - hold.tick() > 40) {
            TILT_HOLDS.remove(vehicle); return false;
        }
        // The stored direction is a unit vector, so this re-checks one block ahead; the hold is
        // dropped once that is no longer a hard barrier.
        Sweep sweep = sweep(vehicle, hold.direction());
        if (sweep == null || !hardBarrier(vehicle, sweep)) { TILT_HOLDS.remove(vehicle); return false; }
        return true;
    }

    private static boolean protectedWall(VehicleEntity vehicle) {
        TiltHold hold = TILT_HOLDS.get(vehicle);
        // Same 40-tick window, but without re-checking or removing; it lets beforeCollision treat
        // a recent barrier as a hard stop even with no crushable block in front.
        return hold != null && vehicle.level().getGameTime() - hold.tick() <= 40;
    }

    /**
     * hull is the starting OBB, bounds covers all samples, and samples[0] is the unmoved hull.
     */
    private record Sweep(OBB hull, AABB bounds, OBB[] samples) {}

    private static boolean crushableFacing(VehicleEntity vehicle, Sweep sweep) {
        AABB bounds = sweep.bounds();
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(bounds.minX), Mth.floor(bounds.minY), Mth.floor(bounds.minZ),
                Mth.floor(bounds.maxX), Mth.floor(bounds.maxY), Mth.floor(bounds.maxZ))) {
            BlockState state = vehicle.level().getBlockState(pos);
            // Logs, leaves, bamboo and mangrove roots are skipped, so only the other crushable
            // kinds, such as planks, doors or glass, make the facing check true.
            if (!material(state) || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(Blocks.BAMBOO)
                    || state.is(Blocks.MANGROVE_ROOTS) || state.is(Blocks.MUDDY_MANGROVE_ROOTS)) continue;
            for (AABB box : state.getCollisionShape(vehicle.level(), pos).toAabbs()) for (OBB part : sweep.samples())
                if (OBB.isColliding(part, box.move(pos))) return true;
        }
        return false;
    }

    private static Sweep sweep(VehicleEntity vehicle, Vec3 motion) {
            vehicle.updateOBB();
            OBB hull = vehicle.getCollisionOBB();
            if (hull == null) return null;
            // Bounds are stretched by the motion and padded 0.05 horizontally.
            AABB bounds = OBB.getWorldAABB(hull).expandTowards(motion).inflate(.05, 0, .05);
            // One sample per 0.25 blocks plus the start: motion 0.6 gives ceil(2.4)=3 steps, at 0,
            // 1/3, 2/3 and the full motion. Zero motion still yields two identical samples.
            int steps = Math.max(1, (int) Math.ceil(motion.length() / .25));
            OBB[] samples = new OBB[steps + 1];
            for (int i = 0; i <= steps; i++) samples[i] = hull.move(motion.scale(i / (double) steps));
            return new Sweep(hull, bounds, samples);
    }

    private static boolean hardBarrier(VehicleEntity vehicle, Sweep sweep) {
        AABB bounds = sweep.bounds();
        double step = vehicle.maxUpStep();
        List<AABB> obstacles = new ArrayList<>();
        // The scan extends step height above the bounds so raisedFits also sees blocks in the
        // lifted region.
        for (BlockPos pos : BlockPos.betweenClosed((int) Math.floor(bounds.minX),
                (int) Math.floor(bounds.minY), (int) Math.floor(bounds.minZ),
                (int) Math.floor(bounds.maxX), (int) Math.floor(bounds.maxY + step),
                (int) Math.floor(bounds.maxZ))) {
            // An unloaded chunk counts as a barrier.
            if (!vehicle.level().hasChunkAt(pos)) return true;
            BlockState state = vehicle.level().getBlockState(pos);
            if (state.isAir() || material(state)) continue;
            for (AABB local : state.getCollisionShape(vehicle.level(), pos).toAabbs()) {
                AABB box = local.move(pos);
                // Boxes whose top is at most 0.05 above the sweep bottom are ground and are
                // ignored.
                if (box.maxY > bounds.minY + .05) obstacles.add(box);
            }
        }
        boolean collision = false;
        AABB originalBounds = OBB.getWorldAABB(sweep.hull());
        for (AABB box : obstacles) {
            boolean inside = OBB.isColliding(sweep.hull(), box);
            for (int i = 1; i < sweep.samples().length; i++) {
                OBB moved = sweep.samples()[i];
                // An obstacle already overlapping the start counts only if a later sample overlaps
                // it at least as much by AABB volume, so moving out of it is not a collision.
                if (OBB.isColliding(moved, box) && (!inside || !(overlap(OBB.getWorldAABB(moved), box)
                        < overlap(originalBounds, box) - 1.0e-7))) {
                    collision = true;
                    break;
                }
            }
        }
        if (!collision) return false;
        // Not a barrier if some lift up to the step height clears every sample.
        if (raisedFits(sweep.samples(), obstacles, step + 0.001)) return false;
        // Then tries lifts in 0.125 steps, capped at step+0.001: step 0.5 tries 0.125, 0.25,
        // 0.375, 0.5 and 0.501. A zero step tests only 0.001.
        for (double rise = .125; rise <= step + .125; rise += .125)
            if (raisedFits(sweep.samples(), obstacles, Math.min(step + 0.001, rise))) return false;
        return true;
    }

    /**
     * A lift fits only if every raised sample is clear of every obstacle.
     */
    private static boolean raisedFits(OBB[] samples, List<AABB> obstacles, double rise) {
        for (OBB sample : samples) {
            OBB moved = sample.move(new Vec3(0, rise, 0));
            for (AABB box : obstacles) if (OBB.isColliding(moved, box)) return false;
        }
        return true;
    }

    /**
     * Volume of the intersection, 0 whenever the boxes are disjoint on any axis.
     */
    private static double overlap(AABB a, AABB b) {
        return Math.max(0, Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX))
                * Math.max(0, Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY))
                * Math.max(0, Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ));
    }

    /**
     * complete is false when the scan stopped early on a block it could not remove.
     */
    private record Clearance(int removed, boolean complete) {}

    private static Clearance clear(VehicleEntity vehicle, Vec3 motion, int limit) {
        return clear(vehicle, sweep(vehicle, motion), limit);
    }

    private static Clearance clear(VehicleEntity vehicle, Sweep sweep, int limit) {
        // No hull means nothing is removed and the result counts as complete.
        if (sweep == null) return new Clearance(0, true);
        AABB bounds = sweep.bounds();
        int minY = (int) Math.floor(bounds.minY);
        int removed = 0;
        for (BlockPos pos : BlockPos.betweenClosed((int) Math.floor(bounds.minX), minY, (int) Math.floor(bounds.minZ),
                (int) Math.floor(bounds.maxX), (int) Math.floor(bounds.maxY), (int) Math.floor(bounds.maxZ))) {
            // Unloaded chunks are skipped here, whereas hardBarrier treats them as barriers.
            if (!vehicle.level().hasChunkAt(pos)) continue;
            BlockState state = vehicle.level().getBlockState(pos);
            if (!material(state)) continue;
            VoxelShape shape = state.getCollisionShape(vehicle.level(), pos);
            // Skips empty shapes and blocks whose top lies within 0.03 of the sweep bottom, such
            // as a plank floor the hull rests on.
            if (shape.isEmpty() || pos.getY() + shape.max(Direction.Axis.Y) <= bounds.minY + .03) continue;
            boolean touches = false;
            for (AABB local : shape.toAabbs()) {
                AABB box = local.move(pos);
                for (OBB part : sweep.samples()) if (OBB.isColliding(part, box)) { touches = true; break; }
                if (touches) break;
            }
            if (!touches) continue;
            // Destroys the block with drops. The first touching block that can't be removed,
            // because the limit is reached or destroyBlock fails, ends the scan with
            // complete=false.
            if (removed < limit && vehicle.level().destroyBlock(pos, true, vehicle)) removed++;
            else return new Clearance(removed, false);
        }
        return new Clearance(removed, true);
    }
}
