/*
 * Wraps NeoForge's place-item hook inside ItemStack.useOn so ResearcherSecret.playerUse receives
 * the use context plus a supplier that runs the original hook when invoked. Whatever playerUse
 * returns becomes the result at that point in useOn.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.guardian.ResearcherSecret;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemStack.class)
public abstract class GolemBuilderContextMixin {

    @Redirect(method = "useOn",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/common/CommonHooks;onPlaceItemIntoWorld(Lnet/minecraft/world/item/context/UseOnContext;)Lnet/minecraft/world/InteractionResult;",
                    remap = false))
    private InteractionResult myorderliness$trackBuilder(UseOnContext context) {
        return ResearcherSecret.playerUse(context,
                () -> CommonHooks.onPlaceItemIntoWorld(context));
    }
}
