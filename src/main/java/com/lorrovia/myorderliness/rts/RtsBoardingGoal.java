/*
 * Walks a soldier to a vehicle and seats it in one seat index. assign checks the seat, reserves it
 * through RtsCrew, clears the soldier's other orders and binds it to the vehicle; a non-null
 * vehicle id then keeps the goal active. tick paths toward the vehicle, mounts when close, and
 * ends by releasing the reservation once seated or through cancel. save and load carry the vehicle
 * id, seat and last vehicle position across reloads, and load reserves the seat again.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Server-side enter-vehicle goal reserving one exact seat index. */
public final class RtsBoardingGoal extends Goal {
    private final AbstractSoldier soldier;
    private UUID vehicle;
    /**
     * nextPath is the tick of the next path request; progressTick is the tick when the soldier
     * last moved more than 2 blocks from progressAt.
     */
    private int seat, nextPath, progressTick;
    private Vec3 progressAt, vehiclePosition;

    public RtsBoardingGoal(AbstractSoldier soldier) {
        this.soldier = soldier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public AbstractSoldier soldier() {
        return soldier;
    }

    public UUID vehicleId() {
        return vehicle;
    }

    public int seat() {
        return seat;
    }

    public boolean pending() {
        return vehicle != null;
    }

    public Vec3 vehiclePosition() {
        return pending() ? vehiclePosition : null;
    }

    /** Reserves the seat and clears the soldier's other orders before boarding. */
    public boolean assign(VehicleEntity target, int requestedSeat) {
        // Refuses while another boarding is pending, for a seat outside the vehicle's capacity, or
        // for one that is occupied or already reserved.
        if (pending() || requestedSeat < 0 || requestedSeat >= target.getMaxPassengers() ||
                target.getNthEntity(requestedSeat) != null || RtsCrew.reserved(target, requestedSeat))
            return false;
        vehicle = target.getUUID();
        seat = requestedSeat;
        vehiclePosition = target.position();
        // The fields are filled before reserving, and a refused reservation clears vehicle again
        // so the goal stays idle.
        if (!RtsCrew.reserve(this)) {
            vehicle = null;
            return false;
        }
        soldier.rtsMove().clear();
        soldier.clearErrand();
        soldier.leaveFormation();
        soldier.setVehicleAuthorized(true);
        soldier.setBoundVehicleUuid(vehicle);
        target.getPersistentData().remove("MyOrderlinessShutdown");
        if (soldier instanceof ArmyEntity army) {
            army.setAwaitingPosition(false);
        }
        if (soldier instanceof AirForceEntity air) {
            air.setAwaitingPosition(false);
        }
        // Seat 0 records this soldier under SoldierOwner; cancel removes that entry only while it
        // still names this soldier.
        if (requestedSeat == 0) {
            target.getPersistentData().putUUID("SoldierOwner", soldier.getUUID());
        }
        progressAt = soldier.position();
        progressTick = soldier.tickCount;
        // nextPath 0 makes the first tick request a path at once.
        nextPath = 0;
        RtsMarches.track(soldier);
        return true;
    }

    /** Abandons the reservation and drops the soldier's binding to the vehicle. */
    public void cancel() {
        UUID previous = vehicle;
        vehicle = null;
        RtsCrew.release(this);
        soldier.getNavigation().stop();
        soldier.setSprinting(false);
        // The binding is dropped only if it still points at the abandoned vehicle, so a later
        // binding elsewhere is kept.
        if (previous != null && previous.equals(soldier.getBoundVehicleUuid())) {
            soldier.setBoundVehicleUuid(null);
            soldier.setVehicleAuthorized(false);
            if (soldier.level() instanceof ServerLevel level &&
                    level.getEntity(previous) instanceof VehicleEntity old &&
                    old.getPersistentData().hasUUID("SoldierOwner") &&
                    old.getPersistentData().getUUID("SoldierOwner").equals(soldier.getUUID()))
                old.getPersistentData().remove("SoldierOwner");
        }
    }

    @Override
    public boolean canUse() {
        return pending();
    }

    @Override
    public boolean canContinueToUse() {
        return pending();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        soldier.getNavigation().stop();
        soldier.setSprinting(false);
    }

    @Override
    public void tick() {
        if (!soldier.isAlive() || !soldier.isVehicleAuthorized() ||
                !(soldier.level() instanceof ServerLevel level)) {
            cancel();
            return;
        }
        // While the vehicle isn't loaded the goal waits, and since progress isn't measured here it
        // cancels 600 ticks after the last recorded progress.
        if (!(level.getEntity(vehicle) instanceof VehicleEntity target)) {
            if (soldier.tickCount - progressTick > 600)
                cancel();
            return;
        }
        if (!target.isAlive() || target.isWreck() || seat >= target.getMaxPassengers()) {
            cancel();
            return;
        }
        vehiclePosition = target.position();
        // Sitting in the right vehicle and seat counts as success: the reservation is released but
        // binding and authorization stay; any other mount cancels.
        if (soldier.isPassenger()) {
            if (soldier.getVehicle() != target || target.getSeatIndex(soldier) != seat) {
                cancel();
                return;
            }
            vehicle = null;
            RtsCrew.release(this);
            soldier.setSprinting(false);
            return;
        }
        if (target.getNthEntity(seat) != null) {
            cancel();
            return;
        }
        // Moving more than 2 blocks (squared distance 4) restarts the 600-tick stall limit.
        if (soldier.position().distanceToSqr(progressAt) > 4.0) {
            progressAt = soldier.position();
            progressTick = soldier.tickCount;
        }
        if (soldier.tickCount - progressTick > 600) {
            cancel();
            return;
        }
        // Within 2.5 blocks sideways and 3 vertically of the vehicle's box the soldier mounts; if
        // it lands in another seat and can't switch, it dismounts and cancels, while a failed
        // mount simply retries next tick.
        if (target.getBoundingBox().inflate(2.5, 3.0, 2.5).intersects(soldier.getBoundingBox())) {
            soldier.getNavigation().stop();
            if (soldier.startRiding(target, true) && target.getSeatIndex(soldier) != seat &&
                    !target.changeSeat(soldier, seat)) {
                soldier.stopRiding();
                cancel();
            }
            return;
        }
        soldier.setSprinting(true);
        if (soldier.tickCount >= nextPath) {
            // Paths refresh every 12 to 19 ticks, the extra taken from the entity id's low three
            // bits, so soldiers don't all path on the same tick.
            nextPath = soldier.tickCount + 12 + (soldier.getId() & 7);
            RtsMoveGoal.navigate(soldier, target.position(), 1.35);
        }
        soldier.getLookControl().setLookAt(target, 30, 30);
    }

    public void save(CompoundTag root) {
        // Nothing is written while idle, and the position only when known.
        if (!pending()) return;
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Vehicle", vehicle);
        tag.putInt("Seat", seat);
        if (vehiclePosition != null) {
            tag.putDouble("X", vehiclePosition.x);
            tag.putDouble("Y", vehiclePosition.y);
            tag.putDouble("Z", vehiclePosition.z);
        }
        root.put("RtsBoarding", tag);
    }

    public void load(CompoundTag root) {
        if (!root.contains("RtsBoarding"))
            return;
        CompoundTag tag = root.getCompound("RtsBoarding");
        // A record without a vehicle id or with a negative seat is ignored; a missing position
        // falls back to the soldier's own, and the stall timer restarts at load.
        if (!tag.hasUUID("Vehicle") || tag.getInt("Seat") < 0)
            return;
        vehicle = tag.getUUID("Vehicle");
        seat = tag.getInt("Seat");
        progressAt = soldier.position();
        progressTick = soldier.tickCount;
        vehiclePosition = tag.contains("X") ?
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")) : soldier.position();
        if (!RtsCrew.reserve(this)) {
            vehicle = null;
            return;
        }
        RtsMarches.track(soldier);
    }
}
