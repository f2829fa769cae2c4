/*
 * Makes the airship's pilot fire one bomb through the vehicle's own shoot call. The result enum
 * reports why nothing was dropped.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.airship;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

/**
 * 飞艇进攻命令——由飞行员让飞艇投下炸弹。
 */
public class AirShipAttackController {
    private static final String WEAPON_BOMB = "Bomb";

    public enum DropResult { OK, NO_PILOT, NO_AMMO, NOT_AIRSHIP }

    /**
     * 让飞艇立即扔一颗炸弹——和左键扔炸弹走相同的入口（Vehicle.vehicleShoot）。
     */
    public static DropResult dropBomb(VehicleEntity ve) {
        // A wreck is the only case that yields NOT_AIRSHIP.
        if (ve.isWreck()) return DropResult.NOT_AIRSHIP;
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        if (pilot == null || !pilot.isAlive()) return DropResult.NO_PILOT;
        // Firing happens only when at least one Bomb round remains, so a failed drop never reaches
        // vehicleShoot.
        if (ve.getAmmoCount(WEAPON_BOMB) <= 0) return DropResult.NO_AMMO;
        ve.vehicleShoot(pilot, WEAPON_BOMB, null);
        return DropResult.OK;
    }
}
