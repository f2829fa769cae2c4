// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {}

    public static boolean hasDigSpeed(LivingEntity entity) { return entity.hasEffect(MobEffects.DIG_SPEED) || entity.hasEffect(MobEffects.CONDUIT_POWER); }

    public static int getDigSpeedAmplification(LivingEntity entity) {
        int a = entity.hasEffect(MobEffects.DIG_SPEED) ? entity.getEffect(MobEffects.DIG_SPEED).getAmplifier() : 0;
        int b = entity.hasEffect(MobEffects.CONDUIT_POWER) ? entity.getEffect(MobEffects.CONDUIT_POWER).getAmplifier() : 0;
        return Math.max(a, b);
    }
}
