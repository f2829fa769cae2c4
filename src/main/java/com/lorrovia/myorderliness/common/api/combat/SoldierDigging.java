package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block mining for soldiers, following the vanilla player dig-speed formulas: per-tick progress is
 * {@code digSpeed/hardness/divisor}, with a best-tool scan over the soldier's inventory and tool wear per block.
 */
public final class SoldierDigging {

    private SoldierDigging() {}

    /**
     * Mining speed of the held item against the block, including efficiency, haste,
     * mining fatigue and the underwater penalty.
     */
    public static float digSpeed(LivingEntity e, ItemStack held, BlockState state) {
        float f = held.getDestroySpeed(state);
        // Efficiency applies only when the item already speeds this block; level 3 adds 3*3+1 =
        // 10.
        if (f > 1.0F) {
            int eff = efficiencyLevel(e, held);
            if (eff > 0) f += (float) (eff * eff + 1);
        }
        // Haste amplifier 1 gives 1 + 2*0.2 = 1.4 times speed.
        if (MobEffectUtil.hasDigSpeed(e)) f *= 1.0F + (MobEffectUtil.getDigSpeedAmplification(e) + 1) * 0.2F;
        if (e.hasEffect(MobEffects.DIG_SLOWDOWN)) {
            // Mining fatigue multipliers by amplifier; 3 and above share the last one.
            f *= switch (e.getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier()) {
                case 0 -> 0.3F;
                case 1 -> 0.09F;
                case 2 -> 0.0027F;
                default -> 0.00081F;
            };
        }
        if (e.isEyeInFluid(FluidTags.WATER)) f *= 0.2F;
        // no airborne penalty and no aqua affinity applied
        return f;
    }

    /** Destroy progress per tick; 0 for unbreakable blocks. */
    public static float destroyProgress(LivingEntity e, ItemStack held, BlockState state, Level level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        // Hardness -1 marks unbreakable. Example: speed 6, hardness 1.5, correct tool gives
        // 6/1.5/30 ≈ 0.133 per tick, breaking in 8 ticks. Hardness 0 divides to infinity.
        if (hardness == -1.0F) return 0.0F;
        int divisor = correctToolForDrops(held, state) ? 30 : 100;
        return digSpeed(e, held, state) / hardness / divisor;
    }

    /** True if the block drops without a tool or the held item is the correct tool for its drops. */
    public static boolean correctToolForDrops(ItemStack held, BlockState state) {
        if (!state.requiresCorrectToolForDrops()) return true;
        return !held.isEmpty() && held.isCorrectToolForDrops(state);
    }

    /** Speed score normalized by destroyProgress's divisor: comparable between tools and harvest states. */
    private static float speedScore(LivingEntity e, ItemStack held, BlockState state) {
        float s = digSpeed(e, held, state);
        // Uses the same divisors as destroyProgress, so a fast tool that can't harvest does not
        // outrank a slower correct one.
        return correctToolForDrops(held, state) ? s / 30F : s / 100F;
    }

    /**
     * Inventory slot whose item scores more than 5% better than the main hand item (and any earlier
     * better slot) for this block, or -1 if none does or there is no inventory.
     */
    public static int bestToolSlot(AbstractSoldier soldier, BlockState state) {
        Container inv = soldier.getInventory();
        if (inv == null) return -1;
        float current = speedScore(soldier, soldier.getMainHandItem(), state);
        float best = current;
        int bestSlot = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            float score = speedScore(soldier, s, state);
            // Each later slot must beat the current best, not the hand item, by 5%.
            if (score > best * 1.05F) { best = score; bestSlot = i; }
        }
        return bestSlot;
    }

    /** Wears the held tool by its Tool.damagePerBlock(); empty hands, instantly broken blocks and non-tools are skipped. */
    public static void damageTool(LivingEntity e, ItemStack held, BlockState state, Level level, BlockPos pos) {
        if (held.isEmpty()) return;
        // Blocks with zero hardness never wear the tool.
        if (state.getDestroySpeed(level, pos) == 0.0F) return;
        Tool tool = held.get(DataComponents.TOOL);
        if (tool == null) return;
        int dmg = tool.damagePerBlock();
        if (dmg > 0) held.hurtAndBreak(dmg, e, EquipmentSlot.MAINHAND);
    }

    private static int efficiencyLevel(LivingEntity e, ItemStack held) {
        try {
            Holder<Enchantment> eff = e.level().registryAccess()
                    .holderOrThrow(Enchantments.EFFICIENCY);
            return held.getEnchantmentLevel(eff);
        } catch (Throwable t) {
            // Any lookup failure counts as no efficiency.
            return 0; // enchantment lookup failed
        }
    }
}
