// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.init;

import java.util.function.Supplier;

import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "superbwarfare");

    public static final Supplier<BlockEntityType<ContainerBlockEntity>> CONTAINER = REGISTRY.register("container",
            () -> BlockEntityType.Builder.<ContainerBlockEntity>of((pos, state) -> new ContainerBlockEntity(ModBlockEntities.CONTAINER.get(), pos, state), ModBlocks.CONTAINER.get()).build(null));
}
