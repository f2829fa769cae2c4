// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.block.entity;

import com.atsuishio.superbwarfare.block.ContainerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ContainerBlockEntity extends BlockEntity {
    public EntityType<?> entityType;
    public CompoundTag entityTag;

    public ContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public ContainerBlockEntity(BlockPos pos, BlockState state) { this(com.atsuishio.superbwarfare.init.ModBlockEntities.CONTAINER.get(), pos, state); }

    /** Once opened, the container deploys what it holds where it stands and is gone. */
    @Override
    public void setBlockState(BlockState state) {
        // In this stub the entity appears as soon as the opened state is set, unlike Superb
        // Warfare, whose container spawns it from its server tick after an opening animation.
        super.setBlockState(state);
        if (!(getLevel() instanceof ServerLevel level) || !state.getValue(ContainerBlock.OPENED) || entityType == null) return;
        Entity entity = entityType.create(level);
        if (entity == null) return;
        if (entityTag != null) entity.load(entityTag);
        entity.moveTo(getBlockPos().getX() + 0.5, getBlockPos().getY(), getBlockPos().getZ() + 0.5, state.getValue(ContainerBlock.FACING).toYRot(), 0);
        level.removeBlock(getBlockPos(), false);
        level.addFreshEntity(entity);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("EntityType"));
        entityType = id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
        entityTag = tag.contains("Entity") ? tag.getCompound("Entity").copy() : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (entityType != null) tag.putString("EntityType", EntityType.getKey(entityType).toString());
        if (entityTag != null) tag.put("Entity", entityTag.copy());
    }
}
