// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.capability.energy;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public class VehicleEnergyStorage {
    private VehicleEntity vehicle;
    private int energy;

    public VehicleEnergyStorage(VehicleEntity vehicle) { this.vehicle = vehicle; }

    public int getEnergyStored() { return Math.min(energy, getMaxEnergyStored()); }

    public int getMaxEnergyStored() { return vehicle.computed().getMaxEnergy(); }

    /** Charges up to maxReceive, no further than the capacity; returns what was (or, simulating, would be) taken. */
    public int receiveEnergy(int maxReceive, boolean simulate) {
        int stored = getEnergyStored(), taken = Math.max(0, Math.min(maxReceive, getMaxEnergyStored() - stored));
        if (!simulate) energy = stored + taken;
        return taken;
    }

    public void setEnergy(int energy) { this.energy = Math.max(0, energy); }
}
