// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * A filled bucket pours its fluid's block into the replaceable cell it looks at, or the one in front of it, and empties. An
     * empty bucket takes the fluid source it looks at and becomes that fluid's bucket.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unlike the game, this stub picks up only LiquidBlock sources, not waterlogged blocks,
        // and pours with no waterlogging, no evaporation in ultrawarm dimensions, no sounds and no
        // build-permission checks.
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(4.5)),
                ClipContext.Block.OUTLINE, content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(stack);
        if (content == Fluids.EMPTY) {
            var source = level.getBlockState(hit.getBlockPos());
            Item filled = source.getBlock() instanceof LiquidBlock && source.getFluidState().isSource() ? source.getFluidState().getType().getBucket() : Items.AIR;
            if (filled == Items.AIR || !level.setBlock(hit.getBlockPos(), Blocks.AIR.defaultBlockState(), 11)) return InteractionResultHolder.fail(stack);
            if (stack.getCount() == 1 && !player.isCreative()) return InteractionResultHolder.sidedSuccess(new ItemStack(filled), level.isClientSide());
            if (!player.isCreative()) stack.shrink(1);
            // The game skips this in creative when the filled bucket is already in the inventory;
            // this stub always adds one.
            player.getInventory().add(new ItemStack(filled));
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        BlockPos target = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        if (!level.getBlockState(target).canBeReplaced() || !level.setBlock(target, content.defaultFluidState().createLegacyBlock(), 11))
            return InteractionResultHolder.fail(stack);
        return InteractionResultHolder.sidedSuccess(player.isCreative() ? stack : new ItemStack(Items.BUCKET), level.isClientSide());
    }
}
