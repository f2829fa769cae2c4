/*
 * Places a gun library block that keeps gun counts in a GunLibraryBlockEntity and handles player
 * use on both sides. On the client a normal use opens the library screen. On the server, a sneak
 * use while holding a gun hands that gun in, and any other use sends the stock snapshot. Breaking
 * the block writes the stored stock onto the dropped block item, including a creative-mode case
 * that would otherwise drop nothing.
 */
package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import com.lorrovia.myorderliness.common.client.screen.gunlibrary.GunLibraryClient;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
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

import org.jetbrains.annotations.Nullable;

/**
 * 枪械库：一个 BlockEntity 存多种枪型的计数。
 *
 * <ul>
 *   <li><b>潜行 + 主手持枪使用</b>（{@link #isStoreGesture}）：服务端上缴主手的枪。
 *   <li><b>普通使用</b>：客户端打开界面，服务端下发库存快照。
 *   <li>{@link #getDrops}：掉落的方块物品携带库存数据；{@link #playerWillDestroy} 在创造模式拆除
 *       且库存非空时补掉一个携带库存的方块物品。
 * </ul>
 */
public class GunLibraryBlock extends Block implements EntityBlock {
    /**
     * Codec built from the properties-only constructor, returned by codec().
     */
    public static final MapCodec<GunLibraryBlock> CODEC = simpleCodec(GunLibraryBlock::new);

    public GunLibraryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GunLibraryBlockEntity(pos, state);
    }

    /** 潜行 + 主手持枪：视为上缴手势。 */
    public static boolean isStoreGesture(@Nullable Player player) {
        // Both the client and the server run this same check, so the client does not open the
        // screen when the server is going to store the gun instead.
        return player != null && player.isShiftKeyDown() && GunLibraryData.isGunStack(player.getMainHandItem());
    }

    /** 客户端打开该方块的枪械库界面。 */
    private static void openClientScreen(BlockPos pos) {
        GunLibraryClient.openLibrary(pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client branch only opens the screen; all stock changes and snapshots happen in the
        // server branch.
        if (level.isClientSide) {
            if (!isStoreGesture(player)) {
                openClientScreen(pos);
            }
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            if (isStoreGesture(player)) {
                GunLibraryOps.storeHeldOne(sp, pos);
            } else {
                GunLibraryOps.sendSnapshot(sp, pos);
            }
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // If no block entity is in the loot context, the drops are returned unchanged, without
        // stock data.
        BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        List<ItemStack> drops = super.getDrops(state, params);
        if (blockEntity instanceof GunLibraryBlockEntity library) {
            HolderLookup.Provider registries = params.getLevel().registryAccess();
            // Every stack in the drop list receives the stock data, not just the first.
            for (ItemStack drop : drops) {
                library.saveToItem(drop, registries);
            }
        }
        return drops;
    }

    /** 创造模式拆除不产生掉落：库存非空时补掉一个携带库存的方块物品。 */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only runs on the server, for creative players, when the library holds something;
        // emptying the library first means a creative break drops nothing.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof GunLibraryBlockEntity library && !library.isEmpty()) {
            ItemStack stack = new ItemStack(this);
            library.saveToItem(stack, level.registryAccess());
            popResource(level, pos, stack);
        }
        // Still calls the parent so normal break handling proceeds after the extra drop.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
