/*
 * Drives an airship toward one block target each tick by setting power, yaw rate and lift directly
 * rather than through key inputs. Avoidance turns the target into a waypoint. Thrust comes from a
 * velocity error toward that waypoint, and turning may flip the ship to reverse. Arrival is judged
 * against the real target, not the waypoint. A shutdown flag or lost control zeroes all inputs.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.airship;

import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * AIRSHIP 控制器：按目标与避障航点逐 tick 直接设定推力、转向与升降。
 *
 * <p>设计刻意薄封装：
 * <ul>
 *   <li>按"目标方位 - 当前 yawRot"算出 yaw 误差，误差超过 90° 时倒车走，避免急转</li>
 *   <li>单一目标语义：{@link #navigateTo(BlockPos)} 一次只处理一个目标</li>
 * </ul>
 */
public final class AirShipController {
    private final VehicleEntity vehicle;
    private final AirShipAvoidance avoidance;
    private @Nullable BlockPos target;
    private boolean arrived;

    public AirShipController(Entity entity) {
        // Only vehicle entities are accepted. Anything else throws.
        if (entity instanceof VehicleEntity v) { vehicle = v; avoidance = new AirShipAvoidance(v); } else throw new IllegalArgumentException("Expected an airship");
    }

    /** 设定单一导航目标 */
    public void navigateTo(BlockPos pos) {
        // Re-sending the current target keeps the arrival flag and avoidance state. A new target
        // resets both.
        if (pos.equals(target)) return;
        target = pos.immutable();
        arrived = false;
        avoidance.reset();
    }

    public @Nullable BlockPos getTarget() {
        return target;
    }

    /** 本目标是否已到达；切换到新目标时会重设 */
    public boolean hasArrived() {
        return arrived;
    }

    /**
     * 每 tick 推进一次推力、转向与升降。
     */
    public void tick() {
        if (target == null) return;
        // The MyOrderlinessShutdown flag in the vehicle's persistent data stops driving, but the
        // target is kept.
        if (vehicle.getPersistentData().getBoolean("MyOrderlinessShutdown")) {
            clearAllInputs(vehicle);
            return;
        }

        // wreck/死亡/严重战损/能量不足时清零输入，避免残骸继续响应
        if (!FlightVehicleProfile.canControl(vehicle)) { clearAllInputs(vehicle); return; }

        Vec3 destination = Vec3.atBottomCenterOf(target);
        // This offset to the real target, not to the waypoint, is what decides arrival.
        Vec3 original = destination.subtract(vehicle.position());
        Vec3 waypoint = avoidance.route(destination);
        Vec3 delta = waypoint.subtract(vehicle.position());
        Vec3 velocity = vehicle.getDeltaMovement();

        double horizontal = delta.horizontalDistance(), speed = velocity.horizontalDistance();
        Vec3 forward = vehicle.getViewVector(1).multiply(1, 0, 1).normalize();
        double cruise = FlightVehicleProfile.parameter(vehicle, "MaxForwardSpeedRate", .65);
        // Desired speed is 0.006 per block of horizontal offset, capped at cruise. At 100 blocks
        // away this is 0.6, just under the default 0.65.
        Vec3 desiredVelocity = delta.multiply(1, 0, 1).scale(.006);
        if (desiredVelocity.length() > cruise) desiredVelocity = desiredVelocity.normalize().scale(cruise);
        // Steering follows 6.5% of the gap between desired and current horizontal velocity, not
        // the raw direction to the waypoint.
        Vec3 acceleration = desiredVelocity.subtract(velocity.multiply(1, 0, 1)).scale(.065);
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-acceleration.x, acceleration.z));
        float yawError = Mth.wrapDegrees(desiredYaw - vehicle.getYRot());
        // Beyond 90 degrees of error, the ship backs up instead. The error is turned by 180
        // degrees so it steers toward the rear heading.
        boolean reverse = Math.abs(yawError) > 90;
        if (reverse) yawError = Mth.wrapDegrees(yawError + 180);
        double maxSpeed = FlightVehicleProfile.parameter(vehicle,
                reverse ? "MaxBackwardSpeedRate" : "MaxForwardSpeedRate", .65);
        // Power is the forward part of the acceleration over 1% of max speed. With max speed 0.65,
        // an acceleration of 0.0065 along the nose gives full power.
        float power = (float) Math.clamp(acceleration.dot(forward) / Math.max(.001, maxSpeed * .01), -1, 1);
        // Below 0.0008 of acceleration the yaw angle is meaningless, so no turn is asked for.
        float visualYaw = acceleration.horizontalDistance() < .0008 ? 0 : Mth.clamp(yawError * .045f, -.9f, .9f);
        clearInputs(vehicle);
        vehicle.setSprintInputDown(false);
        // 逐 tick 向目标推力靠近，避免起停突变。
        vehicle.setPower(Mth.approach(vehicle.getPower(), power / .96f, .035f));

        // The turn factor falls from 0.8 when still, toward a floor of 0.3. Because deltaRot is
        // divided by it, the yaw rate is larger at speed.
        float turnSpeed = (float) Math.max(.8 - .01 * speed, .3);
        float deltaYaw = Mth.approach(-vehicle.getDeltaRot(), visualYaw, .06f);
        vehicle.setDeltaRot(-deltaYaw / turnSpeed);

        // Lift is proportional to the height gap and damped by vertical speed. Being 5 blocks
        // below the waypoint while still gives 0.7.
        float commandedLift = (float) Math.clamp(delta.y * .14 - velocity.y * 3, -1, 1);
        // This deadband stops the ship from hunting when it is nearly level with the waypoint and
        // almost still.
        if (Math.abs(delta.y) < .35 && Math.abs(velocity.y) < .025) commandedLift = 0;
        vehicle.setLiftSpeed(Mth.approach(vehicle.getLiftSpeed(), commandedLift, .12f));
        // Arrival means being within 4 blocks horizontally and 2 vertically of the target, and
        // nearly stopped. It is recomputed every tick, so it can turn false again.
        arrived = original.horizontalDistance() < 4 && Math.abs(original.y) < 2
                && speed < .09 && Math.abs(velocity.y) < .06;
    }

    /**
     * Releases only the key flags. Power, lift and yaw rate are left as set.
     */
    private static void clearInputs(VehicleEntity v) {
        v.setForwardInputDown(false);
        v.setBackInputDown(false);
        v.setLeftInputDown(false);
        v.setRightInputDown(false);
        v.setUpInputDown(false);
        v.setDownInputDown(false);
    }

    /**
     * Also zeroes power, lift and yaw rate.
     */
    public static void clearAllInputs(VehicleEntity v) {
        clearInputs(v);
        v.setSprintInputDown(false);
        v.setPower(0);
        v.setLiftSpeed(0);
        v.setDeltaRot(0);
    }
}
