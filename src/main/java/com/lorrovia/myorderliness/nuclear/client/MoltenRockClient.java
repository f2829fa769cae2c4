/*
 * Client-only setup for the molten rock fluid, run on the mod event bus. One handler gives the
 * fluid type its still and flowing textures. The other puts the source and flowing fluids in the
 * translucent render layer, so their texture alpha blends with what lies behind them.
 */
package com.lorrovia.myorderliness.nuclear.client;

import com.lorrovia.myorderliness.nuclear.ModMoltenRock;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.jetbrains.annotations.NotNull;

@EventBusSubscriber(modid = "myorderliness", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MoltenRockClient {

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        // The anonymous extension overrides only the two texture getters, both pointing into the
        // mod's block texture folder. It is bound to the fluid type supplied by
        // ModMoltenRock.TYPE.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public @NotNull ResourceLocation getStillTexture() {
                return ResourceLocation.fromNamespaceAndPath("myorderliness", "block/molten_rock_still");
            }

            @Override
            public @NotNull ResourceLocation getFlowingTexture() {
                return ResourceLocation.fromNamespaceAndPath("myorderliness", "block/molten_rock_flow");
            }
        }, ModMoltenRock.TYPE.get());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Render layers are set inside enqueueWork so they run on the main thread rather than
        // during the parallel setup phase.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(ModMoltenRock.SOURCE.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(ModMoltenRock.FLOWING.get(), RenderType.translucent());
        });
    }
}
