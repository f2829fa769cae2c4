/*
 * Keeps the tank's crew-driven mount angles in step between server and clients by running at the
 * end of each base tick and branching on the level's side. On the server, the publishing path
 * builds a two-bit mask from crew ownership of each mount, writes the angles only for set bits,
 * then writes the mask. On the client, the applying path reads the mask and angles, and uses a
 * per-entity copy of the last applied mask to decide between snapping and easing. The synced slots
 * must be registered in defineSynchedData before either path reads or writes them.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.GroundVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.TankArmamentView;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replicates the turret and passenger weapon station rotation of AI-crewed tanks
 *  through SynchedEntityData. Nothing is saved; it is purely a network channel.
 *
 *  The server publishes the rotation of each crew-owned mount at the end of every
 *  base tick; clients ease toward the published angles. Mounts controlled by a
 *  player are skipped on the client.
 */
@Mixin(VehicleEntity.class)
public abstract class TankArmamentSyncMixin implements TankArmamentView {
    /**
     * Bit 0b01 marks the turret and bit 0b10 the passenger weapon station; 0 means neither mount
     * is crew-driven, and 3 means both are.
     */
    @Unique
    private static final EntityDataAccessor<Integer> MYORDERLINESS_ARMAMENT_MASK =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);
    /**
     * The four angle slots are written only while their mask bit is set, so a cleared bit leaves
     * stale angles behind that the client path ignores.
     */
    @Unique
    private static final EntityDataAccessor<Float> MYORDERLINESS_TURRET_YAW =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    @Unique
    private static final EntityDataAccessor<Float> MYORDERLINESS_TURRET_PITCH =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    @Unique
    private static final EntityDataAccessor<Float> MYORDERLINESS_STATION_YAW =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    @Unique
    private static final EntityDataAccessor<Float> MYORDERLINESS_STATION_PITCH =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Written only by the client path, so it is client-side memory of the mask from the previous
     * apply. It starts at 0, so the first tick a bit is seen after spawn snaps instead of easing.
     */
    @Unique
    private int myorderliness$previousArmamentMask;

    /**
     * All five slots default to 0, so a client that has received nothing yet reads mask 0 and
     * leaves both mounts alone.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void myorderliness$defineArmament(SynchedEntityData.Builder builder,
                                              CallbackInfo ci) {
        builder.define(MYORDERLINESS_ARMAMENT_MASK, 0);
        builder.define(MYORDERLINESS_TURRET_YAW, 0f);
        builder.define(MYORDERLINESS_TURRET_PITCH, 0f);
        builder.define(MYORDERLINESS_STATION_YAW, 0f);
        builder.define(MYORDERLINESS_STATION_PITCH, 0f);
    }

    @Override
    public int myorderliness$armamentMask() {
        return ((VehicleEntity) (Object) this).getEntityData().get(MYORDERLINESS_ARMAMENT_MASK);
    }

    /** Only a live, authorized crewman with a commander, bound to this vehicle or to
     *  none, may drive a mount's replicated rotation. */
    @Unique
    private static boolean myorderliness$ownsMount(VehicleEntity vehicle, Entity occupant) {
        // An empty seat or a non-crew occupant fails the instanceof check, so that mount gets no
        // bit.
        if (!(occupant instanceof ArmyEntity crew)) return false;
        if (!crew.isAlive() || !crew.isVehicleAuthorized()) return false;
        var boundVehicle = crew.getBoundVehicleUuid();
        return crew.getCommanderUuid() != null
                && (boundVehicle == null || boundVehicle.equals(vehicle.getUUID()));
    }

    @Override
    public void myorderliness$publishArmament() {
        VehicleEntity v = (VehicleEntity) (Object) this;
        // On the client this returns without touching synced data, since only the server may
        // publish.
        if (v.level().isClientSide) return;
        int mask = 0;
        // A non-tank, dead or wrecked vehicle publishes mask 0, which stops clients from
        // overriding either mount.
        if (!GroundVehicleProfile.isTank(v)
                || !v.isAlive()
                || v.isWreck()) {
            mask = 0;
        } else {
            // Each bit is decided on its own; with a crewman on the turret and a player at the
            // station, the mask is 0b01.
            if (v.hasTurret()
                    && myorderliness$ownsMount(v, v.getNthEntity(v.getTurretControllerIndex())))
                mask |= 0b01;
            if (v.hasPassengerWeaponStation()
                    && myorderliness$ownsMount(v, v.getNthEntity(v.getPassengerWeaponStationControllerIndex())))
                mask |= 0b10;
        }
        SynchedEntityData data = v.getEntityData();
        if ((mask & 0b01) != 0) {
            data.set(MYORDERLINESS_TURRET_YAW, v.getTurretYRot());
            data.set(MYORDERLINESS_TURRET_PITCH, v.getTurretXRot());
        }
        if ((mask & 0b10) != 0) {
            data.set(MYORDERLINESS_STATION_YAW, v.getGunYRot());
            data.set(MYORDERLINESS_STATION_PITCH, v.getGunXRot());
        }
        // The mask is written on every tick, including when it is 0, so clients see a bit clear as
        // soon as the server stops owning that mount.
        data.set(MYORDERLINESS_ARMAMENT_MASK, mask);
    }

    @Override
    public void myorderliness$applyArmament() {
        VehicleEntity v = (VehicleEntity) (Object) this;
        SynchedEntityData data = v.getEntityData();
        int mask = myorderliness$armamentMask();
        // A mount whose controller is a player is skipped so that the synced angles never
        // overwrite that player's own aiming.
        if ((mask & 0b01) != 0
                && !(v.getNthEntity(v.getTurretControllerIndex()) instanceof Player)) {
            // True when the bit was clear on the previous apply; with a previous mask of 0b10 and
            // a current mask of 0b11, only the turret counts as initial.
            boolean initial = (myorderliness$previousArmamentMask & 0b01) == 0;
            float yaw = data.get(MYORDERLINESS_TURRET_YAW);
            float pitch = data.get(MYORDERLINESS_TURRET_PITCH);
            // Setting the old angles to the target before the 1.0 lerp puts both current and old
            // angles on the target, so rendering does not sweep from a stale angle.
            if (initial) {
                v.setTurretYRotO(yaw);
                v.setTurretXRotO(pitch);
            }
            // The first synced tick snaps to the target; later ticks close 65% of the gap.
            v.setTurretYRot(Mth.rotLerp(initial ? 1.0f : 0.65f, v.getTurretYRotO(), yaw));
            // Easing starts from the old angle, not the current one. For pitch with an old angle
            // of 10 and a target of 20, the result is 16.5. For yaw, rotLerp takes the short way
            // round, so going from 170 to -170 passes through 180.
            v.setTurretXRot(Mth.lerp(initial ? 1.0f : 0.65f, v.getTurretXRotO(), pitch));
        }
        if ((mask & 0b10) != 0
                && !(v.getNthEntity(v.getPassengerWeaponStationControllerIndex()) instanceof Player)) {
            boolean initial = (myorderliness$previousArmamentMask & 0b10) == 0;
            float yaw = data.get(MYORDERLINESS_STATION_YAW);
            float pitch = data.get(MYORDERLINESS_STATION_PITCH);
            if (initial) {
                v.setGunYRotO(yaw);
                v.setGunXRotO(pitch);
            }
            // The same snap-or-ease rule is applied to the passenger weapon station, using bit
            // 0b10.
            v.setGunYRot(Mth.rotLerp(initial ? 1.0f : 0.65f, v.getGunYRotO(), yaw));
            v.setGunXRot(Mth.lerp(initial ? 1.0f : 0.65f, v.getGunXRotO(), pitch));
        }
        // The whole mask is stored even when a mount was skipped for a player. If a crewman takes
        // over that mount later, it eases rather than snapping.
        myorderliness$previousArmamentMask = mask;
    }

    @Inject(method = "baseTick", at = @At("TAIL"))
    private void myorderliness$syncArmament(CallbackInfo ci) {
        // The server only publishes and the client only applies, so the same hook serves both
        // ends.
        if (((VehicleEntity) (Object) this).level().isClientSide) myorderliness$applyArmament();
        else myorderliness$publishArmament();
    }
}
