/*
 * Drives a soldier's gun combat on every tick while it has an enemy engagement target and is
 * neither a passenger nor vehicle-authorized. tick picks one branch: pursuit while the combat
 * brain is digging, melee when the main hand holds no gun, and ranged otherwise. Ranged handling
 * first yields to friendly-fire repositioning, then to the brain's tactical position when strafing
 * is configured, then closes in beyond the abandon range, and otherwise runs the stationary or
 * mobile firing routine. All branches share the target field, the aimTime countdown and the path
 * throttle in navigate, and every shot passes through tryShoot. While a gun is held, ammo resupply
 * runs first and scans nearby containers once the gun has neither loaded nor backup ammo.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.combat.SoldierCombatBrain;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.config.CombatAiConfig;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Combat goal for soldiers carrying superbwarfare guns.
 *
 * The soldier moves to engagement range (or to a tactical position from its combat brain),
 * faces the target, waits out a short aim time and fires through
 * {@link RangedAttackMob#performRangedAttack}. When the target gets close it swaps to a
 * sword or axe from its inventory, and back to a gun once the target is far again.
 * While holding a gun without ammo it periodically pulls ammo items from nearby containers.
 */
public class GunAttackGoal extends Goal {

    private final AbstractSoldier soldier;
    private final RangedAttackMob rangedAttackMob;
    /**
     * Tuning values read on every tick; the goal never changes them.
     */
    private final Config config;

    /**
     * Refreshed from the soldier's engagement target at the start of each tick, so every helper
     * works on the current target.
     */
    private Entity target;
    /**
     * The destination of the last issued path, used by navigate to skip repathing; setting it to
     * null forces the next navigate call to path at once.
     */
    private Vec3 lastMove;
    /**
     * The soldier tickCount before which navigate may skip a repath to a nearby point.
     */
    private int nextPath;
    /**
     * Backpedal state for tickRangedMobile, kept across ticks so the enter and exit distances can
     * differ.
     */
    private boolean retreating;

    /**
     * Fluent builder of tuning values; each setter assigns its field and returns this so calls can
     * be chained. Distances are in blocks, and aim and melee times are in ticks because tick runs
     * every game tick.
     */
    public static class Config {
        double rangedRange = 32.0;
        double abandonBuffer = 8.0;
        double meleeRange = 3.0;
        double meleeSwitchDist = 6.0;
        int aimTimeMin = 3;
        int aimTimeRandom = 3;
        int meleeCooldownMin = 10;
        int meleeCooldownRandom = 5;
        boolean canMelee = true;
        double strafeDistance = 0.0;
        double strafeTolerance = 2.0;
        double speed = 1.0;
        /** Extra movement speed per step of soldier rank. */
        double speedPerRank = 0.0;

        public Config rangedRange(double v) { rangedRange = v; return this; }
        public Config abandonBuffer(double v) { abandonBuffer = v; return this; }
        public Config meleeRange(double v) { meleeRange = v; return this; }
        public Config meleeSwitchDist(double v) { meleeSwitchDist = v; return this; }
        /**
         * The aim delay is min plus a random 0 to random-1 ticks; the defaults 3 and 3 give 3 to 5
         * ticks.
         */
        public Config aimTime(int min, int random) { aimTimeMin = min; aimTimeRandom = random; return this; }
        public Config meleeCooldown(int min, int random) { meleeCooldownMin = min; meleeCooldownRandom = random; return this; }
        public Config canMelee(boolean v) { canMelee = v; return this; }
        public Config strafeDistance(double v) { strafeDistance = v; return this; }
        public Config strafeTolerance(double v) { strafeTolerance = v; return this; }
        public Config speed(double v) { speed = v; return this; }
        public Config speedPerRank(double v) { speedPerRank = v; return this; }
    }

    private int aimTime = 0;
    private int meleeCooldown = 0;

    /**
     * The soldier must also be a RangedAttackMob, because living targets are shot through
     * performRangedAttack; otherwise construction fails.
     */
    public GunAttackGoal(AbstractSoldier soldier, Config config) {
        if (!(soldier instanceof RangedAttackMob)) {
            throw new IllegalArgumentException("GunAttackGoal requires entity to implement RangedAttackMob");
        }
        this.soldier = soldier;
        this.rangedAttackMob = (RangedAttackMob) soldier;
        this.config = config;
        // Claims MOVE and LOOK so that other goals needing these flags are held off while this
        // goal runs.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return !soldier.isPassenger()
                && !soldier.isVehicleAuthorized()
                && soldier.getEngagementTarget() != null && FOFISystem.isEnemy(soldier, soldier.getEngagementTarget());
    }

    @Override
    public boolean canContinueToUse() {
        // The goal keeps running exactly as long as its start conditions hold, so it stops as soon
        // as the target is lost or no longer an enemy.
        return canUse();
    }

    @Override
    public void start() {
        soldier.setAggressive(true);
        soldier.getCombatBrain().beginEngagement();
        // Math.max(1, ...) keeps nextInt from being called with zero, which would throw; with
        // aimTimeRandom 0 the delay is exactly aimTimeMin.
        aimTime = config.aimTimeMin + soldier.getRandom().nextInt(Math.max(1, config.aimTimeRandom));
    }

    @Override
    public void stop() {
        soldier.setAggressive(false);
        soldier.getNavigation().stop();
        aimTime = 0;
        lastMove = null;
        // Clearing lastMove and retreating means a later run starts with an immediate path and
        // without backpedal state.
        retreating = false;
    }

    @Override
    public void tick() {
        this.target = soldier.getEngagementTarget();
        if (target == null) return;

        // While the brain digs, only tactical pursuit runs, with no weapon swaps or ammo search.
        if (soldier.getCombatBrain().isDigging() && target instanceof LivingEntity) {
            tickPursue();
            return;
        }

        double distSq = soldier.distanceToSqr(target);
        boolean holdingGun = soldier.getMainHandItem().getItem() instanceof GunItem;
        if (holdingGun) tickAmmoResupply();

        if (config.canMelee) {
            // Squared distances are compared to avoid a square root; meleeSwitchDist 6 means a
            // swap to melee at 36 or less and back to the gun above 36. Using the same threshold
            // for both swaps needs no extra state.
            if (holdingGun && distSq <= config.meleeSwitchDist * config.meleeSwitchDist) {
                equipMeleeWeapon();
            } else if (!holdingGun && distSq > config.meleeSwitchDist * config.meleeSwitchDist) {
                equipGun();
            }
        }

        // The main hand is checked again because the swap above may have just changed it; when no
        // sword or axe is found the gun stays and ranged handling continues.
        if (soldier.getMainHandItem().getItem() instanceof GunItem) {
            tickRanged();
        } else {
            tickMelee();
        }
    }

    private void tickRanged() {
        double distSq = soldier.distanceToSqr(target);
        // Blue-fire discipline: if a FRIENDLY occupies our lane, move to a clear firing position instead of firing.
        if (soldier.getCombatBrain().tactic() != SoldierCombatBrain.Tactic.RETREAT
                && soldier.getCombatBrain().tactic() != SoldierCombatBrain.Tactic.COVER
                && soldier.getCombatBrain().friendlyBlocksShot(target)) {
            Vec3 lane = soldier.getCombatBrain().clearFiringPosition(target);
            if (lane != null) navigate(lane, config.speed);
            else soldier.getNavigation().stop();
            faceTarget();
            return;
        }

        // Prefer the soldier's dynamic weapon range; fall back to the configured range.
        double dynamicRange = soldier.getDynamicRangedRange();
        double effectiveRange = dynamicRange > 0
                ? dynamicRange
                : config.rangedRange;
        // Past the weapon range plus the buffer the soldier stops firing and walks toward the
        // target; with the defaults that is 32 + 8 = 40 blocks, which is 1600 when squared.
        double abandonRange = effectiveRange + config.abandonBuffer;
        double abandonRangeSq = abandonRange * abandonRange;
        // A tactical position from the brain takes precedence even over the abandon-range
        // approach; when the brain gives none, the plain range logic below runs.
        if (config.strafeDistance > 0 && target instanceof LivingEntity living) {
            Vec3 tactical = soldier.getCombatBrain().tacticalMoveTarget(living, config.strafeDistance);
            if (tactical != null) {
                // Speed grows with rank. For example speed 1.0, rank ordinal 2 and speedPerRank
                // 0.1 give 1.2, which is then scaled by the brain's speed factor.
                double speed = (config.speed + soldier.getSoldierRank().ordinal() * config.speedPerRank)
                        * soldier.getCombatBrain().speedFactor();
                tickTactical(tactical, Math.sqrt(distSq), speed);
                return;
            }
        }

        if (distSq > abandonRangeSq) {
            navigate(target.position(), config.speed);
            faceTarget();
            return;
        }

        if (config.strafeDistance > 0) {
            tickRangedMobile(distSq);
        } else {
            tickRangedStationary(distSq);
        }
    }

    private void tickRangedStationary(double distSq) {
        // A stationary shooter holds position, so each tick cancels any path left over from an
        // approach.
        soldier.getNavigation().stop();
        faceTarget();

        if (!soldier.canSeeForCombat(target)) return;

        // The countdown only advances while the target is visible, so a target that breaks line of
        // sight delays the shot.
        aimTime--;
        if (aimTime > 0) return;

        // aimTime is reset only after a shot; when tryShoot refuses, aimTime stays at or below
        // zero and a shot is tried again on the next visible tick.
        if (tryShoot(Math.sqrt(distSq))) resetAim();
    }

    /**
     * Mobile ranged: the soldier keeps around a preferred engagement distance
     * ({@code strafeDistance}) — it backpedals when the target is too close, closes in
     * when too far or out of sight, and stops to face and shoot when in the band.
     * A soldier holding a support position stays put and fires while it sees the target.
     */
    private void tickRangedMobile(double distSq) {
        double dist = Math.sqrt(distSq);
        double ideal = config.strafeDistance;
        double speed = (config.speed + soldier.getSoldierRank().ordinal() * config.speedPerRank)
                * soldier.getCombatBrain().speedFactor();
        // Holding a support position is allowed only when not too close. With ideal 12 and
        // tolerance 2 the floor is max(8, 9) = 9 blocks; closer than that, the backpedal logic
        // takes over.
        if (soldier.getCombatBrain().holdsSupportPosition()
                && soldier.canSeeForCombat(target)
                && dist >= Math.max(8.0, ideal - config.strafeTolerance - 1.0)) {
            soldier.getNavigation().stop();
            lastMove = null;
            retreating = false;
            faceTarget();
            if (--aimTime <= 0 && tryShoot(dist)) resetAim();
            return;
        }

        // Hysteresis: enter retreat only when clearly too close, exit only once back in band.
        if (retreating && dist >= ideal - 1.0) retreating = false;
        else if (!retreating && dist < ideal - config.strafeTolerance - 1.0) retreating = true;

        // A retreating soldier that cannot see the target falls through to the close-in branch
        // below.
        if (retreating && soldier.canSeeForCombat(target)) {
            // BACKPEDAL: walk away from the target along the horizontal, pivoted to face it.
            soldier.getNavigation().stop();
            lastMove = null;
            faceTarget();
            // The away direction is flattened to the horizontal plane and normalized, so the probe
            // point two blocks back does not depend on height difference.
            Vec3 away = soldier.position().subtract(target.position())
                    .multiply(1, 0, 1).normalize();
            Vec3 foot = soldier.position().add(away.scale(2.0));
            BlockPos pos = BlockPos.containing(foot);
            // Backpedalling only happens when the spot two blocks behind is in a loaded chunk, has
            // a solid-rendering block underfoot and the soldier's box shifted one block away does
            // not collide, so it will not walk off ledges or into walls.
            if (soldier.level().hasChunkAt(pos)
                    && soldier.level().getBlockState(pos.below()).isSolidRender(soldier.level(), pos.below())
                    && soldier.level().noCollision(soldier, soldier.getBoundingBox().move(away))) {
                // Negative forward strafe moves the soldier backward relative to its facing; since
                // it has just turned toward the target, this carries it away from the target.
                soldier.getMoveControl().strafe(-0.55F, 0.0F);
            }
        } else if (dist > ideal + config.strafeTolerance || !soldier.canSeeForCombat(target)) {
            // Too far, or out of sight: close in.
            navigate(target.position(), speed);
            faceTarget();
        } else {
            // In the engagement band: stop and face.
            soldier.getNavigation().stop();
            lastMove = null;
            faceTarget();
        }

        if (soldier.canSeeForCombat(target)) {
            if (--aimTime <= 0 && tryShoot(dist)) {
                resetAim();
            }
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private void resetAim() {
        aimTime = config.aimTimeMin + soldier.getRandom().nextInt(Math.max(1, config.aimTimeRandom));
    }

    private void navigate(Vec3 point, double speed) {
        // Repathing is throttled: before nextPath, a new point within 3 blocks (9 squared) of the
        // last one is ignored. A point moved farther than that always repaths at once, and after
        // 12 ticks even a close point does.
        if (soldier.tickCount < nextPath && lastMove != null && point.distanceToSqr(lastMove) < 9.0) return;
        nextPath = soldier.tickCount + 12;
        lastMove = point;
        soldier.getNavigation().moveTo(point.x, point.y, point.z, speed);
    }

    private void tickTactical(Vec3 point, double dist, double moveSpeed) {
        Vec3 want = point.add(soldier.getCombatBrain().separationOffset());
        double d2 = soldier.position().distanceToSqr(want);
        // A covering soldier must reach within 0.6 blocks of its spot, while other tactics count
        // as arrived within 2.5 blocks.
        double arrival = soldier.getCombatBrain().tactic() == SoldierCombatBrain.Tactic.COVER ? 0.60*0.60 : 2.5*2.5;
        faceTarget();
        if (d2 > arrival) navigate(want, moveSpeed);
        else soldier.getNavigation().stop();
        // faceTarget runs again after the stop so that, once navigation is done, the body rotation
        // inside it can apply on this same tick.
        faceTarget();
        // A flanking soldier holds fire until it is within 2.5 blocks of its spot, unless the
        // global config allows firing while flanking.
        boolean allowed = CombatAiConfig.fireWhileFlanking
                || soldier.getCombatBrain().tactic() != SoldierCombatBrain.Tactic.FLANK
                || d2 <= 2.5*2.5;
        // Short-circuit order matters: aimTime only counts down while firing is allowed and the
        // target is visible, and tryShoot is only tried once the countdown has expired.
        if (allowed && soldier.canSeeForCombat(target) && --aimTime <= 0 && tryShoot(dist)) {
            aimTime = config.aimTimeMin + soldier.getRandom().nextInt(Math.max(1, config.aimTimeRandom));
        }
    }

    /**
     * Fires only when the target is within range, the head faces it within 8 degrees,
     * no friendly blocks the shot and the combat brain is not holding ambush fire.
     * Living targets are attacked through {@link RangedAttackMob#performRangedAttack},
     * anything else through the soldier's handheld weapon.
     */
    private boolean tryShoot(double dist) {
        double range = soldier.getDynamicRangedRange() > 0 ? soldier.getDynamicRangedRange() : config.rangedRange;
        if (dist > range) return false;
        double dx = target.getX() - soldier.getX();
        double dz = target.getZ() - soldier.getZ();
        // This converts the offset into Minecraft yaw, where 0 faces +Z. A target straight along
        // +Z gives dx 0, dz 1, atan2 of 90 degrees, and a yaw of 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        // The check uses head yaw, which faceTarget turns at most 18 degrees per tick, so a large
        // turn can take several ticks before a shot is allowed.
        if (Math.abs(Mth.wrapDegrees(yaw - soldier.yHeadRot)) > 8.0F) return false;
        if (soldier.getCombatBrain().friendlyBlocksShot(target)) return false;
        if (target instanceof LivingEntity living && soldier.getCombatBrain().holdsAmbushFire(living)) return false;

        if (target instanceof LivingEntity living) {
            // The distance is passed as the float argument of performRangedAttack.
            rangedAttackMob.performRangedAttack(living, (float) dist);
        } else {
            soldier.fireHandheldWeapon(target);
        }
        return true;
    }

    private void faceTarget() {
        if (target == null) return;
        // Living targets are aimed at their eyes; other entities are aimed at the centre of their
        // bounding box.
        Vec3 aim = target instanceof LivingEntity ? target.getEyePosition() : target.getBoundingBox().getCenter();
        Vec3 delta = aim.subtract(soldier.getEyePosition());
        float yaw = (float) (Math.atan2(delta.z, delta.x) * 180.0 / Math.PI) - 90.0F;
        // Pitch is negated because in Minecraft a positive pitch looks down.
        float pitch = (float) (-Math.atan2(delta.y, delta.horizontalDistance()) * 180.0 / Math.PI);
        soldier.getLookControl().setLookAt(aim.x, aim.y, aim.z, 24.0F, 18.0F);
        // Head yaw turns at most 18 degrees and pitch at most 12 degrees per tick toward the aim,
        // so turns are gradual.
        soldier.yHeadRot = Mth.approachDegrees(soldier.yHeadRot, yaw, 18.0F);
        soldier.setXRot(Mth.approachDegrees(soldier.getXRot(), pitch, 12.0F));
        // The body is turned only when navigation is idle, so facing does not fight the body
        // direction set by path following while moving.
        if (soldier.getNavigation().isDone()) {
            soldier.setYRot(Mth.approachDegrees(soldier.getYRot(), yaw, 18.0F));
            soldier.yBodyRot = Mth.approachDegrees(soldier.yBodyRot, yaw, 12.0F);
        }
    }

    private void tickPursue() {
        // Uses meleeRange as the desired distance, so a digging soldier is steered close to the
        // target.
        Vec3 point = target instanceof LivingEntity living ? soldier.getCombatBrain()
                .tacticalMoveTarget(living, config.meleeRange) : null;
        faceTarget();
        if (point == null) soldier.getNavigation().stop();
        else {
            Vec3 want = point.add(soldier.getCombatBrain().separationOffset());
            double moveSpeed = (config.speed + soldier.getSoldierRank().ordinal() * config.speedPerRank)
                    * soldier.getCombatBrain().speedFactor();
            if (soldier.position().distanceToSqr(want) > 2.5*2.5) navigate(want, moveSpeed);
            else soldier.getNavigation().stop();
        }
        faceTarget();
        // Pursuit only fires with a gun in hand; a melee weapon just follows the brain's position.
        if (soldier.getMainHandItem().getItem() instanceof GunItem && soldier.canSeeForCombat(target)
                && --aimTime <= 0
                && tryShoot(Math.sqrt(soldier.distanceToSqr(target)))) {
            aimTime = config.aimTimeMin + soldier.getRandom().nextInt(Math.max(1, config.aimTimeRandom));
        }
    }

    private void tickMelee() {
        double distSq = soldier.distanceToSqr(target);
        faceTarget();

        if (distSq > config.meleeRange * config.meleeRange) {
            // Melee approach uses a fixed speed of 1.5 rather than the configured speed.
            navigate(target.position(), 1.5);
        } else {
            soldier.getNavigation().stop();
        }

        // The cooldown keeps counting down while out of reach; when it expires with the target too
        // far away, the next check comes after 5 ticks instead of a full cooldown.
        meleeCooldown--;
        if (meleeCooldown <= 0) {
            if (distSq <= config.meleeRange * config.meleeRange) {
                soldier.doHurtTarget(target);
                // With the defaults 10 and 5, the next swing comes 10 to 14 ticks later.
                meleeCooldown = config.meleeCooldownMin
                        + soldier.getRandom().nextInt(Math.max(1, config.meleeCooldownRandom));
            } else {
                meleeCooldown = 5;
            }
        }
    }

    private void equipMeleeWeapon() {
        // The first sword or axe slot found is swapped with the main hand, so the held gun goes
        // into that slot where equipGun can find it later. If no such item exists, nothing
        // changes.
        ItemStack current = soldier.getMainHandItem();
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && (stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem)) {
                soldier.getInventory().setItem(i, current);
                soldier.setItemSlot(EquipmentSlot.MAINHAND, stack.copy());
                break;
            }
        }
    }

    /**
     * The mirror of equipMeleeWeapon: the first gun found in the inventory is swapped with the
     * current main-hand item.
     */
    private void equipGun() {
        ItemStack current = soldier.getMainHandItem();
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof GunItem) {
                soldier.getInventory().setItem(i, current);
                soldier.setItemSlot(EquipmentSlot.MAINHAND, stack.copy());
                break;
            }
        }
    }

    /**
     * Ticks between container searches while the gun lacks ammo.
     */
    private static final int AMMO_SEARCH_INTERVAL = 60;
    private static final double ARRIVE_SQ = 2.5 * 2.5;

    private int ammoSearchCooldown = 0;

    private static final double CONTAINER_SEARCH_RADIUS = 64;
    private static final Set<String> AMMO_KEYWORDS = Set.of(
            "bullet", "shell", "ammo", "missile", "rocket", "grenade", "cartridge",
            "projectile", "round", "rpg"
    );

    private void tickAmmoResupply() {
        ItemStack weapon = soldier.getMainHandItem();
        if (!(weapon.getItem() instanceof GunItem)) return;

        GunData data = GunData.from(weapon);
        if (data == null) return;

        // Having any ammo resets the cooldown to zero, so the first tick without ammo searches at
        // once, since decrementing from zero gives -1.
        if (data.hasEnoughAmmoToShoot(soldier) || data.hasBackupAmmo(soldier)) {
            ammoSearchCooldown = 0;
            return;
        }

        if (--ammoSearchCooldown > 0) return;
        // After a search the next one waits 60 ticks, which spreads out the cost of scanning
        // chunks.
        ammoSearchCooldown = AMMO_SEARCH_INTERVAL;

        performAmmoSearch();
    }

    /**
     * Searches block-entity containers within 64 blocks in loaded chunks and takes ammo items
     * from them into the soldier's inventory. No movement is involved.
     * Stops as soon as the held gun has backup ammo.
     */
    private void performAmmoSearch() {
        Level level = soldier.level();
        if (level == null) return;

        BlockPos center = soldier.blockPosition();
        int r = 64;
        int rSq = r * r;

        // Shifting right by 4 converts block coordinates to chunk coordinates. For x 100 and r 64
        // this spans chunks 2 to 10, so up to 9 by 9 chunks are checked.
        int minCX = (center.getX() - r) >> 4;
        int maxCX = (center.getX() + r) >> 4;
        int minCZ = (center.getZ() - r) >> 4;
        int maxCZ = (center.getZ() + r) >> 4;

        outer:
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // Passing false asks only for already loaded chunks, so the search does not load
                // terrain; unloaded chunks give null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) continue;

                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    // The chunk square is wider than the radius, so block entities beyond 64
                    // blocks (4096 squared, measured in 3D) are dropped here.
                    if (pos.distSqr(center) > rSq) continue;

                    BlockEntity be = entry.getValue();
                    if (!(be instanceof Container container)) continue;

                    // Take ammo
                    tryTakeAmmoFrom(container);

                    // Stop searching once the weapon has backup ammo
                    if (hasAmmoNow()) break outer;
                }
            }
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private boolean hasAmmoNow() {
        // This only checks backup ammo, which matches what the search is taking from containers.
        ItemStack weapon = soldier.getMainHandItem();
        if (!(weapon.getItem() instanceof GunItem)) return false;
        GunData data = GunData.from(weapon);
        return data != null && data.hasBackupAmmo(soldier);
    }

    /**
     * Transfers ammo stacks from {@code container} to the soldier's inventory,
     * filling partial stacks and empty slots, until the inventory is full.
     */
    private void tryTakeAmmoFrom(Container container) {
        Container inv = soldier.getInventory();
        if (inv == null) return;

        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || !isAmmoItem(stack)) continue;

            // Find target slot: existing partial stack or empty slot
            ItemStack toTransfer = stack.copy();
            for (int i = 0; i < inv.getContainerSize() && !toTransfer.isEmpty(); i++) {
                ItemStack invStack = inv.getItem(i);
                if (invStack.isEmpty()) {
                    // Empty slot: take up to the inventory's stack limit
                    int take = Math.min(toTransfer.getCount(), inv.getMaxStackSize());
                    inv.setItem(i, toTransfer.copyWithCount(take));
                    toTransfer.shrink(take);
                } else if (ItemStack.isSameItemSameComponents(invStack, toTransfer)
                        && invStack.getCount() < invStack.getMaxStackSize()) {
                    int space = invStack.getMaxStackSize() - invStack.getCount();
                    int take = Math.min(toTransfer.getCount(), space);
                    invStack.grow(take);
                    toTransfer.shrink(take);
                }
            }

            // Remove from container only what was actually transferred
            int taken = stack.getCount() - toTransfer.getCount();
            if (taken > 0) {
                stack.shrink(taken);
                // An emptied source slot is set to EMPTY, and setChanged tells the container that
                // its contents changed.
                if (stack.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
                container.setChanged();
            }

            // Inventory full → stop taking from this container
            if (isInventoryFull(inv)) return;
        }
    }

    private boolean isAmmoItem(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = key.getPath().toLowerCase();
        // Only whitelisted ammo, then a substring match on the lowercased registry path, so a path
        // such as "mortar_shell" counts through "shell".
        return MilitaryAmmoData.isAmmoStack(stack) && AMMO_KEYWORDS.stream().anyMatch(path::contains);
    }

    private boolean isInventoryFull(Container inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // The inventory counts as full only when every slot holds a stack at its maximum
            // count; any empty slot or partial stack, whatever the item, means it is not full.
            if (s.isEmpty() || s.getCount() < s.getMaxStackSize()) return false;
        }
        return true;
    }
}
