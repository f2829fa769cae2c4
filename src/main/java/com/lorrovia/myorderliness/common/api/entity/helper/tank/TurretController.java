/*
 * Points a vehicle's turret at one stored target, either a block centre, a position or a living
 * entity, by writing turret yaw and pitch each tick; it never fires. Each `aimAt` overload
 * replaces the target and clears the other kind. `tick` resolves the target and converts it to a
 * hull-relative yaw and clamped pitch. It then moves the turret a fraction of the remaining angle
 * and sets `isOnTarget` when both axes are within 5°.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 炮塔追踪控制器
 * <p>
 * 通过 VehicleEntity 的公开 setter 驱动炮塔瞄准，仅操作炮塔朝向，不负责开火。
 */
public class TurretController {

    private final VehicleEntity vehicle;

    @Nullable
    private Vec3 targetPos = null;

    @Nullable
    private LivingEntity targetEntity = null;

    private float targetTurretYaw = 0.0f;
    private float targetTurretPitch = 0.0f;

    private static final float DEFAULT_YAW_SPEED = 0.6f;
    private static final float DEFAULT_PITCH_SPEED = 0.6f;
    private static final double STOP_TRACKING_DIST = 128.0;
    private static final double AIM_EPSILON = 5.0;

    private boolean onTarget = false;

    public TurretController(Entity vehicle) {
        if (vehicle instanceof VehicleEntity ve) {
            this.vehicle = ve;
        } else {
            throw new IllegalArgumentException("TurretController 需要 VehicleEntity，但传入: " + vehicle.getClass());
        }
    }

    /**
     * 每 tick 调用，更新炮塔朝向。
     */
    public void tick() {
        // Cleared first so every early return leaves the turret reported as off target.
        onTarget = false;

        Vec3 target = resolveTarget();
        if (target == null) return;

        Vec3 turretPos = getTurretWorldPos();
        double dx = target.x - turretPos.x;
        double dy = target.y - turretPos.y;
        double dz = target.z - turretPos.z;
        double hDist = Math.sqrt(dx * dx + dz * dz);

        // Targets beyond 128 blocks horizontally leave the turret where it is.
        if (hDist > STOP_TRACKING_DIST) return;

        // Yaw 0 faces +Z, and -X is +90°. Pitch is negative when the target is above, and the
        // horizontal leg is floored at 0.1.
        float targetAbsYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float targetAbsPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(hDist, 0.1)));

        float hullYaw = vehicle.getYRot();
        targetTurretYaw = normalizeAngle(targetAbsYaw - hullYaw);
        targetTurretPitch = targetAbsPitch;

        targetTurretPitch = clampPitch(targetTurretPitch);

        smoothRotateTurret();

        float currentYaw = vehicle.getTurretYRot();
        float currentPitch = vehicle.getTurretXRot();
        // Checked after this tick's rotation, using wrapped yaw so 179° and -179° count as 2°
        // apart.
        onTarget = Math.abs(normalizeAngle(currentYaw - targetTurretYaw)) < AIM_EPSILON
                && Math.abs(currentPitch - targetTurretPitch) < AIM_EPSILON;
    }

    public void aimAt(BlockPos pos) {
        this.targetPos = Vec3.atCenterOf(pos);
        this.targetEntity = null;
    }

    public void aimAt(LivingEntity entity) {
        this.targetEntity = entity;
        this.targetPos = null;
    }

    public void aimAt(Vec3 pos) {
        this.targetPos = pos;
        this.targetEntity = null;
    }

    public void clearTarget() {
        this.targetPos = null;
        this.targetEntity = null;
        this.onTarget = false;
    }

    public boolean isOnTarget() {
        return onTarget;
    }

    @Nullable
    public Vec3 getTargetPos() {
        return targetPos;
    }

    public float getTargetTurretYaw() {
        return targetTurretYaw;
    }

    public float getTargetTurretPitch() {
        return targetTurretPitch;
    }

    @Nullable
    private Vec3 resolveTarget() {
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                // A dead entity drops the whole target, so later ticks return immediately.
                clearTarget();
                return null;
            }
            // 瞄准实体眼睛高度更合理
            return targetEntity.getEyePosition();
        }
        return targetPos;
    }

    /**
     * 从 VehicleEntity 的 turretPos（局部坐标）转换为世界坐标
     * 考虑车体 yaw 旋转和车体世界位置
     */
    private Vec3 getTurretWorldPos() {
        Vec3 turretLocal = vehicle.getTurretPos();
        if (turretLocal == null) {
            // Without a turret offset, the pivot is taken as 1.5 blocks above the vehicle origin.
            return vehicle.position().add(0, 1.5, 0);
        }
        // turretPos 是炮塔相对于车体中心的局部坐标（Z 轴 = 前方）
        // 需要按车体 yaw 旋转到世界方向
        float yawRad = (float) Math.toRadians(vehicle.getYRot());
        double cos = Math.cos(yawRad);
        double sin = Math.sin(yawRad);

        // Rotates the local x/z offset by hull yaw. The y offset is added unrotated.
        double wx = vehicle.getX() + turretLocal.x * cos - turretLocal.z * sin;
        double wz = vehicle.getZ() + turretLocal.x * sin + turretLocal.z * cos;
        return new Vec3(wx, vehicle.getY() + turretLocal.y, wz);
    }

    private float clampPitch(float pitch) {
        float minPitch = vehicle.getTurretMinPitch();
        float maxPitch = vehicle.getTurretMaxPitch();
        return Mth.clamp(pitch, minPitch, maxPitch);
    }

    private void smoothRotateTurret() {
        float currentYaw = vehicle.getTurretYRot();
        float currentPitch = vehicle.getTurretXRot();

        float yawSpeed = getEffectiveTurretYSpeed();
        float pitchSpeed = getEffectiveTurretXSpeed();

        float yawDiff = normalizeAngle(targetTurretYaw - currentYaw);
        float pitchDiff = targetTurretPitch - currentPitch;

        // Moves a fixed fraction of the remaining angle each tick, clamped to 0.01..1. Example:
        // turn speed 10 gives 0.2, so a 50° gap closes by 10° this tick.
        float newYaw = currentYaw + yawDiff * Mth.clamp(yawSpeed, 0.01f, 1.0f);
        float newPitch = currentPitch + pitchDiff * Mth.clamp(pitchSpeed, 0.01f, 1.0f);

        vehicle.setTurretYRot(newYaw);
        vehicle.setTurretXRot(newPitch);
    }

    private float getEffectiveTurretYSpeed() {
        try {
            float speed = vehicle.getTurretTurnYSpeed();
            // The vehicle's turn speed is scaled by 0.02. A non-positive speed, or an exception
            // from the getter, falls back to 0.6.
            return speed > 0 ? speed * 0.02f : DEFAULT_YAW_SPEED;
        } catch (Exception e) {
            return DEFAULT_YAW_SPEED;
        }
    }

    private float getEffectiveTurretXSpeed() {
        try {
            float speed = vehicle.getTurretTurnXSpeed();
            return speed > 0 ? speed * 0.02f : DEFAULT_PITCH_SPEED;
        } catch (Exception e) {
            return DEFAULT_PITCH_SPEED;
        }
    }

    /**
     * Wraps into [-180, 180]; for example 270 becomes -90.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0f) angle -= 360.0f;
        while (angle < -180.0f) angle += 360.0f;
        return angle;
    }
}
