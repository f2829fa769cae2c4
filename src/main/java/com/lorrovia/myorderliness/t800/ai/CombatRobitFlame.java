/*
 * Runs two independent flamethrower arms, indexed 0 and 1, for the robit's overdrive mode. update
 * switches overdrive on or off from the energy level. tick, once overdrive is active, gathers
 * visible targets, aims each arm with a swaying cone whose width grows with nearby enemies, and
 * lights an arm only when it is deployed, fully aimed and has a safe line to a point inside its
 * cone. All per-arm state (aim, aiming progress, flame start tick, spread) lives in the
 * CombatRobitController access object, which contact, heat and damage read back. When any arm
 * burns, energy is drained and every target reached by a lit cone takes that arm's damage.
 */
package com.lorrovia.myorderliness.t800.ai;

import java.util.ArrayList;

import com.lorrovia.myorderliness.t800.ai.Action;
import com.lorrovia.myorderliness.t800.ai.AutomationType;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Independent incendiary lobes with stable cones and moving boundary contact. */
public final class CombatRobitFlame {
    /**
     * Ticks that must pass after t800$overdriveStarted before either arm may fire.
     */
    public static final int DEPLOY_TICKS = 20;
    /**
     * Jet reach in blocks from the nozzle tip. tick adds the 1.35 arm length for reach checks and
     * a 3 block margin for the entity search.
     */
    public static final double RANGE = 14;
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("myorderliness", "robit_flame"));
    /**
     * Heat stays at 0 for the first 20 ticks of a jet, then rises linearly over the next 40, so it
     * is full 60 ticks after ignition.
     */
    public static final int HEAT_DELAY = 20;
    public static final int HEAT_RAMP = 40;

    /**
     * Overdrive is on when the robit is online and its stored energy is at most 1,500,000. Only a
     * change of state resets both flames to spread 12, cancels current combat and, when switching
     * on, plays the repair sound with the new start tick. While inactive, the flames are cleared
     * again on every call.
     */
    public static void update(T800BrainEntity robit) {
        var access = CombatRobitController.access(robit);
        boolean active = CombatRobitCombat.online(robit)
                && robit.getEnergyContainer().getEnergy() <= 1500000L;
        if (active != access.t800$overdrive()) {
            access.t800$overdrive(active, robit.level().getGameTime());
            access.t800$flame(false, 12);
            access.t800$brain().cancelCombat();
            if (active)
                robit.playSound(
                        SoundEvents.IRON_GOLEM_REPAIR, 0.8f, 0.55f);
        }
        if (!active)
            access.t800$flame(false, 12);
    }

    /**
     * Converts yaw and pitch in degrees to a unit vector. Yaw 0 with pitch 0 gives (0, 0, 1), yaw
     * 90 gives (-1, 0, 0), and positive pitch tilts it downward.
     */
    public static Vec3 direction(float yaw, float pitch) {
        double yawR = yaw * Mth.DEG_TO_RAD, pitchR = pitch * Mth.DEG_TO_RAD;
        return new Vec3(
                -Math.sin(yawR) * Math.cos(pitchR), -Math.sin(pitchR), Math.cos(yawR) * Math.cos(pitchR));
    }

    /**
     * Cone half angle in degrees: spread 12 gives 13.6 and the upper clamp of 50 gives 25.
     */
    public static float nozzleHalfAngle(float spread) {
        return 10f + spread * .3f;
    }

    /**
     * A negative start tick means the arm is not burning, so heat is 0. Example: 40 ticks after
     * ignition with partialTick 0, (40 - 20) / 40 = 0.5.
     */
    public static float heat(T800BrainEntity robit, int hand, float partialTick) {
        long started = CombatRobitController.access(robit).t800$flameStarted(hand);
        return started < 0 ? 0f
                : Mth.clamp(
                        (robit.level().getGameTime() - started + partialTick - HEAT_DELAY) / HEAT_RAMP,
                        0f,
                        1f);
    }

    /** Damage ramps from 8 to 16 as the jet heats up. */
    public static float damage(T800BrainEntity robit, int hand) {
        // With heat 0.5 this gives 8 + 4 = 12.
        return 8f + 8f * heat(robit, hand, 0f);
    }

    /**
     * Arm pivot 2.375 above the robit's feet and 0.42 to either side across the body yaw. Hand 0
     * takes the negative offset, so at body yaw 0 it sits at x - 0.42.
     */
    private static Vec3 shoulder(T800BrainEntity robit, int hand) {
        double yawR = robit.yBodyRot * Mth.DEG_TO_RAD,
                side = hand == 0 ? -0.42 : 0.42;
        return robit.position().add(
                Math.cos(yawR) * side, 2.375, Math.sin(yawR) * side);
    }

    /**
     * Nozzle tip: 1.35 along the arm's current aim from its shoulder. The cone and its range are
     * measured from here.
     */
    public static Vec3 origin(T800BrainEntity robit, int hand) {
        var access = CombatRobitController.access(robit);
        return shoulder(robit, hand).add(direction(
                access.t800$aimYaw(hand),
                access.t800$aimPitch(hand)).scale(1.35));
    }

    /**
     * Returns a point on the target inside this arm's cone, or null. If the target touches the arm
     * itself, that point wins at once. Otherwise it projects the box centre onto the aim axis,
     * takes the box point nearest that axis point, and keeps it only when it lies within RANGE and
     * within the cone radius at its own depth.
     */
    public static Vec3 contact(T800BrainEntity robit, int hand, LivingEntity target) {
        var access = CombatRobitController.access(robit);
        Vec3 origin = origin(robit, hand), look = direction(
                access.t800$aimYaw(hand),
                access.t800$aimPitch(hand));
        AABB box = target.getBoundingBox();
        // The box is inflated by 0.1 and clipped against the shoulder to nozzle segment, so a
        // target pressed against the barrel is still hit even though it is behind the cone's
        // start.
        var clip = box.inflate(.1).clip(shoulder(robit, hand), origin);
        if (clip.isPresent())
            return clip.get();
        double along = box.getCenter().subtract(origin).dot(look);
        // Centres behind the nozzle, or further than RANGE plus the target's width, cannot be
        // inside the cone.
        if (along < 0 || along > RANGE + target.getBbWidth())
            return null;
        Vec3 axis = origin.add(look.scale(Mth.clamp(along, 0, RANGE)));
        // The y clamp is raised by up to 0.02 (or half the box height if smaller) above the box
        // floor, so the point does not sit exactly on the ground plane.
        Vec3 point = new Vec3(
                Mth.clamp(axis.x, box.minX, box.maxX),
                Mth.clamp(axis.y, box.minY + Math.min(.02, box.getYsize() * .5), box.maxY),
                Mth.clamp(axis.z, box.minZ, box.maxZ));
        double distance = point.subtract(origin).dot(look);
        // Cone radius grows from 0.1 at the nozzle. Example: spread 12 gives a 13.6° half angle,
        // tan about 0.242, so at distance 10 the radius is about 2.52.
        double radius = .1 + Math.tan(nozzleHalfAngle(access.t800$flameSpread(hand)) * Mth.DEG_TO_RAD)
                * Math.max(0, distance);
        return distance >= 0 && distance <= RANGE
                && point.distanceToSqr(origin.add(look.scale(distance))) <= radius * radius ? point : null;
    }

    public static boolean inJet(T800BrainEntity robit, int hand, LivingEntity target) {
        return contact(robit, hand, target) != null;
    }

    private static boolean visible(T800BrainEntity robit, LivingEntity target) {
        return CombatRobitCombat.validLockedTarget(robit, target)
                && !target.isInvisible()
                && robit.getSensing().hasLineOfSight(target);
    }

    public static void tick(T800BrainEntity robit) {
        var access = CombatRobitController.access(robit);
        long now = robit.level().getGameTime();
        // Any of these conditions, including a tactical mode other than 4, shuts both arms down
        // through stopHand.
        if (!access.t800$overdrive()
                || !CombatRobitCombat.online(robit)
                || robit.isNoAi()
                || access.t800$ownerControl().returning()
                || access.t800$swimming()
                || access.t800$grappleState().visible()
                || access.t800$tacticalMode() != 4) {
            stop(robit);
            return;
        }
        ArrayList<LivingEntity> targets = new ArrayList<>(robit.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        robit.getBoundingBox().inflate(RANGE + 3),
                        entity -> visible(robit, entity)));
        // The locked target is added even if the search box or predicate filtered it out, so it is
        // always checked for damage when visible.
        if (visible(robit, robit.getTarget()) && !targets.contains(robit.getTarget()))
            targets.add(robit.getTarget());
        for (int hand = 0; hand < 2; hand++) {
            var target = access.t800$brain().handTarget(hand);
            // Each arm prefers its own brain-assigned target and falls back to the robit's main
            // target. An arm with neither visible stands down.
            if (!visible(robit, target))
                target = robit.getTarget();
            if (!visible(robit, target)) {
                stopHand(robit, hand);
                continue;
            }
            if (!targets.contains(target))
                targets.add(target);
            var box = target.getBoundingBox();
            Vec3 center = box.getCenter(), base = shoulder(robit, hand);
            // Aim height blends from 0.1 below the box top, when the target is horizontally at the
            // shoulder, to the box centre at 2 or more blocks. Example: at 1 block it is halfway
            // between them.
            double aimY = Mth.lerp(
                    Mth.clamp(center.subtract(base).horizontalDistance() / 2, 0, 1),
                    box.maxY - .1,
                    center.y);
            Vec3 aim = new Vec3(center.x, aimY, center.z).subtract(base);
            float desiredYaw = (float) (Math.atan2(-aim.x, aim.z) * Mth.RAD_TO_DEG);
            float desiredPitch = (float) (-Math.atan2(aim.y, aim.horizontalDistance()) * Mth.RAD_TO_DEG);
            // The arm stands down when the aim point is beyond arm length plus RANGE (15.35) or
            // outside the arm arc allowed by CombatRobitTactics.
            if (aim.length() > RANGE + 1.35 || !CombatRobitTactics.withinArmArc(desiredYaw, robit.yBodyRot, desiredPitch)) {
                stopHand(robit, hand);
                continue;
            }
            int sharedTargets = 0;
            float maximumEnemyWidth = 0;
            // Counts listed targets within 45° of yaw of the aim bearing and within reach. The
            // chosen target is itself in the list, so a lone target counts 1 and adds no spread.
            for (var candidate : targets) {
                Vec3 candidateAim = candidate.getBoundingBox().getCenter().subtract(shoulder(robit, hand));
                float candidateYaw = (float) (Math.atan2(-candidateAim.x, candidateAim.z) * Mth.RAD_TO_DEG);
                float width = Math.abs(Mth.wrapDegrees(candidateYaw - desiredYaw));
                if (width <= 45f && candidateAim.length() < RANGE + 1.35) {
                    sharedTargets++;
                    maximumEnemyWidth = Math.max(maximumEnemyWidth, width);
                }
            }
            // Example: three targets with the widest at 30° give 12 + 2 * 6 + 10.5 = 34.5.
            float spread = Mth.clamp(
                    12
                            + Math.max(0, sharedTargets - 1) * 6
                            + maximumEnemyWidth * .35f,
                    12f,
                    50f);
            // Sine sway of about 37 ticks per cycle (2π / 0.17). The two arms are half a cycle
            // apart. The amplitude is at least 3°, or spread * 0.16 (5.52° at spread 34.5).
            float weave = (float) Math.sin(
                    (now - access.t800$overdriveStarted()) * 0.17 + hand * Math.PI)
                    * Math.max(3f, spread * .16f);
            // Sway the cone around the bearing while keeping it within the arm's yaw limits.
            float corrected = Mth.clamp(
                    Mth.wrapDegrees(desiredYaw - robit.yBodyRot) + weave,
                    -65f,
                    65f);
            access.t800$aim(hand, robit.yBodyRot + corrected, desiredPitch);
            // Aiming approaches 1 by 0.15 per tick, so from 0 it passes 0.95 on the seventh tick.
            access.t800$aiming(hand, Mth.approach(access.t800$aiming(hand), 1, .15f));
            boolean ready = now - access.t800$overdriveStarted() >= DEPLOY_TICKS
                    && access.t800$aiming(hand) >= .95f;
            // Fire only once deployed, aimed and with a safe shot to the contact point.
            var point = contact(robit, hand, target);
            access.t800$flameHand(hand,
                    ready && point != null
                            && access.t800$brain().safeShot(shoulder(robit, hand), target, point),
                    spread);
        }
        // t800$flaming gates the rest: energy and damage are only spent when an arm is burning.
        if (!access.t800$flaming())
            return;
        // Drains 50 energy per burning arm each tick, 100 with both.
        robit.getEnergyContainer().extract(50 * ((access.t800$flameStarted(0) >= 0 ? 1 : 0)
                + (access.t800$flameStarted(1) >= 0 ? 1 : 0)), Action.EXECUTE, AutomationType.INTERNAL);
        var source = new DamageSource(robit.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE), robit);
        // A victim reached by both cones takes the larger of the two damages, not their sum. Fire
        // is set only when hurt reports the damage landed and the victim is not fire immune.
        for (var victim : targets) {
            float blast = 0;
            for (int hand = 0; hand < 2; hand++)
                if (access.t800$flameStarted(hand) >= 0) {
                    var point = contact(robit, hand, victim);
                    if (point != null && access.t800$brain().safeShot(shoulder(robit, hand), victim, point))
                        blast = Math.max(blast, damage(robit, hand));
                }
            if (blast > 0 && victim.hurt(source, blast) && !victim.fireImmune())
                victim.igniteForSeconds(2f);
        }
    }

    /**
     * Puts the arm's flame out at base spread 12 and lets aiming decay by 0.15 per tick, so a
     * re-aim after a short break starts partly raised.
     */
    private static void stopHand(T800BrainEntity robit, int hand) {
        var access = CombatRobitController.access(robit);
        access.t800$flameHand(hand, false, 12);
        access.t800$aiming(hand, Mth.approach(access.t800$aiming(hand), 0, .15f));
    }

    private static void stop(T800BrainEntity robit) {
        for (int hand = 0; hand < 2; hand++)
            stopHand(robit, hand);
    }

    private CombatRobitFlame() {}
}
