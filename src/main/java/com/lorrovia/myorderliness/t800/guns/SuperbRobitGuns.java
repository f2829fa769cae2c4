/*
 * Package-private adapter that drives Superb Warfare's GunData for a robit holder. Each call reads
 * GunData fresh from the stack. tick advances the gun's state, then starts a reload or bolt cycle
 * when the data asks for one. shoot builds ShootParameters with the robit as both shooter and
 * owner.
 */
package com.lorrovia.myorderliness.t800.guns;

import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class SuperbRobitGuns {
    static boolean isGun(ItemStack stack) {
        return stack.getItem() instanceof GunItem;
    }

    static void tick(T800BrainEntity robit, ItemStack stack) {
        GunData data = GunData.from(stack);
        data.tick(robit, true);
        if (data.shouldStartReloading(robit)) data.startReload();
        if (data.shouldStartBolt()) data.startBolt();
    }

    static boolean ready(T800BrainEntity robit, ItemStack stack) {
        return GunData.from(stack).canShoot(robit);
    }

    static boolean hasAmmo(T800BrainEntity robit, ItemStack stack) {
        GunData data = GunData.from(stack);
        // The gun counts as usable when either check passes: enough loaded ammo to fire, or backup
        // ammo.
        return data.hasEnoughAmmoToShoot(robit) || data.hasBackupAmmo(robit);
    }

    static double interval(ItemStack stack) {
        // RPM is clamped to 1..4800, so the result, in ticks between shots, lies between 0.25 and
        // 1200. For example, 600 RPM gives 1200 / 600 = 2 ticks.
        return 1200.0D / Math.max(1, Math.min(4800, GunData.from(stack).get(GunProp.RPM)));
    }

    static boolean shoot(
        T800BrainEntity robit,
        ItemStack stack,
        Vec3 origin,
        Vec3 direction,
        UUID target,
        boolean prone
    ) {
        GunData data = GunData.from(stack);
        // canShoot is checked again here, so a caller that skipped ready still cannot fire. In
        // that case the method returns false and builds no parameters.
        if (!data.canShoot(robit)) return false;
        // The level cast to ServerLevel requires this to run on the server side. A prone robit
        // passes 0.2 rather than 0.55 in the seventh argument.
        data.shoot(new ShootParameters(
            robit,
            robit,
            (ServerLevel) robit.level(),
            origin,
            direction,
            data,
            prone ? 0.2D : 0.55D,
            true,
            target,
            null
        ));
        return true;
    }
}
