// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import org.joml.Vector3f;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArtilleryEntity extends VehicleEntity {
    private boolean lockTurret;
    private Vector3f shootVec = new Vector3f(0, 0, 1);

    public ArtilleryEntity(EntityType<?> type, Level level) { super(type, level); }

    public void setLockTurret(boolean lock) { lockTurret = lock; }

    public void setShootVec(Vector3f vec) { shootVec = new Vector3f(vec); }
}
