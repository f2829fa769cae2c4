// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BlueprintResearchTableBlock extends Block {
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);

    public BlueprintResearchTableBlock() { super(BlockBehaviour.Properties.of()); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PART); }
}
