/*
 * Keeps a pair of plume records per entity, one for each hand, in a weak-keyed map, so entries for
 * entities that are gone can be collected. tick() creates a record only once flaming starts. It
 * samples origin, aim, spread and heat each tick while a hand runs, and ray-casts how far the jet
 * reaches. When a hand stops, its stop tick is stored, and the whole entry is removed once neither
 * hand is visible. render(), visible() and bounds() only read this state.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.t800.ai.CombatRobitAccess;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.CombatRobitFlame;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side per-hand flame plume. The aim is sampled every tick while the hand
 * is firing; after release the plume stays visible for an afterglow period.
 */
public final class CombatRobitFlameTrail {
    /**
     * Length of the afterglow. It also drives the linear fade in the renderer.
     */
    public static final int AFTERGLOW_TICKS = 24, MAX_QUADS = 10;

    public static final class Plume {
        public Vec3 origin, previousOrigin;
        public float yaw, previousYaw, pitch, previousPitch, half, heat;
        /**
         * -1 means not yet set.
         */
        public long started = -1, stopped = -1;
        public boolean emitting;
        public double range;
        /**
         * Requires a sampled origin, then either active emission or less than 24 ticks since
         * stopping. A plume stopped at tick 100 stays visible until just before tick 124.
         */
        public boolean visible(double now) { return origin != null && (emitting || (stopped >= 0 && now - stopped < AFTERGLOW_TICKS)); }
    }

    private static final Map<T800BrainEntity, Plume[]> PLUMES = new WeakHashMap<>();

    public static void clear() { PLUMES.clear(); }
    public static Plume[] plumes(T800BrainEntity brain) { return PLUMES.get(brain); }

    public static boolean visible(T800BrainEntity brain) {
        CombatRobitAccess access = CombatRobitController.access(brain);
        // Reports true while flaming even before the first tick has created any plumes.
        if (access.t800$flaming()) return true;
        Plume[] plumes = PLUMES.get(brain);
        if (plumes == null) return false;
        double now = brain.level().getGameTime();
        for (Plume plume : plumes) if (plume.visible(now)) return true;
        return false;
    }

    public static AABB bounds(T800BrainEntity brain) {
        AABB result = brain.getBoundingBox();
        Plume[] plumes = PLUMES.get(brain);
        // With no plume record, a box inflated by 18 blocks is used, which covers the longest
        // possible jet.
        if (plumes == null) return result.inflate(18.0);
        for (Plume p : plumes) {
            if (!p.visible(brain.level().getGameTime())) continue;
            // Uses the latest tick's aim rather than interpolated values. The 8-block inflation
            // leaves room for the drawn spread.
            Vec3 end = p.origin.add(CombatRobitFlame.direction(p.yaw, p.pitch).scale(p.range));
            result = result.minmax(new AABB(p.origin, end).inflate(8.0));
        }
        return result;
    }

    public static Vec3 radial(Vec3 direction, int index) {
        // A horizontal vector perpendicular to the jet. A vertical jet gives a zero vector here,
        // which normalize() keeps at zero, so the fallback below replaces it.
        Vec3 right = new Vec3(direction.z, 0.0, -direction.x).normalize();
        if (right.lengthSqr() < 1.0e-3) right = new Vec3(1, 0, 0);
        Vec3 up = direction.cross(right).normalize();
        // Indices 0 to 3 give quarter turns around the jet axis.
        double angle = index * Math.PI * 0.5;
        return right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    private static double clip(T800BrainEntity brain, Vec3 origin, Vec3 direction) {
        Vec3 target = origin.add(direction.scale(14.0));
        BlockHitResult hit = brain.level().clip(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, brain));
        // A miss gives the full 14 blocks. A hit gives the distance along the jet minus 0.08,
        // floored at 0.
        return hit.getType() == HitResult.Type.MISS ? 14.0
                : Math.max(0.0, hit.getLocation().subtract(origin).dot(direction) - 0.08);
    }

    public static void tick(T800BrainEntity brain) {
        if (!brain.level().isClientSide) return;
        CombatRobitAccess access = CombatRobitController.access(brain);
        Plume[] active = PLUMES.get(brain);
        if (!access.t800$flaming() && active == null) return;
        Plume[] plumes = PLUMES.computeIfAbsent(brain, key -> new Plume[]{new Plume(), new Plume()});
        long now = brain.level().getGameTime();
        for (int hand = 0; hand < 2; hand++) {
            Plume plume = plumes[hand];
            // A hand counts as running only in overdrive, phase 2, with a non-negative flame start
            // tick for that hand.
            boolean running = access.t800$overdrive() && access.t800$phase() == 2
                    && access.t800$flameStarted(hand) >= 0;
            if (running) {
                Vec3 origin = CombatRobitFlame.origin(brain, hand);
                float yaw = access.t800$aimYaw(hand), pitch = access.t800$aimPitch(hand);
                // On the first running tick the previous values equal the current ones, so
                // interpolation does not sweep in from stale or null data.
                plume.previousOrigin = plume.emitting ? plume.origin : origin;
                plume.previousYaw = plume.emitting ? plume.yaw : yaw;
                plume.previousPitch = plume.emitting ? plume.pitch : pitch;
                plume.origin = origin; plume.yaw = yaw; plume.pitch = pitch;
                plume.half = CombatRobitFlame.nozzleHalfAngle(access.t800$flameSpread(hand));
                plume.heat = CombatRobitFlame.heat(brain, hand, 0.0F);
                plume.started = access.t800$flameStarted(hand); plume.stopped = -1; plume.emitting = true;
                plume.range = clip(brain, plume.origin, CombatRobitFlame.direction(plume.yaw, plume.pitch));
            } else if (plume.emitting) {
                plume.emitting = false; plume.stopped = now;
            }
        }
        // The entry is removed once both hands have faded, so the next tick returns early until
        // flaming starts again.
        if (!plumes[0].visible(now) && !plumes[1].visible(now)) PLUMES.remove(brain);
    }

    private CombatRobitFlameTrail() {}
}
