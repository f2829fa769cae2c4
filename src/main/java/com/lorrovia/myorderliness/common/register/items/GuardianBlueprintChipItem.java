/*
 * A plain item whose stack refuses damage from lightning bolts, so a lightning strike does not
 * destroy it as a dropped item, while every other damage source goes through this check as
 * allowed.
 */
package com.lorrovia.myorderliness.common.register.items;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GuardianBlueprintChipItem extends Item {
    public GuardianBlueprintChipItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return !source.is(DamageTypes.LIGHTNING_BOLT);
    }
}
