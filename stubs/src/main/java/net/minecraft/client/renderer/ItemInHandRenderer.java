// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

public class ItemInHandRenderer {
    /** The item's inventory model: its quads into the block sheet, or its custom renderer when the model says so. */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        BakedModel model = Minecraft.getInstance().getModelManager()
                .getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        pose.pushPose();
        pose.translate(-0.5F, -0.5F, -0.5F);
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, context, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        } else {
            // Unlike Minecraft, only the null-side quads are drawn, untinted, into the solid block
            // sheet, and the display context's transform and leftHand are ignored.
            for (BakedQuad quad : model.getQuads(null, null, RandomSource.create(42L), ModelData.EMPTY, null))
                buffers.getBuffer(Sheets.solidBlockSheet()).putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }

    /** First-person hands: each hand's RenderHandEvent, then its held item unless a listener cancelled it. */
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        for (InteractionHand hand : InteractionHand.values()) {
            // No arm is drawn for an empty hand and no swing or equip motion is applied, unlike
            // Minecraft.
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, partialTick)).isCanceled()) continue;
            boolean main = hand == InteractionHand.MAIN_HAND;
            renderItem(player, player.getItemInHand(hand), main ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    !main, pose, buffers, light);
        }
        buffers.endBatch();
    }
}
