/*
 * A block backed by a depot block entity. Using it with an empty hand splits by side: the client
 * opens the depot screen for the position while the server sends that player a snapshot. On
 * breaking, the depot's content is written into the dropped block item, in survival through
 * getDrops and in creative through playerWillDestroy, which pops a stack itself and then empties
 * the depot.
 */
package com.lorrovia.myorderliness.common.register.blocks.ammodepot;

import com.lorrovia.myorderliness.common.client.screen.ammodepot.AmmoDepotClient;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The ammo depot: use opens its screen on the client while the server sends the snapshot; the
 * dropped block item carries the depot's box, quota, stock and selections.
 */
public class AmmoDepotBlock extends Block implements EntityBlock {
    /**
     * Codec built from the properties-only constructor and returned by codec().
     */
    public static final MapCodec<AmmoDepotBlock> CODEC = simpleCodec(AmmoDepotBlock::new);

    public AmmoDepotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AmmoDepotBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // SUCCESS on the client side; the server path returns CONSUME after sending.
        if (level.isClientSide) {
            AmmoDepotClient.openDepot(pos);
            return InteractionResult.SUCCESS;
        }
        // Only a ServerPlayer is sent the snapshot; any other player gets no data, but the use is
        // still consumed.
        if (player instanceof ServerPlayer sp) {
            AmmoDepotOps.sendSnapshot(sp, pos);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The block entity is optional in the loot context; when it is absent or the depot holds
        // nothing, the drops are returned unchanged.
        BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        List<ItemStack> drops = super.getDrops(state, params);
        if (blockEntity instanceof AmmoDepotBlockEntity depot && depot.hasContent()) {
            // Every stack in the drop list is stamped, so a loot table yielding several stacks
            // gives each one the same content.
            for (ItemStack drop : drops) {
                depot.saveToItem(drop, params.getLevel().registryAccess());
            }
        }
        return drops;
    }

    /** Creative breaking drops nothing, so a depot with content drops one block item carrying it. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server and only for creative players; survival breaking is handled by
        // getDrops.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof AmmoDepotBlockEntity depot && depot.hasContent()) {
            ItemStack stack = new ItemStack(this);
            depot.saveToItem(stack, level.registryAccess());
            popResource(level, pos, stack);
            // Emptied after the stack is saved, so the block entity no longer holds what the
            // popped item now carries.
            depot.clearAll();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
