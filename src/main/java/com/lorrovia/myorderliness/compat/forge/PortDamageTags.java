/*
 * Holds one damage-type tag key, minecraft:no_knockback, made through TagKey.m_203882_ with the
 * registry key Registries.f_268580_.
 */
package com.lorrovia.myorderliness.compat.forge;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class PortDamageTags {
    public static final TagKey<DamageType> NO_KNOCKBACK = TagKey.m_203882_(
            Registries.f_268580_,
            new ResourceLocation("minecraft", "no_knockback")
    );

    private PortDamageTags() {
    }
}
