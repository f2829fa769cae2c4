// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.block.BlueprintResearchTableBlock;
import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;

import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.Blocks.createBlocks("superbwarfare");

    public static final DeferredBlock<ContainerBlock> CONTAINER = REGISTRY.register("container", ContainerBlock::new);
    public static final DeferredBlock<VehicleAssemblingTableBlock> VEHICLE_ASSEMBLING_TABLE = REGISTRY.register("vehicle_assembling_table", VehicleAssemblingTableBlock::new);
    public static final DeferredBlock<BlueprintResearchTableBlock> BLUEPRINT_RESEARCH_TABLE = REGISTRY.register("blueprint_research_table", BlueprintResearchTableBlock::new);
}
