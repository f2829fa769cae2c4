/*
 * Maps an aircraft to a bitmask of capability flags and turns that mask into the task ids it
 * permits: capabilities builds the mask, supports tests one id against it, and actions collects
 * every permitted id from 20 to 25.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.HappiestGhastControl;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import java.util.ArrayList;
import java.util.List;

/** Aircraft capability flags and the task actions they allow. */
public final class RtsAircraftTasks {
    public static final int PATROL = 1 << 4;
    public static final int SCAN = 1 << 5;
    public static final int STRIKE = 1 << 6;
    public static final int BOMB = 1 << 7;
    public static final int DROP = 1 << 8;
    public static final int RUNNING = 1 << 9;
    public static final int PAUSED = 1 << 10;

    /** Capability flags for the given aircraft. */
    public static int capabilities(VehicleEntity vehicle) {
        // Checks run in order and the first match returns, so an entity passing several tests gets
        // only the earliest one's flags.
        if (HappiestGhastControl.isGhast(vehicle)) return STRIKE;
        if (vehicle instanceof B2BomberEntity) return BOMB;
        if (vehicle.getType() == ModEntities.KIROV.get()) return DROP;
        if (FlightVehicleProfile.isHelicopter(vehicle)) return PATROL;
        if (vehicle.getType() == ModEntities.AC_130H.get()) return SCAN | STRIKE;
        if (vehicle.getType() == ModEntities.A_10A.get()) return SCAN | STRIKE;
        return 0;
    }

    /** Action 20 is always offered; actions 21 to 25 follow the capability flags. */
    public static List<Integer> actions(int capabilities) {
        // Capabilities SCAN | STRIKE give [20, 22, 23]; a mask of 0 gives [20]. The result is an
        // unmodifiable copy.
        ArrayList<Integer> out = new ArrayList<>();
        out.add(20);
        for (int action = 21; action <= 25; action++)
            if (supports(capabilities, action)) {
                out.add(action);
            }

        return List.copyOf(out);
    }

    public static boolean supports(int capabilities, int task) {
        // Each id from 21 to 25 needs one flag; 20 needs none and any other id is refused.
        return switch (task) {
            case 20 -> true;
            case 21 -> (capabilities & PATROL) != 0;
            case 22 -> (capabilities & SCAN) != 0;
            case 23 -> (capabilities & STRIKE) != 0;
            case 24 -> (capabilities & BOMB) != 0;
            case 25 -> (capabilities & DROP) != 0;
            default -> false;
        };
    }
}
