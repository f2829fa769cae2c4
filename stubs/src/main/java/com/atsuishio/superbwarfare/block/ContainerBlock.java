// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.block;

import java.util.Collection;
import java.util.List;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class ContainerBlock extends Block implements net.minecraft.world.level.block.EntityBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final Property<Boolean> OPENED = new Property<>("opened", Boolean.class) {
        @Override
        public Collection<Boolean> getPossibleValues() { return List.of(true, false); }
    };

    public ContainerBlock() {
        super(BlockBehaviour.Properties.of());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPENED, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ContainerBlockEntity(ModBlockEntities.CONTAINER.get(), pos, state); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, OPENED); }

    public static boolean canOpen(Level level, BlockPos pos, EntityType<?> entityType, CompoundTag entityTag) {
        return entityType != null && level.getBlockState(pos).getBlock() instanceof ContainerBlock;
    }
}
