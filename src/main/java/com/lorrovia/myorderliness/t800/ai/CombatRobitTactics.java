/*
 * Runs the robot's server-side combat decisions: each tick it picks a tactical mode from its
 * target, line of sight, loadout and overdrive state, gives each of two arms a target, turns the
 * body, and aims and fires guns per hand. tick() refreshes arm targets through observe(), then
 * stores the mode through the access object; move(), investigate(), turnToEngage() and muzzle()
 * read that mode back. hear() and observe() set the heard position and alert window that drive
 * ALERT and investigate(). Tick-time stalking sets flank, which move() then walks toward. The
 * per-hand arrays use index 0 and 1 in step with loadout.gun(hand) and the aiming and aim calls.
 */
package com.lorrovia.myorderliness.t800.ai;

import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.t800.guns.RobitGunBridge;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Combat decision layer on top of the combat core: picks the tactical mode,
 * assigns a target to each arm, aims, fires and steers movement. Target
 * validity, flame and damage stay with the combat core.
 */
public final class CombatRobitTactics {
    /**
     * Mode values are written with t800$tacticalMode and read back by tick, move, turnToEngage,
     * investigate and muzzle.
     */
    public static final int NORMAL = 0;
    public static final int ALERT = 1;
    public static final int STALK = 2;
    public static final int PRONE = 3;
    public static final int ENGAGE = 4;

    /**
     * Yaw limit in degrees either side of body yaw. The pitch limits follow the sign used here,
     * where a target above the muzzle gives negative pitch, so aiming reaches 55° up and 65° down.
     */
    public static final float MAX_ARM_YAW = 65f;
    public static final float MIN_AIM_PITCH = -55f;
    public static final float MAX_AIM_PITCH = 65f;

    private final T800BrainEntity robit;
    /**
     * Current target per hand, assigned in observe(); null leaves that hand lowered.
     */
    private final LivingEntity[] targets = new LivingEntity[2];
    /**
     * Game time at which each hand may next fire. Each shot advances it by the gun's interval, and
     * tick() pulls it forward when it falls more than one tick behind.
     */
    private final double[] nextShot = new double[2];
    /**
     * Consecutive ticks a hand has aimed at its present target. Firing waits for 5, and both
     * lower() and a target change in observe() reset it.
     */
    private final int[] aimTicks = new int[2];
    /**
     * Last noise position after snapping to the 2-block grid. It yields ALERT only while game time
     * is below alertUntil.
     */
    private Vec3 heard;
    /**
     * Point chosen for stalking the target. STALK is possible only while it is non-null.
     */
    private Vec3 flank;
    private long alertUntil;
    private long stalkUntil;
    /**
     * Target for which a flank was last planned. Planning is skipped while it matches, so one
     * target is planned at most once until this is cleared.
     */
    private UUID stalking;
    /**
     * Per-enemy expiry times for ambush messages (sent time plus 200 ticks). nextAmbushNotice adds
     * a shared 100-tick gap between any two messages.
     */
    private final Map<UUID, Long> ambushNotices = new HashMap<>();
    private long nextAmbushNotice;

    public CombatRobitTactics(T800BrainEntity robit) { this.robit = robit; }

    /**
     * Looked up on every call rather than cached.
     */
    private CombatRobitAccess access() {
        return CombatRobitController.access(robit);
    }

    public LivingEntity handTarget(int hand) { return targets[hand]; }

    /** Clears all tactical combat state and lowers both arms. */
    public void cancelCombat() {
        access().t800$flame(false, 12.0F);
        Arrays.fill(targets, null);
        Arrays.fill(aimTicks, 0);
        stalking = null;
        heard = null;
        flank = null;
        alertUntil = 0;
        access().t800$tacticalMode(NORMAL);
        access().t800$kick(-1);
        // Sets aiming straight to 0, unlike lower(), which eases it down by 0.2 per tick.
        for (int hand = 0; hand < 2; hand++) access().t800$aiming(hand, 0);
    }

    /**
     * Snaps x and z to the centre of a 2-block cell, e.g. x = 4.7 gives floor(2.35)*2+1 = 5 and x
     * = -0.5 gives floor(-0.25)*2+1 = -1; y is kept. Each call restarts the 120-tick alert window.
     */
    public void hear(Vec3 noise) {
        heard = new Vec3(Math.floor(noise.x / 2) * 2 + 1, noise.y,
                Math.floor(noise.z / 2) * 2 + 1);
        alertUntil = robit.level().getGameTime() + 120;
    }

    /**
     * Marks the enemy's position as heard and, when the robot has no target and
     * cannot see the enemy, notifies the owner of a possible ambush (rate limited).
     * The heard position is snapped to a coarse grid.
     */
    public void hear(LivingEntity signaller) {
        // Ignored on the client, while offline, or when the signaller is not a valid locked
        // target.
        if (robit.level().isClientSide || !CombatRobitCombat.online(robit)
                || !CombatRobitCombat.validLockedTarget(robit, signaller)) return;
        hear(signaller.position());
        // The position is always recorded, but a message is sent only when the robot has no target
        // and cannot see the signaller.
        if (robit.getTarget() != null || robit.getSensing().hasLineOfSight(signaller)) return;
        var server = robit.getServer();
        var ownerId = robit.getOwnerUUID();
        if (server == null || ownerId == null) return;
        var owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null) return;
        long now = robit.level().getGameTime();
        // Expired entries are pruned first, so the map holds only enemies still inside their
        // 200-tick window.
        ambushNotices.values().removeIf(expiry -> expiry <= now);
        // Both limits apply. If A is reported at time 0, B at 50 is blocked by the shared gap, B
        // at 100 is sent, and A at 150 is still blocked until 200.
        if (now < nextAmbushNotice || ambushNotices.containsKey(signaller.getUUID())) return;
        owner.sendSystemMessage(Component.translatable("message.myorderliness.t800.ambush",
                signaller.getDisplayName(), signaller.blockPosition().toString()));
        ambushNotices.put(signaller.getUUID(), now + 200);
        nextAmbushNotice = now + 100;
    }

    /** True when the robot is more than 3 blocks away and outside the target's forward view. */
    public static boolean unnoticed(T800BrainEntity r, LivingEntity target) {
        // Vector from the target to the robot. Its horizontal length must exceed 3 blocks, and the
        // dot product below 0.15 puts the robot more than about 81° off the target's view
        // direction; the dot product uses the full 3D direction.
        Vec3 to = r.position().subtract(target.position());
        return to.horizontalDistanceSqr() > 9
                && target.getViewVector(1).normalize().dot(to.normalize()) < 0.15;
    }

    public void tick() {
        if (robit.level().isClientSide) return;
        // Offline clears mode, arm targets and aiming but keeps heard, stalking and flank, unlike
        // cancelCombat().
        if (!CombatRobitCombat.online(robit)) {
            access().t800$flame(false, 12.0F);
            access().t800$tacticalMode(NORMAL);
            Arrays.fill(targets, null);
            Arrays.fill(aimTicks, 0);
            for (int hand = 0; hand < 2; hand++) access().t800$aiming(hand, 0);
            return;
        }
        // Returns before any mode or target update, so the stored mode stays as it was.
        if (robit.isNoAi()) { access().t800$flame(false, 12.0F); return; }
        long now = robit.level().getGameTime();
        CombatRobitLoadout loadout = access().t800$loadout();
        // Guns are only ticked outside overdrive.
        if (!access().t800$overdrive()) {
            for (int hand = 0; hand < 2; hand++) {
                // Guns tick even on a tick that then cancels combat for returning.
                RobitGunBridge.tick(robit, loadout.gun(hand));
            }
        }
        if (access().t800$ownerControl().returning()) { cancelCombat(); return; }
        // Targets are refreshed every 10 ticks, and at once when the locked target fails
        // validation or both hands lack a target.
        if (now % 10 == 0 || !CombatRobitCombat.validLockedTarget(robit, robit.getTarget())
                || targets[0] == null && targets[1] == null) observe();

        LivingEntity t = robit.getTarget();
        // Counts a held gun whether or not it has ammunition.
        boolean armed = RobitGunBridge.isGun(loadout.gun(0))
                || RobitGunBridge.isGun(loadout.gun(1));
        if (t == null) {
            stalking = null;
            flank = null;
            // Without a target, ALERT lasts only while a heard position exists and the 120-tick
            // window runs.
            access().t800$tacticalMode(heard != null && now < alertUntil ? ALERT : NORMAL);
        } else if (CombatRobitCombat.validLockedTarget(robit, t)
                && robit.getSensing().hasLineOfSight(t)) {
            // Squared distances: 25, 1024, 16 and 196 mean 5, 32, 4 and 14 blocks.
            double distSq = robit.distanceToSqr(t);
            // When the owner directs a target, or the target is a Mob hunting the owner, stalking
            // is skipped.
            boolean owner = access().t800$ownerControl().hasPriorityTarget()
                    || robit.getOwner() != null && t instanceof Mob m && m.getTarget() == robit.getOwner();
            if (!access().t800$overdrive() && !robit.isInWater() && !access().t800$swimming()
                    && distSq > 25 && distSq < 1024 && !owner && unnoticed(robit, t)
                    && !t.getUUID().equals(stalking)) {
                // Recorded even if neither flank point works, so a failed plan is not retried
                // every tick for the same target.
                stalking = t.getUUID();
                stalkUntil = now + 100;
                // Candidates lie 3 blocks behind the target and 5 to one side, trying +side first.
                // A target at the origin facing +z gives forward (0,0,1) and side (1,0,0), so
                // (5,0,-3) then (-5,0,-3). A point is accepted when its path reaches and ends
                // within 1.25 blocks of the point's height.
                Vec3 forward = t.getViewVector(1).multiply(1, 0, 1).normalize();
                Vec3 side = new Vec3(forward.z, 0, -forward.x);
                for (int signum : new int[] {1, -1}) {
                    Vec3 p = t.position().subtract(forward.scale(3)).add(side.scale(5 * signum));
                    Path path = robit.getNavigation().createPath(BlockPos.containing(p), 0);
                    if (path != null && path.canReach() && path.getEndNode() != null
                            && Math.abs(path.getEndNode().y - p.y) <= 1.25) {
                        flank = p;
                        break;
                    }
                }
            }
            // Stalking lasts only 100 ticks from planning, more than 4 blocks out, and while still
            // unnoticed; any failure drops the flank.
            if (flank != null && now < stalkUntil && distSq > 16 && unnoticed(robit, t)) {
                access().t800$tacticalMode(STALK);
            } else {
                flank = null;
                // Go prone only for a long, clear shot with ammunition, on the
                // ground, out of water, and with no valid target within 8 blocks.
                boolean ammunitionGate = !access().t800$overdrive() && armed && (RobitGunBridge.hasAmmo(robit,
                        loadout.gun(0)) || RobitGunBridge.hasAmmo(robit, loadout.gun(1))) && distSq > 196
                        && robit.onGround() && !robit.isInWater() && !access().t800$swimming()
                        && robit.level().getEntitiesOfClass(LivingEntity.class,
                                robit.getBoundingBox().inflate(8),
                                e -> CombatRobitCombat.validLockedTarget(robit, e)).isEmpty()
                        && safeShot(robit.position().add(0, 0.6, 0), t);
                // PRONE when the gate holds; NORMAL when unarmed outside overdrive; ENGAGE
                // otherwise, so overdrive engages even without a gun.
                access().t800$tacticalMode(ammunitionGate ? PRONE : !armed && !access().t800$overdrive() ? NORMAL : ENGAGE);
            }
        } else {
            // Without sight of the main target, only overdrive keeps engaging
            // another visible target; otherwise stay alert.
            boolean specialEngage = access().t800$overdrive() && Arrays.stream(targets)
                    .anyMatch(e -> CombatRobitCombat.validLockedTarget(robit, e)
                            && robit.getSensing().hasLineOfSight(e));
            access().t800$tacticalMode(specialEngage ? ENGAGE : ALERT);
            // Losing sight ends any stalk plan, so a later sighting can plan again.
            stalking = null;
            flank = null;
        }
        // Runs before aiming so the arc check and muzzle use this tick's body yaw.
        turnToEngage();

        // In overdrive the flame logic replaces guns for this tick, and the arms are neither aimed
        // nor lowered here.
        if (access().t800$overdrive()) { CombatRobitFlame.tick(robit); return; }
        access().t800$flame(false, 12.0F);
        for (int h = 0; h < 2; h++) {
            ItemStack held = loadout.gun(h);
            LivingEntity target = targets[h];
            // Each hand is judged alone, so one arm can fire while the other lowers.
            if (!RobitGunBridge.isGun(held) || !CombatRobitCombat.validLockedTarget(robit, target)
                    || target.isInvisible()
                    || !robit.getSensing().hasLineOfSight(target) || robit.distanceToSqr(target) > 4096
                    || access().t800$tacticalMode() != ENGAGE && access().t800$tacticalMode() != PRONE) {
                lower(h);
                continue;
            }

            // Yaw follows the game's convention, 0 toward +z and 90 toward -x: aim (-1,0,0) gives
            // atan2(1,0) = 90°. Pitch is negative for targets above the muzzle.
            Vec3 origin = muzzle(h, target.getEyePosition());
            Vec3 aim = target.getEyePosition().subtract(origin).normalize();
            float yaw = (float) (Mth.atan2(-aim.x, aim.z) * Mth.RAD_TO_DEG);
            float pitch = (float) (-Mth.atan2(aim.y, aim.horizontalDistance()) * Mth.RAD_TO_DEG);
            if (!withinArmArc(yaw, robit.yBodyRot, pitch)) { lower(h); continue; }
            // Aiming rises by 0.2 per tick: 0.2, 0.4, 0.6, 0.8, 1.0. Together with the aimTicks
            // check, the first shot comes on the fifth consecutive tick on target.
            access().t800$aiming(h, Mth.approach(access().t800$aiming(h), 1, 0.2f));
            access().t800$aim(h, yaw, pitch);
            aimTicks[h]++;
            if (aimTicks[h] < 5 || access().t800$aiming(h) < 0.99f || now < nextShot[h]
                    || !safeShot(origin, target)) continue;

            // Catch up at most a few intervals after a delay, but discard an
            // arbitrarily old pause.
            if (nextShot[h] < now - 1) nextShot[h] = now;
            // At most 4 shots per tick. The catch-up reset leaves nextShot at most one tick
            // behind, so extra shots come only from that lag: with interval 0.25 and nextShot at
            // now - 0.75, four shots fire. A failed shoot stops the loop without advancing the
            // time.
            for (int n = 0; n < 4 && now >= nextShot[h]; n++) {
                if (!RobitGunBridge.shoot(robit, held, origin, aim, target.getUUID(),
                        access().t800$tacticalMode() == PRONE)) {
                    break;
                }
                access().t800$shot(h, now);
                nextShot[h] += RobitGunBridge.interval(held);
            }
        }
    }

    /** Both arm bases and the aim-servo clamp share this finite target-yaw envelope. */
    public static boolean withinArmArc(float targetYaw, float bodyYaw, float pitch) {
        // wrapDegrees keeps the difference in [-180, 180): target yaw 350 against body 10 gives
        // -20, which is inside the arc.
        return Math.abs(Mth.wrapDegrees(targetYaw - bodyYaw)) <= MAX_ARM_YAW
                && pitch >= MIN_AIM_PITCH && pitch <= MAX_AIM_PITCH;
    }

    private void lower(int h) {
        // Resetting here means a raised arm again needs 5 ticks on target before firing.
        aimTicks[h] = 0;
        access().t800$aiming(h, Mth.approach(access().t800$aiming(h), 0, 0.2f));
    }

    /** Horizontal yaw from the robit to the target, in degrees. */
    private float bearing(LivingEntity t) {
        Vec3 d = t.position().subtract(robit.position());
        // Uses feet positions and ignores height, in the same yaw convention as the aim in tick().
        return (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
    }

    /**
     * Turns the body toward the focused target, more slowly when prone. When a
     * second target lies within 100° of the focus, the body aims halfway between
     * them. While pathing (and not prone) only the head turns.
     */
    private void turnToEngage() {
        int mode = access().t800$tacticalMode();
        if (mode != ENGAGE && mode != PRONE) return;
        LivingEntity focus = robit.getTarget();
        // In overdrive an unseen or invalid main target is replaced by the first visible valid arm
        // target; otherwise focus stays the same.
        if (access().t800$overdrive() && (!CombatRobitCombat.validLockedTarget(robit, focus)
                || !robit.getSensing().hasLineOfSight(focus))) {
            focus = Arrays.stream(targets).filter(e -> CombatRobitCombat.validLockedTarget(robit, e)
                            && robit.getSensing().hasLineOfSight(e)).findFirst().orElse(focus);
        }
        if (!CombatRobitCombat.validLockedTarget(robit, focus)
                || !robit.getSensing().hasLineOfSight(focus)) return;
        // While navigating, leave the body to the path follower and only turn the head.
        if (mode != PRONE && robit.getNavigation().isInProgress()) {
            robit.yHeadRot = Mth.approachDegrees(robit.yHeadRot, bearing(focus), 20f);
            return;
        }
        float ideal = bearing(focus);
        // Only the first qualifying other target counts. For example, focus at 0° and the other at
        // 60° give an ideal of 30°.
        for (LivingEntity other : targets) {
            if (other == null || other == focus) continue;
            float span = Mth.wrapDegrees(bearing(other) - ideal);
            if (Math.abs(span) > 100f) continue;
            ideal += span * 0.5f; // aim halfway between the two targets
            break;
        }
        // The body turns at most 8° per tick prone and 12° otherwise. Yaw and body yaw are set
        // together so they stay matched, while the head tracks the focus itself at 20° per tick.
        float span = mode == PRONE ? 8f : 12f;
        float next = Mth.approachDegrees(robit.yBodyRot, ideal, span);
        robit.setYRot(next);
        robit.yBodyRot = next;
        robit.yHeadRot = Mth.approachDegrees(robit.yHeadRot, bearing(focus), 20);
    }

    /**
     * Looks for visible enemies and assigns each arm a target: the priority or
     * nearest target, plus a second one within 100° of it when both arms can fire.
     * With nothing in sight, a moving unseen enemy nearby is heard instead.
     */
    private void observe() {
        // An invalid current target is dropped first, so primary below is either null or was valid
        // at this point.
        if (robit.getTarget() != null && !CombatRobitCombat.validLockedTarget(robit, robit.getTarget())) {
            robit.setTarget(null);
        }
        // Candidates must be valid, visible, not invisible and within 64 blocks measured as a
        // sphere, not only the inflated box.
        List<LivingEntity> near = robit.level().getEntitiesOfClass(LivingEntity.class,
                robit.getBoundingBox().inflate(64),
                e -> CombatRobitCombat.validLockedTarget(robit, e) && !e.isInvisible()
                        && robit.distanceToSqr(e) <= 4096
                        && robit.getSensing().hasLineOfSight(e));
        LivingEntity primary = robit.getTarget();
        // The current target passes the same checks before it is added, and the contains test
        // prevents a duplicate.
        if (CombatRobitCombat.validLockedTarget(robit, primary) && !primary.isInvisible()
                && robit.distanceToSqr(primary) <= 4096
                && robit.getSensing().hasLineOfSight(primary)
                && !near.contains(primary)) near.add(primary);
        near.sort(Comparator.comparingDouble(robit::distanceToSqr));
        boolean directed = access().t800$ownerControl().hasPriorityTarget();
        // Order of choice: the owner's priority target, then the current target if it is in the
        // list, then the closest candidate. When none applies the list is empty, so the stream
        // below never calls bearing with null.
        LivingEntity nearest = directed ? access().t800$ownerControl().priorityTarget()
                : primary != null && near.contains(primary) ? primary
                : near.isEmpty() ? null : near.getFirst();
        // When directed, both hands take the priority target; otherwise the second is the closest
        // other candidate within 100° of the first, or the first again.
        LivingEntity compatibleOther = directed ? nearest : near.stream()
                .filter(e -> e != nearest && Math.abs(Mth.wrapDegrees(bearing(e)
                        - bearing(nearest))) <= 100f)
                .findFirst().orElse(nearest);
        // Overdrive counts as ammunition for both hands.
        boolean leftHasAmmo = access().t800$overdrive() || RobitGunBridge.hasAmmo(robit, access().t800$loadout().gun(0));
        boolean rightHasAmmo = access().t800$overdrive() || RobitGunBridge.hasAmmo(robit, access().t800$loadout().gun(1));
        LivingEntity left = nearest;
        // The second target goes to hand 1 only when both hands can fire; otherwise both share the
        // first.
        LivingEntity right = leftHasAmmo && rightHasAmmo ? compatibleOther : nearest;
        // Swaps when that lowers total arm travel. With body yaw 0, nearest at -40° and the other
        // at 40°, the default costs |-40-30| + |40+30| = 140 and the swap costs |40-30| + |-40+30|
        // = 20, so the hands swap.
        if (nearest != null && compatibleOther != null && compatibleOther != nearest && leftHasAmmo && rightHasAmmo
                && armCost(0, compatibleOther) + armCost(1, nearest)
                < armCost(0, nearest) + armCost(1, compatibleOther)) {
            left = compatibleOther;
            right = nearest;
        }
        // Keep the current assignment of the same two targets unless swapping
        // saves more than 30° of arm travel, so the arms don't keep switching.
        if (nearest != null && compatibleOther != null && compatibleOther != nearest && leftHasAmmo && rightHasAmmo
                && (targets[0] == nearest && targets[1] == compatibleOther
                || targets[0] == compatibleOther && targets[1] == nearest)
                && armCost(0, left) + armCost(1, right) + 30
                >= armCost(0, targets[0]) + armCost(1, targets[1])) {
            left = targets[0];
            right = targets[1];
        }
        if (targets[0] != left) aimTicks[0] = 0;
        if (targets[1] != right) aimTicks[1] = 0;
        targets[0] = left;
        targets[1] = right;
        // Adopts the chosen enemy only when no target was set, and never overrides an existing
        // one.
        if (primary == null && nearest != null) robit.setTarget(nearest);
        if (primary == null && nearest == null) {
            // 0.0025 is 0.05 squared, so only enemies moving over 0.05 blocks per tick
            // horizontally within 10 blocks count. The first unseen one is heard, and hear() may
            // then send an ambush message.
            for (LivingEntity e : robit.level().getEntitiesOfClass(LivingEntity.class,
                    robit.getBoundingBox().inflate(10), o -> CombatRobitCombat.validLockedTarget(robit, o)
                            && o.getDeltaMovement().horizontalDistanceSqr() > 0.0025)) {
                if (!robit.getSensing().hasLineOfSight(e)) { hear(e); break; }
            }
        }
    }

    /** Positions the robit for the current mode; returns true when it took over movement. */
    public boolean move() {
        int mode = access().t800$tacticalMode();
        LivingEntity target = robit.getTarget();
        // Returning false leaves movement to the caller.
        if (!CombatRobitCombat.online(robit) || target == null
                || !robit.getSensing().hasLineOfSight(target)) return false;
        // In overdrive ENGAGE within 10 blocks, a clear shot from either muzzle makes the robot
        // stop and face the target.
        if (access().t800$overdrive() && mode == ENGAGE && robit.distanceToSqr(target) < 100
                && (safeShot(muzzle(0, target.getBoundingBox().getCenter()), target)
                || safeShot(muzzle(1, target.getBoundingBox().getCenter()), target))) {
            robit.getNavigation().stop();
            robit.getLookControl().setLookAt(target, 30f, 30f);
            return true;
        }
        if (!access().t800$overdrive() && mode == STALK && flank != null) {
            // Once at the flank point, close in right behind the target.
            if (robit.position().distanceToSqr(flank) < 2) {
                Vec3 forward = target.getViewVector(1).multiply(1, 0, 1).normalize();
                flank = target.position().subtract(forward.scale(2));
            }
            robit.getNavigation().moveTo(flank.x, flank.y, flank.z, 0.55);
            robit.getLookControl().setLookAt(target, 20f, 20f);
            return true;
        }
        // Gun positioning applies only outside overdrive, in PRONE or ENGAGE, and beyond 6 blocks.
        if (access().t800$overdrive() || mode != PRONE && mode != ENGAGE
                || robit.distanceToSqr(target) <= 36) return false;
        boolean operational = false;
        for (int h = 0; h < 2; h++) {
            // At least one hand must have ammunition for positioning to apply.
            operational |= RobitGunBridge.hasAmmo(robit, access().t800$loadout().gun(h));
        }
        if (!operational) return false;
        boolean clear = safeShot(muzzle(0, target.getEyePosition()), target)
                || safeShot(muzzle(1, target.getEyePosition()), target);
        // A clear line from either hand to its own valid, stocked target also counts.
        for (int h = 0; h < 2; h++) {
            if (CombatRobitCombat.validLockedTarget(robit, targets[h])
                    && RobitGunBridge.hasAmmo(robit, access().t800$loadout().gun(h))) {
                clear |= safeShot(muzzle(h, targets[h].getEyePosition()), targets[h]);
            }
        }
        if (!clear) {
            // No clear line of fire: stand up and sidestep to either side.
            access().t800$tacticalMode(ENGAGE);
            Vec3 toward = target.position().subtract(robit.position()).multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(toward.z, 0, -toward.x);
            for (int signum : new int[] {1, -1}) {
                // Tries 3 blocks to one side of the line to the target, then the other, walking
                // the first reachable path at speed 0.75.
                Vec3 p = robit.position().add(side.scale(3 * signum));
                Path path = robit.getNavigation().createPath(BlockPos.containing(p), 0);
                if (path != null && path.canReach()) {
                    robit.getNavigation().moveTo(path, 0.75);
                    return true;
                }
            }
        }
        // Holds position when the line is clear, and also when no sidestep path was found.
        robit.getNavigation().stop();
        robit.getLookControl().setLookAt(target, 30f, 30f);
        return true;
    }

    /** Angular offset of the target from the hand's resting direction (±30° off the body). */
    private float armCost(int hand, LivingEntity target) {
        Vec3 delta = target.position().subtract(robit.position());
        float bearing = (float) (Mth.atan2(-delta.x, delta.z) * Mth.RAD_TO_DEG);
        // Hand 0 rests 30° to positive yaw and hand 1 to negative, matching the side of each
        // muzzle offset in muzzle(). With body yaw 0, a target at bearing 40° costs 10 for hand 0
        // and 70 for hand 1.
        return Math.abs(Mth.wrapDegrees(bearing - robit.yBodyRot - (hand == 0 ? 30 : -30)));
    }

    /** True when an arm in range can reach the target's eyes within pitch limits on a safe shot line. */
    public boolean canEngageFromHere(LivingEntity target) {
        if (!CombatRobitCombat.validLockedTarget(robit, target) || target.isInvisible()
                || !robit.getSensing().hasLineOfSight(target)) return false;
        // The range is 15.35 blocks in overdrive and 64 otherwise, compared as squares.
        double engageRange = access().t800$overdrive() ? 15.35 : 64;
        if (robit.distanceToSqr(target) > engageRange * engageRange) return false;
        for (int h = 0; h < 2; h++) {
            // Outside overdrive, hands without ammunition are skipped.
            if (!access().t800$overdrive() && !RobitGunBridge.hasAmmo(robit, access().t800$loadout().gun(h)))
                continue;
            Vec3 origin = muzzle(h, target.getEyePosition());
            Vec3 delta = target.getEyePosition().subtract(origin);
            // Only pitch limits are checked here; the yaw arc from withinArmArc is not.
            float pitch = (float) (-Math.atan2(delta.y, delta.horizontalDistance()) * Mth.RAD_TO_DEG);
            if (pitch < MIN_AIM_PITCH || pitch > MAX_AIM_PITCH) continue;
            if (safeShot(origin, target)) return true;
        }
        return false;
    }

    /**
     * While alert with no target, walks to the heard position and sweeps the head
     * from side to side. Does nothing while returning or following the owner.
     */
    public void investigate() {
        if (access().t800$ownerControl().returning() || access().t800$ownerControl().followingOwner()
                || access().t800$tacticalMode() != ALERT || robit.getTarget() != null || heard == null) return;
        // The robot walks only while more than 3 blocks from the heard point, but the head sweep
        // keeps running after arrival.
        if (robit.position().distanceToSqr(heard) > 9) {
            robit.getNavigation().moveTo(heard.x, heard.y, heard.z, 0.6);
        }
        // The head swings ±75° around body yaw, with a period of about 2π/0.08 ≈ 79 ticks.
        float sweep = robit.yBodyRot + (float) Math.sin(robit.tickCount * 0.08) * 75f;
        robit.yHeadRot = sweep;
    }

    /**
     * Muzzle position for the given hand: the shoulder in body space (lower and
     * shifted forward when swimming or prone), pushed 1.35 blocks toward the focus.
     */
    public Vec3 muzzle(int hand, Vec3 focus) {
        double yaw = robit.yBodyRot * Mth.DEG_TO_RAD;
        // At yaw 0 this axis is +x, so hand 0 sits 0.42 toward -x and hand 1 toward +x.
        Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw))
                .scale(hand == 0 ? -0.42 : 0.42);
        boolean roll = access().t800$swimming() || access().t800$tacticalMode() == PRONE;
        // Shoulder height is 2.375 standing and 0.437 when swimming or prone.
        Vec3 shoulder = robit.position().add(side).add(0, roll
                ? 0.437 : 2.375, 0);
        if (roll) {
            // (-sin yaw, cos yaw) is the body's forward direction, so a lying robot's shoulder
            // moves 0.798 ahead.
            shoulder = shoulder.add(-Math.sin(yaw) * 0.798,
                    0, Math.cos(yaw) * 0.798);
        }
        return shoulder.add(focus.subtract(shoulder).normalize().scale(1.35));
    }

    private boolean clearRay(Vec3 start, Vec3 end) {
        // Tests block collision shapes only, ignoring fluids; MISS means nothing solid lies on the
        // segment.
        ClipContext context = new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, robit);
        return robit.level().clip(context).getType() == HitResult.Type.MISS;
    }

    /** Clear block rays plus no non-enemy entity within the shot line to the target's eyes. */
    public boolean safeShot(Vec3 muzzle, LivingEntity target) {
        return safeShot(muzzle, target, target.getEyePosition());
    }

    /** Line-of-fire check to a specific endpoint. */
    public boolean safeShot(Vec3 muzzle, LivingEntity target, Vec3 endpoint) {
        if (!CombatRobitCombat.validLockedTarget(robit, target)) return false;
        // The eye-to-muzzle ray stops shots from a muzzle pushed through a wall, and the second
        // ray tests the path to the endpoint.
        if (!clearRay(robit.getEyePosition(), muzzle) || !clearRay(muzzle, endpoint)) return false;
        // The inflated box is a coarse filter; each entity is then tested against the exact
        // segment.
        AABB path = new AABB(muzzle, endpoint).inflate(0.4);
        for (LivingEntity e : robit.level().getEntitiesOfClass(LivingEntity.class, path,
                o -> o != robit && o != target)) {
            // Only entities FOFISystem marks as enemies of the owner, and that the robot is not
            // allied with, are allowed in the line. Any other entity whose box, grown by 0.25,
            // meets the segment blocks the shot.
            if (!(FOFISystem.isEnemyOf(robit.getOwnerUUID(), e) && !robit.isAlliedTo(e))
                    && e.getBoundingBox().inflate(0.25).clip(muzzle, endpoint).isPresent()) return false;
        }
        return true;
    }

}
