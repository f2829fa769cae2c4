/*
 * Static entry points that turn air commands into state on a helicopter or fixed-wing vehicle.
 * Most commands first need a living pilot among the passengers and return false without one. They
 * then clear crew tasks and conflicting flags and write the new order. An order is stored either
 * on the pilot (patrol centre, fly-to target) or as persistent-data flags that per-tick goals such
 * as PlaneServingGoal read. Fixed-wing returns are delegated to PlaneReturnPayload.
 */
package com.lorrovia.myorderliness.common.api.entity.helper;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneHome;
import com.lorrovia.myorderliness.common.network.PlaneReturnPayload;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * 直升机与固定翼的统一指令入口。
 */
public final class HeliAndPlaneCommandRouter {

    /**
     * Only static methods; no instances are made.
     */
    private HeliAndPlaneCommandRouter() {}

    // ── 查询 ──────────────────────────────────────────────────────

    @Nullable
    public static AirForceEntity getPilot(final Entity vehicle) {
        if (!(vehicle instanceof VehicleEntity ve)) return null;
        // Returns the first passenger that is a living pilot, in passenger order. A non-vehicle or
        // a vehicle with no such passenger gives null.
        for (Entity p : ve.getPassengers()) {
            if (p instanceof AirForceEntity air && air.isPilot() && air.isAlive()) {
                return air;
            }
        }
        return null;
    }

    // ── 撤职清 NBT ────────────────────────────────────────────────

    /**
     * 清除关机标记，并撤销所有乘员的巡逻与飞行目标。
     */
    public static void clearCrewTasks(final Entity vehicle) {
        if (!(vehicle instanceof VehicleEntity ve)) return;
        // Every command that calls this also lifts a shutdown as a side effect.
        ve.getPersistentData().remove("MyOrderlinessShutdown");
        for (Entity p : ve.getPassengers()) {
            // Reaches every air-force passenger, not only the pilot.
            if (p instanceof AirForceEntity air) {
                air.stopPatrol();
                air.clearFlyTo();
            }
        }
    }

    // ── 以下命令针对「已有驾驶员在岗」 ──────────────────────────────

    /** 清除起飞 / 悬停 / 返航 / 巡逻相关的导航 NBT */
    public static void clearHeliNavNbt(final Entity vehicle) {
        // Leaves MyOrderlinessLanding and the strike and scan data alone. Callers remove those
        // themselves.
        CompoundTag data = vehicle.getPersistentData();
        data.remove("HelicopterTakeoff");
        data.remove("HelicopterTargetY");
        data.remove("HoverToggled");
        data.remove("HelicopterReturn");
        data.remove("MyOrderlinessTakeoff");
        data.remove("MyOrderlinessReturn");
        data.remove("MyOrderlinessPatrol");
    }

    /**
     * 命令巡逻：未起飞则顺势拉高。
     */
    public static boolean commandPatrol(final Entity vehicle, BlockPos center) {
        AirForceEntity pilot = getPilot(vehicle);
        if (pilot == null) return false;
        // Must run before startPatrol, because it calls stopPatrol on every crew member and would
        // wipe the new patrol.
        clearCrewTasks(vehicle);
        CompoundTag data = vehicle.getPersistentData();
        data.remove("HelicopterReturn");
        data.remove("MyOrderlinessReturn");
        data.remove("MyOrderlinessLanding");
        // Strike and scan data are removed because PlaneServingGoal ranks both above patrol.
        PlaneStrikePayload.clearStrikeData(data);
        PlaneScanPayload.clearScanData(data);
        pilot.startPatrol(center);
        // A grounded vehicle also gets takeoff flags, aiming 50 blocks above its current height (Y
        // 64 gives 114).
        if (vehicle instanceof VehicleEntity ve && ve.onGround()) {
            data.putBoolean("HelicopterTakeoff", true);
            data.putDouble("HelicopterTargetY", ve.getY() + 50);
            data.putBoolean("MyOrderlinessTakeoff", true);
        }
        return true;
    }

    /**
     * 命令飞往目标（撤销巡逻）。
     */
    public static boolean commandFlyTo(final Entity vehicle, BlockPos target) {
        AirForceEntity pilot = getPilot(vehicle);
        if (pilot == null) return false;
        clearCrewTasks(vehicle);
        vehicle.getPersistentData().remove("HelicopterReturn");
        vehicle.getPersistentData().remove("MyOrderlinessReturn");
        vehicle.getPersistentData().remove("MyOrderlinessLanding");
        PlaneStrikePayload.clearStrikeData(vehicle.getPersistentData());
        PlaneScanPayload.clearScanData(vehicle.getPersistentData());
        // Set after clearCrewTasks, which clears fly-to targets.
        pilot.startFlyTo(target);
        return true;
    }

    /**
     * 命令返航。
     */
    public static boolean commandReturn(final Entity vehicle) {
        if (!(vehicle instanceof VehicleEntity ve)) return false;
        if (getPilot(ve) == null) return false;
        // Fixed-wing returns go entirely to PlaneReturnPayload and return its result. Crew tasks
        // and shutdown are not cleared on this path.
        if (FlightVehicleProfile.isFixedWing(ve)) return PlaneReturnPayload.applyReturn(ve);
        clearCrewTasks(ve);
        clearHeliNavNbt(ve);
        ve.getPersistentData().remove("MyOrderlinessLanding");
        PlaneStrikePayload.clearStrikeData(ve.getPersistentData());
        PlaneScanPayload.clearScanData(ve.getPersistentData());
        // Helicopters get both return flags.
        ve.getPersistentData().putBoolean("HelicopterReturn", true);
        ve.getPersistentData().putBoolean("MyOrderlinessReturn", true);
        return true;
    }

    /**
     * 命令就地起飞（置入 HelicopterTakeoff 让直升机控制器拉升）。
     */
    public static boolean commandTakeoff(final Entity vehicle) {
        if (!(vehicle instanceof VehicleEntity ve)) return false;
        if (getPilot(ve) == null) return false;
        // Called before any flags are changed.
        PlaneHome.recordDeparture(ve);
        clearCrewTasks(ve);
        clearHeliNavNbt(ve);
        ve.getPersistentData().remove("MyOrderlinessLanding");
        PlaneStrikePayload.clearStrikeData(ve.getPersistentData());
        PlaneScanPayload.clearScanData(ve.getPersistentData());
        ve.getPersistentData().putBoolean("HelicopterTakeoff", true);
        ve.getPersistentData().putDouble("HelicopterTargetY", ve.getY() + 50);
        ve.getPersistentData().putBoolean("MyOrderlinessTakeoff", true);
        return true;
    }

    /**
     * 命令关机：清除乘员任务与导航标记，关闭引擎与悬停模式。
     */
    public static boolean commandShutdown(final Entity vehicle) {
        if (!(vehicle instanceof VehicleEntity ve)) return false;
        if (getPilot(ve) == null) return false;
        // clearCrewTasks removes the shutdown flag, so it must run before the flag is set.
        // Reversing the order would leave the vehicle running.
        clearCrewTasks(ve);
        ve.getPersistentData().putBoolean("MyOrderlinessShutdown", true);
        clearHeliNavNbt(ve);
        // Releasing the inputs and cutting engine, power and hover keeps the vehicle from being
        // driven on after shutdown.
        ve.getEntityData().set(VehicleEntity.FORWARD_INPUT_DOWN, false);
        ve.getEntityData().set(VehicleEntity.DOWN_INPUT_DOWN, false);
        ve.setEngineStart(false);
        ve.setEngineStartOver(false);
        ve.setPower(0f);
        ve.setHoverMode(false);
        return true;
    }


}
