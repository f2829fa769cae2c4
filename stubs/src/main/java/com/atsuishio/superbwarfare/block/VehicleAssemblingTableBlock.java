// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.block;

import com.atsuishio.superbwarfare.block.property.BlockPart;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class VehicleAssemblingTableBlock extends Block {
    public static final EnumProperty<BlockPart> BLOCK_PART = EnumProperty.create("block_part", BlockPart.class);

    public VehicleAssemblingTableBlock() { super(BlockBehaviour.Properties.of()); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BLOCK_PART); }
}
