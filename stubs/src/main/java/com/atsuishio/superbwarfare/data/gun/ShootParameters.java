// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ShootParameters(Entity shooter, Entity ammoSupplier, ServerLevel level, Vec3 shootPosition, Vec3 shootDirection,
                              GunData data, double spread, boolean zoom, UUID targetEntityUUID, Vec3 targetPos) {
}
