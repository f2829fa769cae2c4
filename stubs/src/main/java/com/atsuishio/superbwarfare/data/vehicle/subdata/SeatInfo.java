// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import java.util.List;

public class SeatInfo {
    private final List<String> weapons;
    private final float orientation, minYaw, maxYaw, minPitch, maxPitch;

    public SeatInfo(List<String> weapons, float orientation, float minYaw, float maxYaw, float minPitch, float maxPitch) {
        this.weapons = List.copyOf(weapons);
        this.orientation = orientation;
        this.minYaw = minYaw;
        this.maxYaw = maxYaw;
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
    }

    public List<String> weapons() { return weapons; }

    public float getOrientation() { return orientation; }

    public float getMinYaw() { return minYaw; }

    public float getMaxYaw() { return maxYaw; }

    public float getMinPitch() { return minPitch; }

    public float getMaxPitch() { return maxPitch; }
}
