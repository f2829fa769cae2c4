/*
 * Finds and checks a landing strip for a fixed-wing vehicle. A Search tries 16 headings around the
 * plane's home heading, first with long shallow approaches and then, only if none passed, with
 * short steep ones. It keeps the clear strip with the lowest score, which weighs the distance to
 * the entry point and the heading error. clear samples the glide path for blocks and vehicles and
 * passes the final stretch to groundClear, which checks footprint, obstacles and ground support.
 * remaining and crossTrack place the plane relative to the strip, and the rollout checks used
 * during landing work from those two values.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * touchdown is the vehicle position with its gear bottom 0.08 above the ground at the strip
 * centre, direction is a unit horizontal vector toward the rollout, and surfaceY is the ground
 * height the rollout must stay level with.
 */
public record RunwayApproach(Vec3 touchdown, Vec3 direction, double halfWidth, double length,
                             Vec3 entry, double surfaceY, double glideSlope) {
    /**
     * Search gives compact strips a slope of 0.18 and full ones 0.07, so the 0.1 threshold
     * separates the two kinds.
     */
    public boolean compact() {
        return glideSlope > 0.1;
    }

    /**
     * part is null when only the other vehicle's axis-aligned box is known; bounds then serves as
     * the exact shape.
     */
    private record Obstacle(OBB part, AABB bounds) {}

    /**
     * The budget equals the scan count, so one call can try every heading; returns null when no
     * strip passed or the touchdown chunk wasn't ready.
     */
    public static RunwayApproach find(VehicleEntity plane, BlockPos surface) {
        Search search = new Search(plane, surface);
        search.advance(plane, Search.SCAN_RUNWAYS);
        return search.result();
    }

    /**
     * Lets a caller split the scan across calls to advance; angle is the next index to try, and
     * best/bestScore hold the lowest-scoring clear strip so far.
     */
    public static final class Search {
        private static final int SCAN_RUNWAYS = 32;
        private static final int FULL_ANGLES = 16;
        private final double yaw;
        private final double width;
        private final double length;
        private final double ground;
        private final Vec3 center;
        private int angle;
        private RunwayApproach best;
        private double bestScore = Double.POSITIVE_INFINITY;

        public Search(VehicleEntity plane, BlockPos surface) {
            yaw = Math.toRadians(PlaneHome.heading(plane));
            width = FixedWingProfile.halfSpan(plane) + 1.5;
            // Never under 70 blocks; for example, a minimum speed of 2 gives 100.
            length = Math.max(70, FixedWingProfile.minimumSpeed(plane) * 50);
            int x = surface.getX();
            int z = surface.getZ();
            LevelChunk chunk = LoadedFlightBlocks.readyChunk(plane.level(), x >> 4, z >> 4);
            // getHeight gives the top block's y, so +1 is the height the wheels stand on.
            ground = chunk == null ? plane.level().getMinBuildHeight() :
                    chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            center = new Vec3(x + 0.5, ground - FixedWingProfile.gearBottom(plane) + 0.08, z + 0.5);
            // Without a loaded chunk there is nothing to scan
            if (chunk == null) angle = SCAN_RUNWAYS;
        }

        // First half of the angles tries full approaches, the second half compact ones only if none was found
        public void advance(VehicleEntity plane, int budget) {
            for (int i = 0; i < budget && angle < SCAN_RUNWAYS; i++, angle++) {
                // At the first compact index, an existing full strip ends the scan, so compact
                // strips are only scored when every full heading failed.
                if (angle == FULL_ANGLES && best != null) {
                    angle = SCAN_RUNWAYS;
                    break;
                }
                boolean compact = angle >= FULL_ANGLES;
                // The index modulo 16 turns the heading in 22.5 degree steps from the home
                // heading, so both halves try the same 16 headings.
                double heading = yaw + (angle % FULL_ANGLES) * Math.PI / 8;
                // Yaw 0 points to +z, as in Minecraft's rotation convention.
                Vec3 direction = new Vec3(-Math.sin(heading), 0, Math.cos(heading));
                // With a turn radius of 50, full gives max(360, 310)=360 blocks and compact gives
                // max(220, 190)=220.
                double approachLength = Math.max(compact ? 220 : 360,
                        FixedWingProfile.turnRadius(plane) * (compact ? 2 : 3) + (compact ? 90 : 160));
                double slope = compact ? 0.18 : 0.07;
                // The entry height is capped: full at 360 blocks gives min(45, 36)=36, and compact
                // at 220 gives min(65, 39.6)=39.6.
                Vec3 entry = center.subtract(direction.scale(approachLength))
                        .add(0, Math.min(compact ? 65 : 45, approachLength * (compact ? slope : 0.10)), 0);
                RunwayApproach strip = new RunwayApproach(
                        center, direction, width, length, entry, ground, slope);
                if (strip.clear(plane)) {
                    // Heading error in degrees against the plane's current yaw, from 0 to 180.
                    double facing = Math.abs(Mth.wrapDegrees((float) Math.toDegrees(heading) - plane.getYRot()));
                    // Half a point per degree: an entry 200 away but 90 degrees off scores 245 and
                    // loses to one 240 away dead ahead.
                    double score = plane.position().distanceTo(entry) + facing * 0.5;
                    // A strict comparison, so the earlier heading wins ties.
                    if (score < bestScore) {
                        best = strip;
                        bestScore = score;
                    }
                }
            }
        }

        public boolean isDone() {
            return angle >= SCAN_RUNWAYS;
        }

        public RunwayApproach result() {
            return best;
        }
    }

    public boolean clear(VehicleEntity plane) {
        Level level = plane.level();
        double approach = touchdown.subtract(entry).horizontalDistance();
        LoadedFlightBlocks blocks = new LoadedFlightBlocks(level);
        double bottom = FixedWingProfile.gearBottom(plane);
        double yaw = Math.atan2(-direction.x, direction.z);
        // Pitched by atan(glideSlope) so the airframe boxes lie along the descent line.
        Quaterniond orientation = new Quaterniond().rotationY(-yaw).rotateX(Math.atan(glideSlope));
        ArrayList<OBB> airframe = new ArrayList<>();
        for (OBBInfo info : plane.computed().getObb()) {
            // Collision parts are skipped, and the others get a small size margin.
            if (info.getPart() == OBB.Part.COLLISION) continue;
            Vector3d offset = new Vector3d(info.getPosition().x, info.getPosition().y, info.getPosition().z).rotate(orientation);
            Vec3 size = info.getSize();
            Vec3 rotate = info.getCustomRotate();
            Quaterniond rotation = new Quaterniond(orientation)
                    .rotateY(Math.toRadians(rotate.y)).rotateX(Math.toRadians(rotate.x)).rotateZ(Math.toRadians(rotate.z));
            airframe.add(new OBB(offset, new Vector3d(size.x + 0.2, size.y + 0.15, size.z + 0.2), rotation, info.getPart()));
        }
        // Samples every 8 blocks from the entry up to where groundClear starts. The final
        // stretch is checked by groundClear below.
        for (double along = -approach; along < (compact() ? -22 : -30); along += 8) {
            // Adding bottom cancels the gear offset in touchdown.y, so p is the gear-bottom height
            // on the path; the parts are placed back at p.y - bottom.
            Vec3 p = touchdown.add(direction.scale(along)).add(0, approachHeight(-along) + bottom, 0);
            AABB clearance = new AABB(p.x - halfWidth, p.y - 0.5, p.z - halfWidth,
                    p.x + halfWidth, p.y + Math.max(6, plane.getBbHeight() + 2), p.z + halfWidth);
            // A sample whose box reaches an unready chunk is skipped rather than failed.
            boolean loaded = true;
            // Shifting by 4 turns block coordinates into chunk coordinates, covering every chunk
            // the box touches.
            for (int x = Mth.floor(clearance.minX) >> 4; x <= Mth.floor(clearance.maxX) >> 4; x++) {
                for (int z = Mth.floor(clearance.minZ) >> 4; z <= Mth.floor(clearance.maxZ) >> 4; z++) {
                    if (LoadedFlightBlocks.readyChunk(level, x, z) == null) loaded = false;
                }
            }
            if (loaded) {
                // The plain clearance box decides block hits only when the vehicle has no
                // non-collision parts.
                if (airframe.isEmpty() && blocks.collides(plane, clearance)) return false;
                for (OBB part : airframe) {
                    OBB placed = new OBB(new Vector3d(part.center).add(p.x, p.y - bottom, p.z),
                            part.extents(), part.rotation(), part.part);
                    AABB bounds = OBB.getWorldAABB(placed);
                    // The part's AABB gathers candidate shapes, and each shape box is then tested
                    // against the oriented box.
                    if (blocks.collides(plane, bounds, shape ->
                            shape.toAabbs().stream().anyMatch(box -> OBB.isColliding(placed, box)))) {
                        return false;
                    }
                }
                if (!level.getEntitiesOfClass(VehicleEntity.class, clearance,
                        e -> e != plane && e.isAlive() && !e.isWreck()).isEmpty()) {
                    return false;
                }
            }
        }
        return groundClear(plane, compact() ? -22 : -30, 0);
    }

    /**
     * Checks the ground between the plane's along-track position and touchdown, on either side of
     * it: 40 short gives [-40, 0], and 10 past gives [0, 10].
     */
    public boolean groundClearToHome(VehicleEntity plane) {
        double along = -remaining(plane.position());
        return groundClear(plane, Math.min(0, along), Math.max(0, along));
    }

    /**
     * Checks from the plane's along-track position to where the plane's track, parallel to the
     * strip, crosses a 14-block circle around touchdown.
     */
    public boolean groundClearToCapture(VehicleEntity plane) {
        double across = crossTrack(plane.position());
        double radius = 14.0;
        if (across >= radius) return groundClearToHome(plane);

        double along = -remaining(plane.position());
        // At 10 off the line and 40 short, sqrt(196-100)=9.8, so [-40, -9.8] is checked; inside
        // the circle the range shrinks to the plane's own position.
        double stopping = Math.copySign(Math.min(Math.abs(along), Math.sqrt(radius * radius - across * across)), along);
        return groundClear(plane, Math.min(along, stopping), Math.max(along, stopping));
    }

    public boolean downhillRolloutToHome(VehicleEntity plane) {
        double distance = remaining(plane.position());
        // Only compact strips, within 100 blocks before touchdown, near the centreline and at most
        // 12 blocks above touchdown.
        if (!compact() || distance < 0 || distance > 100 ||
                crossTrack(plane.position()) > halfWidth * 0.8 ||
                plane.getY() - touchdown.y > 12) {
            return false;
        }
        LoadedFlightBlocks blocks = new LoadedFlightBlocks(plane.level());
        List<OBB> parts = plane.getOBBs().stream().filter(p -> p.part != OBB.Part.COLLISION).toList();
        double previous = Double.NaN;
        // Walks every 2 blocks from the plane's projected position to touchdown.
        for (double along = -distance; along <= 0; along += 2) {
            Vec3 point = touchdown.add(direction.scale(along));
            BlockPos pos = BlockPos.containing(point);
            LevelChunk chunk = LoadedFlightBlocks.readyChunk(plane.level(), pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) return false;
            int ground = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX() & 15, pos.getZ() & 15) + 1;
            // Fails on a rise over 0.6 or a drop over 2 between samples, fluid at the surface, or
            // ground more than 0.6 below or 8 above surfaceY.
            if ((!Double.isNaN(previous) && (ground > previous + 0.6 || previous - ground > 2))
                    || !blocks.getFluidState(new BlockPos(pos.getX(), ground - 1, pos.getZ())).isEmpty()
                    || ground < surfaceY - 0.6 || ground > surfaceY + 8) {
                return false;
            }
            previous = ground;
            // How far the vehicle would have rolled from where it is now.
            Vec3 offset = direction.scale(along + distance);
            for (OBB part : parts) {
                OBB moved = part.move(offset);
                AABB bounds = OBB.getWorldAABB(moved);
                AABB original = OBB.getWorldAABB(part);
                // Boxes whose top is within 0.08 of the part's bottom count as the surface it
                // rolls on. A box the part already touches is allowed only while the moved part's
                // AABB overlaps it by no more volume than now, so the vehicle may roll out of a
                // block it clips but not deeper into it.
                if (blocks.collides(plane, bounds, shape -> shape.toAabbs().stream()
                        .anyMatch(box -> box.maxY > bounds.minY + 0.08 &&
                                OBB.isColliding(moved, box) &&
                                (!OBB.isColliding(part, box) ||
                                        !(overlap(bounds, box) <= overlap(original, box) + 1e-7))))) {
                    return false;
                }
            }
            AABB area = FixedWingProfile.hull(plane).move(offset);
            if (!plane.level().getEntitiesOfClass(VehicleEntity.class, area,
                    e -> e != plane && e.isAlive() && !e.isWreck()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Intersection volume, 0 when any axis doesn't overlap; unit cubes offset by half a block on x
     * give 0.5.
     */
    private static double overlap(AABB a, AABB b) {
        return Math.max(0, Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX))
                * Math.max(0, Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY))
                * Math.max(0, Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ));
    }

    private boolean groundClear(VehicleEntity plane, double start, double end) {
        Level level = plane.level();
        double base = surfaceY;
        // The strip direction turned 90 degrees horizontally, as in crossTrack.
        Vec3 side = new Vec3(direction.z, 0, -direction.x);
        LoadedFlightBlocks blocks = new LoadedFlightBlocks(level);
        OBBInfo hull = plane.getCollisionOBBInfo();
        double support = hull == null
                ? Math.min(halfWidth, plane.getBbWidth() * 0.5 + 0.5)
                : hull.getSize().x + 0.5;
        double yaw = Math.atan2(-direction.x, direction.z);
        // Only yawed, not pitched as in clear, since the vehicle sits level on the ground here.
        Quaterniond orientation = new Quaterniond().rotationY(-yaw);
        ArrayList<OBB> footprints = new ArrayList<>();
        // The contact points are turned into the strip heading, and only their x and z are used.
        List<Vec3> contacts = plane.computed().getTerrainCompat().stream().map(p ->
                p.yRot((float) -yaw)).toList();
        // Blocks each contact has gone without support, carried between samples and reset when the
        // contact finds ground.
        int[] unsupportedDistance = new int[contacts.size()];
        for (OBBInfo info : plane.computed().getObb()) {
            if (info.getPart() == OBB.Part.COLLISION) continue;
            Vector3d offset = new Vector3d(info.getPosition().x, info.getPosition().y, info.getPosition().z).rotate(orientation);
            Vec3 size = info.getSize();
            Vec3 rotate = info.getCustomRotate();
            Quaterniond rotation = new Quaterniond(orientation)
                    .rotateY(Math.toRadians(rotate.y)).rotateX(Math.toRadians(rotate.x)).rotateZ(Math.toRadians(rotate.z));
            footprints.add(new OBB(offset, new Vector3d(size.x + 0.15, size.y + 0.05, size.z + 0.15), rotation, info.getPart()));
        }
        AABB corridor = new AABB(touchdown.add(direction.scale(start)), touchdown.add(direction.scale(end)))
                .inflate(halfWidth, 18, halfWidth);
        ArrayList<Obstacle> obstacles = new ArrayList<>();
        // Vehicles are gathered once for the whole range, from a box 64 blocks larger than the
        // corridor on each side.
        for (VehicleEntity other : level.getEntitiesOfClass(VehicleEntity.class, corridor.inflate(64),
                e -> e != plane && e.isAlive() && !e.isWreck())) {
            if (other.enableAABB()) {
                obstacles.add(new Obstacle(null, other.getBoundingBox()));
                continue;
            }
            for (OBB part : other.getOBBs()) {
                if (part.part != OBB.Part.COLLISION) obstacles.add(new Obstacle(part, OBB.getWorldAABB(part)));
            }
        }
        for (double along = start; along <= end; along += 2) {
            Vec3 center = touchdown.add(direction.scale(along));
            AABB clearance = new AABB(center.x - halfWidth, base + 0.15, center.z - halfWidth,
                    center.x + halfWidth, base + Math.max(6, plane.getBbHeight() + 1), center.z + halfWidth);
            for (int x = Mth.floor(clearance.minX) >> 4; x <= Mth.floor(clearance.maxX) >> 4; x++) {
                for (int z = Mth.floor(clearance.minZ) >> 4; z <= Mth.floor(clearance.maxZ) >> 4; z++) {
                    // Here an unready chunk fails the check, unlike the skipped samples in clear.
                    if (LoadedFlightBlocks.readyChunk(level, x, z) == null) return false;
                }
            }
            if (footprints.isEmpty() &&
                    (blocks.collides(plane, clearance) || obstacles.stream().anyMatch(o -> o.bounds().intersects(clearance)))) {
                return false;
            }
            for (OBB part : footprints) {
                OBB placed = new OBB(new Vector3d(part.center).add(center.x, center.y, center.z),
                        part.extents(), part.rotation(), part.part);
                AABB bounds = OBB.getWorldAABB(placed);
                // Only shape boxes reaching above base + 0.15 count, so the runway surface itself
                // doesn't block.
                if (blocks.collides(plane, bounds, shape -> shape.toAabbs().stream()
                        .anyMatch(box -> box.maxY > base + 0.15 && OBB.isColliding(placed, box)))) {
                    return false;
                }
                for (Obstacle obstacle : obstacles) {
                    // A cheap AABB test comes before the exact oriented test.
                    if (bounds.intersects(obstacle.bounds()) &&
                            (obstacle.part() == null
                                    ? OBB.isColliding(placed, obstacle.bounds())
                                    : OBB.isColliding(placed, obstacle.part()))) return false;
                }
            }
            if (contacts.isEmpty()) {
                // Without contact points, every block across the support width must be solid
                // ground.
                for (double across = -support; across <= support; across++) {
                    if (!supported(blocks, center.add(side.scale(across)), base)) return false;
                }
            } else {
                // Each contact may go unsupported for a short stretch, but most must stay on the ground
                int grounded = 0;
                for (int i = 0; i < contacts.size(); i++) {
                    Vec3 contact = contacts.get(i);
                    if (supported(blocks, center.add(contact.x, 0, contact.z), base)) {
                        grounded++;
                        unsupportedDistance[i] = 0;
                    } else if ((unsupportedDistance[i] += 2) > 6) {
                        return false;
                    }
                }
                // At least two thirds of the contacts, rounded up: 3 contacts need 2, and 4 need
                // 3.
                if (grounded < Math.max(1, (int) Math.ceil(contacts.size() * 2 / 3.0))) return false;
            }
        }
        return true;
    }

    /**
     * Looks at the block just below base under the point, which must be a dry, nearly full-width
     * block whose top lies near base.
     */
    private static boolean supported(LoadedFlightBlocks blocks, Vec3 point, double base) {
        BlockPos pos = BlockPos.containing(point.x, base - 1, point.z);
        BlockState state = blocks.getBlockState(pos);
        if (!blocks.getFluidState(pos).isEmpty()) return false;
        VoxelShape shape = state.getCollisionShape(blocks, pos);
        if (shape.isEmpty()) return false;
        AABB bounds = shape.bounds();
        // A slab whose top is half a block below base passes (0.5 <= 0.6), but a shape that
        // doesn't span the block in x and z fails.
        return Math.abs(pos.getY() + bounds.maxY - base) <= 0.6 &&
                bounds.minX <= 0.05 && bounds.maxX >= 0.95 &&
                bounds.minZ <= 0.05 && bounds.maxZ >= 0.95;
    }

    /**
     * Positive while the position is short of touchdown and negative once past it, in blocks along
     * the strip.
     */
    public double remaining(Vec3 position) {
        return touchdown.subtract(position).dot(direction);
    }

    public double crossTrack(Vec3 position) {
        Vec3 side = new Vec3(direction.z, 0, -direction.x);
        // Unsigned, so a left or right offset gives the same value.
        return Math.abs(position.subtract(touchdown).dot(side));
    }

    // Compact approaches steepen beyond 35 blocks out
    public double approachHeight(double remaining) {
        // At 100 blocks out, a full approach gives 7; a compact one adds 65 times about 0.11,
        // roughly 7.15, for about 14.15. Negative remaining gives 0.
        return Math.max(0, remaining) * 0.07 +
                (compact() ? Math.max(0, remaining - 35) * 0.10999999999999999 : 0);
    }
}
