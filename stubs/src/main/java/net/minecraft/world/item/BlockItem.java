// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** Places the block on the clicked face (or in the clicked block when it is air), then loads the stack's block entity data. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Unlike the game, this always places the default state, with no placement-state,
        // collision, setPlacedBy or sound steps.
        Level level = context.getLevel();
        BlockPos pos = level.getBlockState(context.getClickedPos()).isAir() ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(pos).isAir() || !level.setBlock(pos, block.defaultBlockState(), 11)) return net.minecraft.world.InteractionResult.FAIL;
        updateCustomBlockEntityTag(level, context.getPlayer(), pos, context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide);
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Skips the game's check that the block entity type matches and its operator-only data check.
     */
    public static boolean updateCustomBlockEntityTag(Level level, Player player, BlockPos pos, ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
        if (data.isEmpty() || level.isClientSide) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return false;
        blockEntity.loadWithComponents(data.copyTag(), level.registryAccess());
        blockEntity.setChanged();
        return true;
    }
}
