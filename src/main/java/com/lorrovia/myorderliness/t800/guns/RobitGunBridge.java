/*
 * Public entry point that hands robit weapon calls to the Superb Warfare adapter in this package.
 * The query and action methods first check that the stack holds a gun item. For a non-gun stack
 * they return false or do nothing, so callers can pass any held item.
 */
package com.lorrovia.myorderliness.t800.guns;

import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class RobitGunBridge {
    public static boolean isGun(ItemStack stack) {
        return SuperbRobitGuns.isGun(stack);
    }

    public static void tick(T800BrainEntity robit, ItemStack stack) {
        if (isGun(stack)) SuperbRobitGuns.tick(robit, stack);
    }

    public static boolean ready(T800BrainEntity robit, ItemStack stack) {
        return isGun(stack) && SuperbRobitGuns.ready(robit, stack);
    }

    public static boolean hasAmmo(T800BrainEntity robit, ItemStack stack) {
        return isGun(stack) && SuperbRobitGuns.hasAmmo(robit, stack);
    }

    /**
     * There is no gun check here, so a non-gun stack goes straight to GunData for its fire rate.
     */
    public static double interval(ItemStack stack) {
        return SuperbRobitGuns.interval(stack);
    }

    public static boolean shoot(
        T800BrainEntity robit,
        ItemStack stack,
        Vec3 origin,
        Vec3 direction,
        UUID target,
        boolean prone
    ) {
        return isGun(stack) && SuperbRobitGuns.shoot(robit, stack, origin, direction, target, prone);
    }

    private RobitGunBridge() {}
}
