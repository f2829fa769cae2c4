// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.capability.energy;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public class VehicleEnergyStorage {
    private VehicleEntity vehicle;
    private int energy;

    public VehicleEnergyStorage(VehicleEntity vehicle) { this.vehicle = vehicle; }

    public int getEnergyStored() { return Math.min(energy, getMaxEnergyStored()); }

    public int getMaxEnergyStored() { return vehicle.computed().getMaxEnergy(); }
}
