/*
 * Moves a robot toward its owner, or toward a locked combat target, by grappling whenever walking
 * will not get there. On each probe the robot checks whether a walkable route exists; if none
 * does, it picks a wall to vault, a high face to climb, or a gap to swing across. The chosen plan
 * then runs through phases stored in the entity's shared grapple State: LAUNCH, PULL, optionally
 * MANTLE, and finally RETRACT. GrappleGoal connects this to the AI: canUse probes, start promotes
 * the probe's candidates, tick drives advance, and stop cancels. baseTick runs at most once per
 * server tick to drop broken ropes and finish retracts, and travel moves the body in short,
 * chunk-checked substeps.
 */
package com.lorrovia.myorderliness.t800.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CombatRobitGrapple {
    /**
     * Phase numbers, whose order matters: State.moving() treats every value from LAUNCH to MANTLE
     * inclusive as rope in use.
     */
    public static final int IDLE = 0, LAUNCH = 1, PULL = 2, MANTLE = 3, RETRACT = 4;
    /**
     * Reach in blocks; the distance checks below compare squared distances against 200 * 200.
     */
    public static final double RANGE = 200;
    /**
     * Blocks per tick the thrown hand travels; flightTicks divides the throw distance by this
     * value.
     */
    public static final double HAND_SPEED = 4;
    /**
     * Maximum blocks per tick the body is pulled during PULL; advance caps the velocity vector's
     * length to this.
     */
    public static final double PULL_SPEED = 0.8;
    /**
     * Length of the retract animation in ticks; cancel also uses it to decide whether to keep the
     * support anchor.
     */
    public static final int RETURN_TICKS = 6;
    /**
     * A grip point stored as a block, the face that was gripped, and an offset local to that
     * block's lower corner.
     */
    public record Anchor(BlockPos block, Direction face, Vec3 offset) {
        public Anchor {
            block = block.immutable();
            // Block positions are frozen and offsets rounded to float precision, so record
            // equality (used by grips.contains) compares the rounded values.
            offset = new Vec3((float)offset.x, (float)offset.y, (float)offset.z);
        }
        public Anchor(BlockPos block, Direction face) {
            // Defaults to the block centre pushed 0.501 along the face normal, so the point sits
            // just outside that face; for UP this gives (0.5, 1.001, 0.5).
            this(block, face, new Vec3(0.5, 0.5, 0.5).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.501)));
        }
        /**
         * Converts a world-space point into an offset relative to the block's lower corner.
         */
        public static Anchor at(BlockPos block, Direction face, Vec3 point) {
            return new Anchor(block.immutable(), face, point.subtract(Vec3.atLowerCornerOf(block)));
        }
        /**
         * Nudges the hit location 0.001 outward along the hit face so the stored point lies just
         * outside the surface.
         */
        public static Anchor hit(BlockHitResult hit) {
            return at(hit.getBlockPos(), hit.getDirection(), hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.001)));
        }
        public Vec3 point() {
            return Vec3.atLowerCornerOf(block).add(offset);
        }
        /**
         * Steps 0.003 back against the face normal; after the 0.001 outward nudge from hit(), this
         * lands about 0.002 inside the block, where valid() tests for solid collision and where
         * rope rays aim.
         */
        public Vec3 inside() {
            return point().subtract(Vec3.atLowerCornerOf(face.getNormal()).scale(0.003));
        }
    }
    /**
     * Grapple snapshot: which hand (0 or 1), the target anchor, an optional support anchor still
     * held by the other hand, the hand's starting point, and the tick the phase began.
     */
    public record State(int phase, int hand, Anchor anchor, Anchor support, Vec3 origin, long started) {
        public static final State EMPTY = new State(IDLE, 0, null, null, Vec3.ZERO, 0);
        public boolean moving() {
            return phase >= LAUNCH && phase <= MANTLE;
        }
        public boolean visible() {
            return phase != IDLE;
        }
        /**
         * Throw duration in ticks, never less than 2; for example, a 40-block throw takes 40 / 4 =
         * 10 ticks, and a 4-block throw takes max(2, 1) = 2.
         */
        public double flightTicks() {
            return anchor == null ? 1 : Math.max(2, origin.distanceTo(anchor.point()) / HAND_SPEED);
        }
        /**
         * During RETRACT the hand moves from origin (where it was when cancelled) back to the
         * wrist; during LAUNCH it flies from origin toward the anchor; in any other phase it rests
         * on the anchor.
         */
        public Vec3 handPoint(double now, Vec3 wrist) {
            if (phase == RETRACT) return origin.lerp(wrist, Mth.clamp((now - started) / RETURN_TICKS, 0, 1));
            return phase == LAUNCH ? origin.lerp(anchor.point(), Mth.clamp((now - started) / flightTicks(), 0, 1)) : anchor.point();
        }
    }
    private final T800BrainEntity robit;
    /**
     * lastBaseTick starts at Long.MIN_VALUE so the first baseTick is never skipped; nextProbe is
     * the earliest tick probe may run; started marks the start of the whole session and is not
     * reset by hand-over-hand transfers.
     */
    private long lastBaseTick = Long.MIN_VALUE, nextProbe, started;
    private Vec3 lastProbePosition;
    private Vec3 landing;
    /**
     * blocked counts consecutive ticks in which travel made no progress; mantleStep is 0 while
     * rising and 1 while stepping onto the landing; stalledProbes counts consecutive probes in
     * which the robot moved less than 0.5 blocks.
     */
    private int blocked, launches, mantleStep, stalledProbes;
    /**
     * Vertical anchor chosen by probe; start consumes it.
     */
    private Anchor candidate;
    /**
     * traverseCandidate is the plan chosen by probe; start promotes it to traversal, which then
     * drives positioning and the PULL waypoints.
     */
    private Traverse traverseCandidate, traversal;
    private boolean positioning;
    private LivingEntity combatTarget, plannedCombatTarget;
    private long positioningStarted;
    /**
     * traverseStep indexes Traverse.waypoint; repath counts down the ticks until the next
     * navigation request while walking to the staging point.
     */
    private int traverseStep, repath;
    /**
     * A planned rope crossing: where to stand before throwing (staging), the waypoints to be
     * pulled through, and where the owner stood when planned, so the plan can be dropped if the
     * owner moves too far.
     */
    private record Traverse(Anchor anchor, Vec3 staging, Vec3 exit, Vec3 destination, Vec3 owner, Vec3 crest) {
        Traverse(Anchor anchor, Vec3 staging, Vec3 exit, Vec3 destination, Vec3 owner) { this(anchor, staging, exit, destination, owner, null); }
        /**
         * Without a crest the waypoints are exit then destination (2 steps); with a crest they are
         * exit, crest, destination (3 steps).
         */
        Vec3 waypoint(int step) { return step == 0 ? exit : crest != null && step == 1 ? crest : destination; }
        int steps() { return crest == null ? 2 : 3; }
    }
    public CombatRobitGrapple(T800BrainEntity robit) { this.robit = robit; }
    private CombatRobitAccess access() { return CombatRobitController.access(robit); }
    public State state() { return access().t800$grappleState(); }
    public boolean active() { return state().moving(); }
    public boolean working() { return positioning || active(); }
    public int launches() { return launches; }
    /**
     * Remains true through RETRACT, so a combat trip counts as ongoing until the hand is back.
     */
    public boolean combatTrip() { return combatTarget != null && (working() || state().visible()); }
    /**
     * An active combat target wins, then one planned during the current probe, then the owner.
     */
    private LivingEntity destination() {
        return combatTarget != null ? combatTarget : plannedCombatTarget != null ? plannedCombatTarget : access().t800$ownerControl().owner();
    }
    private boolean powered() {
        return CombatRobitCombat.online(robit) && !robit.isNoAi() && !robit.isPassenger();
    }
    /**
     * In combat, the robot must not be recalled, must still target the same entity, and that
     * entity must remain a valid locked target; otherwise it must be following a living owner in
     * the same level.
     */
    private boolean eligible() {
        if (!powered()) return false;
        if (combatTarget != null) return !access().t800$ownerControl().recalling() && robit.getTarget() == combatTarget && CombatRobitCombat.validLockedTarget(robit, combatTarget);
        ServerPlayer owner = access().t800$ownerControl().owner();
        return robit.getFollowing() && owner != null && owner.isAlive() && owner.level() == robit.level();
    }
    public void baseTick() {
        if (robit.level().isClientSide) return;
        long now = robit.level().getGameTime();
        // Skips the body if it was already called during this game tick.
        if (now == lastBaseTick) return;
        lastBaseTick = now;
        if (positioning && !eligible()) stopPositioning();
        State s = state();
        // A retract ends after RETURN_TICKS; the state and both target fields are then cleared,
        // which also ends combatTrip.
        if (s.phase() == RETRACT) {
            if (now - s.started() >= RETURN_TICKS) {
                access().t800$grappleState(State.EMPTY);
                plannedCombatTarget = combatTarget = null;
            }
            return;
        }
        if (!s.moving()) return;
        // The rope is dropped if the robot becomes ineligible, the anchor block is no longer
        // solid, the session has run more than 1200 ticks, or the wrist is over 200 blocks (plus
        // 0.01 tolerance) from the anchor.
        if (!eligible() || !valid(s.anchor()) || now - started > 1200 || wrist(robit, s.hand(), s.anchor().point()).distanceToSqr(s.anchor().point()) > 200 * 200 + 0.01) {
            cancel();
            return;
        }
        // Every 4 ticks the rope line is re-traced. It runs from the throw origin while launching
        // and from the live wrist afterwards. An unloaded chunk, or any block other than the
        // anchor's in the way, cuts the rope.
        if (now % 4 == 0) {
            Vec3 from = s.phase() == LAUNCH ? s.origin() : wrist(robit, s.hand(), s.anchor().point());
            if (!loadedLine(from, s.anchor().point())) { cancel(); return; }
            BlockHitResult hit = ray(from, s.anchor().inside());
            if (hit.getType() == HitResult.Type.BLOCK && !hit.getBlockPos().equals(s.anchor().block())) cancel();
        }
    }
    /**
     * Drops every plan and target, clears the state without a retract animation, and holds off
     * probing for 20 ticks.
     */
    public void reset() {
        plannedCombatTarget = combatTarget = null;
        access().t800$grappleState(State.EMPTY);
        candidate = null; landing = null; positioning = false;
        traverseCandidate = null; traversal = null;
        nextProbe = robit.level().getGameTime() + 20;
    }
    /**
     * Does nothing unless the rope is in use; otherwise switches to RETRACT, starting from the
     * hand's current drawn position.
     */
    public void cancel() {
        State s = state(); if (!s.moving()) return;
        Vec3 wrist = wrist(robit, s.hand(), s.anchor().point());
        long now = robit.level().getGameTime();
        // The support anchor survives while still launching, or when the current phase has lasted
        // under RETURN_TICKS.
        Anchor support = s.phase() != LAUNCH && now - s.started() >= RETURN_TICKS ? null : s.support();
        access().t800$grappleState(new State(RETRACT, s.hand(), s.anchor(), support, s.handPoint(now, wrist), now));
        // Keeps a quarter of the current velocity and holds off probing for 40 ticks.
        robit.setDeltaMovement(robit.getDeltaMovement().scale(0.25));
        nextProbe = robit.level().getGameTime() + 40;
    }
    /**
     * An anchor holds only while its chunk is loaded and some collision box of the block, grown by
     * 0.004, contains the anchor's inside point; breaking or reshaping the block fails this test.
     */
    private boolean valid(Anchor anchor) {
        if (anchor == null || !robit.level().hasChunkAt(anchor.block())) return false;
        VoxelShape shape = robit.level().getBlockState(anchor.block()).getCollisionShape(robit.level(), anchor.block(), CollisionContext.of(robit));
        return shape.toAabbs().stream().anyMatch(box -> box.move(anchor.block()).inflate(0.004).contains(anchor.inside()));
    }
    /**
     * The shoulder sits 2.375 above the feet and 0.37 to one side, using body yaw converted from
     * degrees to radians; hand 0 takes the negative side. The wrist reaches at most 1.02 blocks
     * from the shoulder toward the target, so a target 0.5 blocks away is returned as-is.
     */
    public static Vec3 wrist(T800BrainEntity robit, int hand, Vec3 toward) {
        double angle = robit.yBodyRot * 0.017453292F;
        Vec3 shoulder = robit.position().add(Math.cos(angle) * (hand == 0 ? -0.37 : 0.37), 2.375, Math.sin(angle) * (hand == 0 ? -0.37 : 0.37));
        return shoulder.add(toward.subtract(shoulder).normalize().scale(Math.min(1.02, toward.distanceTo(shoulder))));
    }
    /**
     * Traces collision shapes only and ignores fluids, so water does not block a rope.
     */
    private BlockHitResult ray(Vec3 from, Vec3 to) {
        return robit.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, robit));
    }
    // Walks the chunk columns crossed by the segment and checks each one is loaded.
    private boolean loadedLine(Vec3 from, Vec3 to) {
        // Stepping through the chunk grid in x and z: tx and tz hold the segment fraction at which
        // the next chunk border is crossed, and stepX and stepZ hold the fraction per chunk width.
        // Y is ignored, and a walk that needs more than 64 columns returns false.
        int x = Mth.floor(from.x) >> 4, z = Mth.floor(from.z) >> 4;
        int endX = Mth.floor(to.x) >> 4, endZ = Mth.floor(to.z) >> 4;
        double dx = to.x - from.x, dz = to.z - from.z;
        int sx = Double.compare(dx, 0), sz = Double.compare(dz, 0);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? (x + 1) * 16 : x * 16) - from.x) / dx;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? (z + 1) * 16 : z * 16) - from.z) / dz;
        double stepX = sx == 0 ? Double.POSITIVE_INFINITY : 16 / Math.abs(dx);
        double stepZ = sz == 0 ? Double.POSITIVE_INFINITY : 16 / Math.abs(dz);
        for (int count = 0; count < 64; count++) {
            if (!robit.level().hasChunk(x, z)) return false;
            if (x == endX && z == endZ) return true;
            // On an exact corner tie the walk moves in z first.
            if (tx < tz) { x += sx; tx += stepX; } else { z += sz; tz += stepZ; }
        }
        return false;
    }
    /**
     * Body box 0.75 wide and 3 tall, lifted 0.002 off the feet so the floor itself does not count;
     * its four corner columns must be loaded before collision is tested.
     */
    private boolean freeAt(Vec3 feet) {
        double radius = 0.375;
        AABB box = new AABB(feet.x - radius, feet.y + 0.002, feet.z - radius, feet.x + radius, feet.y + 3, feet.z + radius);
        for (double x : new double[]{box.minX, box.maxX}) for (double z : new double[]{box.minZ, box.maxZ}) {
            if (!robit.level().hasChunkAt(BlockPos.containing(x, feet.y, z))) return false;
        }
        return robit.level().noCollision(robit, box);
    }
    /**
     * Samples the body box at most every 0.65 blocks, skipping the start point; for example, a
     * 2-block route needs ceil(3.08) = 4 samples, spaced 0.5 apart.
     */
    private boolean clearBodyRoute(Vec3 from, Vec3 to) {
        int steps = Math.max(1, (int)Math.ceil(from.distanceTo(to) / 0.65));
        for (int i = 1; i <= steps; i++) if (!freeAt(from.lerp(to, (double)i / steps))) return false;
        return true;
    }
    /**
     * Where the body ends up. On a top face it stands on the grip; on a side face it hangs half a
     * block out from the face and 2.6 below the grip.
     */
    private Vec3 approach(Anchor anchor) {
        if (anchor.face() == Direction.UP) return anchor.point().add(0, 0.02, 0);
        return anchor.point().add(Vec3.atLowerCornerOf(anchor.face().getNormal()).scale(0.5)).add(0, -2.6, 0);
    }
    /**
     * The feet count as supported when, in the block just under them or the one below that, a
     * collision box spans the feet's x and z and has its top within 0.15 below to 0.025 above the
     * feet. Unloaded blocks never count.
     */
    private boolean supported(Vec3 feet) {
        BlockPos below = BlockPos.containing(feet.x, feet.y - 0.025, feet.z);
        for (int dy = 0; dy >= -1; dy--) {
            BlockPos pos = below.offset(0, dy, 0);
            if (!robit.level().hasChunkAt(pos)) continue;
            VoxelShape shape = robit.level().getBlockState(pos).getCollisionShape(robit.level(), pos, CollisionContext.of(robit));
            for (AABB box : shape.toAabbs()) {
                AABB world = box.move(pos);
                if (feet.x >= world.minX && feet.x <= world.maxX && feet.z >= world.minZ && feet.z <= world.maxZ && world.maxY >= feet.y - 0.15 && world.maxY <= feet.y + 0.025) return true;
            }
        }
        return false;
    }
    /**
     * Finds drop-off edges, each as a {staging, exit} pair, along the heading and at ±0.6 and
     * ±1.15 radians from it. Each heading walks in 0.5-block steps up to 64 blocks and yields at
     * most one edge. Hitting an obstacle first abandons that heading.
     */
    private ArrayList<Vec3[]> exits(Vec3 direction) {
        ArrayList<Vec3[]> result = new ArrayList<>();
        Vec3 feet = robit.position();
        if (!robit.onGround() || !supported(feet)) return result;
        for (double angle : new double[]{0, 0.6, -0.6, 1.15, -1.15}) {
            Vec3 d = direction.yRot((float)angle);
            double previous = 0, distance = 0.5;
            while (distance <= 64) {
                Vec3 point = feet.add(d.scale(distance));
                if (!freeAt(point)) break;
                if (supported(point)) { previous = distance; distance += 0.5; continue; }
                double lo = previous, hi = distance;
                // Seven halvings narrow the 0.5-block interval between the last supported and the
                // first unsupported distance to about 0.004 blocks.
                for (int i = 0; i < 7; i++) {
                    double mid = (lo + hi) / 2;
                    if (supported(feet.add(d.scale(mid)))) lo = mid; else hi = mid;
                }
                // Staging is 0.44 short of the edge; exit is 0.62 past it and 0.08 up, so the
                // first pull clears the lip.
                Vec3 staging = feet.add(d.scale(Math.max(0, lo - 0.44)));
                Vec3 exit = feet.add(d.scale(hi + 0.62)).add(0, 0.08, 0);
                if (freeAt(exit) && clearBodyRoute(feet, staging) && clearBodyRoute(staging, exit)) result.add(new Vec3[]{staging, exit});
                break;
            }
        }
        return result;
    }
    /**
     * Plans a swing across a gap toward the destination, which must be at least 2 blocks away
     * horizontally. It drops vertical rays at 4 distances along the heading and at 0 or ±3 blocks
     * to the side. Each top face hit, if standable and at least 4 blocks closer to the
     * destination, becomes a grip. Grips are tried nearest-first against each edge until one has a
     * clear rope, a clear body route, and a walkable path to its staging point.
     */
    private Traverse findTraverse() {
        LivingEntity owner = destination(); if (owner == null) return null;
        Vec3 toward = owner.position().subtract(robit.position()).multiply(1, 0, 1);
        double horizontal = toward.length(); if (horizontal < 2) return null;
        toward = toward.normalize();
        Vec3 side = new Vec3(toward.z, 0, -toward.x);
        ArrayList<Vec3[]> edges = exits(toward);
        if (edges.isEmpty()) return null;
        ArrayList<Anchor> grips = new ArrayList<>();
        for (double distance : new double[]{Math.min(horizontal, 190), Math.min(horizontal * 0.75, 160), Math.min(horizontal * 0.5, 120), Math.min(horizontal * 0.3, 70)}) {
            for (int offset : new int[]{0, -3, 3}) {
                Vec3 column = robit.position().add(toward.scale(distance)).add(side.scale(offset));
                // The rays run from 4 above the higher of robot and owner down to the lower of 24
                // below the owner and 4 below the robot, clamped to the build limits.
                Vec3 from = new Vec3(column.x, Math.min(robit.level().getMaxBuildHeight() - 0.01, Math.max(robit.getY() + 4, owner.getY() + 4)), column.z);
                Vec3 to = new Vec3(column.x, Math.max(robit.level().getMinBuildHeight(), Math.min(owner.getY() - 24, robit.getY() - 4)), column.z);
                if (!loadedLine(from, to)) continue;
                BlockHitResult hit = ray(from, to);
                if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) continue;
                Anchor anchor = Anchor.hit(hit); Vec3 destination = approach(anchor);
                if (valid(anchor) && freeAt(destination) && robit.position().distanceTo(owner.position()) - destination.distanceTo(owner.position()) >= 4 && !grips.contains(anchor)) grips.add(anchor);
            }
        }
        grips.sort(Comparator.comparingDouble(a -> approach(a).distanceToSqr(owner.position())));
        for (Anchor anchor : grips) for (Vec3[] edge : edges) {
            Vec3 origin = wristAt(edge[0], 0, anchor.point());
            if (origin.distanceToSqr(anchor.point()) > 200 * 200 || !loadedLine(origin, anchor.inside())) continue;
            BlockHitResult hit = ray(origin, anchor.inside());
            if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(anchor.block()) || !clearBodyRoute(edge[1], approach(anchor))) continue;
            // The staging point must be reachable on foot, with the path ending within 1.25 blocks
            // vertically, because the robot walks there before throwing.
            Path path = robit.getNavigation().createPath(BlockPos.containing(edge[0]), 0);
            if (path != null && path.canReach() && path.getEndNode() != null && Math.abs(path.getEndNode().y - edge[0].y) <= 1.25) return new Traverse(anchor, edge[0], edge[1], approach(anchor), owner.position());
        }
        return null;
    }
    /**
     * The wrist the robot would have if its feet stood at feet, found by shifting the target into
     * the robot's current frame; current body yaw is still used.
     */
    private Vec3 wristAt(Vec3 feet, int hand, Vec3 toward) {
        return wrist(robit, hand, toward.subtract(feet).add(robit.position())).subtract(robit.position()).add(feet);
    }
    /**
     * Walks the path's remaining nodes from the current position, adding up straight-line
     * distances between node bottom centres.
     */
    private double pathLength(Path path) {
        double length = 0; Vec3 previous = robit.position();
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Vec3 next = Vec3.atBottomCenterOf(path.getNodePos(i)); length += previous.distanceTo(next); previous = next;
        }
        return length;
    }
    /**
     * Plans a vault over a wall in the destination's direction. It only runs when the robot is on
     * dry ground and the destination is at most 4 blocks higher. Three rays at shin, chest and
     * head height find the nearest side face. The column above that face is climbed to its top,
     * then the far side is scanned for a landing closer to the destination. The route goes up to
     * the top's clearance, over a crest, and down.
     */
    private Traverse findObstacle() {
        LivingEntity owner = destination(); if (owner == null || owner.getY() - robit.getY() > 4 || robit.isInWater() || access().t800$swimming() || !robit.onGround()) return null;
        Vec3 delta = owner.position().subtract(robit.position()).multiply(1, 0, 1);
        double distance = delta.length(); if (distance < 2) return null;
        Vec3 forward = delta.normalize();
        BlockHitResult obstruction = null;
        for (double height : new double[]{0.65, 1.35, 2.25}) {
            Vec3 from = robit.position().add(0, height, 0), to = from.add(forward.scale(Math.min(distance, 24)));
            if (!loadedLine(from, to)) continue;
            BlockHitResult hit = ray(from, to);
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis() != Direction.Axis.Y && (obstruction == null || hit.getLocation().distanceToSqr(robit.position()) < obstruction.getLocation().distanceToSqr(robit.position()))) obstruction = hit;
        }
        if (obstruction == null) return null;
        BlockPos column = obstruction.getBlockPos(); BlockPos topBlock = null; AABB topBox = null;
        // Climbs the column up to 192 blocks until the first block with no collision shape,
        // keeping the highest box top seen; an unloaded block aborts the search.
        for (int up = 0; up < 192; up++) {
            BlockPos pos = column.above(up);
            if (!robit.level().hasChunkAt(pos)) return null;
            VoxelShape shape = robit.level().getBlockState(pos).getCollisionShape(robit.level(), pos, CollisionContext.of(robit));
            if (shape.isEmpty()) break;
            for (AABB box : shape.toAabbs()) { AABB world = box.move(pos); if (topBox == null || world.maxY > topBox.maxY) { topBlock = pos; topBox = world; } }
        }
        // The wall must rise at least 0.5 above the feet and leave 3 blocks of headroom below the
        // build limit.
        if (topBox == null || topBox.maxY < robit.getY() + 0.5 || topBox.maxY + 3 >= robit.level().getMaxBuildHeight()) return null;
        VoxelShape outline = robit.level().getBlockState(topBlock).getShape(robit.level(), topBlock, CollisionContext.of(robit));
        AABB gripBox = null;
        for (AABB box : outline.toAabbs()) { AABB world = box.move(topBlock); if (gripBox == null || world.maxY > gripBox.maxY) gripBox = world; }
        if (gripBox == null) gripBox = topBox;
        Direction face = obstruction.getDirection();
        double x = (gripBox.minX + gripBox.maxX) / 2, z = (gripBox.minZ + gripBox.maxZ) / 2;
        // The face points back toward the robot, so the grip goes on the near top edge; for
        // example, a WEST face places it at minX - 0.001, centred along z.
        if (face.getAxis() == Direction.Axis.X) x = face == Direction.WEST ? gripBox.minX - 0.001 : gripBox.maxX + 0.001;
        else z = face == Direction.NORTH ? gripBox.minZ - 0.001 : gripBox.maxZ + 0.001;
        Anchor anchor = Anchor.at(topBlock, Direction.UP, new Vec3(x, gripBox.maxY + 0.001, z));
        Vec3 wrist = wrist(robit, 0, anchor.point());
        if (!valid(anchor) || wrist.distanceToSqr(anchor.point()) > 200 * 200 || !loadedLine(wrist, anchor.point())) return null;
        BlockHitResult sight = ray(wrist, anchor.point());
        // The rope may end on a block only if the hit is within 0.05 blocks of the grip (0.05
        // squared is 0.0025).
        if (sight.getType() == HitResult.Type.BLOCK && sight.getLocation().distanceToSqr(anchor.point()) > 0.0025) return null;
        double clearance = topBox.maxY + 0.1;
        Vec3 exit = new Vec3(robit.getX(), clearance, robit.getZ());
        if (!clearBodyRoute(robit.position(), exit)) return null;
        double near = obstruction.getLocation().subtract(robit.position()).horizontalDistance();
        // Landing spots are tried every 0.5 blocks, from just past the wall's face to the
        // destination plus 1 or 32 blocks past the face, whichever is nearer.
        for (double along = near + 0.65; along <= Math.min(distance + 1, near + 32); along += 0.5) {
            Vec3 horizontal = robit.position().add(forward.scale(along)), from = new Vec3(horizontal.x, clearance + 0.1, horizontal.z), to = new Vec3(horizontal.x, Math.min(robit.getY(), owner.getY()) - 8, horizontal.z);
            if (!loadedLine(from, to)) continue;
            BlockHitResult ground = ray(from, to);
            // The landing must be a top face no more than 1.25 above the higher of robot and
            // destination.
            if (ground.getType() != HitResult.Type.BLOCK || ground.getDirection() != Direction.UP || ground.getLocation().y > Math.max(robit.getY(), owner.getY()) + 1.25) continue;
            Vec3 destination = ground.getLocation().add(0, 0.025, 0), crest = new Vec3(destination.x, clearance, destination.z);
            if (!freeAt(destination) || !clearBodyRoute(exit, crest) || !clearBodyRoute(crest, destination) || destination.distanceToSqr(owner.position()) >= robit.distanceToSqr(owner)) continue;
            return new Traverse(anchor, robit.position(), exit, destination, owner.position(), crest);
        }
        return null;
    }
    /**
     * Chooses a high side face to climb toward the destination, sampling 13 heights from near the
     * destination's height down to one block above the shoulder, each aimed at the destination and
     * at a spot 0.75 off diagonally. Each hit is scored by height gained minus 0.08 per block
     * between the hanging spot and the destination. For example, 10 blocks up with the hanging
     * spot 25 blocks away scores 10 - 2 = 8.
     */
    public Anchor findAnchor() {
        LivingEntity owner = destination(); if (owner == null) return null;
        Vec3 from = robit.position().add(0, 2.375, 0);
        State current = state();
        // The top is capped 4 below reach; when it falls under the bottom (the destination less
        // than about 3.5 above the feet), there is nothing to climb.
        double top = Math.min(owner.getY() - 0.15, from.y + 200 - 4), bottom = from.y + 1;
        if (top < bottom) return null;
        Anchor best = null; double score = -Double.MAX_VALUE;
        for (int i = 0; i < 13; i++) for (int side : new int[]{0, 1}) {
            double y = Mth.lerp(i / 12.0, top, bottom);
            Vec3 end = new Vec3(owner.getX() + (side == 1 ? 0.75 : 0), y, owner.getZ() + (side == 1 ? 0.75 : 0));
            Vec3 delta = end.subtract(from); if (delta.length() > 199) end = from.add(delta.normalize().scale(199));
            if (!loadedLine(from, end)) continue;
            BlockHitResult hit = ray(from, end);
            if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection().getAxis() == Direction.Axis.Y) continue;
            // Re-aims at a point 0.48 out from the hit block's centre on the hit face, at the same
            // height, so the second ray meets that face squarely; it is used only if it also hits
            // a side face.
            Vec3 facade = Vec3.atCenterOf(hit.getBlockPos()).add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.48));
            Vec3 refined = new Vec3(facade.x, y, facade.z);
            if (from.distanceToSqr(refined) < 199 * 199 && loadedLine(from, refined)) {
                BlockHitResult high = ray(from, refined); if (high.getType() == HitResult.Type.BLOCK && high.getDirection().getAxis() != Direction.Axis.Y) hit = high;
            }
            Anchor anchor = Anchor.hit(hit);
            // While already climbing, the block currently held is skipped, and a new grip must be
            // at least 2 above the current one; the throw uses the free hand.
            if (!valid(anchor) || current.moving() && anchor.block().equals(current.anchor().block())) continue;
            Vec3 point = anchor.point();
            if (point.y < from.y + 1 || current.moving() && point.y < current.anchor().point().y + 2) continue;
            Vec3 origin = wrist(robit, current.moving() ? 1 - current.hand() : 0, point);
            if (origin.distanceToSqr(point) > 200 * 200 || !loadedLine(origin, point)) continue;
            BlockHitResult check = ray(origin, anchor.inside());
            if (check.getType() != HitResult.Type.BLOCK || !check.getBlockPos().equals(anchor.block())) continue;
            Vec3 destination = approach(anchor);
            if (!freeAt(destination)) continue;
            double value = (point.y - from.y) - destination.distanceTo(owner.position()) * 0.08;
            if (value > score) { score = value; best = anchor; }
        }
        return best != null && clearBodyRoute(robit.position(), approach(best)) ? best : null;
    }
    /**
     * Runs from canUse and decides whether a grapple plan is needed. It rejects the attempt if
     * positioning or a visible hand is already under way, if it is too early, or if the robot is
     * unpowered. It always pushes the next probe at least 5 ticks ahead and clears old candidates.
     */
    private boolean probe() {
        long now = robit.level().getGameTime();
        if (positioning || state().visible() || now < nextProbe || !powered()) return false;
        plannedCombatTarget = combatTarget = null; candidate = null; traverseCandidate = null; nextProbe = now + 5;
        CombatRobitOwnerControl control = access().t800$ownerControl();
        LivingEntity enemy = robit.getTarget();
        if (CombatRobitCombat.validLockedTarget(robit, enemy) && !control.recalling()) {
            // Combat grappling is only considered for a target at least 3.5 blocks higher that the
            // brain cannot already engage from here.
            if (enemy.getY() - robit.getY() < 3.5 || access().t800$brain().canEngageFromHere(enemy)) return false;
            plannedCombatTarget = enemy;
        } else if (!eligible()) return false;
        LivingEntity destination = destination();
        // Following without combat needs a follow distance of at least 2.5 blocks (6.25 squared).
        if (destination == null || plannedCombatTarget == null && control.followDistanceSqr() < 6.25) return false;
        boolean stalled = lastProbePosition != null && lastProbePosition.distanceToSqr(robit.position()) < 0.25;
        stalledProbes = stalled ? stalledProbes + 1 : 0;
        lastProbePosition = robit.position();
        Path path = robit.getNavigation().createPath(destination, 0);
        ServerPlayer owner = control.owner();
        boolean hovering = plannedCombatTarget == null && owner != null && owner.getAbilities().flying && !owner.onGround();
        boolean walkable = path != null && path.canReach() && path.getEndNode() != null && (hovering || Math.abs(path.getEndNode().y - destination.getY()) < 1.25);
        // A path counts as direct if it reaches the destination and is at most 1.5 times the
        // straight distance plus 4; for example, 20 blocks straight allows a 34-block path. In
        // combat, any walkable path counts. A hovering flying owner waives the end-height check.
        boolean direct = walkable && (plannedCombatTarget != null || pathLength(path) <= robit.position().distanceTo(destination.position()) * 1.5 + 4);
        // Two consecutive stalled probes force a grapple plan even when a direct path exists.
        if (direct && stalledProbes < 2) {
            plannedCombatTarget = null; nextProbe = now + 10; return false;
        }
        traverseCandidate = findObstacle();
        // Order of preference: vault an obstacle, then climb if the destination is at least 3.5
        // above, then cross a gap.
        candidate = traverseCandidate == null && destination.getY() - robit.getY() >= 3.5 ? findAnchor() : null;
        if (traverseCandidate == null && candidate == null) traverseCandidate = findTraverse();
        boolean found = candidate != null || traverseCandidate != null;
        // After a failed search the next probe waits 20 ticks if grounded or in water, but only 2
        // while airborne.
        if (!found) { plannedCombatTarget = null; nextProbe = now + (robit.onGround() || robit.isInWater() ? 20 : 2); }
        return found;
    }
    /**
     * Energy costs 2000 plus 10 per block of throw; it is simulated first so that a failure leaves
     * all state untouched. A fresh launch uses hand 0 and restarts the session timer and launch
     * count. A transfer uses the other hand, keeps the old anchor as support, and ends any
     * traversal.
     */
    private boolean launch(Anchor anchor, boolean transfer) {
        State old = state();
        int hand = transfer ? 1 - old.hand() : 0;
        Vec3 point = anchor.point(), origin = wrist(robit, hand, point);
        long cost = 2000 + (long)(origin.distanceTo(point) * 10);
        if (origin.distanceToSqr(point) > 200 * 200 || robit.getEnergyContainer().extract(cost, Action.SIMULATE, AutomationType.INTERNAL) < cost) return false;
        if (!transfer) { started = robit.level().getGameTime(); launches = 0; }
        else traversal = null;
        launches++; blocked = 0; landing = null; mantleStep = 0;
        access().t800$brain().cancelCombat(); access().t800$swimMode(false);
        if (combatTarget == null) robit.setTarget(null);
        robit.getNavigation().stop();
        robit.getEnergyContainer().extract(cost, Action.EXECUTE, AutomationType.INTERNAL);
        access().t800$grappleState(new State(LAUNCH, hand, anchor, transfer ? old.anchor() : null, origin, robit.level().getGameTime()));
        robit.playSound(SoundEvents.IRON_GOLEM_ATTACK, 0.6F, 1.4F);
        return true;
    }
    /**
     * Finds a standing spot on top of the anchor block or the block above it, up to 2 blocks
     * deeper into the wall. It also requires a clear body route, first straight up from the robot
     * to that height and then across. The first spot that fits is returned.
     */
    private Vec3 landing(Anchor anchor) {
        for (int up = 0; up <= 1; up++) for (int depth = 0; depth <= 2; depth++) {
            BlockPos p = anchor.block().above(up).relative(anchor.face().getOpposite(), depth); if (!robit.level().hasChunkAt(p)) continue;
            VoxelShape shape = robit.level().getBlockState(p).getCollisionShape(robit.level(), p, CollisionContext.of(robit));
            for (AABB box : shape.toAabbs()) { AABB world = box.move(p); Vec3 feet = new Vec3((world.minX + world.maxX) / 2, world.maxY + 0.025, (world.minZ + world.maxZ) / 2); if (freeAt(feet)) { Vec3 outside = new Vec3(robit.getX(), feet.y + 0.08, robit.getZ()); if (clearBodyRoute(robit.position(), outside) && clearBodyRoute(outside, feet.add(0, 0.08, 0))) return feet; } }
        }
        return null;
    }
    /**
     * Runs every goal tick. While positioning, it walks to the traversal's staging point and
     * launches from there. Once the rope is in use, it faces the anchor and steers the body
     * through the current phase.
     */
    private void advance() {
        if (positioning) {
            LivingEntity owner = destination();
            // Positioning is abandoned if the destination moved over 12 blocks from where it was
            // planned, more than 240 ticks have passed, or the grip is gone.
            if (traversal == null || owner == null || owner.position().distanceToSqr(traversal.owner()) > 12 * 12 || robit.level().getGameTime() - positioningStarted > 240 || !valid(traversal.anchor())) { stopPositioning(); return; }
            access().t800$brain().cancelCombat();
            if (combatTarget == null) robit.setTarget(null);
            // Within about 0.45 blocks of staging the throw is made, but only if the body can
            // still reach the exit; otherwise probing backs off for 40 ticks.
            if (robit.position().distanceToSqr(traversal.staging()) < 0.2) {
                positioning = false; traverseStep = 0;
                if (!clearBodyRoute(robit.position(), traversal.exit()) || !launch(traversal.anchor(), false)) { traversal = null; nextProbe = robit.level().getGameTime() + 40; }
            } else if (robit.getNavigation().isDone() && robit.position().distanceToSqr(traversal.staging()) < 4 && clearBodyRoute(robit.position(), traversal.staging())) {
                Vec3 point = traversal.staging(); robit.getMoveControl().setWantedPosition(point.x, point.y, point.z, 1.0);
            }
            else if (--repath <= 0) { repath = 5; robit.getNavigation().moveTo(traversal.staging().x, traversal.staging().y, traversal.staging().z, 1.0); }
            return;
        }
        if (!active()) return;
        State s = state(); long now = robit.level().getGameTime();
        access().t800$brain().cancelCombat(); if (combatTarget == null) robit.setTarget(null);
        robit.getNavigation().stop(); robit.setZza(0); robit.setXxa(0); robit.setYya(0);
        Vec3 delta = s.anchor().point().subtract(robit.position());
        float yaw = (float)(Mth.atan2(-delta.x, delta.z) * 57.2957763671875);
        // Turns at most 20 degrees per tick toward the anchor and copies yaw onto body yaw,
        // because wrist() places the shoulders from body yaw.
        robit.setYRot(Mth.approachDegrees(robit.getYRot(), yaw, 20)); robit.yBodyRot = robit.getYRot(); robit.getLookControl().setLookAt(s.anchor().point());
        if (s.phase() == LAUNCH) {
            // While the hand flies there is no horizontal motion. The robot hangs still if a valid
            // support or the ground holds it; otherwise it falls, gaining 0.08 per tick up to 0.6.
            robit.setDeltaMovement(0, s.support() != null && valid(s.support()) || robit.onGround() ? 0 : Math.max(-0.6, robit.getDeltaMovement().y - 0.08), 0);
            if (now - s.started() >= s.flightTicks()) { if (!valid(s.anchor())) { cancel(); return; } access().t800$grappleState(new State(PULL, s.hand(), s.anchor(), s.support(), s.origin(), now)); robit.playSound(SoundEvents.CHAIN_PLACE, 0.6F, 0.7F); }
            return;
        }
        Vec3 destination;
        if (s.phase() == PULL) {
            destination = traversal == null ? approach(s.anchor()) : traversal.waypoint(traverseStep);
            // The first traversal waypoint must be reached within 0.05 blocks; other targets need
            // about 0.245.
            if (robit.position().distanceToSqr(destination) < (traversal != null && traverseStep == 0 ? 0.0025 : 0.06)) {
                // Each reached waypoint advances the traversal; after the last one the rope is
                // released by retracting.
                if (traversal != null) { if (++traverseStep >= traversal.steps()) cancel(); robit.setDeltaMovement(Vec3.ZERO); return; }
                landing = landing(s.anchor());
                if (landing != null) { mantleStep = 0; access().t800$grappleState(new State(MANTLE, s.hand(), s.anchor(), null, s.origin(), now)); }
                else { Anchor next = findAnchor(); if (next == null || !launch(next, true)) cancel(); }
                robit.setDeltaMovement(Vec3.ZERO); return;
            }
        } else {
            if (landing == null || !freeAt(landing)) { cancel(); return; }
            // Mantling first rises to the landing height above the hanging spot, then steps across
            // onto the landing; reaching the second point ends the grapple with a retract.
            destination = mantleStep == 0 ? new Vec3(approach(s.anchor()).x, landing.y + 0.08, approach(s.anchor()).z) : landing.add(0, 0.08, 0);
            if (robit.position().distanceToSqr(destination) < 0.02) { if (mantleStep++ == 0) { robit.setDeltaMovement(Vec3.ZERO); return; } cancel(); return; }
        }
        Vec3 velocity = destination.subtract(robit.position());
        double speed = s.phase() == MANTLE ? 0.32 : PULL_SPEED;
        // Scales the step to the phase speed but never beyond the remaining distance; for example,
        // 2 blocks away in PULL gives 0.8, and 0.3 away gives 0.3.
        velocity = velocity.scale(Math.min(1, speed / Math.max(0.001, velocity.length())));
        robit.setDeltaMovement(velocity); robit.fallDistance = 0;
        // Each moving tick costs 40 plus 60 per block of speed, so a full 0.8 pull costs 88.
        robit.getEnergyContainer().extract(40 + (long)(velocity.length() * 60), Action.EXECUTE, AutomationType.INTERNAL);
        if (now % 16 == 0) robit.playSound(SoundEvents.CHAIN_STEP, 0.3F, 0.7F);
    }
    /**
     * Splits the velocity into equal substeps of at most 0.25 blocks (0.8 becomes 4 steps of 0.2),
     * checking each substep's chunks before moving. Ten ticks in a row with speed over 0.1 and
     * under 0.02 blocks of progress cancel the grapple.
     */
    public void travel() {
        Vec3 velocity = robit.getDeltaMovement(); Vec3 before = robit.position();
        int steps = Math.max(1, (int)Math.ceil(velocity.length() / 0.25));
        Vec3 step = velocity.scale(1.0 / steps);
        for (int i = 0; i < steps; i++) { if (!loadedLine(robit.position(), robit.position().add(step))) { cancel(); break; } robit.move(MoverType.SELF, step); }
        robit.fallDistance = 0;
        if (velocity.lengthSqr() > 0.01 && robit.position().distanceToSqr(before) < 0.0004) { if (++blocked >= 10) cancel(); }
        else blocked = 0;
    }
    /**
     * Also delays the next probe by 40 ticks.
     */
    private void stopPositioning() {
        positioning = false; traversal = null; robit.getNavigation().stop(); nextProbe = robit.level().getGameTime() + 40;
    }
    public static final class GrappleGoal extends Goal {
        private final CombatRobitGrapple grapple;
        /**
         * Claims movement, looking and jumping so other goals using those flags do not run
         * alongside it.
         */
        public GrappleGoal(T800BrainEntity robit) { grapple = CombatRobitController.access(robit).t800$grapple(); setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
        @Override public boolean canUse() { return grapple.probe(); }
        @Override public boolean canContinueToUse() { return grapple.working() && grapple.eligible(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        /**
         * Moves the probe's results into the live fields. A traversal begins with positioning;
         * otherwise the vertical candidate is launched. If that launch fails, working() stays
         * false and canContinueToUse ends the goal.
         */
        @Override public void start() {
            grapple.combatTarget = grapple.plannedCombatTarget; grapple.plannedCombatTarget = null;
            grapple.traversal = grapple.traverseCandidate; grapple.traverseCandidate = null;
            if (grapple.traversal != null) { grapple.positioning = true; grapple.positioningStarted = grapple.robit.level().getGameTime(); grapple.repath = 0; }
            else if (grapple.candidate != null) grapple.launch(grapple.candidate, false);
            grapple.candidate = null;
        }
        @Override public void tick() { grapple.advance(); }
        /**
         * Ends positioning and, if the rope is in use, starts a retract.
         */
        @Override public void stop() { grapple.stopPositioning(); grapple.cancel(); }
    }
}
