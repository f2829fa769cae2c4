/*
 * Replaces both 0.97 friction constants in the aircraft engine routine with
 * FixedWingBrakes.friction for the vehicle and original value; require and allow of 2 make the
 * mixin fail to apply if that constant occurs any other number of times.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.entity.helper.plane.FixedWingBrakes;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = VehicleEngineUtils.class, remap = false)
public abstract class FixedWingBrakeMixin {

    @ModifyConstant(method = "aircraftEngine", constant = @Constant(doubleValue = 0.97),
            require = 2, allow = 2)
    private static double myorderliness$shortFieldWheelGrip(
            double friction, VehicleEntity vehicle, EngineInfo.Aircraft engine
    ) {
        return FixedWingBrakes.friction(vehicle, friction);
    }
}
