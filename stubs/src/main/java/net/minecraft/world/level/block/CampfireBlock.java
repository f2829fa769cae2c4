// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlock extends Block {
    public CampfireBlock(Properties properties) { super(properties); }

    public static boolean isLitCampfire(BlockState state) { return state.getBlock() instanceof CampfireBlock; }
}
