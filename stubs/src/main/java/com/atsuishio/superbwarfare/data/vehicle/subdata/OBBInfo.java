// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.world.phys.Vec3;

public class OBBInfo {
    private final Vec3 position, size, customRotate;
    private final OBB.Part part;

    public OBBInfo(Vec3 position, Vec3 size, Vec3 customRotate, OBB.Part part) {
        this.position = position;
        this.size = size;
        this.customRotate = customRotate;
        this.part = part;
    }

    public Vec3 getPosition() { return position; }

    public Vec3 getSize() { return size; }

    public Vec3 getCustomRotate() { return customRotate; }

    public OBB.Part getPart() { return part; }
}
